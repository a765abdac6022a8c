/*
 * Declares the camera types the package's Kotlin pieces use. They cover requests routed to a
 * ResultSink, metadata built from CameraManager characteristics, and state events a collector
 * waits for. They also cover capture and option interfaces, a releasable runtime, GL surface
 * processors with their listeners, and view, registry and back-handling state. Most are bodiless
 * interfaces. The few concrete classes keep behaviour small: CameraLookup maps ids to descriptors,
 * CameraMetadata merges characteristics lists, CameraStateCollector accepts the ending events, and
 * the surface listeners drop or release resources when run. Unused parameters are allowed
 * file-wide so the signatures fit their callers.
 */
@file:Suppress("UNUSED_PARAMETER")

package unnamed

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.View
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.reflect.KClass

// The camera library's types that its Kotlin pieces name.

data class CameraKey(val value: String) {
    /**
     * Builds a key and returns the data class toString: "0" gives "CameraKey(value=0)".
     */
    companion object { fun describe(value: String) = CameraKey(value).toString() }
}
interface CameraDescriptor
/** Descriptors by camera id; an id with none cannot be resolved. */
object CameraLookup {
    /**
     * Starts empty, so find returns null for every id until an entry is put here.
     */
    @JvmField val known = HashMap<String, CameraDescriptor>()
    /**
     * Only cameraId decides the result; a and b are not read.
     */
    fun find(cameraId: String, a: Any?, b: Any?): CameraDescriptor? = known[cameraId]
}
interface CameraDevice { val cameraId: String; fun close(cause: Throwable?) }
abstract class QueueItem

// Requests queued for the camera and where their results go.
interface CameraRequest
interface PriorityRequest : CameraRequest
interface ResetRequest : CameraRequest { val results: ResultSink }
interface SingleCameraRequest : CameraRequest { val cameraId: String; val results: ResultSink }
interface MultiCameraRequest : CameraRequest { val request: CameraDevice; val sharedCameraIds: List<CameraKey> }
interface ResultSink { fun send(message: SinkMessage) }
/**
 * A numeric code with an untyped payload; what each code means is left to the sink.
 */
class SinkMessage(@JvmField val code: Int, @JvmField val payload: Any?)

// Camera metadata.
interface CameraBackend { val manager: CameraManager }
/**
 * Either backend may be absent, so both are nullable.
 */
interface CameraServices { val primary: CameraBackend?; val secondary: CameraBackend? }
interface CameraErrorReporter { fun report(code: Int, cameraId: String, willRetry: Boolean) }
interface CameraMetadataProvider { val errorReporter: CameraErrorReporter; val services: Lazy<Any?> }
/** The characteristics of one camera, read from its manager, or of several put together. */
class CameraMetadata private constructor(@JvmField val characteristics: List<CameraCharacteristics>, unused: Unit?) {
    /**
     * The trailing null fills the private constructor's extra parameter, which keeps it from
     * clashing on the JVM with the List<CameraMetadata> constructor, since both lists erase to
     * List. getCameraCharacteristics throws for an unknown id, and the exception leaves this
     * constructor.
     */
    constructor(manager: CameraManager, cameraId: String) : this(listOf(manager.getCameraCharacteristics(cameraId)), null)
    /**
     * Concatenates in order: merging parts holding [A] and [B, C] gives [A, B, C], and an empty
     * parts list gives no characteristics.
     */
    constructor(parts: List<CameraMetadata>) : this(parts.flatMap { it.characteristics }, null)
}

// Camera state.
interface CameraStateHolder { val stateFlow: Flow<Any?>; fun reset() }
object CameraIdleEvent
object CameraUnexpectedEvent
class CameraErrorEvent(@JvmField val error: Throwable?)
class CameraSuccessEvent(@JvmField val error: Throwable?)
/**
 * Both fields default to null, so a bare CameraStateResult() carries neither a state nor an error.
 */
class CameraStateResult(@JvmField val cameraState: CameraStateHolder? = null, @JvmField val error: Throwable? = null)
/** Accepts the states that end the wait. */
class CameraStateCollector(@JvmField val kind: Int, completion: Continuation<*>?) : suspend (Any?) -> Boolean {
    /**
     * True for idle, error, success and unexpected events. Any other value, null included, returns
     * false, so collectUntilResult keeps collecting past it.
     */
    override suspend fun invoke(state: Any?) =
        state is CameraIdleEvent || state is CameraErrorEvent || state is CameraSuccessEvent || state is CameraUnexpectedEvent
}
interface CameraEvent
interface EventConsumer { fun accept(event: CameraEvent?) }
interface ClosingReason
interface ErrorCode
/**
 * Nanoseconds to milliseconds with three decimals: 1_500_000 gives "1.500 ms". format uses the
 * default locale, so the decimal mark may be a comma.
 */
