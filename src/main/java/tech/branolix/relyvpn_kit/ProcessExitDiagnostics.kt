/*
 * Records why the app's process ended, for later diagnosis. collectOnStartup takes effect once per
 * process. It chains an uncaught-exception handler that writes a Java crash file. Then, on a
 * daemon thread, it reads the system's recent exit records (API 30+), logs those newer than a
 * timestamp kept in shared preferences, and saves any trace the system attached. It dumps the
 * logcat crash buffer when a crash, native crash or ANR is among them, then deletes all but the
 * six newest trace files. Every file goes under filesDir/logs with a shared prefix and a sortable
 * timestamp, and the failures it catches are logged rather than thrown.
 */
package tech.branolix.relyvpn_kit

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 进程退出诊断：Java 崩溃时写现场文件；启动时回看系统记录的进程退出原因，
 * 保存系统提供的现场 trace，有崩溃类退出时另存 logcat crash 缓冲区，并按数量清理旧现场文件。
 *
 * 失败路径只写诊断日志。
 */
internal object ProcessExitDiagnostics {

    /**
     * Used both as the log tag and as the name of the startup worker thread.
     */
    private const val TAG = "ProcessExitDiag"

    private const val PREFS_NAME = "process_exit_diagnostics"
    /**
     * Holds the newest exit timestamp seen so far, so each exit record is logged only once across
     * launches.
     */
    private const val KEY_LAST_HANDLED_TS = "last_handled_exit_ts"

    /**
     * Only the five most recent exit records are requested from the system.
     */
    private const val MAX_HISTORY = 5
    /**
     * 4 MiB, that is 4,194,304 bytes, the cap for text traces and the logcat dump.
     */
    private const val MAX_TEXT_TRACE_BYTES = 4L * 1024 * 1024
    private const val MAX_TRACE_FILES = 6
    /**
     * Every trace file name starts with this, and pruning only considers files with this prefix.
     */
    private const val TRACE_FILE_PREFIX = "exit_trace_"
    private const val TRUNCATED_MARK = "\n[已截断]"

    /** 进程内是否已安排本次启动的收集，只做一次 */
    @Volatile
    private var startupHandled = false

