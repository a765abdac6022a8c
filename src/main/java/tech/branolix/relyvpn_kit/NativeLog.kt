/*
 * Formats log lines with a timestamp, level and caller file:line, then sends each as a UDP
 * datagram to a fixed loopback port. During the first 500 ms after the object is initialized,
 * lines are held in a bounded queue. The first call after that deadline flushes the queue in order
 * and switches to direct sending. All sends run on one daemon thread, so datagrams leave in
 * submission order, and send errors are dropped.
 */
package tech.branolix.relyvpn_kit

import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

object NativeLog {
    /** SimpleDateFormat is not thread-safe, so each logging thread gets its own. */
    private val dateFormat = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US) }

    /** 本类的全限定名，用于在调用栈中跳过自身的帧。 */
    private const val SELF_CLASS = "tech.branolix.relyvpn_kit.NativeLog"

    /**
     * Returns "File.kt:line" for the first stack frame outside NativeLog and its nested classes.
     * It falls back to the simple class name when the file name is missing, or to "?" when every
     * frame is internal.
     */
    private fun callerLocation(): String {
        val frames = Throwable().stackTrace
        // 跳过 NativeLog 自身及其内部类的帧，找到第一个外部调用者。
        val frame = frames.firstOrNull { frame ->
            val className = frame.className
            className != SELF_CLASS && !className.startsWith("$SELF_CLASS$")
        }
        return frame?.let { frame ->
            val fileName = frame.fileName ?: frame.className.substringAfterLast('.')
            "${fileName}:${frame.lineNumber}"
        } ?: "?"
    }

    // 日志行经 UDP 发往本机日志桥端口; 发送失败直接忽略。
    private const val LOG_BRIDGE_PORT = 51674
    /**
     * Longer UTF-8 payloads are cut to this many bytes, which can split a multi-byte character at
     * the end.
     */
    private const val MAX_LOG_DATAGRAM = 8000

    // 懒创建: 首次发送时才创建 socket
    private val logSocket: DatagramSocket by lazy {
        DatagramSocket().apply { broadcast = false }
    }
    private val logBridgeAddr = InetSocketAddress("127.0.0.1", LOG_BRIDGE_PORT)

    // 启动期日志缓冲: 启动后的窗口期内先缓冲日志, 窗口结束后再统一上报. 策略:
    //   - 500ms 窗口 + 256 行容量上限
    //   - 窗口关闭后所有日志直接 udp send
    //   - 缓冲满时丢最旧(保留最新的日志)
    private const val STARTUP_BUFFER_WINDOW_MS = 500L
    private const val STARTUP_BUFFER_MAX_LINES = 256
    /**
     * Measured from when the object is first accessed, not from process start.
     */
    private val startupDeadlineMs = SystemClock.elapsedRealtime() + STARTUP_BUFFER_WINDOW_MS
    private val startupBufferedLines = ArrayDeque<String>()
    @Volatile private var startupDone: Boolean = false
    private val sendLock = Any()
    /**
     * A single thread keeps datagrams in the order they were posted, and daemon status stops it
     * from keeping the JVM alive.
     */
    private val sendExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "NativeLog-UDP").apply { isDaemon = true }
    }

    private fun postSend(line: String) {
        sendExecutor.execute {
            try {
                sendRawToLogBridge(line)
            } catch (e: Exception) {
                // 日志通道发送失败时直接忽略
            }
        }
    }

    /** 同步发送单行日志，超过上限的部分截断。 */
    private fun sendRawToLogBridge(line: String) {
        val payload = line.toByteArray(Charsets.UTF_8).let { bytes ->
            if (bytes.size <= MAX_LOG_DATAGRAM) bytes else bytes.copyOf(MAX_LOG_DATAGRAM)
        }
        logSocket.send(DatagramPacket(payload, payload.size, logBridgeAddr))
    }

    private fun sendToLogBridge(line: String) {
        // Lock-free fast path once the volatile flag is set.
        if (startupDone) {
            postSend(line)
            return
        }

        synchronized(sendLock) {
            // Checked again under the lock because another thread may have finished the flush
            // while this one waited.
            if (startupDone) {
                postSend(line)
                return
            }

            val now = SystemClock.elapsedRealtime()
            // The flush happens only when a log call arrives after the deadline; if no call comes,
            // buffered lines stay queued.
            if (now >= startupDeadlineMs) {
                if (startupBufferedLines.isNotEmpty()) {
                    while (startupBufferedLines.isNotEmpty()) {
                        val bufferedLine = startupBufferedLines.removeFirst()
                        postSend(bufferedLine)
                    }
                }
                postSend(line)
                // Set only after the buffered lines and this line are posted, so lock-free callers
                // cannot get ahead of them in the executor queue.
                startupDone = true
                return
            }

            // When the buffer is full the oldest line is dropped; for example, the 257th line
            // evicts the first.
            if (startupBufferedLines.size >= STARTUP_BUFFER_MAX_LINES) {
                startupBufferedLines.removeFirst()
            }
            startupBufferedLines.addLast(line)
        }
    }

    /** @deprecated 规范禁止 debug 级别，请用 [i]。 */
    @Deprecated("规范禁止 debug 级别，请用 i()", ReplaceWith("i(tag, msg)"))
    fun d(tag: String, msg: String) = i(tag, msg)

    fun i(tag: String, msg: String) {
        val loc = callerLocation()
        val line = "${dateFormat.get().format(Date())} [INFO] [NATIVE] [$loc] [$tag] $msg"
        sendToLogBridge(line)
    }

    fun w(tag: String, msg: String, t: Throwable? = null) {
        val loc = callerLocation()
        // Only the throwable's message is appended, with no stack trace; a null message prints as
        // "null".
        val line = "${dateFormat.get().format(Date())} [WARN] [NATIVE] [$loc] [$tag] $msg${t?.let { ": ${it.message}" } ?: ""}"
        sendToLogBridge(line)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        val loc = callerLocation()
        val line = "${dateFormat.get().format(Date())} [ERROR] [NATIVE] [$loc] [$tag] $msg${t?.let { ": ${it.message}" } ?: ""}"
        sendToLogBridge(line)
    }
}
