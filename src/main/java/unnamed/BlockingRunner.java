/*
 * Runs a coroutine block to completion on the calling thread by driving an event loop and parking
 * between events. The context gets an event loop and a default dispatcher where they are missing.
 * A BlockingCoroutine is then started, and the thread alternates between processing the next
 * queued event and parking for the delay that call returns. The loop's use count is raised for the
 * whole wait and lowered in a finally block, and the final state decides between returning a value
 * and throwing.
 */
package unnamed;

import java.util.concurrent.locks.LockSupport;

import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

public abstract class BlockingRunner {
    /**
     * Runs block as a coroutine on the calling thread and blocks until it finishes. Returns
     * its result or throws its failure.
     */
    public static final Object runBlockingImpl(CoroutineContext coroutineContext, Function2 block) {
        try {
            ContinuationInterceptor.Key key = ContinuationInterceptor.Key;
            EventLoop eventLoop;
            CoroutineContext newContext;
            // With no interceptor in the caller's context, the thread's event loop from
            // EventLoops.current is added to the context and later drives the wait loop.
            if (coroutineContext.get(key) == null) {
                eventLoop = EventLoops.current();
                newContext = CoroutineContexts.combine(EmptyCoroutineContext.INSTANCE, coroutineContext.plus(eventLoop), true);
                Dispatcher dispatcher = DispatcherDefaults.DEFAULT;
                if (newContext != dispatcher && newContext.get(key) == null) {
                    newContext = newContext.plus(dispatcher);
                }
            } else {
                // With a caller-supplied interceptor, only a loop already stored for this thread
                // is used; it may be null, and then the wait loop parks without processing any
                // events.
                eventLoop = EventLoops.threadLocal.get();
                newContext = CoroutineContexts.combine(EmptyCoroutineContext.INSTANCE, coroutineContext, true);
                Dispatcher dispatcher = DispatcherDefaults.DEFAULT;
                if (newContext != dispatcher && newContext.get(key) == null) {
                    newContext = newContext.plus(dispatcher);
                }
            }
            BlockingCoroutine coroutine = new BlockingCoroutine(newContext, Thread.currentThread(), eventLoop);
            coroutine.start(CoroutineStartMode.DEFAULT, coroutine, block);
            EventLoop loop = coroutine.eventLoop;
            if (loop != null) {
                // Raised before waiting and lowered in the finally below, so the count stays
                // balanced even when the wait throws.
                loop.incrementUseCount(false);
            }
            try {
                // Process queued events and park until the coroutine completes
                while (true) {
                    long parkNanos = loop != null ? loop.processNextEvent() : Long.MAX_VALUE;
                    if (coroutine.isCompleted()) {
                        break;
                    }
                    // With no loop the park length is Long.MAX_VALUE, so the thread sleeps until
                    // unparked or interrupted; parkNanos can also return early, which the loop
                    // handles by checking completion again.
                    LockSupport.parkNanos(coroutine, parkNanos);
                    // Thread.interrupted clears the flag; the coroutine is cancelled, but the loop
                    // keeps waiting until the coroutine reports completion.
                    if (Thread.interrupted()) {
                        coroutine.cancelWith(new InterruptedException());
                    }
                }
            } finally {
                if (loop != null) {
                    loop.decrementUseCount(false);
                }
            }
            // A FailedResult state means the block failed and its cause is thrown as is; any other
            // state is the block's value.
            Object state = JobStates.unbox(coroutine.getState());
            FailedResult failure = state instanceof FailedResult ? (FailedResult) state : null;
            if (failure != null) {
                throw failure.cause;
            }
            return state;
        } catch (Throwable thrown) {
            // Every Throwable, checked ones included, leaves this method unwrapped through
            // rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is thrown without the
     * checked-exception rule applying; the RuntimeException return type only lets callers write
     * throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
