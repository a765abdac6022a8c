package unnamed

import android.hardware.camera2.CameraAccessException

internal class CameraIdSuspendLambda(@JvmField val cameraId: String, val owner: CameraMetadataProvider) {


    suspend inline fun invoke(): CameraMetadata? {
        CameraKey.describe(cameraId)
        val id = cameraId
        val inst = owner
        val probe = inst.errorReporter
        try {
            val status = inst.services.value as CameraServices

            val targets = mutableListOf<CameraMetadata>()
            // Primary metadata is added first. A secondary manager that throws
            // UnsupportedOperationException is skipped, leaving only the primary.
            status.primary?.let { targets.add(CameraMetadata(it.manager, id)) }
            status.secondary?.let {
                try {
                    targets.add(CameraMetadata(it.manager, id))
                } catch (e: UnsupportedOperationException) {}
            }
            return CameraMetadata(targets)
        } catch (e: Exception) {
            // Camera access failures are reported with their own error codes
            if (e is CameraAccessException) {
                e.message
                // Known reasons map to fixed report codes, and unknown ones use 11. These reports
                // pass true, while the group below passes false.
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
                probe.report(errorCode, id, true)
            } else if (e is IllegalArgumentException || e is SecurityException ||
                    e is UnsupportedOperationException || e is NullPointerException) {

                e.message
                probe.report(9, id, false)
            } else if (e !is IllegalStateException) {
                throw e
            }
        }
        return null
    }
}
