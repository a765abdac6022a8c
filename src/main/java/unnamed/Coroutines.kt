/*
 * A minimal coroutine runtime over the standard library's continuation API. JobSupport is the
 * completion core: makeCompletingOnce sets the state once under the job's monitor, then runs
 * onCompletionInternal and the waiting handlers outside it. DeferredCoroutine, TimeoutCoroutine
 * and BlockingCoroutine derive from AbstractCoroutine and complete through that same call. Select
 * clauses register through invokeOnCompletion, and the first trySelect wins. Delays use the
 * context's interceptor when it is a Delay, else one daemon timer thread. EventLoop queues
 * dispatched tasks and unparks its thread, and flows are plain suspend collect and emit pairs with
 * distinct, recording and early-exit helpers.
 */
@file:Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")

package unnamed

import sun.misc.Unsafe
import java.util.concurrent.CancellationException
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine

// The small coroutine runtime that the bundled library pieces call: jobs, launching, select, timeouts,
// blocking and flows.

interface CoroutineScope { val coroutineContext: CoroutineContext }
interface WorkScope : CoroutineScope

interface Job : CoroutineContext.Element {
    /**
     * The companion doubles as the context key, so context[Job] finds the job element.
     */
    companion object Key : CoroutineContext.Key<Job>
    val isCompleted: Boolean
    val isCancelled: Boolean
    fun cancellationCause(): Throwable?
    fun cancel(cause: CancellationException?)
}
interface JobHandle : Job { fun joinClause(): SelectClause }
interface Deferred<T> : JobHandle { suspend fun await(): T }
object JobKeyHolder { @JvmField val KEY = Job }
fun interface DisposableHandle { fun dispose() }

/**
 * State for a failed or cancelled job; isCancelled is true for any state of this type.
 */
open class FailedResult(@JvmField val cause: Throwable)
class CompletedExceptionally(cause: Throwable, handled: Boolean) : FailedResult(cause) {
    /**
     * Held as an Int, 1 when handled and 0 otherwise.
     */
    @Volatile @JvmField var handled = if (handled) 1 else 0
    companion object {
        /**
         * Offset of the handled field as Unsafe reports it, computed once when the class loads.
         */
        @JvmField val handledOffset = UNSAFE.objectFieldOffset(CompletedExceptionally::class.java.getDeclaredField("handled"))
    }
}
class CompletionHandlerException(message: String, cause: Throwable) : RuntimeException(message, cause)
class WrappedException(override val cause: Throwable) : RuntimeException(cause)
/**
 * Carries the coroutine that timed out; as a CancellationException it reads as a cancellation to
 * code that catches that type.
 */
class TimeoutCancellationException(message: String, @JvmField val coroutine: Job?) : CancellationException(message)

object UnsafeAccess {
    /**
     * Reads the theUnsafe singleton by reflection; where the runtime denies that access,
     * initializing this object fails.
     */
    @JvmField val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
}
val UNSAFE: Unsafe get() = UnsafeAccess.unsafe
/**
 * Sentinels compared by identity: COMPLETING_WAITING reports a job that had already completed, and
 * NO_VALUE marks a collector that has seen no value yet.
 */
@JvmField val COMPLETING_WAITING = Any()
@JvmField val NO_VALUE = Any()

enum class CoroutineStart { DEFAULT, LAZY, ATOMIC, UNDISPATCHED }
typealias StartMode = CoroutineStart
enum class CoroutineStartMode { DEFAULT }

/**
 * Hands the exception to the current thread's uncaught handler; context is not read, and with no
 * handler set nothing happens.
 */
fun handleCoroutineException(exception: Throwable, context: CoroutineContext) =
    Thread.currentThread().let { it.uncaughtExceptionHandler?.uncaughtException(it, exception) }

// No context element here keeps thread-local state, so there is nothing to install or restore.
fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? = null
fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {}

/**
 * Starts at once through startCoroutine; completion receives the block's result or its exception.
 */
