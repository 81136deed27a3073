/*
 * Posts and withdraws the ringing notification for an incoming call on one high-importance
 * channel. show rejects messages that are not INCOMING or have no time left, checks through
 * enabled that posting is allowed, then builds a private notification with a plain public copy.
 * When a full-screen intent can be used it adds CallStyle, and otherwise it adds decline and
 * answer buttons. Each prompt is keyed by a tag built from the call id plus one fixed notification
 * id, so cancel, isShowing and cancelAll find prompts by tag. show removes other calls' prompts
 * before posting.
 */
package family.wari.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

class IncomingCallNotifications(private val context: Context) {
    /**
     * SHOWN when posted; EXPIRED for a non-incoming event or no remaining time; BLOCKED when
     * permission, app or channel settings stop posting, or when notify throws SecurityException.
     */
    enum class Result { SHOWN, EXPIRED, BLOCKED }

    private val manager = context.getSystemService(NotificationManager::class.java)

    /**
     * Recreating an existing channel keeps the importance and sound the user chose, so the status
     * checks below can call this before reading the channel.
     */
    fun createChannel() {
        val audio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.incoming_call_channel), NotificationManager.IMPORTANCE_HIGH).apply {
            description = context.getString(R.string.incoming_call_channel_description)
            enableVibration(true)
            setShowBadge(true)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), audio)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setBypassDnd(false)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * A missing channel counts as enabled, because a null importance is not equal to
     * IMPORTANCE_NONE.
     */
    fun enabled(): Boolean {
        createChannel()
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        if (!manager.areNotificationsEnabled()) return false
        return manager.getNotificationChannel(CHANNEL_ID)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Below API 34 no separate full-screen grant exists, so only 34 and up ask the manager.
     */
    fun fullScreenAllowed(): Boolean = Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent()

    fun soundConfigured(): Boolean {
        createChannel(); return manager.getNotificationChannel(CHANNEL_ID)?.sound != null
    }

    fun bannersConfigured(): Boolean {
        // A missing channel reads as importance 0, which is below IMPORTANCE_HIGH.
        createChannel(); return (manager.getNotificationChannel(CHANNEL_ID)?.importance ?: 0) >= NotificationManager.IMPORTANCE_HIGH
    }

    /**
     * nowEpochSeconds is in seconds. The remaining milliseconds also set the timeout, so 30000 ms
     * left removes the prompt after 30 seconds.
     */
    fun show(message: CallPushMessage, answer: PendingIntent, decline: PendingIntent, open: PendingIntent, nowEpochSeconds: Long = System.currentTimeMillis() / 1000L, fullScreen: PendingIntent? = null): Result {
        val remainingMillis = message.remainingMillis(nowEpochSeconds)
        if (message.event != CallPushMessage.Event.INCOMING || remainingMillis <= 0L) return Result.EXPIRED
        if (!enabled()) return Result.BLOCKED
        val callerTitle = context.getString(R.string.incoming_call_title)
        val callerBody = context.getString(R.string.incoming_call_body)
        // Shown on the lock screen in place of the private notification.
        val publicVersion = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(callerTitle)
            .setContentText(callerBody)
            .setCategory(Notification.CATEGORY_CALL)
            .build()
        val builder = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(callerTitle)
            .setContentText(callerBody)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(remainingMillis)
            .setNumber(1)
            .setBadgeIconType(Notification.BADGE_ICON_SMALL)
            .setShowWhen(false)
        // CallStyle on API 31 and up is used only with a usable full-screen intent; otherwise two
        // plain actions are added, decline before answer.
        val canFullScreen = fullScreen != null && fullScreenAllowed()
        if (fullScreen != null && canFullScreen) builder.setFullScreenIntent(fullScreen, true)
        if (Build.VERSION.SDK_INT >= 31 && canFullScreen) {
            val caller = Person.Builder().setName(context.getString(R.string.incoming_call_caller)).setImportant(true).build()
            builder.setStyle(Notification.CallStyle.forIncomingCall(caller, decline, answer))
        } else {
            builder.addAction(Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.incoming_call_decline), decline).build())
            builder.addAction(Notification.Action.Builder(android.R.drawable.sym_action_call, context.getString(R.string.incoming_call_answer), answer).build())
        }
        return try {
            // Ensure a single active prompt but gracefully replace an update for the same id.
            manager.activeNotifications
                .filter { (it.tag?.startsWith(TAG_PREFIX) == true) && it.tag != tag(message.callId) }
                .forEach { old -> manager.cancel(old.tag, old.id) }
            val notification = builder.build()
            // FLAG_INSISTENT makes the sound repeat until the prompt is answered, dismissed or
            // cancelled.
            notification.flags = notification.flags or Notification.FLAG_INSISTENT
            // With a fixed id, the tag alone tells calls apart. Posting the same call again
            // replaces its notification, and setOnlyAlertOnce stops that update from alerting
            // again.
            manager.notify(tag(message.callId), NOTIFICATION_ID, notification)
            Result.SHOWN
        } catch (_: SecurityException) {
            Result.BLOCKED
        }
    }

    fun cancel(callId: String) {
        // Ids that fail validId are ignored, so only tags that show could have posted are
        // cancelled.
        if (CallPushMessage.validId(callId)) manager.cancel(tag(callId), NOTIFICATION_ID)
    }

    fun isShowing(callId: String): Boolean = CallPushMessage.validId(callId) && manager.activeNotifications.any { it.tag == tag(callId) && it.id == NOTIFICATION_ID }
    /**
     * Removes every prompt whose tag has the prefix, whatever its call id.
     */
    fun cancelAll() { manager.activeNotifications.filter { it.tag?.startsWith(TAG_PREFIX) == true }.forEach { manager.cancel(it.tag, it.id) } }

    companion object {
        const val CHANNEL_ID = "incoming_calls_v1"
        private const val TAG_PREFIX = "wari.incoming."
        private const val NOTIFICATION_ID = 1
        /**
         * For example, call id abc gives the tag wari.incoming.abc.
         */
        private fun tag(callId: String) = "$TAG_PREFIX$callId"
    }
}
