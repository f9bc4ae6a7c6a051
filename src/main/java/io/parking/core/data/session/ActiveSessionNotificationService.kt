/*
 * A started Service that observes app settings and the active sessions forever while it runs and
 * turns them into one RxJava timer per running session. Both observers feed schedule, which acts
 * only once the threshold and a successful session list are known; it cancels every pending timer
 * and then sets new ones. Each timer calls warn, which posts a notification on its own channel.
 * Sign-out, an empty list or onDestroy end the work.
 */
package io.parking.core.data.session

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.passportparking.mobile.cincyezpark.R
import dagger.android.AndroidInjection
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.parking.core.data.Status
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.settings.AppSettings
import io.parking.core.settings.AppSettingsRepository
import io.parking.core.ui.util.DistanceFormatter
import io.parking.core.utils.TimeSource
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import org.threeten.bp.Duration
import org.threeten.bp.ZoneId

/**
 * Warns before the user's active sessions end: a notification when a session is the settings'
 * expiry threshold from its end. It follows the stored sessions, so an extension moves the
 * warning, and stops when no session is left running or the user is signed out.
 */
class ActiveSessionNotificationService : Service() {

    @Inject
    lateinit var sessionRepository: SessionRepository

    @Inject
    lateinit var appSettingsRepository: AppSettingsRepository

    @Inject
    lateinit var schedulers: SchedulerPool

    @Inject
    lateinit var authorizationEventProvider: AuthorizationEventProvider

    /**
     * Holds only the UNAUTHORIZED subscription, so clearing warnings never stops listening for
     * sign-out.
     */
    private val signOut = CompositeDisposable()
    private val warnings = CompositeDisposable()
    private var settings: LiveData<Resource<AppSettings>>? = null
    private var sessions: LiveData<Resource<List<Session>>>? = null
    /**
     * thresholdMinutes and running stay null until their first emission, and schedule does nothing
     * while either is still null.
     */
    private var thresholdMinutes: Long? = null
    private var running: List<Session>? = null

    /**
     * Any resource that carries data counts, whatever its status, so cached settings already set
     * the threshold.
     */
    private val settingsObserver = Observer<Resource<AppSettings>> { resource ->
        resource.data?.let {
            thresholdMinutes = it.sessionExpiryWarningThresholdMinutes
            schedule()
        }
    }

    private val sessionsObserver = Observer<Resource<List<Session>>> {
        // Loading and error emissions are ignored, and the last good list stays in running.
        if (it.status == Status.SUCCESS) {
            running = it.data.orEmpty()
            schedule()
        }
    }

    override fun onCreate() {
        // Injection comes before super.onCreate, so the fields are set before anything uses them.
        AndroidInjection.inject(this)
        super.onCreate()
        signOut.add(authorizationEventProvider.toFlowable().filter { it == AuthorizationEventProvider.Event.UNAUTHORIZED }
            .observeOn(schedulers.mainThread).subscribe { stopSelf() })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start removes the old observers first, so repeated starts never register them
        // twice.
        stopObserving()
        settings = appSettingsRepository.loadAppSettings().also { it.observeForever(settingsObserver) }
        sessions = sessionRepository.getActiveSessions().also { it.observeForever(sessionsObserver) }
        return START_NOT_STICKY
    }

    private fun schedule() {
        val threshold = thresholdMinutes ?: return
        val now = TimeSource.now()
        // Sessions ending at or before now are dropped, because a stored session stays in the list
        // after its end time passes.
        val upcoming = running?.filter { it.endTime.isAfter(now) } ?: return
        // Clearing before the empty check also cancels the timers of sessions that are no longer
        // running.
        warnings.clear()
        if (upcoming.isEmpty()) {
            stopSelf()
            return
        }
        upcoming.forEach { session ->
            val delay = Duration.between(now, session.endTime.minusMinutes(threshold)).toMillis().coerceAtLeast(0)
            warnings.add(Observable.timer(delay, TimeUnit.MILLISECONDS, schedulers.computation)
                .observeOn(schedulers.mainThread).subscribe { warn(session) })
        }
    }

    private fun warn(session: Session) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel again on later warnings does not duplicate it.
            manager.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.session_expiry_title), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val end = DistanceFormatter.formatEndTime(session.endTime, this, ZoneId.of(session.zone.timeZone))
        // The session id serves as the notification id, so a repeat warning for the same session
        // replaces its earlier notification.
        manager.notify(session.id.toInt(), NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_find_parking)
            .setContentTitle(getString(R.string.session_expiry_title))
            .setContentText(getString(R.string.session_expiry_text, getString(R.string.zone_label), session.zone.number, end))
            .build())
    }

    private fun stopObserving() {
        settings?.removeObserver(settingsObserver)
        sessions?.removeObserver(sessionsObserver)
    }

    override fun onDestroy() {
        stopObserving()
        signOut.clear()
        warnings.clear()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "active_sessions"
    }
}