fun <R, T> (suspend R.() -> T).startCoroutineCancellable(receiver: R, completion: Continuation<T>) =
    startCoroutine(receiver, completion)

/** A job completes once: its state is set, its handlers run, and later updates are not applied. */
abstract class JobSupport(active: Boolean) : JobHandle {
    // Fixed to Job so the job can be placed in a context and found there.
    final override val key: CoroutineContext.Key<*> get() = Job
    @JvmField var parent: Job? = null
    // Guarded by the job's monitor and emptied when completion takes the handlers.
    private val handlers = ArrayList<(Throwable?) -> Unit>()
    @Volatile var state: Any? = null
        private set
    @Volatile final override var isCompleted = false
        private set
    // Since cancel completes the job at once with a failure, a cancelled job reads as both
    // completed and cancelled right after.
    override val isCancelled get() = state is FailedResult
    override fun cancellationCause() = (state as? FailedResult)?.cause
    override fun cancel(cause: CancellationException?) {
        // A null cause becomes a fresh CancellationException with the subclass's message;
        // cancelling a job that has already completed changes nothing.
        makeCompletingOnce(CompletedExceptionally(cause ?: CancellationException(cancellationExceptionMessage()), false))
    }

    fun initParentJob(parent: Job?) { this.parent = parent }

    /** Returns the new state, or COMPLETING_WAITING when the job had already completed. */
    fun makeCompletingOnce(proposedUpdate: Any?): Any? {
        val toRun = synchronized(this) {
            // Later completions return the sentinel without touching state, so the first update
            // wins.
            if (isCompleted) return COMPLETING_WAITING
            state = proposedUpdate
            isCompleted = true
            // Copying and clearing inside the lock lets the handlers run outside it, and none runs
            // twice.
            handlers.toList().also { handlers.clear() }
        }
        // Runs before the handlers, so subclasses act on the final state first.
        onCompletionInternal(proposedUpdate)
        for (handler in toRun) {
            try {
                // Each handler gets the failure cause, or null after success; after cancel(null)
                // each gets the newly made CancellationException.
                handler(cancellationCause())
            } catch (e: Throwable) {
                // A throwing handler is reported and the remaining ones still run.
                handleOnCompletionException(CompletionHandlerException("Exception in completion handler of ${nameString()}", e))
            }
        }
        return proposedUpdate
    }

    fun invokeOnCompletion(handler: (Throwable?) -> Unit): DisposableHandle {
        synchronized(this) {
            // Checking and adding share the lock with completion, so a handler is either queued
            // before completion takes the list or called directly below, never both and never
            // neither.
            if (!isCompleted) {
                handlers += handler
                return DisposableHandle { synchronized(this) { handlers.remove(handler) } }
            }
        }
        // Already complete: the handler runs now on the caller's thread, and the returned handle
        // does nothing.
        handler(cancellationCause())
        return DisposableHandle {}
    }

    // When the job finishes, the clause tries to win the selector with the value Unit.
    override fun joinClause() = SelectClause { selector, block -> invokeOnCompletion { selector.trySelect(block, Unit) } }

    abstract fun handleOnCompletionException(exception: CompletionHandlerException)
    open fun nameString(): String = javaClass.simpleName
    abstract fun onCompletionInternal(state: Any?)
    open fun afterResume(state: Any?) {}
    abstract fun cancellationExceptionMessage(): String
}

/** What launch and async start: a coroutine whose result can be awaited. */
class DeferredCoroutine(context: CoroutineContext) : AbstractCoroutine<Any?>(context, true), Deferred<Any?> {
    /**
     * Resumes with the cause on failure, else with the state; on a completed job the handler fires
     * at once, so await returns without waiting.
     */
    override suspend fun await(): Any? = suspendCoroutine { c ->
        invokeOnCompletion { c.resumeWith(if (it != null) Result.failure(it) else Result.success(state)) }
    }
}

