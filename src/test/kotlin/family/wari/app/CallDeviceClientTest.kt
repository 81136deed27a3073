/*
 * Calls CallDeviceClient directly against a local PortalStub, without the service or the store:
 * registration, checks, declines, revocation, and how network failures are classified. Each
 * failure arrives as RequestFailed carrying a CallConnectionFailure and, for timeouts, the
 * CallRequestPhase.
 */
package family.wari.app

import family.wari.stubs.PortalStub
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallDeviceClientTest {
    private val member = PortalStub.Member(7, "wf_session=s7", "token-7")
    private lateinit var portal: PortalStub

    @Before fun startPortal() { portal = PortalStub(listOf(member)).start() }

    @After fun stopPortal() = portal.close()

    /**
     * Returns the thrown exception so its failure and phase can be inspected.
     */
    private fun failure(block: () -> Unit) = assertThrows(CallDeviceClient.RequestFailed::class.java, block)

    @Test
    fun enrolledDeviceHearsRingDeclinesAndLosesAccessWhenRevoked() {
        val client = CallDeviceClient()
        val identity = CallDeviceStore.Identity(CallDeviceStore.randomHex(16), CallDeviceStore.randomHex(32))
        // A wrong page token gets HTTP 401 even with the member's valid cookie.
        assertEquals(CallConnectionFailure.HTTP_401, failure { client.register(identity, "token-8", member.cookie) }.failure)
        val enrollment = client.register(identity, member.pageToken, member.cookie)
        assertEquals(7L, enrollment.userId)
        // The credentials are assembled by hand from the identity and the enrollment, without
        // CallDeviceStore.
        val credentials = CallDeviceStore.Credentials(identity.installationId, identity.secret, 7, enrollment.expiresAt)

        val callId = portal.calls.ring(7)
        val ring = client.check(credentials, null).single()
        // The ring is parsed for this installation at the current time in seconds.
        val message = CallPushMessage.parse(ring, identity.installationId, System.currentTimeMillis() / 1000)!!
        assertEquals(CallPushMessage.Event.INCOMING to callId, message.event to message.callId)
        // A successful check leaves a server clock observation.
        assertNotNull(CallServerClockObservation.snapshot())

        client.decline(credentials, callId)
        assertEquals(listOf(callId), portal.calls.declined)
        // After the decline, the next check reports call_ended.
        assertEquals("call_ended", client.check(credentials, null).single()["event"])

        client.revoke(credentials)
        // After revocation, the same credentials get HTTP 401.
        assertEquals(CallConnectionFailure.HTTP_401, failure { client.check(credentials, null) }.failure)
    }

    @Test
    fun unreachableOrSilentServerMapsToConnectionAndTimeout() {
        val client = CallDeviceClient()
        val credentials = CallDeviceStore.Credentials(CallDeviceStore.randomHex(16), CallDeviceStore.randomHex(32), 7, 1)
        portal.close()
        // With nothing listening on the port, the request fails as CONNECTION.
        assertEquals(CallConnectionFailure.CONNECTION, failure { client.revoke(credentials) }.failure)
        // Accepts the connection but never answers the TLS handshake.
        ServerSocket().use { silent ->
            silent.reuseAddress = true
            silent.bind(InetSocketAddress("127.0.0.1", PortalStub.PORT))
            val stalled = failure { client.decline(credentials, CallDeviceStore.randomHex(16)) }
            // The TCP connect completes through the listen queue, but nothing answers, so the
            // timeout falls in the TLS handshake phase.
            assertEquals(CallConnectionFailure.NETWORK_TIMEOUT to CallRequestPhase.TLS_HANDSHAKE, stalled.failure to stalled.phase)
        }
    }
}
