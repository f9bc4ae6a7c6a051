/*
 * Describes a message banner and builds its view on demand. createView inflates the layout and
 * styles it only when it is the default one. A tap then either runs the action with a Handle or
 * removes the view. The companion picks colors and icons for the info, warning and error kinds.
 */
package io.parking.core.ui.widgets.messages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import com.passportparking.mobile.cincyezpark.R

/**
 * A message a screen shows over its content (BaseController.addMessages). The default layout is
 * the text after an icon, on the background tinted with color. Tapping it runs the action, or
 * dismisses it when there is none.
 */
class ErrorMessage(
    val text: String = "",
    @DrawableRes val background: Int = R.drawable.notification_background_primary,
    @ColorRes val color: Int = R.color.error,
    @DrawableRes val icon: Int = R.drawable.ic_warning,
    action: ((Handle) -> Unit)? = null,
    @ColorRes val textColor: Int = R.color.onAccent,
    @LayoutRes val layout: Int = R.layout.view_message,
    val tag: String? = null
) {

    /**
     * Private and mutable so setAction can replace it after construction. Views read it when
     * tapped, so a new action also reaches views already created.
     */
    private var action = action

    /**
     * The shown message, for its action to dismiss.
     */
    class Handle(private val view: View) {
        fun dismiss() {
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }

    fun setAction(action: (Handle) -> Unit) {
        this.action = action
    }

    fun createView(parent: ViewGroup): View {
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // The tag is set on every layout, custom or default.
        view.tag = tag
        // A custom layout gets none of the text, colors or icon, so it must fill itself.
        if (layout == R.layout.view_message) {
            view.setBackgroundResource(background)
            view.backgroundTintList = ContextCompat.getColorStateList(parent.context, color)
            view.findViewById<ImageView>(R.id.messageIcon).setImageResource(icon)
            view.findViewById<TextView>(R.id.messageText).text = text
            view.findViewById<TextView>(R.id.messageText).setTextColor(ContextCompat.getColor(parent.context, textColor))
        }
        val handle = Handle(view)
        // When an action exists, the view stays until the action calls handle.dismiss(); the
        // default dismissal runs only when there is no action.
        view.setOnClickListener { action?.invoke(handle) ?: handle.dismiss() }
        return view
    }

    companion object {
        fun info(text: String) = ErrorMessage(text, color = R.color.success, icon = R.drawable.ic_info_black_24dp)

        fun warning(text: String) = ErrorMessage(text, color = R.color.warn)

        fun fromString(text: String) = ErrorMessage(text)
    }
}
