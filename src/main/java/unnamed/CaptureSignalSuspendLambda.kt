package unnamed

internal class CaptureSignalSuspendLambda(@JvmField val captureSignal: List<Any?>, private val owner: CaptureController, private val captureMode: Int) {



    suspend fun invoke() {
        LogLevel.isEnabled(3, "CXCP")
        // Capture starts only after every signal in the list has resolved.
        SignalAwaiter.awaitSignals(captureSignal)
        LogLevel.isEnabled(3, "CXCP")
        LogLevel.isEnabled(3, "CXCP")

        val out = (owner.sessionHolder.get() as SessionProviderImpl).acquire() as AutoCloseable
        // use closes the acquired session even when capture throws.
        out.use {
            val session = it as CaptureSession
            LogLevel.isEnabled(3, "CXCP")
            // Only captureMode 0 passes true.
            session.capture(captureMode == 0)
            LogLevel.isEnabled(3, "CXCP")
        }
    }
}
