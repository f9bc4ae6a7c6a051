/*
 * Shows an HTML message in a dialog-style controller. newInstance puts the content string in the
 * arguments, and onViewCreated reads it back. It loads the content from assets when it ends in
 * .html, renders it with HtmlCompat and wires the close button. applyTransitions supplies the
 * fades used to push and pop it.
 */
package io.parking.core.ui.widgets.dialog

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.BaseController

/**
 * A dialog showing HTML: the content itself, or, when the content names an .html file, that file
 * from the app's assets. Links in it open.
 */
class MessageDialogController(args: Bundle? = null) : BaseController(args) {

    companion object MessageDialogControllerFactory {
        private const val CONTENT = "content"

        fun newInstance(content: String?) = MessageDialogController(Bundle().apply { putString(CONTENT, content) })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_message_dialog, container, false)

    override fun onViewCreated(view: View) {
        // Missing content becomes an empty string and shows an empty message.
        val content = args.getString(CONTENT) ?: ""
        // The asset path is the content exactly as given. use closes the reader, and a missing
        // asset makes open throw.
        val html = if (content.endsWith(".html")) view.context.assets.open(content).bufferedReader().use { it.readText() } else content
        val text = view.findViewById<TextView>(R.id.messageDialogText)
        text.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Without this movement method, links in the rendered HTML would not respond to taps.
        text.movementMethod = LinkMovementMethod.getInstance()
        view.findViewById<Button>(R.id.messageDialogClose).setOnClickListener { close() }
    }
}

/**
 * Dialog transitions: a fade that keeps the screen below in view.
 */
fun applyTransitions(transaction: RouterTransaction) {
    transaction.pushChangeHandler(FadeChangeHandler(false)).popChangeHandler(FadeChangeHandler())
}
