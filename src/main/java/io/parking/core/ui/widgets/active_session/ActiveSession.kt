/*
 * Card that shows one parking session and counts down to its end. Callers set the session,
 * location phrase, click subject and tick stream, then call subscribe, which fills the labels,
 * wires clicks to the subject and subscribes a tick consumer. On each tick the consumer recomputes
 * remainingSeconds and redraws the countdown and colors through updateTimer. The card switches
 * once from the active look to the expired look when the remaining time reaches zero, and
 * unsubscribe stops the ticks.
 */
package io.parking.core.ui.widgets.active_session

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.passportparking.mobile.cincyezpark.R

import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import io.parking.core.ViewIds
import io.parking.core.data.session.Session
import io.parking.core.ui.activesessions.ActiveSessionsFragment
import io.parking.core.ui.util.DistanceFormatter
import io.parking.core.ui.formatTimeUntil
import io.parking.core.utils.TimeSource

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.ChronoUnit

class ActiveSession : RelativeLayout {

    private val secondsPerMinute = 60

    /**
     * Color last applied by updateTimer. It starts at black, which neither branch uses, so the
     * first tick always applies a color; later ticks skip the view changes until the session
     * crosses its end.
     */
    private var colorRes: Int = android.R.color.black

    /**
     * Written on each clock tick. It stays 0 until the first tick, so the add-time button ignores
     * clicks before then.
     */
    private var remainingSeconds: Long = 0