    /**
     * 安装全局 UncaughtExceptionHandler：先写 Java 崩溃现场文件，再交给原有处理器。
     */
    private fun installJavaCrashHandler(context: Context) {
        // The previous handler is captured before replacement so the crash still reaches it,
        // letting the normal crash handling end the process.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { writeJavaCrashTrace(context, thread, throwable) }
            // Any failure writing the file is swallowed above, so the previous handler is always
            // called when one exists.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** 写 Java 崩溃现场：时间、线程名与完整异常栈 */
    private fun writeJavaCrashTrace(context: Context, thread: Thread, throwable: Throwable) {
        val now = System.currentTimeMillis()
        val traceFile = File(traceDir(context), TRACE_FILE_PREFIX + formatFileTime(now) + "_java.txt")
        FileOutputStream(traceFile).use { out ->
            val header = "time=" + formatLogTime(now) + " thread=" + thread.name + "\n"
            out.write(header.toByteArray(Charsets.UTF_8))
            out.write(Log.getStackTraceString(throwable).toByteArray(Charsets.UTF_8))
            // Flushes to storage before the previous handler is called.
            out.fd.sync()
        }
    }

    /** 崩溃类退出：Java 崩溃、原生崩溃、ANR */
    private fun isCrashLike(reason: Int): Boolean =
        reason == ApplicationExitInfo.REASON_CRASH ||
            reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
            reason == ApplicationExitInfo.REASON_ANR

    /**
     * Decides the log level: crash-like reasons plus six system-kill reasons count as abnormal,
     * while others, such as a user-requested exit or the process exiting itself, are logged as
     * info.
     */
    private fun isAbnormalProcessExit(reason: Int): Boolean =
        isCrashLike(reason) ||
            reason == ApplicationExitInfo.REASON_LOW_MEMORY ||
            reason == ApplicationExitInfo.REASON_SIGNALED ||
            reason == ApplicationExitInfo.REASON_USER_STOPPED ||
            reason == ApplicationExitInfo.REASON_OTHER ||
            reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE ||
            reason == ApplicationExitInfo.REASON_DEPENDENCY_DIED

    /**
     * 回看系统记录的最近 [MAX_HISTORY] 条进程退出，把 timestamp 晚于上次处理点的逐条
     * 落日志 + 存现场。仅 API 30+。
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun collectHistory(context: Context) {
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return
            // Pid 0 asks for records of all processes of this package, newest first, at most five.
            val exits = am.getHistoricalProcessExitReasons(context.packageName, 0, MAX_HISTORY)
            if (exits.isEmpty()) return

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // With no saved value the default 0 makes every returned record fresh on the first
            // run.
            val lastHandled = prefs.getLong(KEY_LAST_HANDLED_TS, 0L)

            // 只处理晚于上次处理点的记录，按时间升序
            val fresh = exits.filter { it.timestamp > lastHandled }
                .sortedBy { it.timestamp }

            // Ascending order makes the log lines read chronologically.
            for (info in fresh) {
                logExitRecord(context, info)
            }

            // 以全部记录中最新的 timestamp 作为下次的处理点
            val newHighWater = exits.maxOf { it.timestamp }
            // Saved even when nothing was fresh; for example, with records at 100 and 200 and a
            // saved 150, only 200 is logged and 200 becomes the new mark.
            prefs.edit().putLong(KEY_LAST_HANDLED_TS, newHighWater).apply()

            // 有崩溃类退出时保存 logcat crash 缓冲区
            if (fresh.any { isCrashLike(it.reason) }) {
                // Only fresh crash-like exits trigger the dump, not old ones already handled.
                captureLogcatCrashBuffer(context)
            }
        } catch (e: Throwable) {
            // Throwable is caught so a failed query cannot stop the later pruning step.
            NativeLog.w(TAG, "查询进程退出历史失败: ${e.javaClass.simpleName}", e)
        }
    }

    /** 把 logcat crash 缓冲区全文（超过上限时截断）保存为现场文件 */
    private fun captureLogcatCrashBuffer(context: Context) {
        try {
            // Dumps the crash buffer and exits instead of following the log.
            val proc = Runtime.getRuntime().exec(arrayOf("logcat", "-b", "crash", "-d"))
            val text = proc.inputStream.bufferedReader().use { r -> r.readText() }
            // Output is read to end-of-stream first, so the process is not waiting on a full pipe.
            proc.waitFor()
            if (text.isBlank()) {
                NativeLog.i(TAG, "logcat crash 缓冲区为空")
                return
            }

            val traceFile = File(
                traceDir(context),
                TRACE_FILE_PREFIX + formatFileTime(System.currentTimeMillis()) + "_logcat_crash.txt"
            )
            FileOutputStream(traceFile).use { out ->
                val bytes = text.toByteArray(Charsets.UTF_8)
                // For example, 5,000,000 bytes of text gives len 4,194,304, followed by the
                // truncation mark.
                val len = minOf(bytes.size.toLong(), MAX_TEXT_TRACE_BYTES).toInt()
                out.write(bytes, 0, len)
                if (len < bytes.size) out.write(TRUNCATED_MARK.toByteArray(Charsets.UTF_8))
                out.fd.sync()
            }
            // The length is read after the stream closed, so it is the size actually on disk.
            NativeLog.i(TAG, "logcat crash 缓冲区已保存: ${traceFile.name} (${traceFile.length()}B)")
        } catch (e: Throwable) {
            NativeLog.w(TAG, "读取 logcat crash 缓冲区失败: ${e.javaClass.simpleName}", e)
        }
    }

    private fun logExitRecord(context: Context, info: ApplicationExitInfo) {
        // The trace is saved first so the log line can name the file and its size.
        val tracePath = saveTraceIfAvailable(context, info)
        val traceNote = if (tracePath != null) {
            ", 现场文件=${tracePath.name} (${tracePath.length()}B)"
        } else {
            ""
        }
        // A missing description is shown as a placeholder word.
        val line = "进程退出回看: 原因=${exitReasonText(info.reason)}, status=${info.status}, " +
            "importance=${info.importance}, 描述=${info.description ?: "无"}, " +
            "退出时间=${formatLogTime(info.timestamp)}" + traceNote
        if (isAbnormalProcessExit(info.reason)) {
            NativeLog.w(TAG, line)
        } else {
            NativeLog.i(TAG, line)
        }
    }

    /**
     * 把系统随退出记录提供的现场 trace（原生 tombstone / ANR / 其他 trace）保存为文件；
     * 没有 trace 或保存失败时返回 null。原生 tombstone 不截断，其余按 [MAX_TEXT_TRACE_BYTES] 截断。
     */
    private fun saveTraceIfAvailable(context: Context, info: ApplicationExitInfo): File? {
        // Opening the stream can throw, so that case gets its own catch and returns null.
        val stream = try {
            info.traceInputStream ?: return null
        } catch (e: Throwable) {
            NativeLog.w(TAG, "保存进程退出现场失败: ${e.javaClass.simpleName}", e)
            return null
        }
        return try {
            stream.use { input ->
                val suffix = when (info.reason) {
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_tombstone.pb"
                    ApplicationExitInfo.REASON_ANR -> "anr.txt"
                    else -> "trace.txt"
                }
                val traceFile = File(
                    traceDir(context),
                    TRACE_FILE_PREFIX + formatFileTime(info.timestamp) + "_" + suffix
                )
                // Native tombstones are kept whole, and every other reason is capped at 4 MiB.
                val limit = if (info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE)
                    Long.MAX_VALUE else MAX_TEXT_TRACE_BYTES
                FileOutputStream(traceFile).use { out ->
                    val truncated = copyStream(input, out, limit)
                    if (truncated) out.write(TRUNCATED_MARK.toByteArray(Charsets.UTF_8))
                    out.fd.sync()
                }
                traceFile
            }
        } catch (e: Throwable) {
            NativeLog.w(TAG, "保存进程退出现场失败: ${e.javaClass.simpleName}", e)
            null
        }
    }

    /** 返回是否因上限而截断 */
    private fun copyStream(input: InputStream, out: FileOutputStream, maxBytes: Long): Boolean {
        // Copies in 16 KiB chunks and stops at maxBytes.
        val buf = ByteArray(16 * 1024)
        var written = 0L
        while (true) {
            val read = input.read(buf)
            // End of stream before the limit means nothing was cut.
            if (read < 0) return false
            val remaining = maxBytes - written
            // For example, with written 4,190,000 and maxBytes 4,194,304, remaining is 4,304; a
            // read of 16,384 writes only 4,304 bytes and reports truncation.
            if (read >= remaining) {
                out.write(buf, 0, remaining.toInt())
                return true
            }
            out.write(buf, 0, read)
            written += read
        }
    }

    private fun pruneTraceFiles(context: Context) {
        // listFiles returns null when the directory can't be listed, and then nothing is pruned.
        val files = traceDir(context).listFiles { file ->
            file.isFile && file.name.startsWith(TRACE_FILE_PREFIX)
        } ?: return
        // Names share the prefix and a yyyyMMdd_HHmmss stamp, so name order is time order and the
        // six newest are kept.
        val overflow = files.sortedByDescending { it.name }
            .drop(MAX_TRACE_FILES)
        overflow.forEach { file ->
            if (!file.delete()) {
                NativeLog.w(TAG, "清理过期退出现场文件失败: ${file.name}")
            }
        }
    }

    /**
     * Unlisted codes are shown with their number.
     */
    private fun exitReasonText(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_CRASH -> "Java层崩溃"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "原生层崩溃"
        ApplicationExitInfo.REASON_ANR -> "应用无响应ANR"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "系统内存不足回收(LMK)"
        ApplicationExitInfo.REASON_SIGNALED -> "收到终止信号被杀"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "用户主动结束"
        ApplicationExitInfo.REASON_USER_STOPPED -> "被系统强停(force-stop或后台清理)"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "权限变化重启"
        ApplicationExitInfo.REASON_EXIT_SELF -> "进程自行退出"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "初始化失败"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "资源占用过高被杀"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "依赖进程死亡"
        ApplicationExitInfo.REASON_OTHER -> "其他(常见于厂商省电后台清理)"
        else -> "未知($reason)"
    }

    /**
     * mkdirs runs on each call so writers never depend on the directory existing.
     */
    private fun traceDir(context: Context): File =
        File(context.filesDir, "logs").apply { mkdirs() }

    /**
     * Locale.US keeps the digits ASCII, so names sort as time.
     */
    private fun formatFileTime(timestamp: Long): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(timestamp))

    private fun formatLogTime(timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(timestamp))

    /**
     * 启动时调用，只生效一次：安装崩溃处理器，并在后台线程回看退出历史（API 30+）、清理旧现场文件。
     */
    fun collectOnStartup(context: Context) {
        // The check-and-set is under a lock so two concurrent callers can't both proceed, and the
        // flag is never reset.
        synchronized(this) {
            if (startupHandled) return
            startupHandled = true
        }
        // The application context is kept so the handler and thread don't hold an Activity.
        val appContext = context.applicationContext
        installJavaCrashHandler(appContext)
        Thread({
            // The exit history API exists only from API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                collectHistory(appContext)
            }
            // Runs after collection, so files saved just now count toward the six kept.
            pruneTraceFiles(appContext)
        }, TAG).apply {
            // A daemon thread does not keep the process alive.
            isDaemon = true
            start()
        }
    }
}
