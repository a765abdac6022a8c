/*
 * Builds camera metadata for one camera id from the primary service and an optional secondary
 * service. Known failures are turned into reported error codes and a null result.
 */
package unnamed

import android.hardware.camera2.CameraAccessException

internal class CameraIdSuspendLambda(@JvmField val cameraId: String, val owner: CameraMetadataProvider) {


    suspend inline fun invoke(): CameraMetadata? {
        CameraKey.describe(cameraId)
        val reporter = owner.errorReporter
        try {
            val services = owner.services.value as CameraServices

            val targets = mutableListOf<CameraMetadata>()
            // For the secondary service, an UnsupportedOperationException drops only that entry,
            // while a failure from the primary goes to the outer handler.
            services.primary?.let { targets.add(CameraMetadata(it.manager, cameraId)) }
            services.secondary?.let {
                try {
                    targets.add(CameraMetadata(it.manager, cameraId))
                } catch (e: UnsupportedOperationException) {}
            }
            return CameraMetadata(targets)
        } catch (e: Exception) {
            // Camera access failures are reported with their own error codes
            if (e is CameraAccessException) {
                e.message
                // Each known CameraAccessException reason maps to its own code and unknown reasons
                // map to 11. The last argument to report is true here and false for the other
                // handled exception types.
                val errorCode = when (e.reason) {
                    CameraAccessException.CAMERA_DISABLED -> 3
                    CameraAccessException.CAMERA_DISCONNECTED -> 6
                    CameraAccessException.CAMERA_ERROR -> 0
                    CameraAccessException.CAMERA_IN_USE -> 1
                    CameraAccessException.MAX_CAMERAS_IN_USE -> 2
                    else -> {
                        e.toString()
                        11
                    }
                }
                reporter.report(errorCode, cameraId, true)
            } else if (e is IllegalArgumentException || e is SecurityException ||
                    e is UnsupportedOperationException || e is NullPointerException) {

                e.message
                reporter.report(9, cameraId, false)
            } else if (e !is IllegalStateException) {
                throw e
            }
        }
        return null
    }
}
