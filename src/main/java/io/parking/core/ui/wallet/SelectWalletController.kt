/*
 * Shows a screen where the user pages through the wallet offers of a quote, sees the fee breakdown
 * for the offer on screen, and confirms a purchase with a card. The quote loaded through
 * WalletViewModel is turned into WalletItems, which feed the carousel, the fee details and the
 * accepted payment methods. The activity-scoped PaymentSharedViewModel holds the chosen card and
 * wallet item, which the card observers write and the confirm button reads. Cards come from
 * viewModel.getCards(), observed once to preselect a default card and again to show the card
 * matching selectedCardId. Confirming stores a WalletPurchase in the shared model and navigates
 * back.
 */
package io.parking.core.ui.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.passportparking.mobile.cincyezpark.R
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator
import io.parking.core.ViewIds
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.offerBalance
import io.parking.core.data.payments.offerCost
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getAcceptedOfferPaymentMethods
import io.parking.core.data.quote.offerOptions
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.di.injectors.cards.CardFragmentInjector
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.navigation.Navigator
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.details.DetailsView
import io.parking.core.ui.widgets.messages.ErrorMessage
import io.parking.core.ui.widgets.payment.PaymentSelector
import io.parking.core.utils.AsyncHelper
import javax.inject.Inject

/**
 * Expects args built by newInstance: "quote_id" picks the quote to load, and "card_list_id"
 * decides whether confirming marks the card list as updated.
 */
class SelectWalletController(args: Bundle) : BaseController(args) {
    override fun getScreenName() = "select_wallet"

    @Suppress("LateinitVar")
    @Inject
    lateinit var viewModel: WalletViewModel
    /**
     * Not injected: onViewCreated takes it from the hosting activity, so other screens on that
     * activity share it. Reading it before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    @Suppress("LateinitVar")
    lateinit var paymentSharedViewModel: PaymentSharedViewModel
    @Suppress("LateinitVar")
    @Inject
    lateinit var navigationHandler: Navigator
    /**
     * Carousel position last reported by onPageScrolled. The payment selector's click uses it to
     * pick which offer's payment methods go to the zone list. It starts at 0, the first offer.
     */
    private var selectedIndex = 0
    /**
     * The latest unfiltered card list from either getCards observer. It stays empty until a
     * SUCCESS with data arrives, and while it is empty a selector click opens add card instead.
     */
    private var availableCards: List<Card> = emptyList()

    companion object Factory {
        // showWalletList is stored under "card_list_id". The confirm handler reads it back under
        // that key.
        fun newInstance(quoteId: Long, showWalletList: Boolean): SelectWalletController {
            return SelectWalletController(Bundle().apply {
                putLong("quote_id", quoteId)
                putBoolean("card_list_id", showWalletList)
            })
        }
    }

