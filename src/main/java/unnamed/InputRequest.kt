package unnamed

/** An image together with its frame info. */
data class InputRequest(
    val image: CameraImage,
    val frameInfo: FrameMetadata,
)
