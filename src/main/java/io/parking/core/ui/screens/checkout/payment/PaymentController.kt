/*
 * Payment confirmation screen: the arguments carry the quote id, the labels, the preferred card
 * and the SMS choice. The quote and the cards arrive as LiveData from ConfirmPaymentViewModel and
 * fill the total and card lines. The pay button sends the quote id, the card picked from the cards
 * and the SMS flag, and the result decides between closing, a mapped error message and a generic
 * one.
 */
package io.parking.core.ui.screens.checkout.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.bluelinelabs.conductor.Controller
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ViewIds
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.QuoteService
import io.parking.core.di.injectors.cards.CardFragmentInjector
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.formatting.FormatUtils
import io.parking.core.ui.safeAdd
import io.parking.core.ui.throttledClicks
import io.parking.core.ui.wallet.ConfirmPaymentViewModel
import io.parking.core.ui.widgets.LoadingButton
import javax.inject.Inject

/**
 * Confirm and pay for a quote: what it is for, its total and the card it is paid with (the given
 * one, else the first). Paying reports to the shared ConfirmPaymentViewModel; the screen closes
 * once paid or once the quote has expired, and shows any other refusal.
 */
class PaymentController(args: Bundle? = null) : BaseController(args) {

    @Inject
    lateinit var viewModel: ConfirmPaymentViewModel

    /**
     * Null until the cards arrive, or when there are none; pay then sends a null card id.
     */
    private var card: Card? = null

    override fun getScreenName() = "confirm_payment"

    override fun injectDependencies() {
        CardFragmentInjector.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.view_confirm_payment, container, false)

    override fun onViewCreated(view: View) {
        setupToolbar(view.findViewById<Toolbar>(ViewIds.toolbar), true, view.resources.getString(R.string.title_payment))
        // Empty parts are dropped so no stray separator shows: "12" and "Main" give "12 · Main",
        // while "" and "Main" give "Main".
        view.findViewById<TextView>(R.id.confirmZone).text = listOf(args.getString(ZoneNumber), args.getString(ZoneName)).filterNot { it.isNullOrEmpty() }.joinToString(" · ")
        view.findViewById<TextView>(R.id.confirmDescription).text = args.getString(Description)
        // A null quote leaves the total as it was.
        viewModel.getQuote(args.getLong(QuoteId)).observe(this, Observer { quote ->
            quote?.let { view.findViewById<TextView>(R.id.confirmTotal).text = FormatUtils.formatCurrency(it.total, it.currency, view.context) }
        })
        viewModel.getCards().observe(this, Observer { resource ->
            val cards = resource?.data.orEmpty()
            // A null card id is stored as null and getLong reads it as 0, so unless some card has
            // id 0 the first card is used.
            card = cards.firstOrNull { it.id == args.getLong(CardId) } ?: cards.firstOrNull()
            // With no card the text is set to null, which shows as empty.
            view.findViewById<TextView>(R.id.confirmCard).text = card?.let { view.resources.getString(R.string.confirm_card, it.name, it.lastFour) }
        })
        val payButton = view.findViewById<LoadingButton>(R.id.confirmPayButton)
        disposables.safeAdd(payButton.button.throttledClicks().subscribe { pay(payButton) })
    }

    private fun pay(payButton: LoadingButton) {
        // Loading is reset only on error; on success the screen leaves instead.
        payButton.setLoading(true)
        viewModel.pay(args.getLong(QuoteId), card?.id, args.getBoolean(SmsEnabled)).observe(this, Observer { resource ->
            if (resource?.status == Status.SUCCESS) {
                close()
            } else if (resource?.status == Status.ERROR) {
                payButton.setLoading(false)
                // A null type falls back to the generic error; any other type shows its own
                // string.
                val error = QuoteService.QuoteErrorType.fromErrorType(resource.message)
                when (error) {
                    QuoteService.QuoteErrorType.REQUEST_TIMED_OUT -> close()
                    null -> showGenericError()
                    else -> showError(error.errorString)
                }
            }
        })
    }

    companion object {
        /**
         * Keys shared by newInstance and the reads in onViewCreated and pay.
         */
        private const val QuoteId = "quoteId"
        private const val ZoneName = "zoneName"
        private const val Description = "description"
        private const val ZoneNumber = "zoneNumber"
        private const val CardId = "cardId"
        private const val SmsEnabled = "smsEnabled"

        /**
         * Records the calling screen as the target controller; the defaults leave the labels empty
         * and SMS off.
         */
        fun newInstance(quoteId: Long, target: Controller?, zoneName: String = "", description: String = "", zoneNumber: String = "", cardId: Long? = null, smsEnabled: Boolean = false) =
                PaymentController(bundleOf(QuoteId to quoteId, ZoneName to zoneName, Description to description, ZoneNumber to zoneNumber, CardId to cardId, SmsEnabled to smsEnabled)).apply { targetController = target }
    }
}
