/*
 * Shows the user's payment cards and wallets in a list and routes taps on them. The injected
 * PaymentListViewModel publishes a State holding card and wallet results. stateObserver turns each
 * update into either an error screen or adapter contents, and onRefresh asks for both lists again.
 * Activity-scoped shared view models let other code trigger that reload and receive the chosen
 * card when the edit-wallet flag is set. The adapter must exist before the recycler view is set up
 * and before onViewCreated updates the content and app bar.
 */
package io.parking.core.ui.wallet.payments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.bluelinelabs.conductor.Controller.RetainViewMode
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ViewIds
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Wallet
import io.parking.core.di.injectors.cards.CardFragmentInjector
import io.parking.core.ui.addTo
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.navigation.Navigator
import io.parking.core.ui.setVisible
import io.parking.core.ui.wallet.payments.ExpirationDateValidator.PaymentSelectionEvent.PaymentSelectionType
import io.parking.core.ui.wallet.payments.edit.SharedEditWalletViewModel
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import io.parking.core.utils.AsyncHelper
import javax.inject.Inject

open class NewSessionController: BaseController, StatusViews.RefreshListener {

    /**
     * Both constructors keep the view when the controller is detached, so it is reused on reattach
     * rather than rebuilt.
     */
    constructor() : super() {
        retainViewMode = RetainViewMode.RETAIN_DETACH
    }

    constructor(args: Bundle) : super(args) {
        retainViewMode = RetainViewMode.RETAIN_DETACH
    }

    override fun getScreenName() = "payments"

    companion object {
        /**
         * The flag is read back from args under this same key. With the no-argument constructor
         * the key is absent, so every check reads false.
         */
        fun newInstance(editWallet: Boolean): NewSessionController {
            val args = Bundle()
            args.putBoolean("editWalletControllerId", editWallet)
            return NewSessionController(args)
        }
    }

    @Inject
    lateinit var viewModel: PaymentListViewModel

    /**
     * Obtained from the host activity rather than injected, so controllers in that activity share
     * one instance.
     */
    lateinit var cardListSharedViewModel: CardListSharedViewModel

    @Inject
    lateinit var navigationHandler: Navigator

    private lateinit var sharedEditWalletViewModel: SharedEditWalletViewModel

    lateinit var adapter: CardListAdapter

    lateinit var recyclerView: EmptyViewRecyclerView

    /**
     * A null state yields null lists, which hasCards ignores. The error screen needs both an error
     * pairing of the two statuses and an ERROR currently held by the view model.
     */
    private val stateObserver = Observer<PaymentListViewModel.State> { state ->
        val cards = state?.cards
        val wallets = state?.wallets
        if (isErrorTransition(cards?.status, wallets?.status) && hasErrorState()) {
            showError()
        } else {
            hasCards(cards?.data, wallets?.data)
        }
    }

    private val cardListObserver = Observer<Boolean> { refresh ->
        if (refresh == true) {
            onRefresh()
        }
    }

    /**
     * The view model is injected before its state is observed. A missing activity throws, and the
     * host must be a FragmentActivity for the cast to succeed.
     */
    override fun injectDependencies() {
        super.injectDependencies()
        CardFragmentInjector.inject(this)
        viewModel.state.observe(this, stateObserver)
        val activity = activity ?: throw Exception("Invalid Activity")
        cardListSharedViewModel = ViewModelProviders.of(activity as FragmentActivity).get(CardListSharedViewModel::class.java)
        cardListSharedViewModel.loading.observe(this, cardListObserver)
    }

    /**
     * Open so subclasses can change how the adapter is built. The subscription is kept in
     * disposables, and selection types other than CARD and WALLET are ignored.
     */
    open fun setUpAdapter() {
        adapter = CardListAdapter(activity!!)
        disposables.addTo(adapter.selectionEvents.subscribe { event ->
            when (event.type) {
                PaymentSelectionType.CARD -> {
                    // In edit mode a card tap records the card as the favorite payment and sets
                    // isEdit before leaving. Otherwise the tap opens a session for that card's id.
                    if (args.getBoolean("editWalletControllerId")) {
                        sharedEditWalletViewModel.updateFavoritePayment(event.item as Card)
                        sharedEditWalletViewModel.isEdit = true
                        navigateBack()
                    } else {
                        navigationHandler.openSession(router, (event.item as Card).id)
                    }
                }
                PaymentSelectionType.WALLET -> navigationHandler.openParkingHistory(router, (event.item as Wallet).id)
                else -> {

                }
            }
        })
    }

