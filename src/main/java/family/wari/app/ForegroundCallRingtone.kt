/*
 * Rings the default ringtone for the call named in a JSON state while the lease refreshed by
 * update stays fresh and device settings permit sound. update checks the lease and the sound
 * policy, hands an already shown call notification to the inbox before cancelling it, then starts
 * playback and the watch loop. watch runs on the main looper every 250 ms, repeating the lease and
 * policy checks and, below API 28, restarting playback that has stopped. stop clears both the
 * lease and playback, while stopPlayback keeps the lease so update can replace the sound. Outcomes
 * are recorded in CallRingtoneDiagnostics.
 */
package family.wari.app

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import org.json.JSONObject

/**
 * Plays the device ringtone for the incoming call described by the foreground
 * state while its lease stays fresh and the device settings allow sound.
 */
class ForegroundCallRingtone(context: Context) {
    /**
     * Keeps the application context so a passed Activity is not retained.
     */
    private val context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val lease = IncomingRingtoneLease()
    private val notifications = IncomingCallNotifications(this.context)
    private val inbox = CallPushInbox(this.context)
    /**
     * Id of the call now ringing; together with ringtone it lets a repeated update for that call
     * return early.
     */
    private var playingCall: String? = null
    private val watch = object : Runnable {
        override fun run() {
            // Freshness is judged on monotonic elapsedRealtime, which wall-clock changes do not
            // move.
            if (!lease.isFresh(SystemClock.elapsedRealtime())) {
                stop()
                return
            }
            if (!soundAllowed()) {
                CallRingtoneDiagnostics.record(CallRingtoneDiagnostics.Outcome.POLICY_BLOCKED)
                stop()
                return
            }
            try {
                // Playback state is only reported, and a throwing query is ignored so the loop
                // keeps running.
                ringtone?.let { CallRingtoneDiagnostics.playbackObserved(it.isPlaying) }
            } catch (_: RuntimeException) {
            }
            // Pre-P ringtones cannot loop, so restart playback whenever it has stopped.
            if (Build.VERSION.SDK_INT < 28) {
                try {
                    ringtone?.let { if (!it.isPlaying) it.play() }
                } catch (_: RuntimeException) {
                    CallRingtoneDiagnostics.record(CallRingtoneDiagnostics.Outcome.PLAY_FAILED)
                    stop()
                    return
                }
            }
            // Every failing branch above returns before this, so the loop ends by simply not
            // re-posting.
            handler.postDelayed(this, 250)
        }
    }
    /**
     * Set together with playingCall and cleared in stopPlayback; null means silent.
     */
    private var ringtone: Ringtone? = null

    init {
        // The channel must exist for soundAllowed, which treats a missing channel as not allowed.
        notifications.createChannel()
    }

    fun update(state: JSONObject?) {
        // A null state passes a null id and an expiry of 0 to refresh.
        val id = state?.optString("id")
        if (!lease.refresh(
                id, state?.optLong("expiresAt") ?: 0L,
                System.currentTimeMillis(), SystemClock.elapsedRealtime(),
            )
        ) {
            // Only a real state that fails is recorded as rejected; a null state just silences.
            if (state != null) {
                CallRingtoneDiagnostics.record(CallRingtoneDiagnostics.Outcome.LEASE_REJECTED)
            }
            stop(); return
        }
        if (!soundAllowed()) {
            CallRingtoneDiagnostics.record(CallRingtoneDiagnostics.Outcome.POLICY_BLOCKED)
            stop(); return
        }
        // The same call is already ringing, so the sound and watch loop are left running instead
        // of restarting.
        if (playingCall == id && ringtone != null) return
        // Drops any earlier ringtone and watch loop but keeps the lease just refreshed.
        stopPlayback()
        try {
            // The inbox must accept the handoff before the call notification is
            // cancelled; otherwise the notification stays and nothing is played.
            if (id != null && notifications.isShowing(id)) {
                if (!inbox.markHidden(id)) {
                    CallRingtoneDiagnostics.record(CallRingtoneDiagnostics.Outcome.ALERT_HANDOFF_REJECTED)
                    stop(); return
                }
                notifications.cancel(id)
            }
            // Play the ringtone set in device settings; without one, stay silent.
            if (RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) == null) {
                CallRingtoneDiagnostics.record(CallRingtoneDiagnostics.Outcome.DEFAULT_RINGTONE_NONE)
                stop(); return
            }
            val next = RingtoneManager.getRingtone(
                context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            ) ?: run {
                CallRingtoneDiagnostics.record(CallRingtoneDiagnostics.Outcome.GET_RINGTONE_FAILED)
                stop(); return
            }
            // Ringtone usage plays through the ring stream whose volume soundAllowed checks.
            next.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // From API 28 the ringtone loops itself; older versions rely on watch restarting it.
            if (Build.VERSION.SDK_INT >= 28) next.isLooping = true
            // Stored before play so stopPlayback can still stop it if play throws.
            ringtone = next
            playingCall = id
            next.play()
            CallRingtoneDiagnostics.record(CallRingtoneDiagnostics.Outcome.PLAY_REQUESTED)
            // Keep checking the lease, the sound policy and playback while ringing.
            handler.postDelayed(watch, 250)
        } catch (_: RuntimeException) {
            // Any runtime failure from the notification or audio calls stops ringing and clears
            // the lease.
            CallRingtoneDiagnostics.record(CallRingtoneDiagnostics.Outcome.PLAY_FAILED)
            stop()
        }
    }

    /**
     * Any exception, including a missing system service hitting the !! checks, counts as sound not
     * allowed.
     */
    private fun soundAllowed(): Boolean = try {
        val audio = context.getSystemService(AudioManager::class.java)!!
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // Below API 33 posting notifications needs no runtime permission, so it counts as granted.
        val notificationsAllowed = if (Build.VERSION.SDK_INT >= 33) {
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else true
        // Ring only when notifications, the ringer, ring volume, do-not-disturb and
        // the incoming-call channel all allow sound.
        notificationsAllowed && nm.areNotificationsEnabled() &&
            audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
            audio.getStreamVolume(AudioManager.STREAM_RING) > 0 &&
            nm.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL &&
            nm.getNotificationChannel(IncomingCallNotifications.CHANNEL_ID)?.let {
                // A missing channel makes this null, which is not equal to true, so sound is
                // refused.
                it.importance >= NotificationManager.IMPORTANCE_DEFAULT && it.sound != null
            } == true
    } catch (_: RuntimeException) {
        false
    }

    fun stop() {
        // Clearing the lease means a later update must refresh it before anything rings again.
        lease.clear()
        stopPlayback()
    }

    private fun stopPlayback() {
        // Cancels the pending watch first so it cannot restart a ringtone being stopped.
        handler.removeCallbacks(watch)
        // Stop errors are ignored so the fields below are still reset.
        try { ringtone?.stop() } catch (_: RuntimeException) {}
        ringtone = null
        playingCall = null
    }
}
