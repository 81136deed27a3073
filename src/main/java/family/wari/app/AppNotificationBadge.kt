package family.wari.app

import android.app.NotificationManager
import android.content.Context

/**
 * The launcher badge comes from the app's active notifications on the incoming-call channel, the
 * only channel created with setShowBadge(true).
 */
class AppNotificationBadge(private val context: Context) {
    /**
     * False when notifications are off, the channel is missing or the user turned its badge off;
     * a probe that throws also reads as false.
     */
    fun canShowBadge(): Boolean = try {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.areNotificationsEnabled() &&
            manager.getNotificationChannel(IncomingCallNotifications.CHANNEL_ID)?.canShowBadge() == true
    } catch (_: RuntimeException) {
        false
    }

    /**
     * Cancels every notification still posted on the incoming-call channel (call prompts and a
     * test alert), so no badge stays on the icon once calls are turned off.
     */
    fun clear() {
        try {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.activeNotifications
                .filter { it.notification.channelId == IncomingCallNotifications.CHANNEL_ID }
                .forEach { manager.cancel(it.tag, it.id) }
        } catch (_: RuntimeException) {}
    }
}
