/*
 * Base for a coroutine that is its own Job, its own completion continuation and its own scope. The
 * constructor attaches it to the parent's Job, and its context is the parent context plus itself.
 * start launches the block in one of four modes with this object as the completion. When the block
 * finishes, resumeWith passes the result to makeCompletingOnce. onCompletionInternal then sends a
 * final state either to onCancelled or to onSuccess, and subclasses override these two hooks.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed
import kotlin.coroutines.startCoroutine

abstract class AbstractCoroutine<in T>(
    parentContext: CoroutineContext,
    active: Boolean
) : JobSupport(active), Continuation<T>, CoroutineScope {
    init {
        // This init block runs before the context property below is initialized, so context must
        // not be used at this point.
        initParentJob(parentContext[Job])
    }

    /**
     * The context of this coroutine that includes this coroutine as a [Job].
     */
    final override val context: CoroutineContext = parentContext + this

    /**
     * Returns the same object as context, so the scope and the continuation see one identical
     * context.
     */
    final override val coroutineContext: CoroutineContext
        get() = context

    /**
     * Exceptions thrown by completion handlers are reported through handleCoroutineException with
     * this coroutine's context.
     */
    final override fun handleOnCompletionException(exception: CompletionHandlerException) {
        handleCoroutineException(exception, context)
    }

    override fun nameString(): String = super.nameString()

    /**
     * A CompletedExceptionally state goes to onCancelled with its cause and handled flag. Any
     * other state, including null, is cast to T as a success value.
     */
    final override fun onCompletionInternal(state: Any?) {
        if (state is CompletedExceptionally) {
            // Volatile read of the exception's handled flag.
            onCancelled(state.cause, UNSAFE.getIntVolatile(state, CompletedExceptionally.handledOffset) == 1)
            // Without this return, an exceptional state would also fall through to the unchecked
            // cast and onSuccess.
            return
        }
        @Suppress("UNCHECKED_CAST")
        onSuccess(state as T)
    }

    /**
     * Does nothing by default, so subclasses override only the hooks they need.
     */
    open fun onCancelled(cause: Throwable, handled: Boolean) {}

    open fun onSuccess(value: T) {}

    /**
     * DEFAULT starts the block with startCoroutineCancellable, and ATOMIC uses the standard
     * startCoroutine. LAZY starts nothing here.
     */
    fun start(start: CoroutineStart, receiver: AbstractCoroutine<*>, block: suspend AbstractCoroutine<*>.() -> T) {
        when (start) {
            CoroutineStart.DEFAULT -> block.startCoroutineCancellable(receiver, this)
            CoroutineStart.ATOMIC -> block.startCoroutine(receiver, this)
            CoroutineStart.UNDISPATCHED -> {
                // Runs the block right here until its first suspension.
                val completion = probeCoroutineCreated(this)
                val value = try {
                    val context = completion.context
                    // The thread context is installed before the block runs and restored in the
                    // finally, even if the block throws.
                    val oldValue = updateThreadContext(context, null)
                    try {
                        probeCoroutineResumed(completion)
                        block.startCoroutineUninterceptedOrReturn(receiver, completion)
                    } finally {
                        restoreThreadContext(context, oldValue)
                    }
                } catch (e: Throwable) {
                    // A WrappedException is unwrapped so that the completion sees the underlying
                    // cause. The return skips the success path.
                    val cause = if (e is WrappedException) e.cause else e
                    completion.resumeWith(Result.failure(cause))
                    return
                }
                // If the block suspended, the result arrives later through resumeWith. Otherwise
                // the completion is resumed at once with the returned value.
                if (value !== COROUTINE_SUSPENDED) {
                    @Suppress("UNCHECKED_CAST")
                    completion.resumeWith(Result.success(value as T))
                }
            }
            CoroutineStart.LAZY -> Unit
        }
    }

    /**
     * A failure is wrapped as CompletedExceptionally with handled false, and a success value is
     * passed as is. A COMPLETING_WAITING result skips afterResume.
     */
    final override fun resumeWith(result: Result<T>) {
        val exception = result.exceptionOrNull()
        val state = makeCompletingOnce(
            if (exception != null) CompletedExceptionally(exception, false) else result.getOrNull()
        )
        if (state === COMPLETING_WAITING) return
        afterResume(state)
    }

    /**
     * For example, a subclass whose simple name is Foo produces "Foo was cancelled".
     */
    final override fun cancellationExceptionMessage(): String = javaClass.simpleName + " was cancelled"
}