    /**
     * Runs on a refresh request from StatusViews, on a true loading signal and from updateContent.
     * The results come back through stateObserver.
     */
    override fun onRefresh() {
        viewModel.loadCards()
        viewModel.loadWallets()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_payment_list, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // setUp must come before updateContent, because showCards writes to the recycler view and
        // adapter that setUp creates.
        setUp(view)
        updateContent()

        val collapsingToolbarLayout = view.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        collapsingToolbarLayout?.title = activity?.getString(R.string.payment)

        val activity = activity ?: throw Exception("Invalid Activity")
        sharedEditWalletViewModel = ViewModelProviders.of(activity as FragmentActivity).get(SharedEditWalletViewModel::class.java)
        val isEdit = args.getBoolean("editWalletControllerId")
        if (isEdit) {
            val selectedCard = sharedEditWalletViewModel.selectedCard
            if (selectedCard != null) {
                sharedEditWalletViewModel.isEdit = true
            }
        }

        // The app bar is shown only if the adapter holds items when the view is created; data that
        // arrives later does not change it here.
        view.findViewById<AppBarLayout>(ViewIds.appBarLayout)?.setVisible(adapter.itemCount > 0)
        setupToolbar(view.findViewById<AppBarLayout>(ViewIds.appBarLayout).findViewById<Toolbar>(ViewIds.toolbar), true)
    }

    override fun configureToolbar(toolbar: Toolbar) {
        super.configureToolbar(toolbar)

        toolbar.inflateMenu(R.menu.menu_add_payment_method)
        val menuItem = toolbar.menu.findItem(R.id.action_add_payment_method)
        menuItem.icon?.setTint(ContextCompat.getColor(activity!!, R.color.colorAccent))

        // Any other item falls back to the default options handling. The add item opens the
        // add-card screen and consumes the click.
        toolbar.setOnMenuItemClickListener {
            if (it.itemId != R.id.action_add_payment_method) {
                return@setOnMenuItemClickListener super.onOptionsItemSelected(it)
            }

            navigationHandler.openAddCard(router)
            return@setOnMenuItemClickListener true
        }
    }

    private fun setUp(view: View) {
        setUpAdapter()
        setUpRecyclerView(view)
    }

    private fun setUpRecyclerView(view: View) {
        recyclerView = view.findViewById(ViewIds.recycler)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        // The StatusViews companion serves as the empty view and, through refreshHandler, as a
        // source of refresh requests.
        recyclerView.setEmptyView(view.findViewById<StatusViews>(ViewIds.companions))
        recyclerView.checkIfEmpty()
        view.findViewById<StatusViews>(ViewIds.companions).refreshHandler = this
    }

    /**
     * Progress is hidden before the status views switch to ERROR and show the load-failed message.
     */
    private fun showError() {
        hideProgress()
        view?.findViewById<StatusViews>(ViewIds.companions)?.setState(StatusViews.ViewState.ERROR)
        view?.findViewById<StatusViews>(ViewIds.companions)?.showLoadFailed(resources?.getString(R.string.payments), ContextCompat.getDrawable(activity!!, R.drawable.cards))
    }

    /**
     * Determines if the current viewModel state was error or not
     */
    private fun hasErrorState() = (viewModel.state.value?.cards?.status == Status.ERROR || viewModel.state.value?.wallets?.status == Status.ERROR)

    /**
     * An ERROR in either list reloads. Otherwise whenLoaded receives both cached lists and
     * showCards; a null result also reloads, and any other result leaves the content alone.
     */
    private fun updateContent() {
        when {
            hasErrorState() -> onRefresh()
            else -> {
                val whenLoaded = AsyncHelper.whenLoaded(viewModel.state.value?.cards?.data, viewModel.state.value?.wallets?.data, this::showCards)
                when (whenLoaded) {
                    null -> onRefresh()
                    else -> Unit
                }
            }
        }
    }

    /**
     * The only caller passes the card status as previous and the wallet status as current. The
     * result is true when one side is ERROR and the other is not LOADING: (SUCCESS, ERROR) is
     * true, while (LOADING, ERROR) and (ERROR, LOADING) are false.
     */
    private fun isErrorTransition(previous: Status?, current: Status?): Boolean {
        return current == Status.ERROR && previous != Status.LOADING ||
                previous == Status.ERROR && current != Status.LOADING
    }

    private fun hasCards(cards: List<Card>?, wallets: List<Wallet>?): Boolean {

        // Nothing is shown while both lists are empty; one non-empty list is shown.
        if (cards.isNullOrEmpty() && wallets.isNullOrEmpty()) return false

        showCards(cards, wallets)
        return true
    }

    private fun showCards(cards: List<Card>?, wallets: List<Wallet>?) {
        recyclerView.visibility = View.VISIBLE

        // Wallets are only listed when not editing a wallet
        when {
            // Null lists reach the adapter as empty lists. In edit mode adapter.wallets is not
            // assigned.
            args.getBoolean("editWalletControllerId") -> adapter.cards = cards ?: emptyList()
            else -> {
                adapter.wallets = wallets ?: emptyList()
                adapter.cards = cards ?: emptyList()
            }
        }
    }
}
