/*
 * Gathers the settings that decide whether an incoming-call alert can sound and whether the
 * background listener can keep running, and turns them into a plain-text support report. sound()
 * probes the notification, audio and ringtone services through read(), which turns any
 * RuntimeException into null, and packs the results into a CallSoundReadinessPolicy.Snapshot
 * inside SoundFacts, along with values that only appear in the report. export() merges those facts
 * with stored device, listener, ringtone and server-clock snapshots and with current power and
 * network state, writing one key=value line each. The object holds no fields, so every call reads
 * the system services again.
 */
package family.wari.app

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager

object CallDiagnostics {
    /**
     * Pairs the policy snapshot, which is the input to the readiness rules, with raw values used
     * only for display; a null field means the probe threw or the API is missing on this SDK
     * level.
     */
    data class SoundFacts(
        val policy: CallSoundReadinessPolicy.Snapshot,
        val ringMaximum: Int?,
        val notificationVolume: Int?,
        val notificationMaximum: Int?,
        val channelAudioUsage: Int?,
        val userSetSound: Boolean?,
        val userSetImportance: Boolean?,
    ) {
        /**
         * Recomputed from policy on every access, with no caching.
         */
        val reasons: List<CallSoundReadinessPolicy.Reason> get() = CallSoundReadinessPolicy.reasons(policy)

        /**
         * A separate check from CallSoundReadinessPolicy.reasons that yields string codes in a
         * fixed order, at most one per check. For example, ringer VIBRATE, ring volume 0 and a
         * PRIORITY filter give RINGER_VIBRATE, RING_VOLUME_ZERO, DND_PRIORITY. A device that
         * passes every check gives an empty list, which export replaces with a fixed phrase.
         */
        val foregroundBlocks: List<String>
            get() = buildList {
                if (!policy.notificationsAllowed) add("NOTIFICATIONS_BLOCKED")
                // channelImportance is -1 when the channel could not be read, so a missing channel
                // is also reported here.
                if (policy.channelImportance < NotificationManager.IMPORTANCE_DEFAULT) add("CHANNEL_IMPORTANCE_BELOW_DEFAULT")
                if (policy.channelSoundKind == CallSoundReadinessPolicy.ChannelSoundKind.NONE) add("CHANNEL_SOUND_NONE")
                // An UNKNOWN ringer mode counts as a block too and is reported as RINGER_UNKNOWN.
                if (policy.ringerMode != CallSoundReadinessPolicy.RingerMode.NORMAL) add("RINGER_${policy.ringerMode.name}")
                when {
                    // The null case comes first so that unknown volume is reported apart from
                    // zero, and so the comparison below gets a smart-cast non-null Int.
                    policy.ringVolume == null -> add("RING_VOLUME_UNKNOWN")
                    policy.ringVolume <= 0 -> add("RING_VOLUME_ZERO")
                }
                // An UNKNOWN filter is also reported, as DND_UNKNOWN.
                if (policy.dndFilter != CallSoundReadinessPolicy.DndFilter.ALL) add("DND_${policy.dndFilter.name}")
                // Three states: true adds nothing, false gives NONE and null (the probe threw)
                // gives UNKNOWN. defaultNotificationConfigured is not checked in this list.
                if (policy.defaultRingtoneConfigured != true) add(
                    if (policy.defaultRingtoneConfigured == false) "DEFAULT_RINGTONE_NONE" else "DEFAULT_RINGTONE_UNKNOWN",
                )
            }
    }

    /**
     * Only RuntimeException is caught; Errors still propagate. A block that returns null on its
     * own cannot be told apart from one that threw.
     */
    private fun <T> read(block: () -> T): T? = try {
        block()
    } catch (_: RuntimeException) {
        // A probe that throws yields null so the rest of the snapshot is kept.
        null
    }

