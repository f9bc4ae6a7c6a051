/*
 * Joins the data layer the way the app does, against a MockWebServer and an in-memory Room
 * database, with every executor running work on the calling thread. The helpers below sign in,
 * queue canned answers and wait for a condition or a LiveData value while pumping Robolectric's
 * main looper. Each DataTestSupport owns its own server and database, so every test class instance
 * starts with fresh state.
 */
package io.parking.core.data

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.room.Room
import io.parking.core.data.api.ApiClient
import io.parking.core.data.api.AuthorizationEvents
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.db.ParkingDb
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import java.util.concurrent.Executor

/** The data layer as the app joins it, against a MockWebServer, with every executor run in place. */
class DataTestSupport(val server: MockWebServer = MockWebServer().apply { start() }) {
    // Running tasks in place makes executor and database work finish before the call that started
    // it returns.
    private val direct = Executor { it.run() }
    private val context = RuntimeEnvironment.getApplication()

    val executors = AppExecutors(direct, direct, direct)
    // allowMainThreadQueries is needed because the direct executors run queries on the test
    // thread, which Robolectric treats as the main thread.
    val db: ParkingDb = Room.inMemoryDatabaseBuilder(context, ParkingDb::class.java)
        .allowMainThreadQueries().setQueryExecutor(direct).setTransactionExecutor(direct).build()
    val tokens = TokenRepository(context.getSharedPreferences("tokens", Context.MODE_PRIVATE))
    val events = AuthorizationEvents()
    // The client points at the mock server's root, so tests can check the real service paths on
    // the recorded requests.
    val retrofit = ApiClient.create(server.url("/").toString(), tokens, events)

    // total, when given, is sent as an X-Total-Count header; e.g. total = 3 adds "X-Total-Count:
    // 3" to that one answer.
    fun enqueue(body: String, code: Int = 200, total: Int? = null) = server.enqueue(
        MockResponse().setResponseCode(code).setBody(body).apply { total?.let { addHeader("X-Total-Count", it) } })
}

/** Signs the stand-in server's seeded driver in through the app's auth service and saves the tokens. */
fun signInDriver(retrofit: Retrofit, tokens: TokenRepository) {
    val signIn = retrofit.create(AuthService::class.java).signIn(AuthService.SignIn("driver@example.org", "1234", AuthService.Method.EMAIL))
    // await waits for a non-null answer; the body is then saved, and blockingAwait waits until the
    // save has finished.
    tokens.save(signIn.await { it != null }.body!!).blockingAwait()
}

/** Runs the main looper until done holds (answers come on other threads); fails after five seconds. */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        // check throws IllegalStateException with "timed out", which fails the calling test.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives background threads time to post their work before the next idle.
        Thread.sleep(5)
    }
}

/** Observes until done accepts the latest value, running the main looper meanwhile. */
fun <T> LiveData<T>.await(done: (T?) -> Boolean): T {
    // NONE means nothing has been observed yet, so a real null value can still be handed to done.
    var last: Any? = NONE
    val observer = Observer<T> { last = it }
    // observeForever makes the LiveData active, which is what starts most loads.
    observeForever(observer)
    val end = System.currentTimeMillis() + 5000
    @Suppress("UNCHECKED_CAST")
    while (last === NONE || !done(last as T?)) {
        check(System.currentTimeMillis() < end) { "timed out; last value $last" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    removeObserver(observer)
    @Suppress("UNCHECKED_CAST")
    return last as T
}

/**
 * Private sentinel compared by identity, so no observed value can ever equal it.
 */
private val NONE = Any()

/**
 * Waits until the status is no longer LOADING; e.g. LOADING then SUCCESS returns the SUCCESS
 * resource. A null value also ends the wait, since null?.status isn't LOADING.
 */
fun <T> LiveData<Resource<T>>.result() = await { it?.status != Status.LOADING }
