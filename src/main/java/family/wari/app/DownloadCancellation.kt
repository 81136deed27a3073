/*
 * Tracks cancellation of one download: cancel sets a flag and disconnects the stored connection,
 * and check throws DownloadProblem("cancelled") once cancelled or interrupted.
 */
package family.wari.app

import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.HttpsURLConnection

/**
 * Owns one in-flight download connection and its cancellation state.
 */
internal class DownloadCancellation {
    val cancelled = AtomicBoolean(false)
    @Volatile var connection: HttpsURLConnection? = null

    fun cancel() {
        cancelled.set(true)
        connection?.disconnect()
    }

    fun check() {
        if (cancelled.get() || Thread.currentThread().isInterrupted) throw DownloadProblem("cancelled")
    }
}
