/*
 * Runs BackgroundCallService against a local PortalStub. Before each test, a device is enrolled
 * for member 7, calls are enabled, the service is started, and one check cycle runs. Tests advance
 * the main looper with `cycle`, which waits on CallListenerTiming, then read the outcome from the
 * shadowed notification manager, BackgroundCallConnection, diagnostics and connection history.
 * FullScreenAllowedShadow reports that full-screen intents are allowed, and the tests read a
 * full-screen intent from each ringing notification. The stub controls which calls ring, which are
 * addressed to another installation, which end, and which are declined.
 */
package family.wari.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.view.View
import family.wari.stubs.PortalStub
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowLooper

/** The notification service's answer on a phone where the user allows full-screen call screens. */
@Implements(NotificationManager::class)
class FullScreenAllowedShadow : ShadowNotificationManager() {
    /**
     * Applied only from SDK 34, where the real method exists. Returning true matches a user who
     * allows full-screen call screens.
     */
    @Implementation(minSdk = 34)
    protected fun canUseFullScreenIntent() = true
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FullScreenAllowedShadow::class])
class BackgroundCallServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The stub's user 7, with the session cookie and page token that registration sends.
     */
    private val member = PortalStub.Member(7, "wf_session=s7", "token-7")
    /**
     * A getter, so the shadow is looked up again on each use.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var portal: PortalStub
    private lateinit var credentials: CallDeviceStore.Credentials
    private lateinit var service: ServiceController<BackgroundCallService>

    @Before
    fun enrollAndListen() {
        portal = PortalStub(listOf(member)).start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val store = CallDeviceStore(app)
        val attempt = store.beginEnrollment(7)
        val enrollment = CallDeviceClient().register(attempt.identity, member.pageToken, member.cookie)
        // && short-circuits, so setEnabled runs only after bind succeeds. Both must return true.
        assertTrue(store.bind(attempt, enrollment.userId, enrollment.expiresAt) && store.setEnabled(true))
        // Kept so a test can revoke this device at the portal later.
        credentials = store.credentials()!!
        BackgroundCallService.start(app)
        // Under Robolectric, start only records the service intent. The test builds the service
        // from that intent and runs create and startCommand itself.
        service = Robolectric.buildService(BackgroundCallService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 0)
        // Runs any check due now and waits for its answer, so every test starts after a handled
        // first check.
        cycle(0)
    }

    @After
    fun stop() {
        // Visibility is set through the class, not the instance, so it is reset for the next test.
        BackgroundCallService.setAppVisible(false)
        service.destroy()
        portal.close()
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // Fails with "timed out" after 20 s of real time. Each pass sleeps, then runs posted
            // main-looper work.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
    }

    /** Lets the next scheduled check run and waits until the service has handled its answer. */
    private fun cycle(afterMillis: Long = 5_000) {
        // Advances the looper clock by afterMillis, so a check scheduled within that span runs. It
        // then waits until the listener has stopped or the timing export shows the POLL_TIMER
        // stage.
        ShadowLooper.idleMainLooper(afterMillis, TimeUnit.MILLISECONDS)
        waitFor { !BackgroundCallService.isListenerRunning() || "timing_stage=POLL_TIMER" in CallListenerTiming.exportLines() }
    }

    private fun ringing(callId: String) =
        notifications.activeNotifications.firstOrNull { it.tag == "wari.incoming.$callId" }?.notification

    /**
     * Uses an action button whose title is the label if there is one. Otherwise it falls back to
     * the PendingIntent in the given extra. `!!` fails the test if neither exists.
     */
    private fun action(notification: Notification, label: Int, extra: String): PendingIntent =
        notification.actions?.firstOrNull { it.title == app.getString(label) }?.actionIntent
            ?: notification.extras.getParcelable(extra, PendingIntent::class.java)!!


    @Test
    fun ringNotifiesOnceWithCallActionsUntilTheCallEnds() {
        assertEquals(BackgroundCallConnection.State.READY, BackgroundCallConnection.current())
        // A ring addressed to a random other installation shows nothing. Clearing the address lets
        // the same call ring on the next check.
        portal.calls.addressedTo = CallDeviceStore.randomHex(16)
        val callId = portal.calls.ring(7)
        cycle()
        assertNull(ringing(callId))
        portal.calls.addressedTo = null
        cycle()
        val prompt = ringing(callId)!!
        val answer = shadowOf(action(prompt, R.string.incoming_call_answer, Notification.EXTRA_ANSWER_INTENT)).savedIntent
        val decline = shadowOf(action(prompt, R.string.incoming_call_decline, Notification.EXTRA_DECLINE_INTENT)).savedIntent
        val screen = shadowOf(prompt.fullScreenIntent).savedIntent
        // Answer opens MainActivity with ACTION_ANSWER, decline goes to CallDeclineReceiver, and
        // the full-screen intent opens IncomingCallActivity.
        assertEquals(MainActivity::class.java.name to PendingCallActions.ACTION_ANSWER, answer.component!!.className to answer.action)
        assertEquals(CallDeclineReceiver::class.java.name, decline.component!!.className)
        assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)

        // The same call is listed on every check but rings once, even after its prompt is gone.
        IncomingCallNotifications(app).cancel(callId)
        cycle()
        assertNull(ringing(callId))

        val ended = portal.calls.ring(7)
        cycle()
        assertNotNull(ringing(ended))
        // Once the portal ends the call, the next check removes its notification.
        portal.calls.end(ended)
        cycle()
        assertNull(ringing(ended))

        val report = CallDiagnostics.export(app)
        // Each entry must appear as a whole line of the diagnostics export.
        listOf("listener_running=true", "wake_lock_held_at_export=false", "listener_previously_expected=true",
            "connection=READY", "last_listener_event=SUCCEEDED", "timing_listener_active=true")
            .forEach { assertTrue(it, it in report.lines()) }
    }

    @Test
    fun callTheVisiblePageHeldRingsWhenItLeavesAndDeclineReachesThePortal() {
        // While the page is visible the call does not ring. After the page leaves, cycle(0) shows
        // the held call without advancing the clock.
        BackgroundCallService.setAppVisible(true)
        val callId = portal.calls.ring(7)
        cycle()
        assertNull(ringing(callId))
        BackgroundCallService.setAppVisible(false)
        cycle(0)
        // Sending the decline intent must reach the portal once and clear the notification.
        action(ringing(callId)!!, R.string.incoming_call_decline, Notification.EXTRA_DECLINE_INTENT).send()
        waitFor { portal.calls.declined == listOf(callId) }
        assertNull(ringing(callId))
    }

    @Test
    fun fullScreenScreenForwardsAnswerToMainActivity() {
        val callId = portal.calls.ring(7)
        cycle()
        val screenIntent = shadowOf(ringing(callId)!!.fullScreenIntent).savedIntent
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, screenIntent).setup().get()
        // The labels are expected in order: title, caller, hint, decline and answer. The last one,
        // answer, is clicked.
        val labels = texts(screen.findViewById(android.R.id.content))
        assertEquals(
            listOf(R.string.incoming_call_screen_title, R.string.incoming_call_caller, R.string.incoming_call_screen_hint,
                R.string.incoming_call_decline, R.string.incoming_call_answer).map(app::getString),
            labels.map { it.text.toString() },
        )
        labels.last().performClick()
        val answer = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, answer.component!!.className)
        // The forwarded intent still carries the call id, which PendingCallActions.take recovers
        // for answering.
        assertEquals(callId, PendingCallActions.take(app, answer, PendingCallActions.ACTION_ANSWER)?.callId)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun revokedDeviceNeedsSignInAndStalledPortalReconnects() {
        // A stalled connect: the portal's port takes no more connections.
        portal.close()
        // The socket binds the freed port with a backlog of 1 and never accepts. Filler connects
        // whose own attempt fails are dropped, and the rest occupy the queue while the service's
        // check runs.
        ServerSocket(PortalStub.PORT, 1, InetAddress.getByName("127.0.0.1")).use {
            val fillers = (1..4).mapNotNull {
                try { Socket().apply { connect(InetSocketAddress("127.0.0.1", PortalStub.PORT), 300) } } catch (_: Exception) { null }
            }
            cycle()
            fillers.forEach(Socket::close)
        }
        // The timed-out connect leaves the connection RECONNECTING, plans a retry after 1000 ms,
        // and shows the reconnecting text on notification 20.
        assertEquals(BackgroundCallConnection.State.RECONNECTING, BackgroundCallConnection.current())
        assertEquals("NETWORK_TIMEOUT_TCP_CONNECT", BackgroundCallConnection.failureDetail())
        assertTrue("timing_planned_delay_ms=1000" in CallListenerTiming.exportLines())
        assertEquals(app.getString(R.string.background_call_reconnecting),
            notifications.getNotification(20).extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The portal returns but this device is revoked. The retry after 1000 ms gets HTTP 401,
        // which ends in LOGIN_REQUIRED, stops the listener, and makes the service stop itself.
        portal.start()
        CallDeviceClient().revoke(credentials)
        cycle(1_000)
        assertEquals(BackgroundCallConnection.State.LOGIN_REQUIRED, BackgroundCallConnection.current())
        assertFalse(BackgroundCallService.isListenerRunning())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        val history = CallConnectionHistory(app).snapshot()
        // The history records the 401 as not expected.
        assertEquals(CallConnectionFailure.HTTP_401 to false, history.failure to history.expected)
    }
}
