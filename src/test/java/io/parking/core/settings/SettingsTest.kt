/*
 * Tests AppSettingsRepository with its providers: the Remote Config provider gives the bundled
 * defaults whether or not a remote fetch is forced, a failing provider becomes an error resource
 * with code 500, and a load that ends first doesn't stop a later one. It also covers
 * DefaultVersionChecker's rules for when an upgrade is required.
 */
package io.parking.core.settings

import android.app.Application
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.TestSchedulerPool
import io.parking.core.data.result
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsTest {

    /**
     * Each call builds a new repository on a TestSchedulerPool and waits until the result is no
     * longer LOADING.
     */
    private fun load(provider: AppSettingsProvider, force: Boolean) =
        AppSettingsRepository(TestSchedulerPool(), provider).loadAppSettings(force).result()

    @Test
    fun settingsLoadWithTheBundledDefaults() {
        val provider = RemoteConfigSettingsProvider(FirebaseRemoteConfig.getInstance())
        // Both force values must give the same bundled defaults.
        for (force in listOf(true, false)) {
            val settings = load(provider, force).data!!
            assertEquals(VersionNumber("1.0.0"), settings.minVersion)
            assertTrue(settings.isQuickParkEnabled)
            assertEquals(10L, settings.sessionExpiryWarningThresholdMinutes)
            assertEquals(listOf("US", "CA"), settings.commonCountries)
            assertEquals("mapbox://styles/example-user/cjs0u0n4h09vd1ftb8qpht0au", settings.mapboxStyleUrl)
            assertTrue(settings.inAppLinks.isEmpty())
        }
    }

    @Test
    fun aFailedFetchIsAnErrorWithCode500() {
        // A provider whose Single always fails with the given message.
        fun failing(message: String?) = object : AppSettingsProvider {
            override fun getAppSettings(forceRemoteFetch: Boolean) = Single.error<AppSettings>(Exception(message))
        }
        val failed = load(failing("Remote app settings fetch failed"), true)
        assertEquals(Status.ERROR, failed.status)
        assertEquals("Remote app settings fetch failed", failed.message)
        assertEquals(Resource.Error(500), failed.error)
        assertNull(failed.data)
        // With a null exception message, the message falls back to "Configuration load failed".
        assertEquals("Configuration load failed", load(failing(null), true).message)
    }

    @Test
    fun aLoadEndingFirstLeavesTheNextLoadRunning() {
        // Real default settings, used only as the value that completes both answers.
        val settings = RemoteConfigSettingsProvider(FirebaseRemoteConfig.getInstance()).getAppSettings(false).blockingGet()
        val answers = listOf(SingleSubject.create<AppSettings>(), SingleSubject.create<AppSettings>())
        val repository = AppSettingsRepository(TestSchedulerPool(), object : AppSettingsProvider {
            var calls = 0
            // Each call hands out the next subject, so the first load gets answers[0] and the
            // second gets answers[1].
            override fun getAppSettings(forceRemoteFetch: Boolean) = answers[calls++]
        })
        repository.loadAppSettings()
        val second = repository.loadAppSettings()
        // Both answers complete in order; the second load must still reach SUCCESS even though the
        // first finished first.
        answers.forEach { it.onSuccess(settings) }
        assertEquals(Status.SUCCESS, second.result().status)
    }

    @Test
    fun versionCheckRules() {
        val checker = DefaultVersionChecker()
        fun required(min: String, current: String, forced: List<String> = listOf()) =
            checker.isUpgradeRequired(VersionNumber(min), VersionNumber(current), forced.map(::VersionNumber))

        // Parts compare as numbers, not text: 1.10 is above 1.9.
        assertTrue(required("1.10", "1.9"))
        assertFalse(required("1.9", "1.10"))
        // 1.2.1 is above 1.2, while 1.2 and 1.2.0 count as equal, so no upgrade is needed for the
        // latter.
        assertTrue(required("1.2.1", "1.2"))
        assertFalse(required("1.2", "1.2.0"))
        // A current version equal to the minimum needs no upgrade.
        assertFalse(required("1.35.0", "1.35.0"))
        // A current version in the forced list needs an upgrade even when it is at or above the
        // minimum.
        assertTrue(required("1.0.0", "1.35.0", listOf("1.34.0", "1.35.0")))
    }
}
