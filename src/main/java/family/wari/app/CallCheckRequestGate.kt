package family.wari.app

/**
 * A request may only be registered by the generation that created it;
 * requests from a stale generation, or still pending on cancel, are handed to
 * the cancellation callback, which runs outside the lock.
 */
class CallCheckRequestGate<T : Any>(private val cancelRequest: (T) -> Unit) {
    @Volatile
    var generation: Int = 0
        private set
    private var request: T? = null

    fun register(token: Int, candidate: T): Boolean {
        val registered = synchronized(this) {
            if (token != generation) false else {
                request = candidate
                true
            }
        }
        if (!registered) cancelRequest(candidate)
        return registered
    }

    fun complete(token: Int, candidate: T) {
        synchronized(this) {
            // The identity check keeps a late completion of an older request from clearing a newer
            // one.
            if (token == generation && request === candidate) request = null
        }
    }

    fun cancel() {
        val active = synchronized(this) {
            // Bumping the generation makes every earlier token stale, so later registrations with
            // those tokens are cancelled at once.
            generation += 1
            val value = request
            request = null
            value
        }
        active?.let(cancelRequest)
    }
}
