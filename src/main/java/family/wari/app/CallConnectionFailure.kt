/*
 * Sorts connection failures into fixed categories, either from an HTTP status code or from a
 * thrown error, so callers can report a stable kind of failure.
 */
package family.wari.app

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

enum class CallConnectionFailure {
    NETWORK_OFFLINE,
    NETWORK_TIMEOUT,
    DNS,
    CONNECTION,
    TLS,
    REQUEST_BUSY,
    HTTP_400,
    HTTP_401,
    HTTP_403,
    HTTP_404,
    HTTP_405,
    HTTP_408,
    HTTP_411,
    HTTP_413,
    HTTP_415,
    HTTP_429,
    HTTP_500,
    HTTP_502,
    HTTP_503,
    HTTP_504,
    HTTP_OTHER,
    UNEXPECTED_RESPONSE,
    UNKNOWN;

    companion object {
        fun http(status: Int): CallConnectionFailure {
            // Matches on the enum name, so 404 gives HTTP_404, while a status with no entry, such
            // as 418, falls back to HTTP_OTHER.
            return entries.firstOrNull { it.name == "HTTP_$status" } ?: HTTP_OTHER
        }

        fun from(error: Throwable): CallConnectionFailure {
            // The first matching type wins; any InterruptedIOException counts as a timeout, and
            // any error not listed becomes UNKNOWN.
            return when {
                error is BoundedCallRequest.DeadlineExceeded ||
                    error is SocketTimeoutException ||
                    error is InterruptedIOException -> NETWORK_TIMEOUT

                error is BoundedCallRequest.Busy -> REQUEST_BUSY
                error is UnknownHostException -> DNS
                error is SSLException -> TLS
                error is ConnectException -> CONNECTION
                else -> UNKNOWN
            }
        }
    }
}
