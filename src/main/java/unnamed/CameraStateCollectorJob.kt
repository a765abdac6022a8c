/*
 * Waits for a result event from the holder's state flow and turns it into a CameraStateResult,
 * resetting the holder first for every event except idle.
 */
package unnamed

internal suspend fun collectCameraState(cameraState: CameraStateHolder): CameraStateResult? {

  val state = cameraState.stateFlow.collectUntilResult(CameraStateCollector(2, null))

  return if (state is CameraIdleEvent) {
    // An idle event returns the holder itself, left as it is.
    CameraStateResult(cameraState = cameraState)
  } else if (state is CameraErrorEvent) {
    cameraState.reset()
    CameraStateResult(error = state.error)
  } else if (state is CameraSuccessEvent) {
    cameraState.reset()
    CameraStateResult(error = state.error)
  } else if (state is CameraUnexpectedEvent) {
    // The reset comes before error() throws IllegalStateException, so the holder is cleared on
    // this path too.
    cameraState.reset()
    error("Unexpected CameraState: $state")
  } else {
    throw NoWhenBranchMatchedException()
  }
}
