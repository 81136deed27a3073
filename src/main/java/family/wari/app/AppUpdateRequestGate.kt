/*
 * Holds at most one in-flight request per generation. Callers pass the generation they read as the
 * token, and a registration with a stale token is cancelled at once. cancel advances the
 * generation and cancels the held request, with cancelRequest always running outside the lock.
 */
package family.wari.app

internal class AppUpdateRequestGate<T : Any>(
    private val cancelRequest: (T) -> Unit,
) {
    @Volatile
    var generation: Int = 0
        private set
    private var request: T? = null

    fun register(token: Int, candidate: T): Boolean {
        val accepted = synchronized(this) {
            (token == generation).also { if (it) request = candidate }
        }
        if (!accepted) cancelRequest(candidate)
        return accepted
    }

    fun complete(token: Int, candidate: T) {
        synchronized(this) {
            if (token == generation && request === candidate) request = null
        }
    }

    fun cancel() {
        val active = synchronized(this) {
            generation++
            request.also { request = null }
        }
        active?.let(cancelRequest)
    }
}
