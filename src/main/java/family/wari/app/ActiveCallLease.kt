package family.wari.app

/**
 * Lease for foreground microphone capture. Time is monotonic and the lease is bound to one
 * validated call id.
 */
internal class ActiveCallLease {
    data class State(
        val id: String?,
        val active: Boolean,
        val stage: String,
        val microphone: Boolean,
        val routeRequest: CallAudioRoutePolicy.Request? = null
    )

    var session: String? = null
        private set
    private var started = 0L
    private var refreshed = 0L
    private var microphoneObserved = false

    fun begin(state: State, now: Long): Boolean {
        // Clearing first means a rejected begin leaves no lease at all.
        clear()
        if (!eligible(state) || now < 0) return false
        session = state.id
        started = now
        refreshed = now
        microphoneObserved = state.microphone
        return true
    }

    fun refresh(state: State?, now: Long): Boolean {
        if (
            state == null ||
            !eligible(state) ||
            state.id != session ||
            !isFresh(now) ||
            // Without the microphone, the lease survives only inside the startup window and
            // only while the microphone has not been observed yet.
            (!state.microphone && (microphoneObserved || now - started >= STARTUP_MILLIS))
        ) {
            clear()
            return false
        }
        // Once the microphone has been seen, it stays observed for the rest of the lease.
        microphoneObserved = microphoneObserved || state.microphone
        refreshed = now
        return true
    }

    fun isFresh(now: Long): Boolean {
        if (session == null) return false
        // A time before the last refresh counts as stale. For example, with started 0, refreshed
        // 6000 and the microphone observed, the lease is fresh until 14000. Without the microphone
        // it expires at 5000, even if it was refreshed at 4000.
        if (now < refreshed || now - refreshed >= WATCHDOG_MILLIS) return false
        // Until the microphone is observed, the lease expires after the startup window.
        return microphoneObserved || now - started < STARTUP_MILLIS
    }

    fun clear() {
        session = null
        started = 0
        refreshed = 0
        microphoneObserved = false
    }

    companion object {
        const val WATCHDOG_MILLIS = 8_000L
        const val STARTUP_MILLIS = 5_000L

        private val stages = setOf("preparing", "accepting", "calling", "connecting", "connected")

        /**
         * All three must hold: the call is active, the id passes validId, and the stage is one of
         * the listed ones.
         */
        fun eligible(state: State): Boolean =
            state.active &&
                state.id?.let { CallPushMessage.validId(it) } == true &&
                stages.contains(state.stage)
    }
}
