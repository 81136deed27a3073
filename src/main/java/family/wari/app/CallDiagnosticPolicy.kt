package family.wari.app

import java.security.MessageDigest

/**
 * Non-sensitive diagnostic helpers for call-push devices.
 */
internal object CallDiagnosticPolicy {

    /**
     * Derive a fixed, non-reversible display reference for the existing
     * installation identifier, or null when the identifier is missing or malformed.
     */
    fun deviceReference(existingInstallationId: String?): String? {
        // Only the exact 32-character lower-case hex form gets a reference.
        if (
            existingInstallationId == null ||
            !existingInstallationId.matches(Regex("[a-f0-9]{32}"))
        ) return null

        // The first 5 digest bytes become 10 hex characters.
        return MessageDigest.getInstance("SHA-256")
            .digest(existingInstallationId.toByteArray(Charsets.US_ASCII))
            .take(5)
            .joinToString("") { "%02x".format(it.toInt().and(0xff)) }
    }

    /**
     * Return a nonnegative age in seconds, or null unless the timestamp is
     * positive and not later than now.
     */
    fun ageSeconds(timestampMillis: Long, nowMillis: Long): Long? =
        if (timestampMillis <= 0 || timestampMillis > nowMillis) null
        else (nowMillis - timestampMillis) / 1_000

    /** Strip control characters and bound the text to 120 characters for display. */
    fun safeText(value: String?): String = value.orEmpty()
        .filterNot(Char::isISOControl)
        .trim()
        .take(120)
        .ifEmpty { "unknown" }

    fun isOppo(manufacturer: String, brand: String): Boolean =
        manufacturer.equals("OPPO", ignoreCase = true) ||
            brand.equals("OPPO", ignoreCase = true)

    /**
     * True when forced, when nothing was recorded yet, when the elapsed clock
     * went backwards, or once 30 seconds have passed since the last record.
     */
    fun shouldPersist(
        lastElapsed: Long,
        nowElapsed: Long,
        force: Boolean
    ): Boolean = force ||
        lastElapsed <= 0 ||
        nowElapsed < lastElapsed ||
        nowElapsed - lastElapsed >= 30_000
}
