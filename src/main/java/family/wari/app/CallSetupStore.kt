/*
 * Keeps the user's call setup choice and a revision counter in private preferences, along with two
 * one-shot flags. The first snapshot() in a process reads the stored choice and checks whether any
 * key from the older setup stores exists. It passes both to CallSetupPolicy.migrate and caches the
 * result in the companion's memory field, which later reads return. choose, chooseIfCurrent and
 * authorizeIfCurrent all write through persist, which updates that cache before the preferences,
 * under one lock shared by every instance.
 */
package family.wari.app

import android.Manifest
import android.content.Context

class CallSetupStore(context: Context) {
    private val app = context.applicationContext
    private val preferences = app.getSharedPreferences("call_setup_v1", Context.MODE_PRIVATE)

    fun snapshot(): Snapshot {
        synchronized(lock) {
            // Once the cache is set, the preferences are not read again in this process, so
            // changes made to them by other means are not seen.
            memory?.let { return it }
            // If no name is stored, or the stored name matches no Choice entry, this yields null
            // before migration.
            val storedChoice = preferences.getString(KEY_CHOICE, null)
                ?.let { value -> CallSetupPolicy.Choice.entries.firstOrNull { it.name == value } }
            // Any key left by the older setup stores counts as evidence of a previous setup.
            val alert = app.getSharedPreferences("call_alert_setup", Context.MODE_PRIVATE)
            val permissions = app.getSharedPreferences("call_permissions", Context.MODE_PRIVATE)
            val device = app.getSharedPreferences("call_device", Context.MODE_PRIVATE)
            val legacyEvidence = listOf("background_setup_offered_v1", "full_screen_reviewed").any(alert::contains) ||
                listOf("setup_offered", Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA).any(permissions::contains) ||
                listOf("enabled", "installation_id", "secret", "user_id", "expires_at", "registration_user_id", "registration_epoch").any(device::contains)
            val choice = CallSetupPolicy.migrate(storedChoice, legacyEvidence)
            // A missing revision reads as 0.
            val stored = Snapshot(choice, preferences.getLong(KEY_REVISION, 0L))
            memory = stored
            return stored
        }
    }

    /**
     * This is read straight from preferences, without the cache or the lock.
     */
    fun channelsPrepared(): Boolean = preferences.getBoolean(KEY_CHANNELS_PREPARED, false)

    fun markChannelsPrepared() {
        preferences.edit().putBoolean(KEY_CHANNELS_PREPARED, true).apply()
    }

    fun notificationRequested(): Boolean = preferences.getBoolean(KEY_NOTIFICATION_REQUESTED, false)

    fun markNotificationRequested() {
        preferences.edit().putBoolean(KEY_NOTIFICATION_REQUESTED, true).apply()
    }

    fun choose(choice: CallSetupPolicy.Choice): Snapshot {
        synchronized(lock) {
            val current = snapshot()
            // Revision 4 becomes 5; at Long.MAX_VALUE the count restarts at 1 instead of
            // overflowing to a negative value.
            val nextRevision = if (current.revision == Long.MAX_VALUE) 1L else current.revision + 1L
            return persist(Snapshot(choice, nextRevision))
        }
    }

    /**
     * Stores OFFERED at the given revision, or returns null when the stored revision has moved on.
     */
    fun authorizeIfCurrent(revision: Long): Snapshot? {
        synchronized(lock) {
            // The revision is kept, not bumped, so a caller holding it can still pass
            // chooseIfCurrent afterwards.
            if (snapshot().revision != revision) return null
            return persist(Snapshot(CallSetupPolicy.Choice.OFFERED, revision))
        }
    }

    private fun persist(stored: Snapshot): Snapshot {
        memory = stored
        try {
            preferences.edit().putString(KEY_CHOICE, stored.choice.name).putLong(KEY_REVISION, stored.revision).commit()
        } catch (_: RuntimeException) {
            // The in-memory snapshot above stays in effect for the current process.
        }
        return stored
    }

    /** Returns null, rather than overwriting the choice, when the stored revision no longer matches. */
    fun chooseIfCurrent(revision: Long, choice: CallSetupPolicy.Choice): Snapshot? {
        synchronized(lock) {
            // choose takes the same lock again, and JVM monitors are reentrant, so this nested
            // entry does not block and the check and the write happen as one step.
            return if (snapshot().revision == revision) choose(choice) else null
        }
    }

    data class Snapshot(val choice: CallSetupPolicy.Choice, val revision: Long)

    companion object {
        /**
         * These are companion fields, so the lock and the cache are shared by all CallSetupStore
         * instances in the process.
         */
        private val lock = Any()
        private var memory: Snapshot? = null
        private const val KEY_CHOICE = "choice"
        private const val KEY_CHANNELS_PREPARED = "channels_prepared"
        private const val KEY_NOTIFICATION_REQUESTED = "notification_requested"
        private const val KEY_REVISION = "revision"
    }
}