// The int arguments are the default masks of the original calls; a null argument takes its default.
object CoroutineLauncher {
    fun launchJob(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: suspend CoroutineScope.() -> Any?, defaults: Int): JobHandle =
        launchDeferred(scope, context, start, block, defaults)

    /**
     * The scope's context plus the given one, so an element in context overrides the same key from
     * the scope; a null start mode means DEFAULT.
     */
    fun launchDeferred(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: suspend CoroutineScope.() -> Any?, defaults: Int): JobHandle =
        DeferredCoroutine(scope.coroutineContext + (context ?: EmptyCoroutineContext)).also { it.start(start ?: CoroutineStart.DEFAULT, it, block) }
}
object AsyncStarter {
    fun startAsync(scope: CoroutineScope, block: suspend CoroutineScope.() -> Any?): Deferred<Any?> =
        CoroutineLauncher.launchDeferred(scope, null, null, block, 3) as Deferred<Any?>
}
/**
 * Awaits in list order and stops at the first failure, which propagates; results keep the list's
 * order.
 */
object Deferreds { suspend fun awaitEach(tasks: List<Deferred<*>>) = tasks.map { it.await() } }
/**
 * Every signal must be a Deferred; any other element throws ClassCastException when it is reached.
 */
object SignalAwaiter { suspend fun awaitSignals(signals: List<Any?>) = Deferreds.awaitEach(signals as List<Deferred<*>>) }
object JobChecks {
    /**
     * Throws for any completed job, even one that finished normally, with its failure cause when
     * it has one.
     */
    fun check(job: Job) { if (job.isCompleted) throw job.cancellationCause() ?: CancellationException("Job is no longer active") }
}
/**
 * A context without a Job counts as active.
 */
object ScopeState { fun isActive(scope: CoroutineScope) = scope.coroutineContext[Job]?.isCompleted != true }

// Select: a clause registers the selector's block; the first clause that fires is the one selected.
fun interface SelectClause { fun register(selector: ClauseSelector, block: suspend (Any?) -> Unit) }
class SelectedClause(@JvmField val block: suspend (Any?) -> Unit, @JvmField val value: Any?)
class ClauseSelector(@JvmField val context: CoroutineContext) {
    @Volatile @JvmField var state: Any? = null
    private var waiter: Continuation<Unit>? = null

    fun register(clause: SelectClause, block: suspend (Any?) -> Unit) = clause.register(this, block)

    fun trySelect(block: suspend (Any?) -> Unit, value: Any?): Boolean {
        val w = synchronized(this) {
            // Only the first trySelect records its clause; later calls return false.
            if (state != null) return false
            state = SelectedClause(block, value)
            // Takes and clears the waiter inside the lock, so it is resumed at most once, outside
            // the lock.
            waiter.also { waiter = null }
        }
        w?.resume(Unit)
        return true
    }

    /**
     * Needs a selected clause first; with none, the cast fails on null.
     */
    suspend fun complete() = (state as SelectedClause).let { it.block(it.value) }

    suspend fun suspendUntilSelected() {
        // Parks the continuation only while nothing is selected, and resumes at once when a clause
        // already won. The lock closes the gap in which trySelect could fire between the check and
        // the park.
        suspendCoroutine { c ->
            synchronized(this) { if (state == null) { waiter = c; return@suspendCoroutine } }
            c.resume(Unit)
        }
        complete()
    }

    companion object {
        @JvmField val STATE_OFFSET = UNSAFE.objectFieldOffset(ClauseSelector::class.java.getDeclaredField("state"))
    }
}

// Timeouts and delays.
interface Delay { fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle }
object DefaultDelay : Delay {
    /**
     * A single daemon thread serves every delay, so pending timers never keep the JVM alive, and
     * timed tasks run one after another.
     */
    private val timer = ScheduledThreadPoolExecutor(1) { Thread(it, "DefaultDelay").apply { isDaemon = true } }
    /**
     * Disposing cancels the scheduled task without interrupting one already running.
     */
    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle =
        timer.schedule(block, timeMillis, TimeUnit.MILLISECONDS).let { DisposableHandle { it.cancel(false) } }
}
/**
 * Uses the interceptor only when it implements Delay; the Dispatcher classes here do not, so they
 * fall back to DefaultDelay.
 */
