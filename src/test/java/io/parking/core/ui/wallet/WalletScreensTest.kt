package io.parking.core.ui.wallet

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import androidx.viewpager.widget.ViewPager
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.until
import io.parking.core.data.AppExecutors
import io.parking.core.data.api.ApiClient
import io.parking.core.data.api.AuthorizationEvents
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.signInDriver
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.result
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.ui.addcard.AddCardFragment
import io.parking.core.ui.addcard.AddCardSharedViewModel
import io.parking.core.ui.navigation.Navigator
import io.parking.core.ui.screens.home.HomeController
import io.parking.core.ui.screens.sessions.detail.SessionDetailController
import io.parking.core.ui.screens.sessions.history.ParkingHistoryController
import io.parking.core.ui.wallet.payments.NewSessionController
import io.parking.core.ui.wallet.payments.edit.SharedEditWalletViewModel
import io.parking.stub.ParkingApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.OffsetDateTime
import java.io.File
import java.util.concurrent.Executor
import io.parking.core.ui.viewsOf

/** Add card, the payments list and the wallet purchase as the app opens them, against the stand-in API. */
@RunWith(RobolectricTestRunner::class)
class WalletScreensTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A var so start can replace it with a server built from a modified seed. Otherwise this
     * default instance is the one started.
     */
    private var server = ParkingApiServer()
    private val tokens = TokenRepository(app.getSharedPreferences("tokens", 0))
    /**
     * Used only by the test itself, to sign in and request quotes. It is built before the server
     * starts, but no request goes out until start has run.
     */
    private val retrofit = ApiClient.create("http://127.0.0.1:8089/", tokens, AuthorizationEvents())
    private val navigator = Navigator()
    private lateinit var activity: AppCompatActivity
    private lateinit var router: Router

    @After fun stop() = server.stop()

    /** Starts the server, from the seed with the [empty] list emptied if so asked, and signs the driver in. */
    private fun start(empty: String? = null, signIn: Boolean = true) {
        if (empty != null) {
            // The named top-level list becomes an empty array in a temp copy of the seed, for
            // example "wallets" to test the list with no wallet rows.
            val seed = JsonParser.parseString(File("stubs/io/parking/stub/seed.json").readText()).asJsonObject.apply { add(empty, JsonArray()) }
            server = ParkingApiServer(File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() })
        }
        server.start(8089)
        // With signIn false no token is stored, which is how listThatCannotLoadShowsTheError makes
        // loading fail.
        if (signIn) signInDriver(retrofit, tokens)
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        router = Conductor.attachRouter(activity, FrameLayout(activity).also { activity.setContentView(it) }, null)
        router.setRoot(RouterTransaction.with(HomeController()))
    }

    /**
     * The controller is read first and the looper idled afterwards. Work posted for it therefore
     * runs before the caller looks at its view.
     */
    private fun top(): Controller = router.backstack.last().controller.also { shadowOf(Looper.getMainLooper()).idle() }


    /**
     * Scoped to the activity, so these are the same instances the screens use to hand results
     * back.
     */
    private inline fun <reified T : ViewModel> shared() = ViewModelProvider(activity)[T::class.java]

    private fun texts(view: View): List<String> =
        viewsOf(TextView::class.java, view).filter { it.text.isNotEmpty() && it.isShown }.map { it.text.toString() }

    private fun View.text(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    private fun errors(view: View) = listOf(R.id.cardInputLayout, R.id.expirationInputLayout, R.id.zipCodeInputLayout, R.id.cvvCodeInputLayout)
        .map { view.findViewById<TextInputLayout>(it).error?.toString() }

    /** Fills the add-card form on top and saves it. */
    private fun addCard(number: String, expiry: String = "1230", cvv: String = "123") {
        val view = top().view!!
        view.text(R.id.cardNumberEditText, number)
        view.text(R.id.expirationEditText, expiry)
        view.text(R.id.cvvCodeEditText, cvv)
        view.text(R.id.zipCodeEditText, "45202")
        // The save control is a loading-button wrapper, so the click goes to its inner
        // loadingButtonButton.
        view.findViewById<View>(R.id.saveButton).findViewById<View>(R.id.loadingButtonButton).performClick()
    }

    @Test
    fun addCardChecksEachFieldThenSavesAndHandsTheCardBack() {
        start()
        navigator.openAddCard(router)
        val view = top().view!!
        // Marked before saving; the shared view model's addedCard is read at the end to check that
        // the saved card was handed back.
        shared<AddCardSharedViewModel>().resultPending = true
        addCard("", "", "")
        val s = app.resources
        // With all fields empty: card number invalid, expiration required, no error for zip
        // because it is always filled with 45202, and cvv invalid.
        assertEquals(listOf(s.getString(R.string.error_invalid_card_number), s.getString(R.string.error_expiration_required), null,
            s.getString(R.string.error_invalid_cvv)), errors(view))
        // "0120" is a past month, so it shows invalid date rather than required. A two-digit cvv
        // "12" is still invalid, and the card number error clears.
        addCard("4111111111111111", "0120", "12")
        assertEquals(listOf(null, s.getString(R.string.error_invalid_date), null, s.getString(R.string.error_invalid_cvv)), errors(view))
        addCard("4111111111111111")
        // A valid save pops the form, which leaves only HomeController on the backstack.
        until { router.backstack.size == 1 }
        assertEquals(listOf("visa", "1111"), shared<AddCardSharedViewModel>().addedCard.value!!.let { listOf(it.type, it.lastFour) })
    }

    @Test
    fun rejectedCardShowsWhyAndStays() {
        start()
        navigator.openAddCard(router)
        addCard("4111111111111112")
        // The form must stay on top and show the invalid_card text for this number.
        until { texts(top().view!!).contains(app.getString(R.string.invalid_card)) }
        assertTrue(top() is AddCardFragment)
    }

    private fun rows(): List<String> {
        val list = top().view!!.findViewById<RecyclerView>(R.id.recycler)
        // Every child is cast to TextView, and only children the RecyclerView has laid out are
        // read.
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    private fun clickRow(text: String) {
        val list = top().view!!.findViewById<RecyclerView>(R.id.recycler)
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == text }.performClick()
    }

    @Test
    fun paymentsListShowsCardsAndWalletsAndOpensThem() {
        start()
        navigator.openNewSession(router, null)
        until { rows().size == 2 }
        // The seed gives exactly one card row and one wallet row, in this order.
        assertEquals(listOf("Visa ending in 1111", "Starter wallet: $12.50"), rows())
        clickRow("Visa ending in 1111")
        // The card row opens session detail and the wallet row opens parking history. Each
        // receives its id in args: 301 for the card, 401 for the wallet.
        assertEquals(301L, (top() as SessionDetailController).args.getLong("sessionId"))
        // Popping returns to the list so the second row can be clicked.
        router.popCurrentController()
        clickRow("Starter wallet: $12.50")
        assertEquals(401L, (top() as ParkingHistoryController).args.getLong("accountId"))
    }

    @Test
    fun cardAddedFromTheMenuRefreshesTheList() {
        start()
        navigator.openNewSession(router, null)
        until { rows().size == 2 }
        // The toolbar menu action opens the add-card form on top of the list.
        top().view!!.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_add_payment_method, 0)
        assertTrue(top() is AddCardFragment)
        addCard("5555555555554444")
        // Both conditions are needed: the list must be on top again and must have reloaded to
        // three rows.
        until { top() is NewSessionController && rows().size == 3 }
        assertTrue(rows().contains("Mastercard ending in 4444"))
    }

    @Test
    fun cardsShowWithoutAnyWallet() {
        // With the wallets list emptied, only the card row is left.
        start(empty = "wallets")
        navigator.openNewSession(router, null)
        until { rows().size == 1 }
        assertEquals(listOf("Visa ending in 1111"), rows())
    }

    @Test
    fun editModeListsCardsOnlyAndPickingOneMakesItTheFavorite() {
        start()
        // The third argument turns on edit mode, where only cards are listed.
        navigator.openNewSession(router, null, true)
        until { rows().size == 1 }
        clickRow("Visa ending in 1111")
        // Picking a card pops the list and sets it as selectedCard on the shared edit view model,
        // with isEdit true.
        until { router.backstack.size == 1 }
        val edit = shared<SharedEditWalletViewModel>()
        assertEquals(301L, edit.selectedCard!!.id)
        assertTrue(edit.isEdit)
    }

    @Test
    fun listThatCannotLoadShowsTheError() {
        start(signIn = false)
        navigator.openNewSession(router, null)
        val view = top().view!!
        // The error message is the loading_failed string with the payments label put into it.
        until { texts(view).contains(app.getString(R.string.error_message_loading_failed, app.getString(R.string.payments))) }
    }

    /** A quote for an hour in zone 1001, saved where the app keeps quotes; its options sell offers 901 and 902. */
    private fun quote(): Long {
        // Inline executors make requestQuote finish before it returns, so the id is ready at once.
        val direct = Executor { it.run() }
        val executors = AppExecutors(direct, direct, direct)
        // A file database named parking.db rather than an in-memory one, so the quote outlives
        // this instance. It is closed once the id has been read.
        val db = Room.databaseBuilder(app, ParkingDb::class.java, "parking.db").allowMainThreadQueries()
            .setQueryExecutor(direct).setTransactionExecutor(direct).build()
        val sessions = SessionRepository(executors, db.sessionDao(), retrofit.create(SessionService::class.java))
        val quotes = QuoteRepository(db.quoteDao(), retrofit.create(QuoteService::class.java), executors, sessions)
        return quotes.requestQuote(OffsetDateTime.now(), 60, 101, 201, null).result().data!!.id.also { db.close() }
    }

    private fun confirm() = top().view!!.findViewById<View>(R.id.confirmButton).findViewById<View>(R.id.loadingButtonButton).performClick()

    @Test
    fun walletScreenSellsTheSwipedOfferWithTheCardShown() {
        start()
        // Opens the purchase screen for the quote, with HomeController as the target. The extra
        // true argument is passed only in this test.
        navigator.openSelectWallet(router, quote(), top(), true)
        val view = top().view!!
        val details = view.findViewById<View>(R.id.details)
        val selector = view.findViewById<View>(R.id.paymentSelector)
        until { texts(details).isNotEmpty() && texts(selector) == listOf("Visa ending in 1111") }
        // The first offer: wallet value $22.00 less a $2.00 discount gives a total of $20.00.
        assertEquals(listOf("Payment", "Wallet value", "$22.00", "Discount", "-$2.00", "Total", "$20.00"), texts(details))
        val pager = view.findViewById<ViewPager>(R.id.carousel)
        assertEquals(2, pager.adapter!!.count)
        // Swiping to page 1 switches to the second offer: $60.00 less $10.00 gives $50.00.
        pager.currentItem = 1
        assertEquals(listOf("Payment", "Wallet value", "$60.00", "Discount", "-$10.00", "Total", "$50.00"), texts(details))
        confirm()
        until { router.backstack.size == 1 }
        val payments = shared<PaymentSharedViewModel>()
        // The purchase handed back names card 301, offer 902 from the swiped page, and value 60
        // for cost 50.
        assertEquals(listOf(301L, 902L, 60F, 50F), payments.purchase.value!!.data.let { listOf(it.cardId, it.offerId, it.walletValue, it.cost) })
        assertEquals(true, payments.cardListUpdated.value)
    }

    @Test
    fun walletScreenWithNoOfferAndCardsNotLoadedAsksForACard() {
        start(empty = "offers")
        val quote = quote()
        // The quote is created while the server is up. Stopping the server afterwards makes the
        // screen's card request fail.
        server.stop()
        navigator.openSelectWallet(router, quote, top())
        val pager = top().view!!.findViewById<ViewPager>(R.id.carousel)
        until { pager.adapter != null }
        // With the offers emptied, the carousel adapter exists but has zero pages.
        assertEquals(0, pager.adapter!!.count)
        top().view!!.findViewById<View>(R.id.paymentSelector).performClick()
        assertTrue(top() is AddCardFragment)
    }

    @Test
    fun walletWithoutACardAsksForOneAndTheAddedCardPays() {
        start(empty = "cards")
        navigator.openSelectWallet(router, quote(), top())
        val view = top().view!!
        until { texts(view.findViewById(R.id.details)).isNotEmpty() }
        confirm()
        // Confirming with no card must show the payment-type error and keep the screen open.
        assertTrue(texts(view).contains(app.getString(R.string.error_payment_type_required)))
        view.findViewById<View>(R.id.paymentSelector).performClick()
        assertTrue(top() is AddCardFragment)
        addCard("4111111111111111")
        // After the card is saved, the purchase screen is back on top and its selector shows the
        // new card.
        until { top() is SelectWalletController }
        assertEquals(listOf("Visa ending in 1111"), texts(top().view!!.findViewById(R.id.paymentSelector)))
        confirm()
        until { router.backstack.size == 1 }
        // No page was swiped, so the first offer, 901, is the one bought.
        assertEquals(901L, shared<PaymentSharedViewModel>().purchase.value!!.data.offerId)
    }
}
