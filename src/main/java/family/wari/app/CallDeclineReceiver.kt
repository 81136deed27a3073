package family.wari.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Declines a ringing call from its notification or the full-screen call screen: the prompt goes at
 * once and the portal is told off the main thread, which a receiver must not block.
 */
class CallDeclineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val message = PendingCallActions.take(context, intent, PendingCallActions.ACTION_DECLINE) ?: return
        IncomingCallNotifications(context).cancel(message.callId)
        val credentials = CallDeviceStore(context).credentials() ?: return
        // goAsync keeps the process alive until the request ends; the action budget bounds it
        // well inside the receiver's time limit.
        val pending = goAsync()
        Thread {
            try {
                CallDeviceClient().use { it.decline(credentials, message.callId) }
            } catch (_: Exception) {
                // The call still ends for everyone when it expires.
            } finally {
                pending.finish()
            }
        }.start()
    }
}
