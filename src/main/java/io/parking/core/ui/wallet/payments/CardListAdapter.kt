/*
 * Shows saved cards and then wallets in one list of TextView rows, each with a title and a leading
 * icon. Positions below cards.size are cards, and the rest index wallets after subtracting that
 * size. Replacing either list redraws every row. Each tap emits a PaymentSelectionEvent on
 * selectionEvents to whoever has subscribed.
 */
package io.parking.core.ui.wallet.payments

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.formatting.FormatUtils
import io.parking.core.ui.wallet.ParkingSpaceController
import io.parking.core.ui.wallet.payments.ExpirationDateValidator.PaymentSelectionEvent
import io.parking.core.ui.wallet.payments.ExpirationDateValidator.PaymentSelectionEvent.PaymentSelectionType
import io.parking.core.ui.widgets.payment.PaymentSelector
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Rows of the saved cards, then the wallets; a tap on a row sends its item.
 */
class CardListAdapter(private val context: Context) : RecyclerView.Adapter<CardListAdapter.Row>() {

    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * A PublishSubject, so subscribers get only taps made after they subscribe, and nothing is
     * replayed.
     */
    private val selections = PublishSubject.create<PaymentSelectionEvent>()
    val selectionEvents: Observable<PaymentSelectionEvent> = selections

    var cards: List<Card> = emptyList()
        set(value) {
            field = value
            // Both lists feed every position, so a full refresh is used rather than item
            // notifications.
            notifyDataSetChanged()
        }

    var wallets: List<Wallet> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * For example, 2 cards and 3 wallets give 5 rows, and position 3 is wallets[1].
     */
    override fun getItemCount() = cards.size + wallets.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(context).inflate(R.layout.view_payment_row, parent, false) as TextView)

    override fun onBindViewHolder(holder: Row, position: Int) {
        val event = if (position < cards.size) {
            val item = ParkingSpaceController.CardPaymentItem(cards[position])
            holder.text.text = item.getTitle(PaymentSelector.SelectorSize.NORMAL, context)
            holder.text.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(context), null, null, null)
            PaymentSelectionEvent(PaymentSelectionType.CARD, cards[position])
        } else {
            val wallet = wallets[position - cards.size]
            holder.text.text = context.getString(R.string.wallet_row, wallet.name, FormatUtils.formatCurrency(wallet.balance, wallet.currency, context))
            // 0 leaves the other three drawable slots empty.
            holder.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wallet, 0, 0, 0)
            PaymentSelectionEvent(PaymentSelectionType.WALLET, wallet)
        }
        // The listener is set again on every bind, so a recycled row sends the item it now shows,
        // not an earlier one.
        holder.text.setOnClickListener { selections.onNext(event) }
    }
}