object TimeFormatting { fun formatNanos(nanos: Long) = "%.3f ms".format(nanos / 1_000_000.0) }
class CameraException : Exception()
interface CameraImage
interface FrameMetadata
/**
 * T : Any keeps nullable types out of the KClass.
 */
class CacheEntry<T : Any>(@JvmField val name: String, @JvmField val type: KClass<T>) {
    /**
     * A shared name-to-entry map; nothing here adds to it.
     */
    companion object { @JvmField val registry = HashMap<String, CacheEntry<*>>() }
}

// Capture.
object LogLevel { fun isEnabled(level: Int, tag: String) = Log.isLoggable(tag, level) }
fun interface Supplier { fun get(): Any? }
abstract class SessionProviderImpl { abstract fun acquire(): Any }
interface CaptureSession { fun capture(flag: Boolean) }
interface CaptureController { val sessionHolder: Supplier }
interface CaptureSequence { val runner: Runnable }
interface SessionStateCallback
interface CaptureCallbackAdapter { val callback: CameraCaptureSession.CaptureCallback }
interface CaptureOptions
interface CaptureRequestSpec
interface CameraControl { fun applyOptions(options: CaptureOptions?); fun submit(request: CaptureRequestSpec?) }
interface CameraUnit { fun getControl(): CameraControl }
abstract class CameraUnitImpl : CameraUnit
interface CameraHandle { fun getUnit(): CameraUnit }
interface CameraUsageTracker {
    val lock: Any
    val users: MutableSet<CameraHandle?>
    var releaseCompleter: CompletionSignal?
    var releaseFuture: Any?
}
interface CompletionSignal { fun set(value: Any?) }
interface SessionState
interface SessionController { fun onStateChanged(state: SessionState?) }
interface StateSnapshot
interface StateUpdate
interface ValueConsumer { fun deliver(value: Any?); fun accept(value: Any?) }
interface ReleasableResource { fun release() }
interface OptionSource { val optionKeys: Set<Any?> }
interface ConfigUpdate { val handler: Any? }
interface ConfigHandler { fun handle(optionKeys: Set<Any?>) }
interface OptionType
interface OptionPriority
interface ConfigSource {
    fun safe(): ConfigSource
    fun create(values: Map<Int, Any?>, type: OptionType, priority: OptionPriority): Deferred<Any?>
}
class DataRequest(@JvmField val kind: Int, @JvmField val payload: Any?)
fun interface DataSource<T> { suspend fun execute(request: DataRequest): T }
interface VersionSource { fun getVersion(): Int }
interface Repository {
    val dataSource: Lazy<Any?>
    val versionSource: VersionSource
    fun updateData(data: Any?, notify: Boolean): Long
}
interface Prefetcher { suspend fun fetch(): Any? }
interface ResumableTask { suspend fun execute(): Any? }

// The camera runtime that DispatchRunnable releases.
interface ProcessingPipeline { fun close() }
interface PipelineSource { val pipeline: Supplier }
interface ResourceHandle { val lock: Any; var closed: Boolean; val source: PipelineSource }
interface JobMonitor { val started: AtomicBoolean; var job: Job? }
interface RuntimeState {
    var pending: Any?
    var active: Boolean
    val lock: Any
    var config: Any?
    var extras: Map<Any?, Any?>
    var items: List<Any?>
    var isReady: Boolean
    val sizes: MutableCollection<Any?>
}
interface RuntimeCore { val closed: AtomicBoolean; val state: RuntimeState; val monitor: JobMonitor; val lazyResource: Lazy<Any?> }
interface CameraRuntime { val core: RuntimeCore; val schedulerThread: HandlerThread?; val executor: Executor }
interface SerialCameraExecutor : Executor { val lock: Any; val service: ExecutorService }
/**
 * Its body only closes the pipeline; the scope is not read, and the result is whatever close
 * returns.
 */
class PipelineTimedBlock(@JvmField val pipeline: ProcessingPipeline, completion: Continuation<*>?) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = pipeline.close()
}

// GL surface processors.
interface GlSession {
    val initialized: Boolean
    val glThread: Thread?
    val textureId: Int
    val primaryTextureId: Int
    val secondaryTextureId: Int
    fun registerOutputSurface(surface: Surface)
}
/**
 * surfaces maps each output holder to the Surface it was given; OutputCloseListener removes
 * entries from it.
 */
