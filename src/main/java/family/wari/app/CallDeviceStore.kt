/*
 * Stores one installation's call-push identity and its account binding in private shared
 * preferences, and gates every change on the recorded owner and an enrollment epoch.
 * beginEnrollment reuses or creates an id and secret, advances the epoch and records the owning
 * user. bind later marks that user as bound, but only while the attempt is still current and its
 * secret is unchanged. claimStaleRevocation decides whether an outdated attempt should still be
 * revoked. Most methods take one companion-level lock, so their checks and commits don't
 * interleave across instances.
 */
package family.wari.app

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

/**
 * Persists this installation's call-push identity (installation id and secret)
 * together with the account it is enrolled for and the enrollment epoch.
 */
class CallDeviceStore(context: Context) {
    data class Identity(val installationId: String, val secret: String)
    data class EnrollmentAttempt(val identity: Identity, val epoch: Long) {
        internal val key: CallEnrollmentEpochPolicy.Attempt
            get() = CallEnrollmentEpochPolicy.Attempt(identity.installationId, epoch)
    }
    data class Credentials(
        val installationId: String,
        val secret: String,
        val userId: Long,
        val expiresAt: Long,
        val registrationEpoch: Long = 0
    )
    internal data class DiagnosticSnapshot(
        val reference: String?,
        val enabled: Boolean,
        val enrolled: Boolean
    )

    private val preferences = context.applicationContext
        .getSharedPreferences("call_device", Context.MODE_PRIVATE)

    val boundUserId: Long
        get() = preferences.getLong("user_id", 0)

    /**
     * Falls back to registration_user_id while no account is bound, so an enrollment in progress
     * still has an owner; 0 means neither key is set.
     */
    val enrollmentOwnerId: Long
        get() = boundUserId.takeIf { it > 0 }
            ?: preferences.getLong("registration_user_id", 0)

    val enabled: Boolean
        get() = preferences.getBoolean("enabled", false)

    internal fun diagnosticReference(): String? = synchronized(lock) {
        CallDiagnosticPolicy.deviceReference(
            preferences.getString("installation_id", null)
        )
    }

    internal fun diagnosticSnapshot(): DiagnosticSnapshot = synchronized(lock) {
        // JVM monitors are re-entrant, so the nested calls that take the same lock don't block
        // here.
        DiagnosticSnapshot(diagnosticReference(), enabled, enrollment() != null)
    }

    private fun pendingIdentity(): Identity = synchronized(lock) {
        val existingId = preferences.getString("installation_id", "").orEmpty()
        val existingSecret = preferences.getString("secret", "").orEmpty()
        // Both the id and the secret must be valid; if either fails, a fresh pair is made from 16
        // random bytes (32 hex) and 32 random bytes (64 hex, matching secretPattern).
        if (CallPushMessage.validId(existingId) && secretPattern.matches(existingSecret)) {
            return Identity(existingId, existingSecret)
        }
        val identity = Identity(randomHex(16), randomHex(32))
        // clear() first wipes every key, including binding, expiry, epoch and enabled, so a new
        // identity starts with no old state; check throws IllegalStateException if the commit
        // fails.
        check(
            preferences.edit()
                .clear()
                .putString("installation_id", identity.installationId)
                .putString("secret", identity.secret)
                .commit()
        )
        identity
    }

    /** Starts an enrollment attempt for [userId], advancing the registration epoch. */
    fun beginEnrollment(userId: Long): EnrollmentAttempt = synchronized(lock) {
        // Throws IllegalArgumentException unless the user id is positive and no other user already
        // owns the enrollment.
        require(userId > 0 && (enrollmentOwnerId == 0L || enrollmentOwnerId == userId))
        val identity = pendingIdentity()
        // A stored epoch of 4 gives 5. If pendingIdentity just made a new identity, its clear()
        // has removed the epoch, so the result is 1. The check catches wraparound past
        // Long.MAX_VALUE.
        val epoch = preferences.getLong("registration_epoch", 0) + 1
        check(epoch > 0)
        check(
            preferences.edit()
                .putLong("registration_epoch", epoch)
                .putLong("registration_user_id", userId)
                .commit()
        )
        EnrollmentAttempt(identity, epoch)
    }

