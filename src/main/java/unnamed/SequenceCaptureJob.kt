/*
 * Runs the capture sequence's runner once each time it is invoked.
 */
package unnamed

class SequenceCaptureJob(
    val captureSequence: CaptureSequence
) {
    suspend operator fun invoke() {
        captureSequence.runner.run()
    }
}