    /**
     * The channel is read first because the sound kind, the importance, the audio usage and the
     * user-choice flags all come from it.
     */
    fun sound(context: Context): SoundFacts {
        val nm = context.getSystemService(NotificationManager::class.java)
        val am = context.getSystemService(AudioManager::class.java)
        // Null both when the channel does not exist and when the lookup threw; either way the kind
        // becomes UNKNOWN and the importance -1.
        val channel = read { nm.getNotificationChannel(IncomingCallNotifications.CHANNEL_ID) }
        val sound = channel?.sound
        // Branch order matters: a missing channel is tested before a null sound, so an unreadable
        // channel is not mistaken for a silent one. getDefaultType returns -1 for a URI that is
        // not a system default, so those fall through to CUSTOM. A default URI of another type,
        // such as an alarm, ends up as UNKNOWN.
        val kind = when {
            channel == null -> CallSoundReadinessPolicy.ChannelSoundKind.UNKNOWN
            sound == null -> CallSoundReadinessPolicy.ChannelSoundKind.NONE
            RingtoneManager.getDefaultType(sound) == RingtoneManager.TYPE_RINGTONE -> CallSoundReadinessPolicy.ChannelSoundKind.DEFAULT_RINGTONE
            RingtoneManager.getDefaultType(sound) == RingtoneManager.TYPE_NOTIFICATION -> CallSoundReadinessPolicy.ChannelSoundKind.DEFAULT_NOTIFICATION
            RingtoneManager.isDefault(sound) -> CallSoundReadinessPolicy.ChannelSoundKind.UNKNOWN
            else -> CallSoundReadinessPolicy.ChannelSoundKind.CUSTOM
        }
        // Both conditions must hold: the app-level switch (a throw counts as false through ==
        // true) and, from Android 13, a granted POST_NOTIFICATIONS permission. Below API 33 the
        // permission check is skipped.
        val policy = CallSoundReadinessPolicy.Snapshot(
            notificationsAllowed = read { nm.areNotificationsEnabled() } == true &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED),
            channelImportance = channel?.importance ?: -1,
            channelSoundKind = kind,
            defaultRingtoneConfigured = read { RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) != null },
            defaultNotificationConfigured = read { RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION) != null },
            ringerMode = when (read { am.ringerMode }) {
                // A null from read matches no constant, so it falls to else and becomes UNKNOWN.
                AudioManager.RINGER_MODE_NORMAL -> CallSoundReadinessPolicy.RingerMode.NORMAL
                AudioManager.RINGER_MODE_VIBRATE -> CallSoundReadinessPolicy.RingerMode.VIBRATE
                AudioManager.RINGER_MODE_SILENT -> CallSoundReadinessPolicy.RingerMode.SILENT
                else -> CallSoundReadinessPolicy.RingerMode.UNKNOWN
            },
            ringVolume = read { am.getStreamVolume(AudioManager.STREAM_RING) },
            dndFilter = when (read { nm.currentInterruptionFilter }) {
                // Same pattern as the ringer mode: a failed read or an unlisted filter value maps
                // to UNKNOWN.
                NotificationManager.INTERRUPTION_FILTER_ALL -> CallSoundReadinessPolicy.DndFilter.ALL
                NotificationManager.INTERRUPTION_FILTER_PRIORITY -> CallSoundReadinessPolicy.DndFilter.PRIORITY
                NotificationManager.INTERRUPTION_FILTER_NONE -> CallSoundReadinessPolicy.DndFilter.NONE
                NotificationManager.INTERRUPTION_FILTER_ALARMS -> CallSoundReadinessPolicy.DndFilter.ALARMS
                else -> CallSoundReadinessPolicy.DndFilter.UNKNOWN
            },
        )
        // hasUserSetSound needs API 30 and hasUserSetImportance needs API 29. On older versions,
        // or with no channel, these are null and the report shows "unknown".
        return SoundFacts(
            policy = policy,
            ringMaximum = read { am.getStreamMaxVolume(AudioManager.STREAM_RING) },
            notificationVolume = read { am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) },
            notificationMaximum = read { am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) },
            channelAudioUsage = channel?.audioAttributes?.usage,
            userSetSound = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) read { channel?.hasUserSetSound() } else null,
            userSetImportance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) read { channel?.hasUserSetImportance() } else null,
        )
    }

    /**
     * Because this when is an expression over the enum it must be exhaustive, so a new Reason
     * constant will not compile until it gets a string here.
     */
    fun reasonResource(reason: CallSoundReadinessPolicy.Reason): Int = when (reason) {
        CallSoundReadinessPolicy.Reason.NOTIFICATIONS_BLOCKED -> R.string.calls_sound_notifications_blocked
        CallSoundReadinessPolicy.Reason.CHANNEL_BLOCKED -> R.string.calls_sound_channel_blocked
        CallSoundReadinessPolicy.Reason.CHANNEL_QUIET -> R.string.calls_sound_channel_quiet
        CallSoundReadinessPolicy.Reason.CHANNEL_SOUND_NONE -> R.string.calls_sound_channel_none
        CallSoundReadinessPolicy.Reason.DEFAULT_RINGTONE_NONE -> R.string.calls_sound_default_ringtone_none
        CallSoundReadinessPolicy.Reason.DEFAULT_NOTIFICATION_NONE -> R.string.calls_sound_default_notification_none
        CallSoundReadinessPolicy.Reason.PHONE_SILENT -> R.string.calls_sound_phone_silent
        CallSoundReadinessPolicy.Reason.PHONE_VIBRATE -> R.string.calls_sound_phone_vibrate
        CallSoundReadinessPolicy.Reason.RING_VOLUME_ZERO -> R.string.calls_sound_volume_zero
        CallSoundReadinessPolicy.Reason.DND -> R.string.calls_sound_dnd
        CallSoundReadinessPolicy.Reason.UNKNOWN -> R.string.calls_sound_unknown
    }

    /**
     * Below API 28 this returns false rather than null, so the report shows "false" instead of
     * "unknown" on those versions.
     */
    fun backgroundRestricted(context: Context): Boolean? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        read { context.getSystemService(ActivityManager::class.java).isBackgroundRestricted }
    else
        false

    /**
     * Null only when the query threw.
     */
    fun powerSaving(context: Context): Boolean? =
        read { context.getSystemService(PowerManager::class.java).isPowerSaveMode }

    /**
     * Manual, local-only support report.
     */
    fun export(context: Context): String {
        // Every snapshot is collected before any line is built, so the report mixes stored history
        // with live readings taken at almost the same moment.
        val diagnostic = CallDeviceStore(context).diagnosticSnapshot()
        val sound = sound(context)
        val policy = sound.policy
        val powerManager = context.getSystemService(PowerManager::class.java)
        val listenerHistory = CallConnectionHistory(context).snapshot()
        val native = CallRingtoneDiagnostics.snapshot()
        val server = CallServerClockObservation.snapshot()
        // Captured once, so every age in the report is measured from the same instant.
        val now = System.currentTimeMillis()
        // A null from CallDiagnosticPolicy.ageSeconds is printed as "not_observed".
        fun age(value: Long): String =
            CallDiagnosticPolicy.ageSeconds(value, now)?.toString() ?: "not_observed"
        // Prints null as "unknown", which keeps a failed probe distinct from a real false.
        fun value(raw: Any?): String = raw?.toString() ?: "unknown"
        // Line order and keys make up the report format. Build strings pass through safeText.
        // previous_connection_gap_seconds uses integer division, so 2999 ms prints as 2.
        // low_power_standby_enabled prints false below API 33, while low_power_standby_exempt
        // prints unknown below API 34.
        val lines = mutableListOf(
            "Wari Family call diagnostics (manual export)",
            "app=${BuildConfig.VERSION_NAME} build=${BuildConfig.VERSION_CODE}",
            "manufacturer=${CallDiagnosticPolicy.safeText(Build.MANUFACTURER)}",
            "brand=${CallDiagnosticPolicy.safeText(Build.BRAND)}",
            "model=${CallDiagnosticPolicy.safeText(Build.MODEL)}",
            "android=${CallDiagnosticPolicy.safeText(Build.VERSION.RELEASE)} sdk=${Build.VERSION.SDK_INT}",
            "build=${CallDiagnosticPolicy.safeText(Build.DISPLAY)}",
            "device_ref=${diagnostic.reference ?: "not_enrolled"}",
            "background_calls_enabled=${diagnostic.enabled}",
            "enrolled_unexpired=${diagnostic.enrolled}",
            "listener_running=${BackgroundCallService.isListenerRunning()}",
            "wake_lock_held_at_export=${value(BackgroundCallService.wakeHeldAtExport())}",
            "listener_previously_expected=${listenerHistory.expected}",
            "connection=${BackgroundCallConnection.current().name}",
            "last_success_age_seconds=${age(listenerHistory.lastSuccess)}",
            "last_background_success_age_seconds=${age(listenerHistory.lastBackgroundSuccess)}",
            "last_listener_start_age_seconds=${age(listenerHistory.lastStart)}",
            "last_listener_stop_age_seconds=${age(listenerHistory.lastStop)}",
            "previous_connection_gap_seconds=${listenerHistory.previousGapMillis / 1000}",
            "previous_gap_observed_age_seconds=${age(listenerHistory.gapObservedAt)}",
            "last_listener_event=${listenerHistory.event.name}",
            "last_failure=${listenerHistory.failure?.name ?: "none"}",
            "last_process_failure=${BackgroundCallConnection.lastFailureDetail() ?: "none"}",
            "last_native_ringtone_outcome=${native.outcome.name}",
            "last_native_ringtone_outcome_age_seconds=${age(native.at)}",
            "last_native_ringtone_playing_observed=${value(native.playingObserved)}",
            "https_date_server_minus_phone_seconds=${value(server?.serverMinusPhoneSeconds)}",
            "https_date_observation_age_seconds=${server?.let { age(it.observedAt) } ?: "not_observed"}",
            "battery_exempt=${value(read { powerManager.isIgnoringBatteryOptimizations(context.packageName) })}",
            "background_restricted=${value(backgroundRestricted(context))}",
            "power_saving=${value(powerSaving(context))}",
            "device_idle=${value(read { powerManager.isDeviceIdleMode })}",
            "low_power_standby_enabled=${value(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) read { powerManager.isLowPowerStandbyEnabled } else false)}",
            "low_power_standby_exempt=${value(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) read { powerManager.isExemptFromLowPowerStandby } else null)}",
            "notifications_allowed=${policy.notificationsAllowed}",
            "channel_importance=${policy.channelImportance}",
            "channel_sound=${policy.channelSoundKind.name}",
            "channel_audio_usage=${value(sound.channelAudioUsage)}",
            "channel_user_sound_choice=${value(sound.userSetSound)}",
            "channel_user_importance_choice=${value(sound.userSetImportance)}",
            "ringer_mode=${policy.ringerMode.name}",
            "ring_volume=${value(policy.ringVolume)}/${value(sound.ringMaximum)}",
            "notification_volume=${value(sound.notificationVolume)}/${value(sound.notificationMaximum)}",
            "dnd=${policy.dndFilter.name}",
            "default_ringtone_configured=${value(policy.defaultRingtoneConfigured)}",
            "default_notification_sound_configured=${value(policy.defaultNotificationConfigured)}",
            "full_screen_allowed=${value(read { IncomingCallNotifications(context).fullScreenAllowed() })}",
            "sound_observations=${sound.reasons.joinToString(",") { it.name }.ifEmpty { "settings_allow_alerts_not_a_playback_guarantee" }}",
            "foreground_ringer_gate=${sound.foregroundBlocks.joinToString(",").ifEmpty { "settings_allow_not_a_playback_guarantee" }}",
        )
        // Network facts come after the settings, followed by timing lines and then two fixed
        // closing notes.
        lines += currentNetworkLines(context)
        lines += CallListenerTiming.exportLines()
        lines.add("Manufacturer background, auto-launch and network choices are not fully exposed by standard Android APIs.")
        lines.add("No account, credentials, call IDs, full sound URIs or serial numbers are included.")
        return lines.joinToString("\n")
    }

    /**
     * Three independent probes, each null on failure. The first line of the result marks these
     * facts as current at export only.
     */
    private fun currentNetworkLines(context: Context): List<String> {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val status = read { connectivity.restrictBackgroundStatus }
        val metered = read { connectivity.isActiveNetworkMetered }
        // return@read exits only the lambda, so having no active network, missing capabilities and
        // a thrown probe all print "unknown".
        val validated = read {
            val network = connectivity.activeNetwork ?: return@read null
            connectivity.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Any status not listed, including a failed read, prints "unknown".
        return listOf(
            "network_facts_scope=current_at_export_only",
            "data_saver_background_restriction=${
                when (status) {
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> "enabled"
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> "disabled"
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> "allowlisted"
                    else -> "unknown"
                }
            }",
            "active_network_metered=${metered?.toString() ?: "unknown"}",
            "active_network_validated=${validated?.toString() ?: "unknown"}",
        )
    }
}
