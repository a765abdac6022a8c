/*
 * Collects a stream and returns an upstream failure instead of throwing it, or null on normal
 * completion; failures matching the recorded downstream exception or the current job's
 * cancellation cause are rethrown unchanged.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

suspend fun <T> ValueStream<T>.collectCatching(collector: ValueCollector<T>): Throwable? {
    // Holds an exception thrown by the downstream collector, if any
    val fromDownstream = Ref.ObjectRef<Throwable?>()
    try {
        collect(RecordingCollector(collector, fromDownstream))
    } catch (e: Throwable) {
        val downstream = fromDownstream.element
        if (downstream == null || downstream != e) {
            val job = coroutineContext[JobKeyHolder.KEY]
            // Not caused by cancellation of the current job
            if (job == null || !job.isCancelled || job.cancellationCause() != e) {
                if (downstream == null) {
                    return e
                }
                // Both sides failed: a cancellation yields to the recorded exception, which
                // carries it as suppressed; otherwise the caught exception is thrown with the
                // recorded one suppressed.
                if (e is CancellationException) {
                    downstream.addSuppressed(e)
                    throw downstream
                }
                e.addSuppressed(downstream)
                throw e
            }
        }
        throw e
    }
    return null
}
