/*
 * Runs the request dispatcher's loop. Each pass waits for either a new request or the end of the
 * running dispatch job, then starts the head of the queue as a new job if none is running.
 * Cancellation ends the loop quietly, while any other failure ends it, goes to finish and is
 * rethrown.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

internal class DispatchLoopSuspendLambda(val owner: RequestDispatcher) {

    suspend inline fun invoke(scope: WorkScope) {
        var failure: Throwable? = null
        val runningJob = Ref.ObjectRef<JobHandle>()

        // At most one dispatch job runs at a time; runningJob holds it until its join clause
        // fires.
        while (ScopeState.isActive(scope)) {
            try {
                // Wait for a new request or for the running job to finish
                val selector = ClauseSelector(coroutineContext)
                selector.register(owner.requests.receiveClause(), RequestReceiver(owner, null))
                val element = runningJob.element
                if (element != null) {
                    selector.register(element.joinClause(), JobCompletion(runningJob, null))
                }
                // If a clause was already selected during registration, its result is taken at
                // once instead of suspending.
                if (UnsafeAccess.unsafe.getObjectVolatile(selector, ClauseSelector.STATE_OFFSET) is SelectedClause) {
                    selector.complete()
                } else {
                    selector.suspendUntilSelected()
                }
            } catch (e: CancellationException) {
                break
            } catch (e: Throwable) {
                failure = e
                break
            }

            if (!owner.queue.isEmpty() && runningJob.element == null) {
                val request = owner.queue.first()
                val job = CoroutineLauncher.launchDeferred(scope, null, null, DispatchTask(owner, request, null), 3)
                // A job that is already cancelled at launch stops the loop and leaves its request
                // at the head of the queue.
                if (job.isCancelled) {
                    request.toString()
                    break
                }
                // A request leaves the queue only after its job has been launched.
                owner.queue.removeFirst()
                runningJob.element = job
            }
        }
        owner.finish(failure)
        if (failure != null) throw failure
    }
}
