/*
 * Builds each page of a ViewPager from a fixed list of WalletItem. Each page is inflated, filled
 * with its name, value and price, and added to the container. The page view itself is the key the
 * pager tracks, and destroyItem removes it again. A tap becomes a WalletPageEvent, sent through
 * the PublishSubject that events exposes.
 */
package io.parking.core.ui.wallet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ViewIds
import io.parking.core.data.payments.cards.Card
import io.parking.core.ui.formatting.FormatUtils
import io.parking.core.ui.widgets.payment.PaymentSelector
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * One page per wallet offer: its name, price and the value it puts on the wallet. A tap on a page
 * asks to pay it with the card shown in the screen's payment selector.
 */
class WalletPagerAdapter(private val items: List<WalletItem>, private val context: Context) : PagerAdapter() {

    /**
     * An offer to buy: balance is the value it puts on the wallet (null: its cost), cost its price.
     */
    data class WalletItem(val id: Long, val key: String, val currency: String, val balance: Float?, val cost: Float, val name: String, val extra: String?)

    /**
     * card is the card in the payment selector when the page was tapped, null if it shows none.
     */
    class WalletPageEvent(val action: Action, val card: Card?) {
        enum class Action { CARD_TAP }
    }

    /**
     * A PublishSubject replays nothing, so a subscriber only gets taps made after it subscribes.
     */
    private val events = PublishSubject.create<WalletPageEvent>()

    fun events(): Observable<WalletPageEvent> = events

    /**
     * The list is fixed at construction, so the page count never changes.
     */
    override fun getCount() = items.size

    /**
     * instantiateItem returns the page view itself, so a view matches only its own object.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = items[position]
        val page = LayoutInflater.from(context).inflate(R.layout.view_wallet_page, container, false)
        page.findViewById<TextView>(ViewIds.walletName).text = item.name
        // A null balance shows the cost instead: balance null with cost 20 shows 20 as both value
        // and price, both in the item's currency.
        page.findViewById<TextView>(ViewIds.walletBalance).text = FormatUtils.formatCurrency(item.balance ?: item.cost, item.currency, context)
        page.findViewById<TextView>(ViewIds.walletPrice).text =
            context.getString(R.string.wallet_offer_price, FormatUtils.formatCurrency(item.cost, item.currency, context))
        page.setOnClickListener {
            // Climbs from the container through its parents and searches each one's subtree for
            // the selector, taking the nearest match. The walk ends where a parent is not a View.
            // The card is read at tap time. It is null when no selector is found or when the
            // selector holds something other than a CardPaymentItem.
            val selector = generateSequence(container as View) { it.parent as? View }
                .mapNotNull { it.findViewById<PaymentSelector>(ViewIds.paymentSelector) }.firstOrNull()
            events.onNext(WalletPageEvent(WalletPageEvent.Action.CARD_TAP, (selector?.paymentItem as? ParkingSpaceController.CardPaymentItem)?.card))
        }
        // PagerAdapter expects the page to be added to the container here; destroyItem removes it.
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
