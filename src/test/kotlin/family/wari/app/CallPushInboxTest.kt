/*
 * Checks that CallPushInbox keeps its replay decisions in the "incoming_call_inbox" preferences,
 * so a new inbox built from the same context decides as the last one did. It also checks that
 * damaged or oversized stores are thrown away, so calls ring again. Each step builds a fresh
 * inbox, so only what was stored carries over.
 */
package family.wari.app

import android.content.Context
import family.wari.app.CallPushReplayLedger.Decision.CANCEL
import family.wari.app.CallPushReplayLedger.Decision.IGNORE
import family.wari.app.CallPushReplayLedger.Decision.RING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallPushInboxTest {
    private val app = RuntimeEnvironment.getApplication()
    private val install = "0123456789abcdef0123456789abcdef"
    private val call = "fedcba9876543210fedcba9876543210"
    /**
     * An incoming_call for the fixed call and installation, live from 1000 to 1030 and parsed at
     * 1000; the !! fails the test if parse rejects it.
     */
    private fun message(event: String = "incoming_call") = CallPushMessage.parse(
        mapOf("event" to event, "call_id" to call, "installation_id" to install, "issued_at" to "1000", "expires_at" to "1030"),
        install,
        1000,
    )!!

    @Test
    fun decisionsSurviveANewInbox() {
        assertEquals(RING, CallPushInbox(app).consume(message(), 1000))
        assertEquals(IGNORE, CallPushInbox(app).consume(message(), 1001))
        assertTrue(CallPushInbox(app).markHidden(call, 1002))
        // A hidden call rings once more on restore, then is ignored again.
        assertEquals(RING, CallPushInbox(app).consume(message(), 1003, restoreHidden = true))
        assertEquals(IGNORE, CallPushInbox(app).consume(message(), 1004, restoreHidden = true))
        assertTrue(CallPushInbox(app).markHidden(message(), 1005))
        assertTrue(CallPushInbox(app).markHandled(message(), 1006))
        // Once handled, even a restore is ignored, and the call can no longer be hidden.
        assertEquals(IGNORE, CallPushInbox(app).consume(message(), 1007, restoreHidden = true))
        assertFalse(CallPushInbox(app).markHidden(call, 1008))
        assertEquals(CANCEL, CallPushInbox(app).consume(message("call_ended"), 1009))
        // An id the inbox never saw cannot be hidden.
        assertFalse(CallPushInbox(app).markHidden("0".repeat(32), 1010))

        // clear() forgets everything, so the same call rings again.
        assertTrue(CallPushInbox(app).clear())
        assertEquals(RING, CallPushInbox(app).consume(message(), 1011))
    }

    @Test
    fun storedRecordsAreReadBackAndDamagedStoresDiscarded() {
        val preferences = app.getSharedPreferences("incoming_call_inbox", Context.MODE_PRIVATE)
        // An ended record for the call, kept until 1050.
        val ended = "{\"id\":\"$call\",\"ended\":true,\"until\":1050}"
        fun stored(records: String, silenced: Long = 0) =
            preferences.edit().putString("records", records).putLong("silenced_until", silenced).commit()
        // The malformed entry is dropped while the ended record beside it is kept, so the call is
        // ignored.
        stored("[{\"id\":\"bad\"},$ended]")
        assertEquals(IGNORE, CallPushInbox(app).consume(message(), 1000))
        // Unreadable JSON, one record over MAX_RECORDS, and a store padded past 64 KiB are each
        // discarded whole, so the call rings.
        listOf(
            "not json",
            "[" + "$ended,".repeat(CallPushReplayLedger.MAX_RECORDS) + "$ended]",
            "[$ended]" + " ".repeat(64 * 1024),
        ).forEach {
            stored(it)
            assertEquals(RING, CallPushInbox(app).consume(message(), 1000))
        }
        // A silence until 1050 with no records still ignores a call at 1000.
        stored("[]", silenced = 1050)
        assertEquals(IGNORE, CallPushInbox(app).consume(message(), 1000))
    }
}