fun delayOf(context: CoroutineContext): Delay = context[ContinuationInterceptor] as? Delay ?: DefaultDelay
object Delays {
    suspend fun sleep(timeMillis: Long) {
        // Zero or negative times return without suspending. The resume goes through the context's
        // dispatcher, since suspendCoroutine hands out the intercepted continuation.
        if (timeMillis > 0) suspendCoroutine { c -> delayOf(c.context).invokeOnTimeout(timeMillis, { c.resume(Unit) }, c.context) }
    }
}

class TimeoutCoroutine<U, in T : U>(@JvmField val time: Long, @JvmField val uCont: Continuation<U>) :
    AbstractCoroutine<T>(uCont.context, true), Runnable {
    /**
     * Runs on the timer and completes the coroutine with a TimeoutCancellationException; if the
     * block finished first, makeCompletingOnce returns the sentinel and nothing resumes.
     */
    override fun run() = afterResume(makeCompletingOnce(CompletedExceptionally(TimeoutCancellationException("Timed out waiting for $time ms", this), false)))

    override fun afterResume(state: Any?) {
        // Resumes the waiting caller with the block's value or the failure cause; the sentinel
        // means another path already completed the coroutine.
        if (state !== COMPLETING_WAITING) uCont.resumeWith(if (state is FailedResult) Result.failure(state.cause) else Result.success(state as U))
    }
}
/**
 * onCancelling is not read; the handler runs only at completion.
 */
fun invokeOnCompletion(job: JobSupport, onCancelling: Boolean, handler: (Throwable?) -> Unit) = job.invokeOnCompletion(handler)
class DisposeOnCompletion(private val handle: DisposableHandle) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = handle.dispose()
}

/** Runs the block here until it suspends; a result it returns at once completes the coroutine and is returned. */
fun <T, R> startUndispatchedOrReturn(coroutine: AbstractCoroutine<T>, alwaysRethrow: Boolean, receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
    } catch (e: Throwable) {
        // A block that throws before suspending completes the coroutine exceptionally instead of
        // escaping here.
        CompletedExceptionally(e, false)
    }
    if (result === COROUTINE_SUSPENDED) return result
    val state = coroutine.makeCompletingOnce(result)
    // The coroutine was already completed elsewhere, for example by a timeout, so suspension is
    // reported and the caller gets that result through the continuation.
    if (state === COMPLETING_WAITING) return COROUTINE_SUSPENDED
    // A failure is rethrown whatever alwaysRethrow says.
    if (state is FailedResult) throw state.cause
    return state
}

// Dispatchers, the blocking event loop and runBlocking's coroutine.
abstract class Dispatcher : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
    abstract fun dispatch(block: Runnable)
    override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = object : Continuation<T> {
        override val context get() = continuation.context
        // Every resumption is posted through dispatch instead of running on the thread that
        // resumed it.
        override fun resumeWith(result: Result<T>) = dispatch { continuation.resumeWith(result) }
    }
}
object DispatcherDefaults {
    @JvmField val DEFAULT: Dispatcher = object : Dispatcher() {
        override fun dispatch(block: Runnable) = ForkJoinPool.commonPool().execute(block)
    }
}
class EventLoop(private val thread: Thread) : Dispatcher() {
    private val queue = ArrayDeque<Runnable>()
    private var useCount = 0

    override fun dispatch(block: Runnable) {
        // The queue's own monitor lets any thread dispatch; unpark wakes the loop's thread if it
        // is parked.
        synchronized(queue) { queue.addLast(block) }
        LockSupport.unpark(thread)
    }

    /** Runs one queued task; returns 0 after running one, else Long.MAX_VALUE (nothing to do until woken). */
    fun processNextEvent(): Long {
        // First in, first out, and the task runs outside the lock so it can dispatch more work.
        val next = synchronized(queue) { queue.removeFirstOrNull() } ?: return Long.MAX_VALUE
        next.run()
        return 0
    }

