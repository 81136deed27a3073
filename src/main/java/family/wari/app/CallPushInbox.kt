/*
 * Keeps the call-push replay ledger in private shared preferences so ring, cancel and hide
 * decisions survive process restarts. Each public operation takes one process-wide lock, rebuilds
 * a CallPushReplayLedger from the stored records and silence deadline, applies one change, and
 * writes the pruned snapshot back with a synchronous commit. State is reloaded on every call, so
 * instances share nothing in memory except the lock.
 */
package family.wari.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class CallPushInbox(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "incoming_call_inbox",
        Context.MODE_PRIVATE,
    )

    /**
     * Returns a decision only after the ledger holding it has been committed. If the commit fails,
     * any decision becomes IGNORE, even CANCEL, so a push never rings without its record stored.
     */
    fun consume(
        message: CallPushMessage,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1_000L,
        restoreHidden: Boolean = false,
    ): CallPushReplayLedger.Decision = synchronized(lock) {
        val ledger = CallPushReplayLedger(read(), preferences.getLong(SILENCED_UNTIL, 0L))
        val decision = ledger.consume(message, nowEpochSeconds, restoreHidden)
        if (!write(ledger, nowEpochSeconds)) return CallPushReplayLedger.Decision.IGNORE
        decision
    }

    /**
     * Returns the commit result even when the ledger changed nothing, for example when the call id
     * is unknown.
     */
    fun markHidden(
        message: CallPushMessage,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1_000L,
    ): Boolean = synchronized(lock) {
        val ledger = CallPushReplayLedger(read(), preferences.getLong(SILENCED_UNTIL, 0L))
        ledger.markHidden(message, nowEpochSeconds)
        write(ledger, nowEpochSeconds)
    }

    /**
     * Returns false without writing when the ledger has no live, unended record for a valid id.
     */
    fun markHidden(
        callId: String,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1_000L,
    ): Boolean = synchronized(lock) {
        val ledger = CallPushReplayLedger(read(), preferences.getLong(SILENCED_UNTIL, 0L))
        if (!ledger.markHidden(callId, nowEpochSeconds)) return@synchronized false
        write(ledger, nowEpochSeconds)
    }

    fun markHandled(
        message: CallPushMessage,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1_000L,
    ): Boolean = synchronized(lock) {
        val ledger = CallPushReplayLedger(read(), preferences.getLong(SILENCED_UNTIL, 0L))
        ledger.markHandled(message, nowEpochSeconds)
        write(ledger, nowEpochSeconds)
    }

    /**
     * Stores each record as an object with id, ended, until and restore keys, which read parses
     * back. The silence deadline is stored as a separate long. commit blocks until the write
     * finishes and reports whether it succeeded.
     */
    private fun write(
        ledger: CallPushReplayLedger,
        nowEpochSeconds: Long,
    ): Boolean {
        val array = JSONArray()
        ledger.snapshot(nowEpochSeconds).forEach { (id, record) ->
            array.put(
                JSONObject()
                    .put("id", id)
                    .put("ended", record.ended)
                    .put("until", record.retainUntil)
                    .put("restore", record.restoreOnBackground),
            )
        }
        return preferences.edit()
            .putString(RECORDS, array.toString())
            .putLong(SILENCED_UNTIL, ledger.silencedUntil)
            .commit()
    }

    /**
     * Removes both the records and the silence deadline, so the next operation starts from an
     * empty ledger.
     */
    fun clear(): Boolean = synchronized(lock) { preferences.edit().clear().commit() }

    private fun read(): Map<String, CallPushReplayLedger.Record> {
        val raw = preferences.getString(RECORDS, null) ?: return emptyMap()
        // A missing, oversized, overlong or unparsable value yields an empty map rather than an
        // error, which drops all remembered calls.
        if (raw.length > MAX_JSON_SIZE) return emptyMap()
        return try {
            val array = JSONArray(raw)
            if (array.length() > CallPushReplayLedger.MAX_RECORDS) return emptyMap()
            buildMap {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // A missing id reads as an empty string, which fails validId, so the entry is
                    // skipped. A missing until reads as 0, and the next prune drops it as expired.
                    val id = item.optString("id")
                    if (CallPushMessage.validId(id)) {
                        put(
                            id,
                            CallPushReplayLedger.Record(
                                ended = item.optBoolean("ended"),
                                retainUntil = item.optLong("until"),
                                restoreOnBackground = item.optBoolean("restore"),
                            ),
                        )
                    }
                }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    companion object {
        private const val RECORDS = "records"
        private const val SILENCED_UNTIL = "silenced_until"
        private const val MAX_JSON_SIZE = 64 * 1024
        /**
         * Lives in the companion, so every instance in the process serializes on the same lock.
         */
        private val lock = Any()
    }
}
