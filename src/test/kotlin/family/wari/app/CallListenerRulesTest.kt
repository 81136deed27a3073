/*
 * Pins the listener's pure rules: how errors and HTTP statuses map to failure codes, how long each
 * retry waits, each action's request budget, how CallCheckRequestGate cancels requests by
 * generation, and how the shared BackgroundCallConnection state ages and keeps failure details.
 * The connection test writes to a shared object, so it resets it with update(State.STOPPED, 0) on
 * entry and on exit.
 */
package family.wari.app

import family.wari.app.BackgroundCallConnection.State
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallListenerRulesTest {
    @Test
    fun failuresMapToCodesAndRetryDelays() {
        assertEquals(CallConnectionFailure.HTTP_404, CallConnectionFailure.http(404))
        assertEquals(CallConnectionFailure.HTTP_OTHER, CallConnectionFailure.http(418))
        // The names line up with the exceptions in order: both interrupted-I/O kinds and a passed
        // deadline count as NETWORK_TIMEOUT, and an unrelated exception falls to UNKNOWN.
        assertEquals(
            "NETWORK_TIMEOUT NETWORK_TIMEOUT NETWORK_TIMEOUT REQUEST_BUSY DNS TLS CONNECTION UNKNOWN",
            listOf(
                SocketTimeoutException(), InterruptedIOException(), BoundedCallRequest.DeadlineExceeded(),
                BoundedCallRequest.Busy(), UnknownHostException(), SSLHandshakeException("x"), ConnectException(),
                IllegalStateException(),
            ).joinToString(" ") { CallConnectionFailure.from(it).name },
        )

        val timeout = CallConnectionFailure.NETWORK_TIMEOUT
        // Attempt 0 waits 8 s, then the delay climbs 1, 3, 6 and is back at 8 s by attempt 4.
        assertEquals(listOf(8L, 1L, 3L, 6L, 8L), (0..4).map { CallRequestPolicy.retrySeconds(timeout, it) })
        // DNS failures wait 8 s for the first two attempts, then 16 s, still 16 s at attempt 9.
        assertEquals(listOf(8L, 8L, 16L, 16L), listOf(0, 1, 2, 9).map { CallRequestPolicy.retrySeconds(CallConnectionFailure.DNS, it) })
        assertEquals(16L, CallRequestPolicy.retrySeconds(null, 2))
        assertEquals(20_000, CallRequestPolicy.forAction("check").totalMillis)
        // The action lookup is case-sensitive: "Check" gets the 7 s budget, not the 20 s one.
        assertEquals(7_000, CallRequestPolicy.forAction("Check").totalMillis)
    }

    @Test
    fun gateCancelsStaleAndPendingRequests() {
        val cancelled = mutableListOf<String>()
        val gate = CallCheckRequestGate<String> { cancelled += it }
        val first = gate.generation
        assertTrue(gate.register(first, "a"))
        gate.cancel()
        assertEquals(listOf("a"), cancelled)
        // A registration under the old generation is refused and its request cancelled at once.
        assertFalse(gate.register(first, "late"))
        assertEquals(listOf("a", "late"), cancelled)
        assertTrue(gate.register(gate.generation, "b"))
        // An equal but separate String does not complete the pending "b", nor does the stale
        // generation on the next line, so the cancel below still cancels "b".
        gate.complete(gate.generation, String(charArrayOf('b')))
        gate.complete(first, "b")
        gate.cancel()
        assertEquals(listOf("a", "late", "b"), cancelled)
        assertTrue(gate.register(gate.generation, "c"))
        // The same instance under the current generation does complete "c", so this cancel adds
        // nothing.
        gate.complete(gate.generation, "c")
        gate.cancel()
        assertEquals(3, cancelled.size)
    }

    @Test
    fun connectionStateGoesStaleAndKeepsOnlyReconnectFailures() = with(BackgroundCallConnection) {
        update(State.STOPPED, 0)
        update(State.RECONNECTING, 100, CallConnectionFailure.NETWORK_TIMEOUT, CallRequestPhase.TLS_HANDSHAKE)
        assertEquals("NETWORK_TIMEOUT_TLS_HANDSHAKE", failureDetail())
        // Going READY clears the current detail and ignores the failure passed with it, while the
        // last reconnect failure is kept.
        update(State.READY, 1_000, CallConnectionFailure.DNS)
        assertNull(failureDetail())
        assertEquals("NETWORK_TIMEOUT_TLS_HANDSHAKE", lastFailureDetail())
        // A READY stamped at 1 000 ms holds until 45 999 and reads as RECONNECTING from 46 000, 45
        // s later; a clock before the stamp also reads RECONNECTING.
        assertEquals(listOf(State.RECONNECTING, State.READY, State.RECONNECTING), listOf(999L, 45_999L, 46_000L).map(::current))
        update(State.BLOCKED, 2_000)
        assertEquals(State.BLOCKED, current(100_000))
        update(State.RECONNECTING, 3_000, CallConnectionFailure.HTTP_503, CallRequestPhase.DNS)
        // An HTTP failure's detail leaves the phase out.
        assertEquals("HTTP_503", lastFailureDetail())
        update(State.LOGIN_REQUIRED, 4_000)
        // LOGIN_REQUIRED drops the last failure detail.
        assertNull(lastFailureDetail())
        update(State.STOPPED, 0)
    }
}