    private fun epochSnapshot() = CallEnrollmentEpochPolicy.Current(
        installationId = preferences.getString("installation_id", null),
        epoch = preferences.getLong("registration_epoch", 0),
        bound = boundUserId > 0
    )

    fun bind(attempt: EnrollmentAttempt, userId: Long, expiresAt: Long): Boolean = synchronized(lock) {
        // expiresAt is in epoch seconds and must lie in the future.
        if (userId < 1 || expiresAt <= System.currentTimeMillis() / 1_000) return@synchronized false
        val currentBinding = boundUserId
        val currentOwner = preferences.getLong("registration_user_id", 0)
        // Refuses if the installation is bound to another account, or if beginEnrollment last
        // recorded a different owner.
        if ((currentBinding != 0L && currentBinding != userId) ||
            currentOwner != userId
        ) return@synchronized false
        if (!CallEnrollmentEpochPolicy.mayBind(attempt.key, epochSnapshot())) {
            return@synchronized false
        }
        // Only bind while the stored secret is still the one this attempt enrolled.
        if (preferences.getString("secret", "") != attempt.identity.secret) {
            return@synchronized false
        }
        // The result is commit's, so a failed write reports false.
        preferences.edit().putLong("user_id", userId)
            .putLong("expires_at", expiresAt)
            .commit()
    }

    /**
     * Decides whether a stale attempt should still be revoked. Pending local
     * state is cleared only while the stored secret belongs to this attempt.
     */
    fun claimStaleRevocation(attempt: EnrollmentAttempt): Boolean = synchronized(lock) {
        when (CallEnrollmentEpochPolicy.staleRevocation(attempt.key, epochSnapshot())) {
            CallEnrollmentEpochPolicy.Revocation.SKIP -> false
            CallEnrollmentEpochPolicy.Revocation.REVOKE_ONLY -> true
            // A different stored secret means the pending state belongs to another identity, so
            // this returns true without clearing. Otherwise it wipes all keys and returns whether
            // that commit succeeded.
            CallEnrollmentEpochPolicy.Revocation.CLEAR_PENDING_AND_REVOKE ->
                preferences.getString("secret", "") != attempt.identity.secret ||
                    preferences.edit().clear().commit()
        }
    }

    /**
     * Unlike enrollment, this needs no binding or unexpired time. userId may come from
     * registration_user_id, and expiresAt is 0 if the installation was never bound.
     */
    fun revocationCredentials(): Credentials? = synchronized(lock) {
        val id = preferences.getString("installation_id", "").orEmpty()
        val secret = preferences.getString("secret", "").orEmpty()
        if (CallPushMessage.validId(id) && secretPattern.matches(secret)) {
            Credentials(
                id,
                secret,
                enrollmentOwnerId,
                preferences.getLong("expires_at", 0),
                preferences.getLong("registration_epoch", 0)
            )
        } else null
    }

    fun setEnabled(value: Boolean): Boolean = synchronized(lock) {
        // Enabling is refused without a current enrollment; disabling always writes.
        if (value && enrollment() == null) false else preferences.edit().putBoolean("enabled", value).commit()
    }

    fun enrollment(): Credentials? = synchronized(lock) {
        val id = preferences.getString("installation_id", "").orEmpty()
        val secret = preferences.getString("secret", "").orEmpty()
        val userId = boundUserId
        val expiry = preferences.getLong("expires_at", 0)
        if (CallPushMessage.validId(id) && secretPattern.matches(secret) &&
            userId >= 1 && expiry > System.currentTimeMillis() / 1_000
        ) {
            Credentials(id, secret, userId, expiry, preferences.getLong("registration_epoch", 0))
        } else null
    }

    fun credentials(): Credentials? = if (enabled) enrollment() else null

    fun clear(): Boolean = synchronized(lock) { preferences.edit().clear().commit() }

    companion object {
        private val lock = Any()
        private val secretPattern = Regex("[a-f0-9]{64}")
        private val random = SecureRandom()

        /** Lower-case hex encoding of [bytes] random bytes. */
        fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes)
            .joinToString("") { "%02x".format(it.toInt().and(0xff)) }
    }
}
