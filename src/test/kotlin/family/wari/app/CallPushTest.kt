/*
 * Exercises CallPushMessage.parse and the in-memory CallPushReplayLedger without Android. Parse
 * must reject any push not addressed to this installation or outside its live window. The ledger
 * turns each parsed message into RING, IGNORE or CANCEL while keeping ended, handled and hidden
 * calls, a silence deadline and a bounded record count, all in epoch seconds.
 */
package family.wari.app

import family.wari.app.CallPushMessage.Companion.parse
import family.wari.app.CallPushReplayLedger.Decision.CANCEL
import family.wari.app.CallPushReplayLedger.Decision.IGNORE
import family.wari.app.CallPushReplayLedger.Decision.RING
import family.wari.app.CallPushReplayLedger.Record
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallPushTest {
    private val install = "0123456789abcdef0123456789abcdef"
    private val call = "fedcba9876543210fedcba9876543210"

    /**
     * Raw push data as strings; the defaults describe a call live from 1000 to 1030.
     */
    private fun data(event: String = "incoming_call", id: String = call, issued: String = "1000", expires: String = "1030") =
        mapOf("event" to event, "call_id" to id, "installation_id" to install, "issued_at" to issued, "expires_at" to expires)

    private fun message(event: String = "incoming_call", id: String = call, issued: Long = 1000, expires: Long = 1030) =
        parse(data(event, id, "$issued", "$expires"), install, issued)!!

    /**
     * 32 lowercase hex digits, zero-padded, the id shape parse accepts.
     */
    private fun id(n: Int) = "%032x".format(n)

    @Test
    fun parseAcceptsOnlyAddressedLiveMessages() {
        val incoming = parse(data(), install, 1000)!!
        assertEquals(CallPushMessage.Event.INCOMING, incoming.event)
        // remainingMillis counts to expiry in milliseconds: 30 000 at 1000, floored at 0 after
        // expiry, and capped at 45 000 when asked at 900, 130 s early.
        assertEquals(30_000, incoming.remainingMillis(1000))
        assertEquals(0, incoming.remainingMillis(1031))
        assertEquals(45_000, incoming.remainingMillis(900))
        assertEquals(CallPushMessage.Event.ENDED, parse(data("call_ended"), install, 1000)!!.event)
        // Expiry may sit up to 45 s after issue; 1046 is refused below, as are 1000 and 999.
        assertNotNull(parse(data(expires = "1045"), install, 1000))
        // The clock may run up to 5 s behind the issue time and must stay before expiry: 995 and
        // 1029 pass, while 994, 1030 and 0 fail.
        listOf(995L, 1029L).forEach { assertNotNull("$it", parse(data(), install, it)) }
        // Each is rejected: an unknown event, an uppercase or short id, a zero, leading-zero,
        // negative or 13-digit issue time, a missing issue time, and another installation's id.
        listOf(
            data("ringing"), data(id = call.uppercase()), data(id = call.drop(1)),
            data(issued = "0"), data(issued = "01000"), data(issued = "-1000"), data(issued = "1000000000000"),
            data(expires = "1000"), data(expires = "999"), data(expires = "1046"),
            data() - "issued_at", data() + ("installation_id" to call),
        ).forEach { assertNull(it.toString(), parse(it, install, 1000)) }
        listOf(994L, 1030L, 0L).forEach { assertNull("$it", parse(data(), install, it)) }
        // The installation id is matched exactly, case included.
        assertNull(parse(data(), install.uppercase(), 1000))
    }

    @Test
    fun ledgerRingsOnceAndEndedCallsStayCancelled() {
        val ledger = CallPushReplayLedger()
        assertEquals(RING, ledger.consume(message(), 1000))
        assertEquals(IGNORE, ledger.consume(message(), 1001))
        assertEquals(CANCEL, ledger.consume(message("call_ended"), 1002))
        // After an end, a restore does not ring the call again.
        assertEquals(IGNORE, ledger.consume(message(), 1003, restoreHidden = true))
        // A call consumed at its own expiry, 1030, is ignored.
        assertEquals(IGNORE, ledger.consume(message(id = id(1)), 1030))
        // The ended record is kept until 1090, the 1030 expiry plus 60 s, and is gone at 1090.
        assertEquals(1090, ledger.snapshot(1089).getValue(call).retainUntil)
        assertTrue(ledger.snapshot(1090).isEmpty())

        val handled = CallPushReplayLedger()
        // A call handled before it rings never rings and cannot be hidden.
        handled.markHandled(message(), 1000)
        assertEquals(IGNORE, handled.consume(message(), 1001))
        assertFalse(handled.markHidden(call, 1001))
    }

    @Test
    fun hiddenCallRingsAgainOnceOnRestore() {
        val ledger = CallPushReplayLedger()
        assertFalse(ledger.markHidden(call, 1000))
        ledger.consume(message(), 1000)
        ledger.markHidden(message(), 1001)
        assertEquals(IGNORE, ledger.consume(message(), 1002))
        // Only a restore rings a hidden call, and only once.
        assertEquals(RING, ledger.consume(message(), 1002, restoreHidden = true))
        assertEquals(IGNORE, ledger.consume(message(), 1003, restoreHidden = true))
        assertTrue(ledger.markHidden(call, 1004))

        // A ledger rebuilt from a snapshot with a silence until 1010 ignores the restore at 1005
        // and rings at 1010.
        val silenced = CallPushReplayLedger(ledger.snapshot(1004), silencedUntil = 1010)
        assertEquals(IGNORE, silenced.consume(message(), 1005, restoreHidden = true))
        assertEquals(RING, silenced.consume(message(), 1010, restoreHidden = true))
    }

    @Test
    fun fullSilencedOrTamperedLedgerIsBounded() {
        val full = (1..CallPushReplayLedger.MAX_RECORDS).associate { id(it) to Record(false, 1050) }
        val ledger = CallPushReplayLedger(full)
        // With the ledger full, the new call is ignored and not recorded.
        assertEquals(IGNORE, ledger.consume(message(), 1000))
        // An end still cancels, but the ledger stores no record and extends the silence to 1090
        // instead.
        assertEquals(CANCEL, ledger.consume(message("call_ended"), 1000))
        assertEquals(1090, ledger.silencedUntil)
        assertFalse(call in ledger.snapshot(1000))
        // Handling in a full ledger pushes the silence to 1100, the 1040 expiry plus 60 s.
        ledger.markHandled(message(id = id(999), expires = 1040), 1000)
        assertEquals(1100, ledger.silencedUntil)

        val quiet = CallPushReplayLedger(silencedUntil = 1090)
        // Under a silence until 1090, a call at 1089 is ignored and one at 1090 rings.
        assertEquals(IGNORE, quiet.consume(message(issued = 1089, expires = 1100), 1089))
        assertEquals(RING, quiet.consume(message(issued = 1090, expires = 1100), 1090))

        // Over the cap, the record kept until 1040 is dropped and the one kept until 1060
        // survives.
        val overfull = full + (id(0) to Record(true, 1040)) + (id(500) to Record(true, 1060))
        val kept = CallPushReplayLedger(overfull).snapshot(1000)
        assertEquals(CallPushReplayLedger.MAX_RECORDS, kept.size)
        assertFalse(id(0) in kept)
        assertTrue(id(500) in kept)

        // A record kept until 1110 survives, while one until 1111 and the id "x" are dropped. The
        // 1111 silence is discarded too, so the call rings.
        val tampered = mapOf(id(1) to Record(false, 1110), id(2) to Record(false, 1111), "x" to Record(false, 1050))
        val dropped = CallPushReplayLedger(tampered, silencedUntil = 1111)
        assertEquals(setOf(id(1)), dropped.snapshot(1000).keys)
        assertEquals(RING, dropped.consume(message(), 1000))
    }
}
