package family.wari.app

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * In-memory offset between the server's HTTP Date header, read as RFC 1123, and the phone's wall
 * clock at receipt. Cleared when the header is missing, out of bounds or unparsable.
 */
object CallServerClockObservation {
    data class Snapshot(
        val serverMinusPhoneSeconds: Long,
        val observedAt: Long,
    )

    @Volatile private var current: Snapshot? = null

    fun snapshot(): Snapshot? = current

    fun observe(dateHeader: String?, receivedAt: Long = System.currentTimeMillis()) {
        val headerMillis = try {
            // Headers shorter than 20 or longer than 64 characters are dropped without parsing.
            val bounded = dateHeader?.takeIf { it.length in 20..64 }
            bounded?.let {
                ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
            }
        } catch (e: RuntimeException) {
            // A parse failure clears the snapshot, like a missing header.
            null
        }
        current = headerMillis?.let {
            // Division truncates toward zero: 1,500 ms ahead gives 1, and 1,500 ms behind gives
            // -1.
            Snapshot(serverMinusPhoneSeconds = (it - receivedAt) / 1_000L, observedAt = receivedAt)
        }
    }
}
