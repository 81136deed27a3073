/*
 * Ties the notification actions of one incoming call to a single record in private preferences, so
 * each action intent can be checked and used once. create stores the call with a fresh nonce,
 * overwriting any earlier call, and builds answer, decline, open and full-screen PendingIntents
 * that all carry that nonce. peekScreen and screenAction check the full-screen intent without
 * using up the record. take checks an answer, decline or open intent and then deletes the record,
 * so a second take with the same nonce fails. All public methods run under one lock, so these
 * steps do not interleave within the process.
 */
package family.wari.app

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONObject

internal object PendingCallActions {
    const val EXTRA_NONCE = "call_action_nonce"
    const val ACTION_SCREEN = "family.wari.app.SHOW_INCOMING_CALL"
    const val ACTION_ANSWER = "family.wari.app.ANSWER_CALL"
    const val ACTION_DECLINE = "family.wari.app.DECLINE_CALL"
    const val ACTION_OPEN = "family.wari.app.OPEN_CALL"
    private val lock = Any()

    data class Intents(
        val answer: PendingIntent,
        val decline: PendingIntent,
        val open: PendingIntent,
        val fullScreen: PendingIntent,
    )

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences("call_actions", Context.MODE_PRIVATE)

    fun create(context: Context, message: CallPushMessage): Intents = synchronized(lock) {
        val nonce = CallDeviceStore.randomHex(16)
        // Only these fields are kept, and validated rebuilds the message from them rather than
        // from the intent's extras.
        val stored = JSONObject().put("nonce", nonce).put("call_id", message.callId)
            .put("installation_id", message.installationId)
            .put("issued_at", message.issuedAt.toString())
            .put("expires_at", message.expiresAt.toString())
        // commit writes synchronously; if it fails, check throws and no intents are built for a
        // nonce that was never stored.
        check(preferences(context).edit().putString("pending", stored.toString()).commit())
        // All four intents use request code 0. Their differing actions and data URIs keep them
        // apart, and FLAG_UPDATE_CURRENT puts the new nonce into an existing PendingIntent of the
        // same kind.
        val answer = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java)
            .setAction(ACTION_ANSWER).setData(Uri.parse("wari-family-call://answer/${message.callId}"))
            .putExtra(EXTRA_NONCE, nonce).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val decline = PendingIntent.getBroadcast(context, 0, Intent(context, CallDeclineReceiver::class.java)
            .setAction(ACTION_DECLINE).setData(Uri.parse("wari-family-call://decline/${message.callId}"))
            .putExtra(EXTRA_NONCE, nonce), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java)
            .setAction(ACTION_OPEN).setData(Uri.parse("wari-family-call://open/${message.callId}"))
            .putExtra(EXTRA_NONCE, nonce).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val fullScreen = PendingIntent.getActivity(
            context, 0, Intent(context, IncomingCallActivity::class.java).setAction(ACTION_SCREEN)
                .setData(Uri.parse("wari-family-call://screen/${message.callId}"))
                .putExtra(EXTRA_NONCE, nonce).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            if (Build.VERSION.SDK_INT >= 35) ActivityOptions.makeBasic().apply {
                setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
            }.toBundle() else null,
        )
        Intents(answer, decline, open, fullScreen)
    }

    fun peekScreen(context: Context, intent: Intent): CallPushMessage? =
        synchronized(lock) { validated(context, intent, ACTION_SCREEN) }

    fun screenAction(context: Context, screenIntent: Intent, action: String): Intent? =
        synchronized(lock) {
            if (action !in setOf(ACTION_ANSWER, ACTION_DECLINE)) return@synchronized null
            val message = validated(context, screenIntent, ACTION_SCREEN) ?: return@synchronized null
            val target = if (action == ACTION_ANSWER) MainActivity::class.java
                else CallDeclineReceiver::class.java
            val segment = if (action == ACTION_ANSWER) "answer" else "decline"
            val intent = Intent(context, target).setAction(action)
                .setData(Uri.parse("wari-family-call://$segment/${message.callId}"))
                .putExtra(EXTRA_NONCE, screenIntent.getStringExtra(EXTRA_NONCE))
            // NEW_TASK is added only for the activity target, because the decline target is a
            // broadcast receiver.
            if (action == ACTION_ANSWER) intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent
        }

    fun take(context: Context, intent: Intent, expectedAction: String): CallPushMessage? = synchronized(lock) {
        if (expectedAction !in setOf(ACTION_ANSWER, ACTION_DECLINE, ACTION_OPEN)) return@synchronized null
        val message = validated(context, intent, expectedAction) ?: return@synchronized null
        // The record is removed before the call is returned, and a failed commit yields null, so a
        // nonce is consumed at most once.
        if (!preferences(context).edit().remove("pending").commit()) return@synchronized null
        // Open hides the call in the inbox, while answer and decline mark it handled.
        if (expectedAction == ACTION_OPEN) CallPushInbox(context).markHidden(message)
        else CallPushInbox(context).markHandled(message)
        message
    }

    // Rebuilds the pending call from the stored copy once the intent's nonce matches it.
    private fun validated(context: Context, intent: Intent, expectedAction: String): CallPushMessage? {
        if (intent.action != expectedAction) return null
        val nonce = try {
            intent.getStringExtra(EXTRA_NONCE)?.takeIf { CallPushMessage.validId(it) }
        } catch (_: Exception) { null } ?: return null
        // A missing record, one over 2048 characters, or one that cannot be parsed means there is
        // no valid pending call.
        val raw = preferences(context).getString("pending", null)?.takeIf { it.length <= 2048 } ?: return null
        val stored = try { JSONObject(raw) } catch (_: Exception) { null } ?: return null
        if (stored.optString("nonce") != nonce) return null
        val credentials = CallDeviceStore(context).credentials() ?: return null
        // optString gives "" for missing keys, so parse always receives every field. The current
        // time is passed in seconds.
        val fields = mutableMapOf("event" to "incoming_call")
        listOf("call_id", "installation_id", "issued_at", "expires_at").forEach { fields[it] = stored.optString(it) }
        return CallPushMessage.parse(fields, credentials.installationId, System.currentTimeMillis() / 1000)
    }

    /**
     * Removes every key in the call_actions preferences, not only the pending record.
     */
    fun clear(context: Context): Boolean = synchronized(lock) { preferences(context).edit().clear().commit() }
}
