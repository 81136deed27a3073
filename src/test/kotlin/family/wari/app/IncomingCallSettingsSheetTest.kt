/*
 * Shows IncomingCallSettingsSheet on a bare Activity, checks the texts its State produces, and
 * checks that each button runs the right callback. It then checks that IncomingCallAlertTest posts
 * an insistent call-category notification, that its stop action and stop() end it, and that
 * disabled notifications prevent it.
 */
package family.wari.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class IncomingCallSettingsSheetTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView


    @Test
    fun sheetShowsTheStateAndButtonsCallTheirCallbacks() {
        val calls = mutableListOf<String>()
        fun record(name: String): () -> Unit = { calls += name }
        // Each of the fifteen callbacks records its name, so the order of names shows which button
        // ran which.
        val sheet = IncomingCallSettingsSheet(activity, record("toggle"), record("notifications"),
            record("battery"), record("microphone"), record("camera"), record("fullScreen"),
            record("sound"), record("enable"), record("close"), record("powerSaving"),
            record("appDetails"), record("incomingSound"), record("test"), record("copy"),
            record("finish"))
        // A reconnecting state with a failure detail, Do Not Disturb listed, a 90 s previous gap,
        // and neither Huawei nor OPPO.
        val state = IncomingCallSettingsSheet.State(true, false, true, true, "Acme X1", true, false,
            true, true, BackgroundCallConnection.State.RECONNECTING, false, "NETWORK_TIMEOUT_CONNECT",
            true, true, listOf(R.string.calls_sound_dnd), "Ring volume: 5 of 7", false, false,
            false, false, "Just now", 90, false)
        sheet.show(state, false)
        fun shown() = texts(dialogView()).map { it.text.toString() }
        val first = shown()
        assertTrue("Last problem: NETWORK_TIMEOUT_CONNECT" in first)
        assertTrue("Previous gap: 90 seconds" in first)
        assertTrue("Do Not Disturb is on." in first)
        assertFalse("Huawei settings" in first)
        assertFalse("OPPO settings" in first)
        fun click(label: String) =
            texts(dialogView()).filterIsInstance<Button>().single { it.text == label }.performClick()
        click("Turn off background calls")
        // Reconnect runs the enable callback.
        click("Reconnect")
        click("Test call")
        click("Copy diagnostics")
        assertEquals(listOf("toggle", "enable", "test", "copy"), calls)

        // Turned off and stopped, with no failure, a test showing and Huawei on.
        sheet.update(state.copy(huawei = true, testShowing = true, enabled = false,
            connection = BackgroundCallConnection.State.STOPPED, failureDetail = null), false)
        val second = shown()
        assertTrue("Huawei settings" in second)
        assertTrue("Off" in second)
        // Without a failure detail, the Last problem line is gone.
        assertFalse(second.any { it.startsWith("Last problem") })
        // Stop test runs the same callback as Test call, and Turn on the same as Turn off.
        click("Stop test")
        click("Turn on background calls")
        click("Done")
        // Lets the dismissal run before the sheet is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("test", "toggle", "close"), calls.drop(4))
        assertFalse(sheet.isShowing)
    }

    @Test
    fun testAlertRingsOnTheCallChannelUntilStopped() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = activity.getSystemService(NotificationManager::class.java)
        val alert = IncomingCallAlertTest(activity)
        assertTrue(alert.start())
        assertTrue(alert.showing())
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals(IncomingCallNotifications.CHANNEL_ID, posted.channelId)
        assertEquals(Notification.CATEGORY_CALL, posted.category)
        // The alert times itself out within 45 s.
        assertTrue(posted.timeoutAfter in 1 until 45_000)
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the notification
        // window is opened.
        assertTrue(posted.flags and Notification.FLAG_INSISTENT != 0)
        assertTrue(AppNotificationBadge(activity).canShowBadge())
        // The notification's stop action ends it without any screen of the app.
        posted.actions.single().actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertFalse(alert.showing())

        assertTrue(alert.start())
        // stop() ends the alert directly as well.
        alert.stop()
        assertFalse(alert.showing())

        shadowOf(manager).setNotificationsEnabled(false)
        // With app notifications off, start() refuses, and the badge check turns false too.
        assertFalse(alert.start())
        assertFalse(alert.showing())
        assertFalse(AppNotificationBadge(activity).canShowBadge())
    }
}
