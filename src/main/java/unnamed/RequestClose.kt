package unnamed

/**
 * Two close requests are equal when they target the same camera device.
 */
internal class RequestClose(val activeCamera: CameraDevice) : QueueItem() {
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is RequestClose) return false
        return activeCamera == o.activeCamera
    }

    override fun hashCode(): Int {
        return activeCamera.hashCode()
    }

    override fun toString(): String {
        return "RequestClose(activeCamera=$activeCamera)"
    }
}
