/*
 * Shows a duration that starts at one hour and moves in 15-minute steps. On confirm, it passes
 * that duration and the session id from the arguments to ActiveSessionsViewModel.addTime. The
 * validation code field is trimmed and sent through addValidationCode, and its LiveData answer is
 * followed for as long as the view lives. Confirm and an accepted code both pop this fragment off
 * its parent's back stack. A refused code keeps it open and shows a message.
 */
package io.parking.core.ui.screens.sessions.time.add

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.passportparking.mobile.cincyezpark.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.data.Status
import io.parking.core.data.quote.QuoteService.QuoteErrorType
import io.parking.core.ui.activesessions.ActiveSessionsViewModel
import io.parking.core.ui.base.TitledFragment
import io.parking.core.ui.formatting.FormatUtils
import javax.inject.Inject

/**
 * Extends an active session: the time to add, in quarter hours, goes to a quote that the sessions
 * page takes on to payment. A validation code can be applied to the session here too.
 */
class AddTimeFragment : TitledFragment(R.string.title_add_time) {

    @Inject
    lateinit var viewModel: ActiveSessionsViewModel

    /**
     * Held only in this instance, not in savedInstanceState: 4 steps of 15 give 60, so a new
     * instance starts at an hour again.
     */
    private var minutes = 4 * STEP_MINUTES

    override fun onAttach(context: Context) {
        // Injected before super.onAttach, so viewModel is already set when any later lifecycle
        // call uses it.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_add_time, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws when no arguments were set. A bundle that lacks the key gives 0.
        val sessionId = requireArguments().getLong("sessionId")
        val duration = view.findViewById<TextView>(R.id.addTimeDuration)
        // One redraw, used for the first show and after each step change.
        val showDuration = { duration.text = FormatUtils.formatMinutes(view.context, minutes) }
        showDuration()
        view.findViewById<View>(R.id.addTimeMinus).setOnClickListener {
            // Never below one step: from 15, minus stays at 15. Plus has no upper bound, so the
            // value only grows by 15 each tap.
            minutes = (minutes - STEP_MINUTES).coerceAtLeast(STEP_MINUTES)
            showDuration()
        }
        view.findViewById<View>(R.id.addTimePlus).setOnClickListener {
            minutes += STEP_MINUTES
            showDuration()
        }
        view.findViewById<View>(R.id.addTimeConfirm).setOnClickListener {
            // Hands the request off and closes at once; the outcome of addTime is not waited for
            // here.
            viewModel.addTime(sessionId, minutes)
            close()
        }
        view.findViewById<View>(R.id.validationCodeApply).setOnClickListener {
            val code = view.findViewById<EditText>(R.id.validationCode).text.toString().trim()
            // Observed with viewLifecycleOwner, so the callback stops when the view goes. LOADING
            // answers fall through both branches and change nothing.
            viewModel.addValidationCode(sessionId, code).observe(viewLifecycleOwner) {
                if (it.status == Status.SUCCESS) {
                    Toast.makeText(view.context, R.string.validation_code_applied, Toast.LENGTH_LONG).show()
                    close()
                } else if (it.status == Status.ERROR) {
                    // The server's error type is mapped to its message. An unknown or missing type
                    // gets the generic error string.
                    showError(QuoteErrorType.fromErrorType(it.message)?.errorString ?: R.string.generic_error)
                }
            }
        }
    }

    private fun close() {
        parentFragmentManager.popBackStack()
    }

    companion object {
        private const val STEP_MINUTES = 15L

        fun newInstance(sessionId: Long): Fragment = AddTimeFragment().apply { arguments = bundleOf("sessionId" to sessionId) }
    }
}
