/*
 * Turns a snapshot of notification, channel, ringer and Do Not Disturb state into an ordered list
 * of reasons an incoming call might not be heard. reasons checks each area in a fixed order and
 * adds at most one reason per area. An empty list means no reason was found.
 */
package family.wari.app

import android.app.NotificationManager

object CallSoundReadinessPolicy {
    /**
     * A null ringtone, notification or volume value stands for state that could not be read, and
     * it is reported as UNKNOWN wherever reasons consults it.
     */
    data class Snapshot(
        val notificationsAllowed: Boolean,
        val channelImportance: Int,
        val channelSoundKind: ChannelSoundKind,
        val defaultRingtoneConfigured: Boolean?,
        val defaultNotificationConfigured: Boolean?,
        val ringerMode: RingerMode,
        val ringVolume: Int?,
        val dndFilter: DndFilter
    )

    enum class ChannelSoundKind { NONE, DEFAULT_RINGTONE, DEFAULT_NOTIFICATION, CUSTOM, UNKNOWN }
    enum class RingerMode { NORMAL, VIBRATE, SILENT, UNKNOWN }
    enum class DndFilter { ALL, PRIORITY, NONE, ALARMS, UNKNOWN }

    enum class Reason {
        NOTIFICATIONS_BLOCKED,
        CHANNEL_BLOCKED,
        CHANNEL_QUIET,
        CHANNEL_SOUND_NONE,
        DEFAULT_RINGTONE_NONE,
        DEFAULT_NOTIFICATION_NONE,
        PHONE_SILENT,
        PHONE_VIBRATE,
        RING_VOLUME_ZERO,
        DND,
        UNKNOWN
    }

    fun reasons(snapshot: Snapshot): List<Reason> {
        // An insertion-ordered set keeps reasons in check order and merges repeated UNKNOWN
        // entries into one; for example, UNKNOWN from the sound kind followed by PHONE_SILENT ends
        // as [PHONE_SILENT, UNKNOWN].
        val unsorted = linkedSetOf<Reason>()
        if (!snapshot.notificationsAllowed) unsorted += Reason.NOTIFICATIONS_BLOCKED
        when {
            snapshot.channelImportance == NotificationManager.IMPORTANCE_NONE -> unsorted += Reason.CHANNEL_BLOCKED
            // With the platform constants MIN=1 and HIGH=4, importance 1 to 3 counts as quiet,
            // while 4 (HIGH) and 5 (MAX) add nothing.
            snapshot.channelImportance in NotificationManager.IMPORTANCE_MIN until NotificationManager.IMPORTANCE_HIGH -> unsorted += Reason.CHANNEL_QUIET
            // This is reached only for values below 0 or above MAX, such as
            // IMPORTANCE_UNSPECIFIED.
            snapshot.channelImportance < NotificationManager.IMPORTANCE_HIGH || snapshot.channelImportance > NotificationManager.IMPORTANCE_MAX -> unsorted += Reason.UNKNOWN
        }
        when (snapshot.channelSoundKind) {
            ChannelSoundKind.NONE -> unsorted += Reason.CHANNEL_SOUND_NONE
            ChannelSoundKind.DEFAULT_RINGTONE -> when (snapshot.defaultRingtoneConfigured) {
                false -> unsorted += Reason.DEFAULT_RINGTONE_NONE
                null -> unsorted += Reason.UNKNOWN
                true -> Unit
            }
            ChannelSoundKind.DEFAULT_NOTIFICATION -> when (snapshot.defaultNotificationConfigured) {
                false -> unsorted += Reason.DEFAULT_NOTIFICATION_NONE
                null -> unsorted += Reason.UNKNOWN
                true -> Unit
            }
            ChannelSoundKind.CUSTOM -> Unit
            ChannelSoundKind.UNKNOWN -> unsorted += Reason.UNKNOWN
        }
        when (snapshot.ringerMode) {
            RingerMode.SILENT -> unsorted += Reason.PHONE_SILENT
            RingerMode.VIBRATE -> unsorted += Reason.PHONE_VIBRATE
            RingerMode.UNKNOWN -> unsorted += Reason.UNKNOWN
            RingerMode.NORMAL -> when (snapshot.ringVolume) {
                0 -> unsorted += Reason.RING_VOLUME_ZERO
                // This matches null or any negative volume; a positive volume adds nothing.
                null, !in 0..Int.MAX_VALUE -> unsorted += Reason.UNKNOWN
                else -> Unit
            }
        }
        when (snapshot.dndFilter) {
            DndFilter.ALL -> Unit
            DndFilter.PRIORITY, DndFilter.NONE, DndFilter.ALARMS -> unsorted += Reason.DND
            DndFilter.UNKNOWN -> unsorted += Reason.UNKNOWN
        }
        // UNKNOWN is always reported last.
        if (unsorted.remove(Reason.UNKNOWN)) unsorted += Reason.UNKNOWN
        return unsorted.toList()
    }
}
