package unnamed

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

public suspend fun <T> withTimeoutOrNull(timeMillis: Long, block: suspend CoroutineScope.() -> T): T? {
    // A zero or negative timeout returns null without running the block.
    if (timeMillis <= 0L) return null

    var coroutine: TimeoutCoroutine<T?, T>? = null
    try {
        return suspendCoroutineUninterceptedOrReturn { uCont ->
            val timeoutCoroutine = TimeoutCoroutine(timeMillis, uCont)
            // Kept so the catch can tell this call's timeout from one thrown by a nested timeout.
            coroutine = timeoutCoroutine
            // Schedule the timeout and dispose of it once the coroutine completes.
            val handle = delayOf(timeoutCoroutine.uCont.context)
                .invokeOnTimeout(timeoutCoroutine.time, timeoutCoroutine, timeoutCoroutine.context)
            invokeOnCompletion(timeoutCoroutine, true, DisposeOnCompletion(handle))
            // Runs the block undispatched, so its result returns directly unless it suspends.
            startUndispatchedOrReturn(timeoutCoroutine, false, timeoutCoroutine, block)
        }
    } catch (e: TimeoutCancellationException) {
        // Return null if it's our exception, otherwise propagate it upstream
        if (e.coroutine === coroutine) {
            return null
        }
        throw e
    }
}
