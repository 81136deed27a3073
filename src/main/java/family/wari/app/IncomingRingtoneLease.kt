/*
 * Decides how long the ringtone for one call may keep playing, judged on the elapsed clock.
 * isFresh stays true only while refreshes arrive within WATCHDOG_MILLIS of each other and before
 * the deadline.
 */
package family.wari.app

class IncomingRingtoneLease {
    var callId: String? = null
        private set
    private var deadline = 0L
    private var refreshed = 0L

    fun refresh(id: String?, expiresAt: Long, wallMillis: Long, elapsedMillis: Long): Boolean {
        val remaining = expiresAt - wallMillis
        if (id == null || !CallPushMessage.validId(id) || remaining !in 1..MAX_RING_MILLIS || elapsedMillis < 0L) {
            clear(); return false
        }
        val elapsedDeadline = elapsedMillis + remaining
        // For the same call the deadline can only move earlier. With deadline 10000, a refresh at
        // elapsed 5000 with 8000 ms left gives 13000, so 10000 stays.
        deadline = if (callId == id) minOf(deadline, elapsedDeadline) else elapsedDeadline
        callId = id; refreshed = elapsedMillis; return isFresh(elapsedMillis)
    }

    fun isFresh(elapsedMillis: Long): Boolean =
        callId != null && elapsedMillis >= refreshed && elapsedMillis - refreshed < WATCHDOG_MILLIS && elapsedMillis < deadline

    fun clear() { callId = null; deadline = 0L; refreshed = 0L }
    companion object { const val MAX_RING_MILLIS = 45_000L; const val WATCHDOG_MILLIS = 2_500L }
}
