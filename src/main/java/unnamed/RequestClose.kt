/*
 * A queue item that names a camera device to close. Two items are equal exactly when their devices
 * are equal, and the hash is the device's hash.
 */
package unnamed

internal class RequestClose(val activeCamera: CameraDevice) : QueueItem() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RequestClose) return false
        return activeCamera == other.activeCamera
    }

    override fun hashCode(): Int {
        return activeCamera.hashCode()
    }

    override fun toString(): String {
        return "RequestClose(activeCamera=$activeCamera)"
    }
}
