package family.wari.app

import android.content.Context
import android.os.SystemClock

/**
 * What the background listener did last, kept in private preferences so the settings sheet and
 * the diagnostics export can tell a listener the system killed from one that was stopped, and how
 * long the connection was last gone. Times are wall-clock epoch milliseconds, 0 when never seen.
 */
class CallConnectionHistory(context: Context) {
    enum class Event { NONE, STARTED, SUCCEEDED, FAILED, STOPPED }

    data class Snapshot(
        val expected: Boolean,
        val lastSuccess: Long,
        val lastBackgroundSuccess: Long,
        val lastStart: Long,
        val lastStop: Long,
        val previousGapMillis: Long,
        val gapObservedAt: Long,
        val event: Event,
        val failure: CallConnectionFailure?,
    )

    private val preferences = context.applicationContext
        .getSharedPreferences("call_connection_history", Context.MODE_PRIVATE)

    fun snapshot(): Snapshot = synchronized(lock) {
        Snapshot(
            expected = preferences.getBoolean("expected", false),
            lastSuccess = preferences.getLong("last_success", 0),
            lastBackgroundSuccess = preferences.getLong("last_background_success", 0),
            lastStart = preferences.getLong("last_start", 0),
            lastStop = preferences.getLong("last_stop", 0),
            previousGapMillis = preferences.getLong("previous_gap", 0),
            gapObservedAt = preferences.getLong("gap_observed_at", 0),
            event = Event.entries.firstOrNull { it.name == preferences.getString("event", null) }
                ?: Event.NONE,
            failure = CallConnectionFailure.entries
                .firstOrNull { it.name == preferences.getString("failure", null) },
        )
    }

    /**
     * The listener is now expected to run until [stopped]. A start while still expected means the
     * last run ended without a stop (the process was killed), so the gap is still measured
     * across it.
     */
    fun started(now: Long = System.currentTimeMillis()): Boolean = synchronized(lock) {
        preferences.edit()
            .putBoolean("expected", true)
            .putLong("last_start", now)
            .putString("event", Event.STARTED.name)
            .commit()
            .also { persistedElapsed = 0 }
    }

    /** An intended stop: the next start measures no gap from the successes before it. */
    fun stopped(now: Long = System.currentTimeMillis()): Boolean = synchronized(lock) {
        latestSuccess = 0
        preferences.edit()
            .putBoolean("expected", false)
            .putBoolean("gap_open", false)
            .putLong("last_stop", now)
            .putString("event", Event.STOPPED.name)
            .commit()
    }

    /**
     * A successful check. Successes come every few seconds, so they are written at most every 30
     * seconds (CallDiagnosticPolicy.shouldPersist) unless something changed: the first success
     * after a start or failure, the first one in the background, or a gap over
     * BackgroundCallConnection.STALE_AFTER_MILLIS since the previous success.
     */
    fun succeeded(
        background: Boolean,
        now: Long = System.currentTimeMillis(),
        nowElapsed: Long = SystemClock.elapsedRealtime(),
    ): Boolean = synchronized(lock) {
        val previous = latestSuccess.takeIf { it > 0 }
            ?: preferences.getLong("last_success", 0).takeIf { preferences.getBoolean("gap_open", false) }
            ?: 0
        latestSuccess = now
        val gap = (now - previous).takeIf { previous > 0 && it >= BackgroundCallConnection.STALE_AFTER_MILLIS }
        val force = gap != null || preferences.getString("event", null) != Event.SUCCEEDED.name ||
            (background && preferences.getLong("last_background_success", 0) <
                preferences.getLong("last_start", 0))
        if (!CallDiagnosticPolicy.shouldPersist(persistedElapsed, nowElapsed, force)) {
            return@synchronized true
        }
        val editor = preferences.edit()
            .putLong("last_success", now)
            .putBoolean("gap_open", true)
            .putString("event", Event.SUCCEEDED.name)
        if (background) editor.putLong("last_background_success", now)
        if (gap != null) editor.putLong("previous_gap", gap).putLong("gap_observed_at", now)
        editor.commit().also { if (it) persistedElapsed = nowElapsed }
    }

    fun failed(failure: CallConnectionFailure): Boolean = synchronized(lock) {
        preferences.edit()
            .putString("event", Event.FAILED.name)
            .putString("failure", failure.name)
            .commit()
    }

    companion object {
        /** One lock for every instance, which all share the one preferences file. */
        private val lock = Any()

        /** Elapsed time of the last written success, so writes can be spaced out. */
        private var persistedElapsed = 0L

        /**
         * The latest success in this process, written or not, so a gap is measured from the real
         * last success rather than the last written one.
         */
        private var latestSuccess = 0L
    }
}
