package io.parking.core.ui.session.create

import androidx.room.Room
import com.jakewharton.threetenabp.AndroidThreeTen
import io.parking.core.data.AppExecutors
import io.parking.core.data.api.ApiClient
import io.parking.core.data.api.AuthorizationEvents
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.signInDriver
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.payments.cards.CardService
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.rate.RateService
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.data.space.SpaceRepository
import io.parking.core.data.space.SpaceService
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.vehicle.VehicleService
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.data.zone.ZoneService
import io.parking.core.ui.wallet.ConfirmPaymentViewModel
import io.parking.stub.ParkingApiServer
import io.parking.core.data.AppSchedulerPool
import io.parking.core.settings.AppSettingsRepository
import io.parking.core.settings.RemoteConfigSettingsProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.Executor

/**
 * The data layer as the app joins it, against the stand-in API server on serverPort (0: any free one),
 * signed in as the seeded driver; seed may change the server's data first.
 */
class StandInApi(seed: (JsonObject) -> Unit = {}, serverPort: Int = 0) {
    // The seed lambda edits the parsed JSON before it is written to a fresh temp file, so the
    // checked-in seed file is never modified and each instance gets its own copy.
    val server = ParkingApiServer(File.createTempFile("seed", ".json").apply {
        writeText(JsonParser.parseString(File("stubs/io/parking/stub/seed.json").readText()).asJsonObject.also(seed).toString())
    })
    private val context = RuntimeEnvironment.getApplication()
    // Runs every task on the calling thread, so repository calls finish before they return and
    // tests can read results straight away, with no waiting.
    private val direct = Executor { it.run() }
    private val executors = AppExecutors(direct, direct, direct)
    // An in-memory database starts empty for each instance. Main-thread queries must be allowed
    // because the inline executors run every query on the test thread.
    private val db = Room.inMemoryDatabaseBuilder(context, ParkingDb::class.java)
        .allowMainThreadQueries().setQueryExecutor(direct).setTransactionExecutor(direct).build()
    // Tokens live in the "tokens" shared preferences, and signInDriver in init fills them. The
    // Retrofit client below reads them from the same repository.
    private val tokens = TokenRepository(context.getSharedPreferences("tokens", 0))
    // Retrofit is built after this line because its base URL needs the port that start returns.
    val port = server.start(serverPort)
    private val retrofit = ApiClient.create("http://127.0.0.1:$port/", tokens, AuthorizationEvents())

    val sessions = SessionRepository(executors, db.sessionDao(), retrofit.create(SessionService::class.java))
    // The quote repository is given the same sessions instance exposed above, so both share one
    // session DAO and service.
    val quotes = QuoteRepository(db.quoteDao(), retrofit.create(QuoteService::class.java), executors, sessions)
    val cards = CardRepository(retrofit.create(CardService::class.java), executors)
    val settings = AppSettingsRepository(AppSchedulerPool(), RemoteConfigSettingsProvider(FirebaseRemoteConfig.getInstance()))

    init {
        AndroidThreeTen.init(context)
        signInDriver(retrofit, tokens)
    }

    // Each call creates a new view model, but they all reuse the shared quotes, cards and sessions
    // repositories.
    fun confirmPayment() = ConfirmPaymentViewModel(quotes, cards, sessions, settings)

    // Stops the server and closes the in-memory database, which discards its data. An instance
    // cannot be used after this.
    fun stop() {
        server.stop()
        db.close()
    }

    // Zone, space, rate and vehicle repositories are built fresh on each call. Quotes, cards and
    // sessions are the shared instances.
    fun viewModel() = CreateSessionViewModel(
        ZoneRepository(retrofit.create(ZoneService::class.java), executors),
        SpaceRepository(executors, db.spaceDao(), retrofit.create(SpaceService::class.java), db.queryDao(), db),
        RateRepository(retrofit.create(RateService::class.java), executors), quotes,
        VehicleRepository(retrofit.create(VehicleService::class.java), executors), cards, sessions)
}