    fun incrementUseCount(unconfined: Boolean) { useCount++ }
    fun decrementUseCount(unconfined: Boolean) { useCount-- }
}
object EventLoops {
    @JvmField val threadLocal = ThreadLocal<EventLoop?>()
    /**
     * One loop per thread, made on first use and kept in the thread-local.
     */
    @JvmStatic fun current(): EventLoop = threadLocal.get() ?: EventLoop(Thread.currentThread()).also { threadLocal.set(it) }
}
/**
 * isNew is not read; elements of added win on key clashes.
 */
object CoroutineContexts { @JvmStatic fun combine(original: CoroutineContext, added: CoroutineContext, isNew: Boolean) = original + added }
object JobStates { @JvmStatic fun unbox(state: Any?) = state }
class BlockingCoroutine(context: CoroutineContext, private val thread: Thread, @JvmField val eventLoop: EventLoop?) :
    AbstractCoroutine<Any?>(context, true) {
    fun start(mode: CoroutineStartMode, receiver: AbstractCoroutine<*>, block: suspend AbstractCoroutine<*>.() -> Any?) =
        start(CoroutineStart.valueOf(mode.name), receiver, block)

    /**
     * Completes with the cause; a coroutine that has already completed is left unchanged.
     */
    fun cancelWith(cause: Throwable) { makeCompletingOnce(CompletedExceptionally(cause, false)) }

    /**
     * Wakes the blocked thread once the coroutine completes so it can pick up the result.
     */
    override fun afterResume(state: Any?) = LockSupport.unpark(thread)
}

// Flows and collectors.
interface Flow<T> { suspend fun collect(collector: FlowCollector<T>) }
fun interface FlowCollector<T> { suspend fun emit(value: T) }
interface ItemCollector : FlowCollector<Any?>
interface ValueStream<T> : Flow<T>
interface ValueCollector<T> : FlowCollector<T>
internal class DistinctCollector(flow: DistinctFlow, private val last: kotlin.jvm.internal.Ref.ObjectRef<Any?>, private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A value passes when last still holds NO_VALUE or differs by equals, so 1, 1, 2, 1 emits
        // 1, 2, 1.
        if (last.element === NO_VALUE || last.element != value) {
            last.element = value
            downstream.emit(value)
        }
    }
}
class RecordingCollector<T>(private val collector: ValueCollector<T>, private val failure: kotlin.jvm.internal.Ref.ObjectRef<Throwable?>) : ValueCollector<T> {
    override suspend fun emit(value: T) {
        try {
            collector.emit(value)
        } catch (e: Throwable) {
            // Records the downstream failure before rethrowing, so the caller can tell its
            // collector's exception apart from one the flow raised.
            failure.element = e
            throw e
        }
    }
}
/** Collects until the predicate accepts a value and returns it; null when the flow ends first. */
suspend fun Flow<Any?>.collectUntilResult(predicate: suspend (Any?) -> Boolean): Any? {
    // A private instance marks the early exit; matching it by identity lets any other
    // CancellationException propagate.
    val done = CancellationException()
    var found: Any? = null
    try {
        // Throwing stops the upstream collect at the first accepted value.
        collect { if (predicate(it)) { found = it; throw done } }
    } catch (e: CancellationException) {
        if (e !== done) throw e
    }
    // Null both when the flow ended without a match and when the matched value was itself null.
    return found
}

// Undelivered elements and cancellation handlers.
interface BufferedChannel { val onUndeliveredElement: ((Any?) -> Unit)? }
fun callUndeliveredElement(handler: (Any?) -> Unit, element: Any?, context: CoroutineContext) {
    try {
        // A throwing handler goes to the thread's uncaught handler instead of propagating to the
        // caller.
        handler(element)
    } catch (e: Throwable) {
        handleCoroutineException(e, context)
    }
}