    private var locationPhrase: String? = null
    private var session: Session? = null
    private var clockTicks: Observable<OffsetDateTime>? = null
    private var clickSubject: PublishSubject<ActiveSessionsFragment.Event>? = null
    private var clockSubscription: Disposable? = null

    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.view_active_session, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.view_active_session, this)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        View.inflate(context, R.layout.view_active_session, this)
    }

    fun setLocationPhrase(locationPhrase: String) {
        this.locationPhrase = locationPhrase
    }

    fun setSession(session: Session) {
        this.session = session
    }

    fun setClockTicks(ticks: Observable<OffsetDateTime>) {
        clockTicks = ticks
    }

    fun setClickSubject(clicks: PublishSubject<ActiveSessionsFragment.Event>) {
        clickSubject = clicks
    }

    /**
     * Binds only when both a session and a click subject are set, and ticks are optional. Every
     * call binds again and passes a new ClockTickConsumer to clockTicks, ending the previous one.
     */
    fun subscribe() {
        unsubscribe()
        // Local copies give the let blocks stable values of the mutable fields.
        val session = session
        val subject = clickSubject

        session?.let { currentSession ->
            subject?.let {
                bindSession(currentSession, it)
                clockSubscription = clockTicks?.subscribe(ClockTickConsumer(currentSession, this))
            }
        }
    }

    /**
     * Stops the clock, so a recycled card no longer follows its previous session.
     */
    fun unsubscribe() {
        clockSubscription?.dispose()
        clockSubscription = null
    }

    fun formatRemaining(remaining: Long, endTime: OffsetDateTime): String {
        return if (remaining > 0) {
            formatTimeUntil(TimeSource.now(), context, endTime)
        } else {
            // Minutes past the end, truncated: a remaining of -150 gives 150 / 60 = 2, and the
            // same count chooses the plural form. A remaining of exactly 0 counts as ended 0
            // minutes ago.
            val mins = (remaining * -1) / secondsPerMinute
            resources.getString(R.string.session_ended_mins_ago, mins,
                resources.getQuantityString(R.plurals.minuteStr, mins.toInt())
            )
        }
    }

    private fun bindSession(session: Session, subject: PublishSubject<ActiveSessionsFragment.Event>) {
        findViewById<TextView>(ViewIds.endTime).text =
            DistanceFormatter.formatEndTime(session.endTime, context, ZoneId.of(session.zone.timeZone))

        findViewById<TextView>(ViewIds.zone).text =
            resources.getString(R.string.card_zone_label, locationPhrase, session.zone.number)

        findViewById<TextView>(ViewIds.endTime).setTextColor(ContextCompat.getColor(context, R.color.white))
        findViewById<TextView>(ViewIds.timerCaption).setTextColor(ContextCompat.getColor(context, R.color.white))

        // Prefers the space number, then the vehicle nickname unless it is empty, then the plate.
        // If all are missing, the space/vehicle text is left as it was.
        val sessionVehicleText = session.space?.number?.let {
            resources.getString(R.string.space_format, it)
        } ?: session.vehicle?.nickname?.ifEmpty { null } ?: session.vehicle?.licensePlateNumber

        if (!sessionVehicleText.isNullOrEmpty()) {
            findViewById<TextView>(ViewIds.spaceVehicle).text =
                resources.getString(R.string.active_session_space_vehicle, sessionVehicleText)
        }

        // Single zones move the space/vehicle line into the zone label and hide the separate line.
        if (session.zone.type == "single") {
            val zoneText = findViewById<TextView>(ViewIds.zone)
            val spaceVehicleText = findViewById<TextView>(ViewIds.spaceVehicle)
            zoneText.text = spaceVehicleText.text
            spaceVehicleText.visibility = View.GONE
        }

        findViewById<CardView>(ViewIds.backgroundCard).setOnClickListener(
            SessionDetailClickListener(subject, session))

        // 255 * 0.85 = 216.75, truncated to 216, about 85% opacity for the add-time background.
        val alpha = (255 * 0.85f).toInt()
        findViewById<TextView>(ViewIds.addTime).background?.setAlpha(alpha)
        findViewById<TextView>(ViewIds.addTime).setOnClickListener {
            if (remainingSeconds > 0)
                subject.onNext(ActiveSessionsFragment.Event(ActiveSessionsFragment.Event.EventType.ADD_TIME, session.id))
        }
        // The button is shown only when the zone allows extensions. updateTimer hides it again
        // once the session has ended.
        findViewById<TextView>(ViewIds.addTime).visibility = if (session.zone.settings.extensionsEnabled) {
            View.VISIBLE
        } else View.GONE
    }

    /**
     * Both times are moved to the same zone, which keeps their instants, and the whole seconds
     * between them are counted. An end of 12:00:00 with now at 11:58:30 gives 90, and a now past
     * the end gives a negative count.
     */
    fun secondsUntil(endTime: OffsetDateTime, zoneId: String, now: OffsetDateTime): Long {
        val end = endTime.atZoneSameInstant(ZoneId.of(zoneId))
        val current = now.atZoneSameInstant(ZoneId.of(zoneId))

        return ChronoUnit.SECONDS.between(current, end)
    }

    private fun updateTimer(endTime: OffsetDateTime) {
        if (remainingSeconds > 0) {
            if (colorRes != R.color.accent) {
                findViewById<View>(ViewIds.colorView).setBackgroundColor(
                    ContextCompat.getColor(this.context, R.color.accent))
                findViewById<TextView>(ViewIds.addTime).setBackgroundColor(ContextCompat.getColor(this.context, R.color.accent))
                val alpha = (255 * 0.85f).toInt()
                findViewById<TextView>(ViewIds.addTime).background?.setAlpha(alpha)
                colorRes = R.color.accent
            }
        } else {
            if (colorRes != R.color.onPrimaryVariant) {
                findViewById<View>(ViewIds.colorView).setBackgroundColor(
                    ContextCompat.getColor(this.context, R.color.onPrimaryVariant))
                // Once the session has ended, the color strip is stretched to fill its parent.
                findViewById<View>(ViewIds.colorView).layoutParams =
                    ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                findViewById<TextView>(ViewIds.addTime).visibility = View.GONE
                colorRes = R.color.onPrimaryVariant
            }
        }


        // The caption is rewritten on every tick, even when the color stays the same.
        findViewById<TextView>(ViewIds.timerCaption).text = formatRemaining(
            remainingSeconds, endTime)
        findViewById<TextView>(ViewIds.timerCaption).invalidate()
        findViewById<CardView>(ViewIds.backgroundCard).invalidate()
        findViewById<TextView>(ViewIds.addTime).invalidate()
    }

    private class SessionDetailClickListener(
        private val clicks: PublishSubject<ActiveSessionsFragment.Event>,
        private val session: Session
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            clicks.onNext(ActiveSessionsFragment.Event(
                ActiveSessionsFragment.Event.EventType.SESSION_DETAIL_REQ, session.id))
        }
    }

    /**
     * Holds the card and its session, so updates continue until unsubscribe disposes the
     * subscription.
     */
    private class ClockTickConsumer(
        private val session: Session,
        private val activeSession: ActiveSession
    ) : Consumer<OffsetDateTime> {

        override fun accept(t: OffsetDateTime?) {
            val now = t!!
            activeSession.remainingSeconds = activeSession.secondsUntil(session.endTime, session.zone.timeZone, now)
            activeSession.updateTimer(session.endTime)
        }
    }
}
