/*
 * Implements one function-reference object whose invoke picks its behaviour by dispatchKind. Kind
 * 2 builds an ML Kit barcode scanner, kind 1 passes a Throwable to an ErrorConsumer, and kind 0
 * feeds a list of events to an EventProcessor. Any other kind reorders and prunes a mutable queue
 * of camera requests in place. The two short constructors fix the reference metadata and the kind
 * for the scanner and error cases, while the general constructor takes the kind from its caller.
 * Kinds 0 and 1 cast and call the receiver given at construction.
 */
package unnamed

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BarcodeScannerFactoryRef : FunctionReferenceImpl, Function1<Any?, Any?> {

    /**
     * Selects the branch of invoke and is set once by each constructor.
     */
    @JvmField
    val dispatchKind: Byte

    constructor(
        arity: Int,
        receiver: Any?,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int,
        dispatchKind: Byte
    ) : super(arity, receiver, owner, name, signature, flags) {
        this.dispatchKind = dispatchKind
    }

    constructor(receiver: Any?) : super(
        1,
        receiver,
        ErrorConsumer::class.java,
        "invoke",
        "invoke(Ljava/lang/Throwable;)V",
        0
    ) {
        dispatchKind = 1
    }

    constructor() : super(
        1,
        ScannerDefaults.provider,
        BarcodeScannerProvider::class.java,
        "defaultBarcodeScannerFactory",
        "defaultBarcodeScannerFactory(Lcom/google/mlkit/vision/barcode/BarcodeScannerOptions;)Lcom/google/mlkit/vision/barcode/BarcodeScanner;",
        0
    ) {
        dispatchKind = 2
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = when (dispatchKind.toInt()) {
        2 -> {
            // A null options argument yields the client built with ML Kit's default options.
            val options = p1 as BarcodeScannerOptions?
            if (options == null) {
                BarcodeScanning.getClient()
            } else {
                BarcodeScanning.getClient(options)
            }
        }
        1 -> { (receiver as ErrorConsumer).invoke(p1 as Throwable); Unit }
        0 -> {
            val processor = receiver as EventProcessor
            // Payload events are handled synchronously in list order, and each async event
            // launches its own job in the processor's scope, started undispatched. Other event
            // types are ignored.
            for (event in p1 as List<ProcessorEvent>) {
                if (event is PayloadEvent) {
                    processor.handle(event.payload)
                    continue
                }
                if (event is AsyncEvent) {
                    CoroutineLauncher.launchJob(processor.scope, null, StartMode.UNDISPATCHED, AsyncEventTask(event, null), 1)
                }
            }
            Unit
        }
        else -> {
            // 1. Priority requests move to the front, keeping their order
            val pending = p1 as MutableList<CameraRequest>
            // Example: [A, P1, B, P2] becomes [P1, P2, A, B], because inserting the reversed
            // priority list at index 0 puts P1 back before P2.
            val priorityRequests = pending.filterIsInstance<PriorityRequest>()
            pending.removeAll(priorityRequests)
            priorityRequests.asReversed().forEach { request ->
                pending.add(0, request)
            }

            // 2. Requests queued before the last reset request are dropped and handed to it
            val lastResetIndex = pending.indexOfLast { it is ResetRequest }
            // An index of 0 means the reset request is already first, and -1 means there is none,
            // so both skip the loop.
            if (lastResetIndex > 0) {
                val resetRequest = pending[lastResetIndex] as ResetRequest
                for (i in 0 until lastResetIndex) {
                    // Always removing index 0 works because the list shifts; after lastResetIndex
                    // removals the reset request sits at the head.
                    val dropped = pending.removeAt(0)
                    val payload = when (dropped) {
                        is SingleCameraRequest -> dropped.results
                        is ResetRequest -> dropped.results
                        else -> null
                    }
                    // Results of a dropped single or reset request are forwarded to the surviving
                    // reset request with code 10, and a dropped multi-camera request is closed.
                    if (payload != null) resetRequest.results.send(SinkMessage(10, payload))
                    if (dropped is MultiCameraRequest) dropped.request.close(null)
                }
            }

            // 3. Requests superseded by a later request for the same cameras are removed
            val supersededIndices = mutableSetOf<Int>()
            // Each request is compared only with later ones, and the first colliding later request
            // marks it as superseded. A multi-camera request collides with any later request that
            // shares a camera key. A single request collides only with a later single request for
            // the same camera id.
            pending.forEachIndexed { departingIndex, current ->
                run search@{
                    if (current is MultiCameraRequest) {
                        val cameraId = current.request.cameraId
                        val cameraKeys = (current.sharedCameraIds + CameraKey(cameraId)).toSet()
                        for (arrivingIndex in departingIndex + 1 until pending.size) {
                            val arriving = pending[arrivingIndex]
                            val collides = when (arriving) {
                                is SingleCameraRequest -> cameraKeys.contains(CameraKey(arriving.cameraId))
                                is MultiCameraRequest -> {
                                    val arrivingId = arriving.request.cameraId
                                    val arrivingKeys = (arriving.sharedCameraIds + CameraKey(arrivingId)).toSet()
                                    cameraId == arrivingId || cameraKeys.any { it in arrivingKeys }
                                }
                                else -> false
                            }
                            if (collides) return@search arrivingIndex
                        }
                    } else if (current is SingleCameraRequest) {
                        for (arrivingIndex in departingIndex + 1 until pending.size) {
                            val arriving = pending[arrivingIndex]
                            if (arriving is SingleCameraRequest && arriving.cameraId == current.cameraId) {
                                return@search arrivingIndex
                            }
                        }
                    }
                    null
                }?.let { arrivingIndex ->
                    val arriving = pending[arrivingIndex]
                    current.toString()
                    arriving.toString()
                    supersededIndices.add(departingIndex)
                    // Only a single request replaced by a later single request is reported, by
                    // sending the replaced request to the newer one's results with code 11.
                    if (current is SingleCameraRequest && arriving is SingleCameraRequest) arriving.results.send(SinkMessage(11, current))
                }
            }
            // Indices shift left by one with every removal
            val removed = mutableListOf<CameraRequest>()
            // Example: superseded {1, 3} removes index 1 and then index 3 - 1 = 2, because the
            // list is by then one shorter.
            supersededIndices.sorted().forEach { index -> removed.add(pending.removeAt(index - removed.size)) }
            // Multi-camera requests are closed only after all removals are done.
            removed.filterIsInstance<MultiCameraRequest>().forEach { multiRequest -> multiRequest.request.close(null) }
        }
    }
}
