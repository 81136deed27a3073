/*
 * Keeps a process-wide record of the background call connection state, written by update and read
 * by current and the two failure getters. A failure is attached only to RECONNECTING updates. The
 * latest failure also stays in lastFailure through later states until STOPPED or LOGIN_REQUIRED
 * clears it.
 */
package family.wari.app

import android.os.SystemClock

object BackgroundCallConnection {
    const val STALE_AFTER_MILLIS = 45_000L

    enum class State {
        STOPPED,
        CONNECTING,
        READY,
        RECONNECTING,
        BLOCKED,
        LOGIN_REQUIRED,
    }

    private data class Snapshot(
        val state: State,
        val updatedAt: Long,
        val failure: FailureDetail? = null,
    )

    private data class FailureDetail(
        val failure: CallConnectionFailure,
        val phase: CallRequestPhase? = null,
    ) {
        /**
         * A NETWORK_TIMEOUT with a phase gives NETWORK_TIMEOUT_ followed by the phase name; any
         * other failure gives just its name.
         */
        val code: String
            get() = if (
                failure == CallConnectionFailure.NETWORK_TIMEOUT &&
                phase != null
            ) "${failure.name}_${phase.name}" else failure.name
    }

    @Volatile
    private var snapshot = Snapshot(State.STOPPED, updatedAt = 0L)

    @Volatile
    private var lastFailure: FailureDetail? = null

    fun update(
        state: State,
        nowElapsed: Long = SystemClock.elapsedRealtime(),
        failure: CallConnectionFailure? = null,
        phase: CallRequestPhase? = null,
    ) {
        val detail = failure
            ?.takeIf { state == State.RECONNECTING }
            ?.let { FailureDetail(it, phase) }
        if (state in setOf(State.STOPPED, State.LOGIN_REQUIRED)) {
            lastFailure = null
        } else {
            detail?.let { lastFailure = it }
        }
        // The snapshot is replaced on every call, so a non-RECONNECTING update clears
        // failureDetail while lastFailureDetail may keep its value.
        snapshot = Snapshot(state, nowElapsed, detail)
    }

    fun failureDetail(): String? = snapshot.failure?.code

    fun lastFailureDetail(): String? = lastFailure?.code

    /**
     * A READY or CONNECTING snapshot updated at 10_000 and read at 55_000 is 45_000 old and
     * reports RECONNECTING; other states come back unchanged.
     */
    fun current(nowElapsed: Long = SystemClock.elapsedRealtime()): State {
        val snapshot = snapshot
        val active = snapshot.state in setOf(State.READY, State.CONNECTING)
        return when {
            !active -> snapshot.state
            // An active state that has not been refreshed in time (or a clock going back) counts as reconnecting.
            nowElapsed < snapshot.updatedAt ||
                nowElapsed - snapshot.updatedAt >= STALE_AFTER_MILLIS -> State.RECONNECTING
            else -> snapshot.state
        }
    }
}