interface SurfaceProcessor : SurfaceTexture.OnFrameAvailableListener {
    val executor: Executor
    val session: GlSession
    val surfaces: MutableMap<SurfaceOutputHolder, Surface>
    var count: Int
    val handler: Handler
}
interface TextureSurfaceProcessor : SurfaceProcessor
interface DualTextureSurfaceProcessor : SurfaceProcessor { var primaryTexture: SurfaceTexture?; var secondaryTexture: SurfaceTexture? }
/**
 * The listener passed here drops this holder from the processor's surfaces map when it runs.
 */
interface SurfaceOutputHolder { fun getSurface(executor: Executor, listener: OutputCloseListener): Surface }
interface SurfaceRequestHolder {
    val resolutionSize: Size
    val lock: Any
    var onFrameAvailable: FrameInfoListener?
    var onFrameAvailableExecutor: Executor?
    val frameAvailable: Any?
    val isBgra: Boolean
    fun configureSurface(surface: Surface, executor: Executor, listener: Runnable)
}
/** Run when the output closes: the processor forgets its surface. */
class OutputCloseListener(@JvmField val processor: SurfaceProcessor, @JvmField val output: SurfaceOutputHolder, @JvmField val kind: Byte) : Runnable {
    /**
     * Removes by key; an output already removed is a no-op.
     */
    override fun run() { processor.surfaces.remove(output) }
}
/** Keeps the latest frame info handed to it. */
class FrameInfoListener(@JvmField val processor: SurfaceProcessor, @JvmField val request: SurfaceRequestHolder, @JvmField val kind: Byte) {
    /**
     * Volatile, so a value written by FrameInfoDispatch on an executor thread is seen by other
     * threads reading info.
     */
    @Volatile @JvmField var info: Any? = null
}
class FrameInfoDispatch(@JvmField val listener: FrameInfoListener, @JvmField val info: Any?, @JvmField val kind: Byte) : Runnable {
    /**
     * Each run overwrites the previous value, so only the latest frame info survives.
     */
    override fun run() { listener.info = info }
}
/** Run when the request is done with the surface: releases the surface, then its texture. */
open class SurfaceReleaseListener(@JvmField val processor: SurfaceProcessor, @JvmField val request: SurfaceRequestHolder?, @JvmField val texture: SurfaceTexture, @JvmField val surface: Surface) : Runnable {
    override fun run() {
        surface.release()
        texture.release()
    }
}
/**
 * The same release steps with no request holder; the dual processor's texture and surface are
 * passed straight in.
 */
class DualSurfaceReleaseListener(processor: DualTextureSurfaceProcessor, texture: SurfaceTexture, surface: Surface) :
    SurfaceReleaseListener(processor, null, texture, surface)
object GlChecks {
    /**
     * checkInitialized(x, true) throws IllegalStateException when not initialized, and
     * checkInitialized(x, false) throws when already initialized.
     */
    fun checkInitialized(initialized: Boolean, expected: Boolean) =
        check(initialized == expected) { if (expected) "OpenGlRenderer is not initialized" else "OpenGlRenderer is already initialized" }
    /**
     * Identity comparison; a null glThread fails for every caller.
     */
    fun checkGlThread(glThread: Thread?) = check(glThread === Thread.currentThread()) { "Method call must be called on the GL thread." }
}

// Views, registries, operations and back handling.
object ViewBoundsUtil { fun applyBounds(view: View?, rect: Rect?) { view?.clipBounds = rect } }
interface RegistryKey { val id: Any? }
interface KeyRegistry { val lock: Any; val entries: MutableMap<RegistryKey, Any?> }
interface RegistryOwner { val registry: KeyRegistry }
/**
 * Throws IllegalStateException on any thread but the main looper's.
 */
object MainThreadCheck { fun verify() = check(Looper.getMainLooper().isCurrentThread) { "Not in application's main thread" } }
object DebugLog { fun isLoggable(level: Int) = Log.isLoggable("DebugLog", level) }
interface OperationEffect
interface PendingOperation { fun complete(effect: OperationEffect?) }
interface OperationExecutor { fun execute(operation: PendingOperation?) }
interface q80
interface bh { fun B(value: q80?, extra: Any?) }
interface GestureEvent
abstract class GestureState
interface BackPressCallback { val isEnabled: Boolean; fun handleOnBackCancelled() }
interface BackCallbackOwner
internal interface BackDispatcherState {
    var activeHandle: BackCallbackHandle?
    var gestureDirection: Int
    var activeEvent: GestureEvent?
    val pendingHandles: MutableList<BackCallbackHandle>
    val visibleHandles: MutableList<BackCallbackHandle>
    fun update()
}
internal interface BackCallbackRegistration { val handles: MutableList<BackCallbackHandle>; val dispatcherState: BackDispatcherState }
