/*
 * Runs blocking operations on a small pool of daemon threads with a deadline for each call. A full
 * pool, a timeout and a failure each reach the caller as an exception.
 */
package family.wari.app

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class BoundedCallRequest(workerCount: Int = 3) : AutoCloseable {
    class Busy : Exception()
    class DeadlineExceeded : Exception()

    /**
     * With no core threads and a SynchronousQueue nothing waits in line: once workerCount tasks
     * are running, execute rejects and run throws Busy, and idle threads end after 30 seconds.
     */
    private val executor = ThreadPoolExecutor(
        0,
        workerCount,
        30L,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        ThreadFactory { Thread(it, "WariCallNetwork").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )

    fun <T> run(timeoutMillis: Long, operation: () -> T): T {
        require(timeoutMillis > 0)
        val task = FutureTask(Callable(operation))
        try {
            executor.execute(task)
        } catch (error: RejectedExecutionException) {
            throw Busy()
        }
        try {
            return task.get(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (error: TimeoutException) {
            // This interrupts the worker thread, but an operation that ignores interrupts keeps
            // running.
            task.cancel(true)
            throw DeadlineExceeded()
        } catch (error: InterruptedException) {
            task.cancel(true)
            Thread.currentThread().interrupt()
            throw error
        } catch (error: ExecutionException) {
            // Rethrows the operation's own exception instead of the wrapper.
            throw error.cause ?: error
        }
    }

    override fun close() {
        executor.shutdownNow()
    }
}
