package tech.branolix.relyvpn_kit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemClock
import tech.branolix.relyvpn.AppTest
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Duration

private const val PLUGIN = "tech.branolix.relyvpn_kit/method"

class DiagnosticsTest : AppTest() {
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val logs get() = File(RuntimeEnvironment.getApplication().filesDir, "logs")
    private lateinit var logPort: DatagramSocket

    override fun setUpHost() {
        // A new process: the plugin's attach collects start-up diagnostics once per process.
        ProcessExitDiagnostics::class.java.getDeclaredField("startupHandled").apply { isAccessible = true }.setBoolean(null, false)
        Thread.setDefaultUncaughtExceptionHandler(null)
        logs.mkdirs()
        for (i in 1..8) File(logs, "exit_trace_20250101_00000${i}_anr.txt").writeText("old $i")
        logPort = DatagramSocket(InetSocketAddress("127.0.0.1", 51674)).apply { soTimeout = 5000 }
    }

    @After
    fun restore() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        logPort.close()
    }

    @Test
    fun startupPrunesOldTracesToSixAndWritesAJavaCrashTrace() {
        repeat(500) { if (logs.list()!!.size > 6) Thread.sleep(10) }
        assertEquals((3..8).map { "exit_trace_20250101_00000${it}_anr.txt" }, logs.list()!!.sorted())
        Thread({ throw IllegalStateException("boom") }, "worker").apply { start(); join() }
        val trace = logs.listFiles()!!.single { it.name.endsWith("_java.txt") }.readText()
        assertTrue(trace, trace.contains("thread=worker") && trace.contains("IllegalStateException: boom"))
    }

    @Test
    fun logLinesReachTheLoopbackLogPortWithTheEarlyOnesInOrder() {
        // The first 500 ms of lines are held back and go out, in order, before the first later line.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        ShadowBuild.setModel("P6-model")
        call(PLUGIN, "getAndroidDeviceGuideInfo")
        val lines = mutableListOf<String>()
        val buf = ByteArray(8000)
        while (lines.none { "model=P6-model" in it }) {
            val packet = DatagramPacket(buf, buf.size).also { logPort.receive(it) }
            lines += String(packet.data, 0, packet.length)
        }
        val marks = listOf("插件附加到引擎", "插件附加到活动", "model=P6-model")
        assertEquals(marks, lines.mapNotNull { line -> marks.find { it in line } }.takeLast(3))
        assertTrue(lines.last(), lines.last().contains("[INFO] [NATIVE] [RelyVpnKitPlugin.kt:"))
    }
}
