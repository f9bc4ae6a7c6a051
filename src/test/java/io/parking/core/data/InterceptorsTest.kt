/*
 * Tests the OkHttp interceptors behind the Retrofit client by making raw calls to the mock server:
 * token refresh after a 401, sign-out when the refresh is refused, 401s passed through while
 * authorization is pending or signed out, locale and User-Agent on every request, and error
 * logging keyed by route. Answers are queued in the order the client will ask for them, and each
 * test's Timber trees are uprooted afterwards.
 */
package io.parking.core.data

import android.app.Application
import io.parking.core.data.api.AuthorizationEventProvider.Event
import io.parking.core.data.auth.AuthService
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import timber.log.Timber
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InterceptorsTest {

    private val t = DataTestSupport()
    /**
     * callFactory is the OkHttpClient Retrofit was built with, so its interceptors apply to these
     * raw calls too.
     */
    private val client = t.retrofit.callFactory() as OkHttpClient

    private fun get(path: String = "/v1/parking/sessions") = client.newCall(Request.Builder().url(t.server.url(path)).build()).execute()

    /**
     * Stores access, id and refresh tokens a1, i1 and r1 directly, without a sign-in request.
     */
    private fun signIn() = t.tokens.save(AuthService.Tokens("a1", "i1", "r1")).blockingAwait()

    /**
     * Uprooting keeps a tree planted by one test from collecting another test's logs.
     */
    @After
    fun tearDown() = Timber.uprootAll()

    @Test
    fun unauthorizedRefreshesTheTokensAndRetriesOnce() {
        signIn()
        // Three answers in order: the 401, the refresh reply with new tokens, then the success for
        // the retried request.
        t.enqueue("""{"error":"UNAUTHORIZED"}""", 401)
        t.enqueue("""{"access_token":"a2","id_token":"i2","refresh_token":"r2"}""")
        t.enqueue("[]")

        assertEquals(200, get().code())
        // The Authorization header carries the id token (i1), not the access token.
        assertEquals("Bearer i1", t.server.takeRequest().getHeader("Authorization"))
        val refresh = t.server.takeRequest()
        assertEquals("/v1/auth/refresh", refresh.requestUrl!!.encodedPath())
        assertTrue(refresh.body.readUtf8().contains("\"refresh_token\":\"r1\""))
        // The retry uses the refreshed id token i2, and the caller sees only its 200.
        assertEquals("Bearer i2", t.server.takeRequest().getHeader("Authorization"))
        assertEquals(Event.REFRESH_SUCCESSFUL, t.events.latestEvent())
    }

    @Test
    fun aRefusedRefreshSignsOut() {
        signIn()
        // Both the original request and the refresh get a 401.
        t.enqueue("{}", 401)
        t.enqueue("""{"error":"UNAUTHORIZED"}""", 401)

        // The caller gets the original 401, and the stored tokens are cleared.
        assertEquals(401, get().code())
        assertNull(t.tokens.load("access_token").blockingGet())
        assertEquals(Event.UNAUTHORIZED, t.events.latestEvent())
    }

    @Test
    fun pendingOrSignedOutRequestsPassThrough() {
        signIn()
        // While authorization is pending, a 401 comes back as it is and the id token stays i1.
        t.events.push(Event.AUTHORIZATION_PENDING)
        t.enqueue("{}", 401)
        assertEquals(401, get().code())
        assertEquals("i1", t.tokens.load("id_token").blockingGet()?.value)

        t.tokens.clear().blockingAwait()
        t.events.push(Event.AUTHORIZATION_COMPLETE)
        t.enqueue("{}", 401)
        assertEquals(401, get().code())
        // Only two requests in all, so neither 401 set off a refresh attempt.
        assertEquals(2, t.server.requestCount)
        assertEquals(Event.AUTHORIZATION_COMPLETE, t.events.latestEvent())
    }

    @Test
    fun everyRequestCarriesLocaleAndUserAgent() {
        t.enqueue("[]")
        get()
        val request = t.server.takeRequest()

        assertEquals(Locale.getDefault().toString(), request.requestUrl!!.queryParameter("locale"))
        // User-Agent is the http.agent property when it is set, otherwise the fixed fallback.
        assertEquals(System.getProperty("http.agent") ?: "PP Android V2", request.getHeader("User-Agent"))
    }

    @Test
    fun errorsAreLoggedKeyedByRouteWithoutNumbers() {
        val logged = ArrayList<Throwable>()
        // Collects every logged throwable so its stack frame can be checked.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                t?.let { logged.add(it) }
            }
        })
        t.enqueue("{}", 404)
        get("/tenants/5326/facility")

        // The logged throwable's first frame is built from the request: digit runs are removed
        // from the path to form the class name, and the method and status form the method name;
        // e.g. GET /tenants/5326/facility with 404 gives "/tenants//facility" and "GET 404".
        val frame = logged.single().stackTrace[0]
        assertEquals("/tenants//facility", frame.className)
        assertEquals("GET 404", frame.methodName)
    }
}
