/*
 * Waits for every capture signal, then acquires a capture session and runs one capture, closing
 * the acquired resource afterwards.
 */
package unnamed

import android.util.Log

internal class CaptureSignalSuspendLambda(@JvmField val captureSignal: List<Any?>, private val owner: CaptureController, private val captureMode: Int) {



    suspend fun invoke() {
        LogLevel.isEnabled(Log.DEBUG, "CXCP")
        SignalAwaiter.awaitSignals(captureSignal)
        LogLevel.isEnabled(Log.DEBUG, "CXCP")
        LogLevel.isEnabled(Log.DEBUG, "CXCP")

        val out = (owner.sessionHolder.get() as SessionProviderImpl).acquire() as AutoCloseable
        out.use {
            val session = it as CaptureSession
            LogLevel.isEnabled(Log.DEBUG, "CXCP")
            // Capture mode 0 is passed as true and any other mode as false.
            session.capture(captureMode == 0)
            LogLevel.isEnabled(Log.DEBUG, "CXCP")
        }
    }
}
