/*
 * Declares the types that the scanner plugin's Kotlin code is written against: Flutter stream
 * handlers with optional event sinks, camera start details, lifecycle hooks and a permission
 * requester. Several classes are suspend lambdas that forward one call each: AsyncEventTask runs
 * an event, EntryTask processes an entry, and the dispatcher's pieces queue a received request,
 * clear the finished job and dispatch a request. ScopeAwait waits for a listener scope to close
 * and then runs a cleanup action, which OwnerListenerAction supplies by removing the permission
 * listener.
 */
@file:Suppress("UNUSED_PARAMETER")

package unnamed

import android.app.Activity
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

// The scanner plugin's types that its Kotlin pieces name.

interface BarcodeStreamHandler { val eventSink: EventChannel.EventSink? }
interface OrientationStreamHandler { val eventSink: EventChannel.EventSink? }
/**
 * A null orientation gives null; otherwise the result is the enum constant's name, so PORTRAIT_UP
 * becomes the string PORTRAIT_UP.
 */
object OrientationSerializer { fun serialize(orientation: PlatformChannel.DeviceOrientation?) = orientation?.name }
interface SaveFileCallback { fun onSuccess(path: String?); fun onError(message: String, detail: String?) }
interface PendingMethodResult { val result: MethodChannel.Result }
interface FilePickResult { val result: MethodChannel.Result }
interface CameraStartInfo {
    val textureId: Long
    val width: Double
    val height: Double
    val naturalDeviceOrientation: Int
    val handlesCropAndRotation: Boolean
    val sensorOrientation: Int
    val currentTorchState: Int
    val numberOfCameras: Int
    val cameraDirection: Int
}
interface ActivityBinding
interface HostLifecycle { fun addObserver(callback: LifecycleCallback) }
interface LifecycleHost { val lifecycle: HostLifecycle }
interface HostActivity : LifecycleHost
class LifecycleCallback(@JvmField val binding: ActivityBinding?, @JvmField val host: LifecycleHost, @JvmField val kind: Byte)
interface ErrorConsumer { fun invoke(error: Throwable) }
object BarcodeScannerProvider
object ScannerDefaults { @JvmField val provider = BarcodeScannerProvider }

// Event processors.
interface ProcessorEvent
interface PayloadEvent : ProcessorEvent { val payload: Any? }
interface AsyncEvent : ProcessorEvent { suspend fun run() }
interface EventProcessor { val scope: CoroutineScope; fun handle(payload: Any?) }
class AsyncEventTask(@JvmField val event: AsyncEvent, completion: Continuation<*>?) : suspend (CoroutineScope) -> Any? {
    /**
     * The scope passed in is not handed on, and the result is whatever run returns, here Unit.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = event.run()
}
interface EntryState { val handle: Job }
interface ProcessorEntry { val state: EntryState; val host: EventProcessor; suspend fun process(): Any? }
interface ProcessorHub { val processors: Map<Any?, Any?> }
class EntryTask(@JvmField val entry: ProcessorEntry, completion: Continuation<*>?) : suspend (CoroutineScope) -> Any? {
    /**
     * The scope is ignored here too; the value that process returns becomes the task's result.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = entry.process()
}

// The request dispatcher's loop.
interface RequestChannel { fun receiveClause(): SelectClause }
interface RequestDispatcher {
    val requests: RequestChannel
    val queue: ArrayDeque<Any?>
    fun finish(failure: Throwable?)
    suspend fun dispatch(request: Any?)
}
/** Queues a received request. */
class RequestReceiver(@JvmField val owner: RequestDispatcher, completion: Continuation<*>?) : suspend (Any?) -> Unit {
    /**
     * Requests go to the tail, so the queue holds them in the order they were received.
     */
    override suspend fun invoke(request: Any?) = owner.queue.addLast(request)
}
/** Clears the finished job, so the next request can be dispatched. */
class JobCompletion(@JvmField val done: Ref.ObjectRef<JobHandle>, completion: Continuation<*>?) : suspend (Any?) -> Unit {
    /**
     * The reference is shared with the code that stored the job, so the null written to element is
     * seen through that same reference.
     */
    override suspend fun invoke(unit: Any?) { done.element = null }
}
class DispatchTask(@JvmField val owner: RequestDispatcher, @JvmField val request: Any?, completion: Continuation<*>?) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = owner.dispatch(request)
}

// Permission requests.
interface ListenerScope { suspend fun awaitClose() }
class ScopeListener(@JvmField val kind: Int, @JvmField val scope: ListenerScope)
class CallbackRunner(@JvmField val kind: Int)
interface PermissionRequester {
    fun requestPermissions(activity: Activity, callback: CallbackRunner, listener: ScopeListener)
    fun removeListener(listener: ScopeListener)
}
interface RequestPermissionWrapper { val permissionRequester: PermissionRequester }
class OwnerListenerAction(@JvmField val owner: RequestPermissionWrapper, @JvmField val listener: ScopeListener, @JvmField val kind: Int) : () -> Unit {
    /**
     * Always removes the one listener this action was built with.
     */
    override fun invoke() = owner.permissionRequester.removeListener(listener)
}
object ScopeAwait {
    suspend fun awaitClosed(scope: ListenerScope, action: () -> Unit) {
        try {
            // If awaitClose throws, including the cancellation exception when the waiting
            // coroutine is cancelled, the action still runs and the exception then carries on.
            scope.awaitClose()
        } finally {
            action()
        }
    }
}
