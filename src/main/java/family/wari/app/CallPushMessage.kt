/*
 * Turns a push data map into an immutable message, or null when it is malformed, addressed to
 * another installation, too long-lived, or outside the current time window. The private
 * constructor means instances come only from parse, so every message has checked ids and an expiry
 * at most 45 seconds after issue.
 */
package family.wari.app

data class CallPushMessage private constructor(
    val event: Event,
    val callId: String,
    val installationId: String,
    val issuedAt: Long,
    val expiresAt: Long,
) {
    enum class Event { INCOMING, ENDED }

    /**
     * Clamps to 0..45 seconds before converting. With expiresAt 1045 and now 1030 it gives 15000;
     * with now past 1045 it gives 0.
     */
    fun remainingMillis(nowEpochSeconds: Long): Long =
        (expiresAt - nowEpochSeconds).coerceIn(0, MAX_LIFETIME_SECONDS) * 1_000

    companion object {
        const val MAX_LIFETIME_SECONDS = 45L
        const val CLOCK_TOLERANCE_SECONDS = 5L

        private val identifier = Regex("[a-f0-9]{32}")
        /**
         * Allows one to twelve digits with no sign or leading zero, so toLongOrNull cannot
         * overflow and zero is rejected.
         */
        private val timestamp = Regex("[1-9][0-9]{0,11}")

        fun validId(value: String): Boolean = identifier.matches(value)

        fun parse(
            data: Map<String, String>,
            expectedInstallationId: String,
            nowEpochSeconds: Long,
        ): CallPushMessage? {
            if (!validId(expectedInstallationId) || nowEpochSeconds <= 0) return null
            val event = when (data["event"]) {
                "incoming_call" -> Event.INCOMING
                "call_ended" -> Event.ENDED
                else -> return null
            }
            val callId = data["call_id"]?.takeIf(::validId) ?: return null
            val installationId = data["installation_id"]?.takeIf(::validId) ?: return null
            if (installationId != expectedInstallationId) return null
            val issuedAt = data["issued_at"]?.takeIf(timestamp::matches)?.toLongOrNull() ?: return null
            val expiresAt = data["expires_at"]?.takeIf(timestamp::matches)?.toLongOrNull() ?: return null
            // With issued_at 1000, an expires_at of 1045 passes, while 1046 or 1000 is rejected.
            if (expiresAt <= issuedAt || expiresAt - issuedAt > MAX_LIFETIME_SECONDS) return null
            // With issued_at 1000, the message is accepted from now 995 (1000 > 1000 is false) and
            // rejected after now reaches expires_at.
            if (issuedAt > nowEpochSeconds + CLOCK_TOLERANCE_SECONDS || expiresAt <= nowEpochSeconds) return null
            return CallPushMessage(event, callId, installationId, issuedAt, expiresAt)
        }
    }
}
