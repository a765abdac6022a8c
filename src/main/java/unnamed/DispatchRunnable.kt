/*
 * Packs many small deferred actions into one Runnable class. Each instance holds an untyped
 * target, an untyped payload and a kind byte, and run() casts those two objects to the types that
 * kind expects before acting. The actions forward barcode, orientation and error events to Flutter
 * event sinks, answer method-channel results, prune registry entries, track camera users, wire
 * SurfaceTexture inputs and outputs for GL processors, and shut down a camera runtime. The caller
 * must pair each kind with matching target and payload types, since a mismatch only fails, with
 * ClassCastException, when run() executes.
 */
package unnamed

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.net.Uri
import android.util.Log
import android.view.Surface
import android.view.View
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.HashSet
import java.util.Objects

/**
 * Runs one of several small tasks, chosen by [kind], on [target] and [payload].
 */
class DispatchRunnable(
    val target: Any?,
    val payload: Any?,
    val kind: Byte,
) : Runnable {

    // Applies the rect to the view when run.
    @Suppress("UNUSED_PARAMETER")
    constructor(util: ViewBoundsUtil?, view: View?, rect: Rect?) : this(view, rect, 15)

    /**
     * Dispatches on kind. Values 0 through 28 have their own branches, and every other value,
     * including the negatives a signed Byte can hold, falls to the else branch, which reports
     * camera start info.
     */
    override fun run() {
        when (kind.toInt()) {
            0 -> {
                // Here target is the value and payload is the consumer, the reverse of most
                // branches; case 26 does the same with a StateUpdate.
                val snapshot = target as StateSnapshot?
                (payload as ValueConsumer).deliver(snapshot)
            }
            1 -> {
                val handler = target as BarcodeStreamHandler
                val event = payload as Map<*, *>?
                val sink = handler.eventSink
                // When eventSink is null the event is dropped, not queued.
                if (sink != null) {
                    sink.success(event)
                }
            }
            2 -> {
                val handler = target as BarcodeStreamHandler
                val message = payload as String?
                val sink = handler.eventSink
                if (sink != null) {
                    // Reports a fixed error code with no details; message may be null.
                    sink.error("MOBILE_SCANNER_BARCODE_ERROR", message, null)
                }
            }
            3 -> {
                val adapter = target as CaptureCallbackAdapter
                val session = payload as CameraCaptureSession
                // Forwards the abort with sequence id -1 rather than an id taken from the session.
                adapter.callback.onCaptureSequenceAborted(session, -1)
            }
            4 -> {
                val owner = target as RegistryOwner
                val keys = payload as Set<*>
                val registry = owner.registry
                // If this check throws, it does so before the lock is taken, so nothing in the
                // registry has changed.
                MainThreadCheck.verify()
                synchronized(registry.lock) {
                    for (item in keys) {
                        val key = item as RegistryKey
                        // Collect the entries with the same id first, then remove them.
                        val matches = ArrayList<Any?>()
                        // Entries are matched by id, not by key equality, so one key clears every
                        // entry sharing its id. For example, keys with ids 3 and 5 clear all
                        // entries whose id is 3 or 5, and an id with no entries removes nothing.
                        // Removing inside this loop would change the map while its key view is
                        // being iterated.
                        for (entryKey in registry.entries.keys) {
                            if ((entryKey as RegistryKey).id == key.id) {
                                matches.add(entryKey)
                            }
                        }
                        for (match in matches) {
                            registry.entries.remove(match as RegistryKey)
                        }
                    }
                }
            }
            5 -> {
                val camera = target as CameraHandle
                val options = payload as CaptureOptions?
                camera.getUnit().getControl().applyOptions(options)
            }
            6 -> {
                val unit: CameraUnit = target as CameraUnitImpl
                val request = payload as CaptureRequestSpec?
                unit.getControl().submit(request)
            }
            7 -> {
                val tracker = target as CameraUsageTracker
                val camera = payload as CameraHandle?
                synchronized(tracker.lock) {
                    tracker.users.remove(camera)
                    // The release is only signalled once the last user is gone, and removing a
                    // camera that was never present still runs this check. The completer must be
                    // non-null at that point, or !! throws while the lock is held.
                    if (tracker.users.isEmpty()) {
                        tracker.releaseCompleter!!.set(null)
                        tracker.releaseCompleter = null
                        tracker.releaseFuture = null
                    }
                }
            }
            8 -> (target as EventConsumer).accept(payload as CameraEvent?)
            9 -> releaseResources()
            10 -> (target as SessionController).onStateChanged(payload as SessionState?)
            11 -> {
                val host: LifecycleHost = target as HostActivity
                val binding = payload as ActivityBinding?
                host.lifecycle.addObserver(LifecycleCallback(binding, host, 0.toByte()))
            }
            12 -> {
                val pending = target as PendingMethodResult
                val values = payload as ArrayList<*>?
                pending.result.success(values)
            }
            13 -> (target as OperationExecutor).execute(payload as PendingOperation?)
            14 -> {
                val operation = target as PendingOperation
                val effect = payload as OperationEffect?
                if (DebugLog.isLoggable(Log.VERBOSE)) {
                    Objects.toString(operation)
                }
                operation.complete(effect)
            }
            // The secondary constructor builds this kind. It passes only the view and the rect, so
            // the ViewBoundsUtil argument is never stored.
            15 -> ViewBoundsUtil.applyBounds(target as View?, payload as Rect?)
            16 -> {
                val processor = target as TextureSurfaceProcessor
                val output = payload as SurfaceOutputHolder
                // Gets the output's surface with a kind 1 close listener, registers that surface
                // with the GL session and records it in surfaces, keyed by the output holder. Case
                // 20 does the same for the dual processor, with a kind 2 listener.
                val surface = output.getSurface(processor.executor, OutputCloseListener(processor, output, 1.toByte()))
                processor.session.registerOutputSurface(surface)
                processor.surfaces[output] = surface
            }
            17 -> {
                val processor = target as TextureSurfaceProcessor
                val request = payload as SurfaceRequestHolder
                // The count is raised before the GL checks, so it still goes up if
                // checkInitialized or checkGlThread throws.
                processor.count++
                val session = processor.session
                GlChecks.checkInitialized(session.initialized, true)
                GlChecks.checkGlThread(session.glThread)
                val surfaceTexture = SurfaceTexture(session.textureId)
                val size = request.resolutionSize
                surfaceTexture.setDefaultBufferSize(size.width, size.height)
                val surface = Surface(surfaceTexture)
                val executor = processor.executor
                val listener = FrameInfoListener(processor, request, 1.toByte())
                // The listener and its executor are installed under the request's lock while any
                // frame info already stored is read, so info that arrived before registration is
                // still dispatched on the processor's executor.
                val pendingInfo = synchronized(request.lock) {
                    request.onFrameAvailable = listener
                    request.onFrameAvailableExecutor = executor
                    request.frameAvailable
                }
                if (pendingInfo != null) {
                    executor.execute(FrameInfoDispatch(listener, pendingInfo, 0.toByte()))
                }
                request.configureSurface(
                    surface,
                    processor.executor,
                    SurfaceReleaseListener(processor, request, surfaceTexture, surface),
                )
                // The frame listener is attached last, after the surface has been handed to the
                // request, and its callbacks run on processor.handler.
                surfaceTexture.setOnFrameAvailableListener(processor, processor.handler)
            }
            18 -> {
                val handler = target as OrientationStreamHandler
                val orientation = payload as PlatformChannel.DeviceOrientation?
                val sink = handler.eventSink
                if (sink != null) {
                    // Serializes the orientation before sending it; a null sink drops it.
                    sink.success(OrientationSerializer.serialize(orientation))
                }
            }
            19 -> {
                val processor = target as DualTextureSurfaceProcessor
                val request = payload as SurfaceRequestHolder
                processor.count++
                val session = processor.session
                val isBgra = request.isBgra
                val size = request.resolutionSize
                GlChecks.checkInitialized(session.initialized, true)
                GlChecks.checkGlThread(session.glThread)
                // isBgra picks the texture: true uses primaryTextureId and false uses
                // secondaryTextureId. Only the secondary texture gets a frame-available listener
                // below, so the primary texture has no listener set here.
                val texId = if (isBgra) session.primaryTextureId else session.secondaryTextureId
                val surfaceTexture = SurfaceTexture(texId)
                surfaceTexture.setDefaultBufferSize(size.width, size.height)
                val surface = Surface(surfaceTexture)
                request.configureSurface(
                    surface,
                    processor.executor,
                    DualSurfaceReleaseListener(processor, surfaceTexture, surface),
                )
                if (isBgra) {
                    processor.primaryTexture = surfaceTexture
                } else {
                    processor.secondaryTexture = surfaceTexture
                    surfaceTexture.setOnFrameAvailableListener(processor, processor.handler)
                }
            }
            20 -> {
                val processor = target as DualTextureSurfaceProcessor
                val output = payload as SurfaceOutputHolder
                val surface = output.getSurface(processor.executor, OutputCloseListener(processor, output, 2.toByte()))
                processor.session.registerOutputSurface(surface)
                processor.surfaces[output] = surface
            }
            // Sends only the Uri's path, which can be null.
            21 -> (target as SaveFileCallback).onSuccess((payload as Uri).path)
            22 -> {
                val callback = target as SaveFileCallback
                // The fixed text goes first and the exception's message, which may be null,
                // second.
                callback.onError("Error while saving file", (payload as IOException).message)
            }
            23 -> (target as bh).B(payload as q80?, Unit)
            24 -> {
                val first = target as ReleasableResource
                val second = payload as ReleasableResource?
                first.release()
                second?.release()
            }
            25 -> {
                val source = target as OptionSource?
                val update = payload as ConfigUpdate
                // A null source yields an empty set. Because addAll copies, the handler gets a new
                // HashSet it can change without touching source.optionKeys.
                val set = HashSet<Any?>()
                if (source != null) {
                    set.addAll(source.optionKeys)
                }
                (update.handler as ConfigHandler).handle(set)
            }
            26 -> {
                val update = target as StateUpdate?
                (payload as ValueConsumer).deliver(update)
            }
            27 -> {
                val surface = target as Surface
                val texture = payload as SurfaceTexture
                // The surface is released before the texture that backs it.
                surface.release()
                texture.release()
            }
            28 -> {
                val result = (target as FilePickResult).result
                try {
                    result.success(payload)
                } catch (ignored: OutOfMemoryError) {
                    result.error("out_of_memory", "Selected files are too large to load into memory.", null)
                }
            }
            else -> {
                val result = target as MethodChannel.Result
                val info = payload as CameraStartInfo
                // Replies with a nested map. Width 1280 and height 720 give size = {width: 1280,
                // height: 720}, and the other keys copy CameraStartInfo fields unchanged.
                result.success(
                    mapOf(
                        "textureId" to info.textureId,
                        "size" to mapOf("width" to info.width, "height" to info.height),
                        "naturalDeviceOrientation" to info.naturalDeviceOrientation,
                        "handlesCropAndRotation" to info.handlesCropAndRotation,
                        "sensorOrientation" to info.sensorOrientation,
                        "currentTorchState" to info.currentTorchState,
                        "numberOfCameras" to info.numberOfCameras,
                        "cameraDirection" to info.cameraDirection,
                    ),
                )
            }
        }
    }

    /** Closes the runtime's core once, stops its executor and scheduler thread, then signals completion. */
    private fun releaseResources() {
        val runtime = target as CameraRuntime
        val completion = payload as CompletionSignal
        val core = runtime.core
        // getAndSet lets the core teardown run at most once. A repeat call sees true and skips
        // straight to the thread shutdown and the completion signal.
        if (!core.closed.getAndSet(true)) {
            val state = core.state
            // pending and active are cleared before the lock is taken; the remaining state fields
            // are reset together under state.lock.
            state.pending = null
            state.active = false
            synchronized(state.lock) {
                state.config = null
                emptySet<Any?>()
                state.extras = emptyMap()
                state.items = emptyList()
                state.isReady = false
                state.sizes.clear()
            }
            val monitor = core.monitor
            // compareAndSet stops the monitor only if it was started, and cancels its job only if
            // one exists.
            if (monitor.started.compareAndSet(true, false)) {
                val job = monitor.job
                if (job != null) {
                    job.cancel(null)
                }
                monitor.job = null
            }
            // Checking isInitialized avoids creating the lazy resource just to close it.
            if (core.lazyResource.isInitialized()) {
                val resource = core.lazyResource.value as ResourceHandle
                synchronized(resource.lock) {
                    // check throws IllegalStateException if the resource is already closed, which
                    // leaves the pipeline unclosed again.
                    check(!resource.closed)
                    (resource.source.pipeline.get() as ProcessingPipeline).close()
                    resource.closed = true
                }
            }
        }
        // The executor shutdown and the thread quit only happen when a scheduler thread exists.
        // Shutdown is skipped if the service is already shut down, and executors of other types
        // are not touched.
        if (runtime.schedulerThread != null) {
            val executor = runtime.executor
            if (executor is SerialCameraExecutor) {
                synchronized(executor.lock) {
                    if (!executor.service.isShutdown) {
                        executor.service.shutdown()
                    }
                }
            }
            runtime.schedulerThread!!.quit()
        }
        // completion is set on every path that does not throw, including repeat calls.
        completion.set(null)
    }
}
