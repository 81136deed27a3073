/*
 * Checks an enrollment attempt against current state: binding needs a positive epoch plus matching
 * installation id and epoch, and staleRevocation chooses how to revoke a stale attempt.
 */
package family.wari.app

object CallEnrollmentEpochPolicy {
    data class Attempt(
        val installationId: String,
        val epoch: Long,
    )

    data class Current(
        val installationId: String?,
        val epoch: Long,
        val bound: Boolean,
    )

    enum class Revocation {
        SKIP,
        REVOKE_ONLY,
        CLEAR_PENDING_AND_REVOKE,
    }

    fun mayBind(attempt: Attempt, current: Current): Boolean =
        attempt.epoch > 0 &&
            attempt.installationId == current.installationId &&
            attempt.epoch == current.epoch

    fun staleRevocation(attempt: Attempt, current: Current): Revocation =
        when {
            attempt.installationId != current.installationId -> Revocation.REVOKE_ONLY
            // With the same installation, an unbound state and equal epochs (3 vs 3), the pending
            // entry is cleared and revoked; epoch 3 against current 4 skips.
            !current.bound && attempt.epoch == current.epoch -> Revocation.CLEAR_PENDING_AND_REVOKE
            else -> Revocation.SKIP
        }
}