    override fun injectDependencies() {
        super.injectDependencies()
        // Fills the @Inject fields viewModel and navigationHandler, which onViewCreated uses right
        // away.
        CardFragmentInjector.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_new_wallet, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        view.findViewById<CollapsingToolbarLayout>(ViewIds.collapsing_toolbar).title = activity?.getString(R.string.select_wallet)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        setupToolbar(toolbar)

        // Throws when the controller has no activity. The cast assumes the host is a
        // FragmentActivity, so the model is scoped to that activity.
        paymentSharedViewModel = activity?.let { activity ->
            ViewModelProviders.of(activity as FragmentActivity).get(PaymentSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")


        // The default-card observer is registered before CardObserver. Whichever card ends up
        // selected is then mirrored into the payment selector.
        observeCards(view)
        paymentSharedViewModel.selectedCard.observe(this, CardObserver(view))

        // Each non-null quote rebuilds every item, and options without an offer are dropped. For
        // example, options [A, no offer, B] give two items and two carousel pages.
        viewModel.loadQuote(args.getLong("quote_id"))
                .observe(this, Observer { quote ->
                    quote?.let {
                        val offerPayments: List<WalletPagerAdapter.WalletItem> = quote.offerOptions
                                .map { option ->
                                    val offer = option.offer
                                    if (offer != null) {
                                        WalletPagerAdapter.WalletItem(
                                                offer.id,
                                                PaymentOption.PaymentOptionKeys.OFFER.name,
                                                quote.currency,
                                                balance = option.offerBalance,
                                                cost = option.offerCost,
                                                name = option.offer?.name ?: "Default Offer Name",
                                                extra = null
                                        )
                                    } else null
                                }.filterNotNull()

                        setupCarousel(view, offerPayments)
                        // The first offer's fees and wallet selection are set here directly, and
                        // later pages are handled by onPageSelected. With no offers, no fees are
                        // bound and no wallet item is selected.
                        offerPayments.firstOrNull()?.let { walletItem ->
                            bindFees(view = view, currency = quote.currency, balance = walletItem.balance, cost = walletItem.cost)
                            paymentSharedViewModel.selectWalletItem(walletItem)
                        }
                        bindPaymentMethods(view, quote, offerPayments)
                    }
                })

        view.findViewById<LoadingButton>(ViewIds.confirmButton).getButton()?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Confirm needs a payment item in the selector. Otherwise the required-payment
                // error is shown and nothing is posted.
                if (view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem == null) {
                    showErrors(
                        arrayOf(ErrorMessage.fromString(resources?.getString(R.string.error_payment_type_required)
                            ?: "Please select a valid payment type to continue")))
                } else
                    AsyncHelper.safeLet(
                        paymentSharedViewModel.selectedCard.value,
                        paymentSharedViewModel.getWalletItem(),
                        { card: Card, walletItem: WalletPagerAdapter.WalletItem ->
                            postPurchase(card, walletItem)
                            // When the screen was opened with showWalletList true, the shared
                            // model is told the card list changed before going back.
                            if (args.getBoolean("card_list_id")) {
                                paymentSharedViewModel.setCardListUpdated(true)
                            }
                            navigateBack()
                        })
            }
        })
    }

    private fun observeCards(view: View) {
        viewModel.getCards().observe(this, Observer { resource: Resource<List<Card>>? ->
            when (resource?.status) {
                // Other statuses are ignored. availableCards changes only on SUCCESS with non-null
                // data.
                Status.SUCCESS -> {
                    val cardList = resource.data
                    resource.data?.let { availableCards = it }
                    // With no card chosen yet, the first card becomes the shared selectedCard, which
                    // CardObserver shows in the selector and confirm pays with.
                    cardList?.firstOrNull()
                        ?.takeIf { paymentSharedViewModel.selectedCard.value == null }
                        ?.let { card -> paymentSharedViewModel.selectCard(card) }
                }
                else -> {
                }
            }
        })
    }

    // With a balance, the balance is shown as the wallet value and the rest of the cost as a discount.
    private fun bindFees(view: View, currency: String, balance: Float?, cost: Float) {
        val details = view.findViewById<DetailsView>(ViewIds.details)
        // The fee container is emptied before setDetailItems gets the rows for the current offer.
        details.findViewById<LinearLayout>(ViewIds.feesContainer).removeAllViews()
        val payment = view.resources.getString(R.string.payment)
        val walletValue = view.resources.getString(R.string.wallet_value)
        val discount = view.resources.getString(R.string.discount)
        // listOfNotNull drops the missing discount row. With cost 10 and balance 12, the rows are
        // title, wallet value 12, discount -2 (cost minus balance) and total 10. With no balance,
        // they are title, wallet value 10 and total 10.
        val feeItems = listOfNotNull(DetailsView.Item(DetailsView.Type.TITLE, payment),
                balance?.let {
                    DetailsView.Item(DetailsView.Type.FEE, Pair(walletValue, DetailsView.Value(balance, currency)))
                } ?: DetailsView.Item(DetailsView.Type.FEE, Pair(walletValue, DetailsView.Value(cost, currency))),
                balance?.let {
                    DetailsView.Item(DetailsView.Type.FEE, Pair(discount, DetailsView.Value(cost - balance, currency)))
                },
                DetailsView.Item(DetailsView.Type.TOTAL, DetailsView.Value(cost, currency))
        )
        view.findViewById<DetailsView>(ViewIds.details).setDetailItems(feeItems)
    }


    private fun bindPaymentMethods(view: View, quote: Quote, items: List<WalletPagerAdapter.WalletItem>) {
        // Accepted payment methods are taken from the first offer only; with no offer, none are
        // accepted.
        val quoteOffer = items.firstOrNull()?.let { quote.getAcceptedOfferPaymentMethods(it.id) }
        // Empty when there is no offer or no accepted methods were found for it.
        val paymentMethods: ArrayList<String> = quoteOffer?.paymentMethods ?: ArrayList()
        viewModel.getCards().observe(this, Observer { resource ->
            when (resource?.status) {
                Status.SUCCESS -> {
                    // A card is shown only if its type is an accepted method and its id equals
                    // viewModel.selectedCardId. For example, with methods ["VISA"] and
                    // selectedCardId 5, only a VISA card with id 5 passes. If none passes, the
                    // selector and shared card stay unchanged.
                    val cardList = resource.data
                        ?.filter {
                            paymentMethods.contains(it.type)
                        }
                        ?.filter { it.id == viewModel.selectedCardId }

                    resource.data?.let { availableCards = it }
                    cardList?.firstOrNull()?.let { card ->
                        view.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.let { selector ->
                            selector.paymentItem = ParkingSpaceController.CardPaymentItem(card)
                        }
                        paymentSharedViewModel.selectCard(card)
                    }

                }
                else -> {
                }
            }
        })

        view.findViewById<PaymentSelector>(ViewIds.paymentSelector)
            .setOnClickListener {
                // With no saved cards the user is sent to add a card. Otherwise the zone list gets
                // the payment methods accepted by the offer at selectedIndex.
                if(availableCards.isEmpty()){
                    navigationHandler.openAddCard(router, true)
                }else {
                    // The zone list gets the methods accepted by items[selectedIndex]. If that
                    // index has no item, it gets an empty list.
                    navigationHandler.openZoneList(true, null, router,
                            quote.zoneId, quote.id, items.getOrNull(selectedIndex)?.let { quote.getAcceptedOfferPaymentMethods(it.id) }?.paymentMethods
                            ?: ArrayList(), null, this)
                }
            }
    }


    private fun setupCarousel(view: View, items: List<WalletPagerAdapter.WalletItem>) {
        val dotsIndicator = view.findViewById<WormDotsIndicator>(ViewIds.dots)
        val pager = view.findViewById<ViewPager>(ViewIds.carousel)
        val pagerPadding: Int = view.resources.getDimension(R.dimen.pager_padding).toInt()
        pager.clipToPadding = false
        pager.setPadding(pagerPadding, 0, pagerPadding, pagerPadding)
        pager.pageMargin = view.resources.getDimension(R.dimen.page_margin).toInt()
        // The adapter, tap handling and page listener are set up only when applicationContext is
        // non-null. Otherwise the pager has no adapter.
        applicationContext?.let { context ->
            val walletPagerAdapter = WalletPagerAdapter(items, context)
            walletPagerAdapter.events()
                    .subscribe({ event ->
                        when (event.action) {
                            // A tapped card replaces the shared card only after the selector
                            // already holds a payment item. Otherwise it shows the same error as
                            // confirm.
                            WalletPagerAdapter.WalletPageEvent.Action.CARD_TAP -> {
                                if(view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem == null) {
                                    showErrors(arrayOf(ErrorMessage.fromString(resources?.getString(R.string.error_payment_type_required)
                                            ?: "Please select a valid payment type to continue")))
                                } else
                                    paymentSharedViewModel.selectCard(event.card)
                            }
                            else -> Unit
                        }
                    })
            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Updated on every scroll callback with the position the pager reports, not
                    // only when a page settles.
                    selectedIndex = position
                }

                override fun onPageSelected(position: Int) {
                    // Swiping to a page rebinds the fee details and the shared wallet item for
                    // that offer.
                    items[position].let { buyable ->
                        bindFees(view, buyable.currency, buyable.balance, buyable.cost)
                        paymentSharedViewModel.selectWalletItem(buyable)

                    }
                }

                override fun onPageScrollStateChanged(state: Int) {

                }

            }
            )
            pager.setAdapter(walletPagerAdapter)
            // The dots are attached after the adapter is set, so they reflect the pager's pages.
            dotsIndicator.setViewPager(pager)
        }
    }

    private fun postPurchase(card: Card, item: WalletPagerAdapter.WalletItem) {
        // The amount passed is the balance, or the cost when there is no balance. With balance
        // null and cost 10, both amounts are 10.
        val payment = WalletPurchaseData(card.id, card.type, item.id, item.key, item.currency, item.balance
                ?: item.cost, item.cost, item.name, item.extra)
        paymentSharedViewModel.setPurchase(ParkingSpaceController.WalletPurchase(payment))
    }

    /**
     * Shows the shared selected card in the payment selector.
     */
    class CardObserver(private val view: View) : Observer<Card?> {
        override fun onChanged(value: Card?) {
            // A null card leaves the selector's current item in place.
            value?.let { view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = ParkingSpaceController.CardPaymentItem(it) }
        }
    }

}
