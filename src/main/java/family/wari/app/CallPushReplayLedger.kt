/*
 * Decides per call id whether a push should ring, cancel or be ignored. It remembers each id until
 * 60 seconds after its push expires, so repeats of a known incoming id are ignored. Every public
 * method prunes first and then reads or updates an insertion-ordered map of records. silencedUntil
 * blocks new rings when an end could not be recorded because the map was full. The ledger holds no
 * lock; CallPushInbox serializes access and persists the snapshot.
 */
package family.wari.app

class CallPushReplayLedger(
    records: Map<String, Record> = emptyMap(),
    silencedUntil: Long = 0,
) {
    enum class Decision { RING, CANCEL, IGNORE }

    /**
     * retainUntil is in epoch seconds. restoreOnBackground allows a single re-ring of a hidden,
     * unended call.
     */
    data class Record(val ended: Boolean, val retainUntil: Long, val restoreOnBackground: Boolean = false)

    private val seen = LinkedHashMap<String, Record>().apply { putAll(records) }
    var silencedUntil = silencedUntil
        private set

    fun consume(
        message: CallPushMessage,
        nowEpochSeconds: Long,
        restoreHidden: Boolean = false,
    ): Decision {
        prune(nowEpochSeconds)
        if (message.expiresAt <= nowEpochSeconds) return Decision.IGNORE
        val previous = seen[message.callId]

        if (message.event == CallPushMessage.Event.ENDED) {
            // The ledger is full and cannot record this id, so new rings are blocked until the
            // end's retention passes. An expiry of 1045 silences until 1105.
            if (previous == null && seen.size >= MAX_RECORDS) {
                silencedUntil = maxOf(silencedUntil, message.expiresAt + RETENTION_SECONDS)
                return Decision.CANCEL
            }
            seen[message.callId] = Record(
                ended = true,
                retainUntil = maxOf(previous?.retainUntil ?: 0, message.expiresAt + RETENTION_SECONDS),
            )
            return Decision.CANCEL
        }

        if (previous != null) {
            // A known call rings again only when it was hidden, has not ended, and no silence is
            // active. The flag is cleared so each hide permits one restore.
            if (
                restoreHidden &&
                !previous.ended &&
                previous.restoreOnBackground &&
                silencedUntil <= nowEpochSeconds
            ) {
                seen[message.callId] = previous.copy(restoreOnBackground = false)
                return Decision.RING
            }
            return Decision.IGNORE
        }
        if (seen.size >= MAX_RECORDS || silencedUntil > nowEpochSeconds) return Decision.IGNORE
        seen[message.callId] = Record(false, message.expiresAt + RETENTION_SECONDS)
        return Decision.RING
    }

    fun markHidden(message: CallPushMessage, nowEpochSeconds: Long) {
        prune(nowEpochSeconds)
        val previous = seen[message.callId] ?: return
        // Only unended calls whose push is still live are flagged for restore.
        if (!previous.ended && message.expiresAt > nowEpochSeconds) {
            seen[message.callId] = previous.copy(restoreOnBackground = true)
        }
    }

    fun markHidden(callId: String, nowEpochSeconds: Long): Boolean {
        prune(nowEpochSeconds)
        val previous = seen[callId] ?: return false
        if (!CallPushMessage.validId(callId) || previous.ended) return false
        seen[callId] = previous.copy(restoreOnBackground = true)
        return true
    }

    /**
     * Records the call as ended exactly as an ENDED push would, falling back to silencing when
     * full.
     */
    fun markHandled(message: CallPushMessage, nowEpochSeconds: Long) {
        prune(nowEpochSeconds)
        val previous = seen[message.callId]
        if (previous == null && seen.size >= MAX_RECORDS) {
            silencedUntil = maxOf(silencedUntil, message.expiresAt + RETENTION_SECONDS)
            return
        }
        seen[message.callId] = Record(
            ended = true,
            retainUntil = maxOf(previous?.retainUntil ?: 0, message.expiresAt + RETENTION_SECONDS),
        )
    }

    /**
     * Returns a copy, so callers cannot change the ledger through it.
     */
    fun snapshot(nowEpochSeconds: Long): Map<String, Record> {
        prune(nowEpochSeconds)
        return seen.toMap()
    }

    private fun prune(nowEpochSeconds: Long) {
        // Values beyond the longest legitimate retention are treated as tampered and dropped.
        val retentionCeiling = nowEpochSeconds + CallPushMessage.MAX_LIFETIME_SECONDS +
            CallPushMessage.CLOCK_TOLERANCE_SECONDS + RETENTION_SECONDS
        // For now 1000 the ceiling is 1110. A deadline at or before 1000 or after 1110 is cleared.
        if (silencedUntil <= nowEpochSeconds || silencedUntil > retentionCeiling) silencedUntil = 0
        seen.entries.removeAll {
            !CallPushMessage.validId(it.key) ||
                it.value.retainUntil <= nowEpochSeconds ||
                it.value.retainUntil > retentionCeiling
        }
        // Only a ledger seeded with more than 256 records gets here. It keeps the 256 with the
        // latest retainUntil.
        if (seen.size > MAX_RECORDS) {
            seen.entries
                .sortedByDescending { it.value.retainUntil }
                .take(MAX_RECORDS)
                .associate { it.key to it.value }
                .let { retained -> seen.clear(); seen.putAll(retained) }
        }
    }

    companion object {
        const val MAX_RECORDS = 256
        const val RETENTION_SECONDS = 60L
    }
}
