package family.wari.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Rings the phone the way an incoming call would, on the same channel, so the user can hear and
 * see what a real call does with the current settings.
 */
class IncomingCallAlertTest(private val activity: Activity) {
    private val manager = activity.getSystemService(NotificationManager::class.java)

    /**
     * Registered at run time while the alert may be showing, so the stop action needs no receiver
     * in the manifest. stop() unregisters it.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * Returns false without posting when notifications or the call channel are blocked, because
     * the test would then stay silent and prove nothing.
     */
    fun start(): Boolean {
        val notifications = IncomingCallNotifications(activity)
        if (!notifications.enabled()) return false
        return try {
            listen()
            val stop = PendingIntent.getBroadcast(activity, 0,
                Intent(ACTION_STOP).setPackage(activity.packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val notification = Notification.Builder(activity, IncomingCallNotifications.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(activity.getString(R.string.calls_test_title))
                .setContentText(activity.getString(R.string.calls_test_description))
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                // A test never rings as long as a real call may, and ends on its own if ignored.
                .setTimeoutAfter(TIMEOUT_MILLIS)
                .setShowWhen(false)
                .addAction(Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                    activity.getString(R.string.calls_test_stop), stop).build())
                .build()
            // As for a real call, the ringtone repeats until the alert is stopped or times out.
            notification.flags = notification.flags or Notification.FLAG_INSISTENT
            manager.notify(TAG, NOTIFICATION_ID, notification)
            true
        } catch (_: RuntimeException) {
            stop()
            false
        }
    }

    fun showing(): Boolean = try {
        manager.activeNotifications.any { it.tag == TAG && it.id == NOTIFICATION_ID }
    } catch (_: RuntimeException) {
        false
    }

    fun stop() {
        try {
            manager.cancel(TAG, NOTIFICATION_ID)
        } catch (_: RuntimeException) {}
        receiver?.let { try { activity.unregisterReceiver(it) } catch (_: RuntimeException) {} }
        receiver = null
    }

    private fun listen() {
        if (receiver != null) return
        val listener = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = stop()
        }
        // Not exported: only the app's own PendingIntent, sent with the app's identity, reaches it.
        activity.registerReceiver(listener, IntentFilter(ACTION_STOP), Context.RECEIVER_NOT_EXPORTED)
        receiver = listener
    }

    private companion object {
        const val ACTION_STOP = "family.wari.app.STOP_TEST_CALL"
        const val TAG = "wari.test_call"
        const val NOTIFICATION_ID = 2
        const val TIMEOUT_MILLIS = 30_000L
    }
}
