/*
 * Exercises the plugin's start-up diagnostics and its log forwarding. setUpHost runs before the
 * activity starts, so the plugin's attach finds eight old traces, a cleared once-per-process flag
 * and a bound loopback socket. The tests then check pruning, crash traces, saved exit records and
 * UDP log lines. A new process is imitated by clearing that flag and the engine cache and building
 * another activity, then joining the ProcessExitDiag threads.
 */
package tech.branolix.relyvpn_kit

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemClock
import tech.branolix.relyvpn.AppTest
import tech.branolix.relyvpn.MainActivity
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Duration

private const val PLUGIN = "tech.branolix.relyvpn_kit/method"

class DiagnosticsTest : AppTest() {
    /**
     * Captured at construction and restored after each test, since start-up leaves its own default
     * handler in place.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val logs get() = File(RuntimeEnvironment.getApplication().filesDir, "logs")
    private lateinit var logPort: DatagramSocket

    /** A new process: the plugin's attach collects start-up diagnostics once per process. */
    private fun newProcess() =
        ProcessExitDiagnostics::class.java.getDeclaredField("startupHandled").apply { isAccessible = true }.setBoolean(null, false)

    /**
     * Waits up to 10 s per thread for the background ProcessExitDiag work, so the logs folder is
     * final before assertions.
     */
    private fun awaitStartupDiagnostics() = Thread.getAllStackTraces().keys.filter { it.name == "ProcessExitDiag" }.forEach { it.join(10_000) }

    /** The saved traces by kind (the name after the exit's time) with their text. */
    private fun savedTraces() = logs.listFiles()!!.associate { it.name.removePrefix("exit_trace_").drop(16) to it.readText() }

    private fun exit(reason: Int, timestamp: Long, trace: String? = null) =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(timestamp)
                .apply { trace?.let { setTraceInputStream(it.byteInputStream()) } }.build())

    override fun setUpHost() {
        newProcess()
        // No handler left by an earlier test is in place when start-up runs.
        Thread.setDefaultUncaughtExceptionHandler(null)
        logs.mkdirs()
        for (i in 1..8) File(logs, "exit_trace_20250101_00000${i}_anr.txt").writeText("old $i")
        // Bound before the activity starts so the earliest log lines are caught; each receive
        // gives up after 5 s.
        logPort = DatagramSocket(InetSocketAddress("127.0.0.1", 51674)).apply { soTimeout = 5000 }
    }

    @After
    fun restore() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        logPort.close()
        File(System.getenv("LOGCAT_CRASH_BUFFER")).delete()
    }

    @Test
    fun startupPrunesOldTracesToSixAndWritesAJavaCrashTrace() {
        // Pruning runs off the test thread, so the test polls up to 500 times 10 ms until at most
        // six traces remain; the two oldest, 1 and 2, are the ones removed.
        repeat(500) { if (logs.list()!!.size > 6) Thread.sleep(10) }
        assertEquals((3..8).map { "exit_trace_20250101_00000${it}_anr.txt" }, logs.list()!!.sorted())
        // The exception escapes the worker thread to the default handler, which writes one
        // _java.txt trace naming the thread and the exception.
        Thread({ throw IllegalStateException("boom") }, "worker").apply { start(); join() }
        val trace = logs.listFiles()!!.single { it.name.endsWith("_java.txt") }.readText()
        assertTrue(trace, trace.contains("thread=worker") && trace.contains("IllegalStateException: boom"))
    }

    @Test
    fun startupSavesFreshExitsByReasonAndTheCrashBufferOnce() {
        awaitStartupDiagnostics()
        logs.listFiles()!!.forEach { it.delete() }
        File(System.getenv("LOGCAT_CRASH_BUFFER")).writeText("F libc: Fatal signal 11 (SIGSEGV)")
        // All four exits happened a minute ago, a second apart.
        val t = System.currentTimeMillis() - 60_000
        exit(ApplicationExitInfo.REASON_ANR, t, "anr trace")
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, t + 1000, "tombstone")
        exit(ApplicationExitInfo.REASON_LOW_MEMORY, t + 2000, "lmk trace")
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, t + 3000)
        fun startNewProcess() {
            newProcess()
            FlutterEngineCache.getInstance().clear()
            controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            awaitStartupDiagnostics()
        }
        startNewProcess()
        // ANR, native-crash and low-memory exits are saved by reason with their traces, the
        // user-requested exit without a trace is not, and the crash buffer is saved alongside.
        assertEquals(
            mapOf("anr.txt" to "anr trace", "native_tombstone.pb" to "tombstone", "trace.txt" to "lmk trace",
                "logcat_crash.txt" to "F libc: Fatal signal 11 (SIGSEGV)"),
            savedTraces())

        // The next start saves only the exit newer than the mark, and no crash buffer without a crash-like exit.
        logs.listFiles()!!.forEach { it.delete() }
        exit(ApplicationExitInfo.REASON_LOW_MEMORY, t + 4000, "lmk again")
        startNewProcess()
        assertEquals(mapOf("trace.txt" to "lmk again"), savedTraces())
    }

    @Test
    fun logLinesReachTheLoopbackLogPortWithTheEarlyOnesInOrder() {
        // The first 500 ms of lines are held back and go out, in order, before the first later line.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        ShadowBuild.setModel("P6-model")
        call(PLUGIN, "getAndroidDeviceGuideInfo")
        val lines = mutableListOf<String>()
        val buf = ByteArray(8000)
        // Reads datagrams until the line holding the model arrives; if it never comes, receive
        // throws SocketTimeoutException after 5 s.
        while (lines.none { "model=P6-model" in it }) {
            val packet = DatagramPacket(buf, buf.size).also { logPort.receive(it) }
            lines += String(packet.data, 0, packet.length)
        }
        val marks = listOf("插件附加到引擎", "插件附加到活动", "model=P6-model")
        // Of the marked lines received, the last three must be the two attach lines followed by
        // the model line.
        assertEquals(marks, lines.mapNotNull { line -> marks.find { it in line } }.takeLast(3))
        // The final line carries the level, the tag and the name of the Kotlin file that logged
        // it.
        assertTrue(lines.last(), lines.last().contains("[INFO] [NATIVE] [RelyVpnKitPlugin.kt:"))
    }
}
