/*
 * Bridges a Flutter method channel to the VPN service and to Android features: starting and
 * stopping the tunnel, traffic and speed queries, listing installed apps, picking and saving files
 * through SAF, and opening battery-optimization and VPN settings screens. onAttachedToEngine
 * creates the channel and stores it in a companion field, so service-side code can push events
 * without a plugin instance. Activity attach and reattach store the activity, register result and
 * new-intent listeners, start observing VPN state and screen-off broadcasts, and handle a
 * tile-connect intent; the detach methods undo the observers and the receiver. File pick and save
 * work in two steps: a pending Result is stored before SAF launches, and onActivityResult consumes
 * it, copying on a background thread and replying through mainHandler.
 */
package tech.branolix.relyvpn_kit

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Flutter插件: 通过MethodChannel向Dart层暴露VPN控制接口
 */
class RelyVpnKitPlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
    ActivityAware, PluginRegistry.ActivityResultListener,
    PluginRegistry.NewIntentListener {

    /**
     * Assigned in onAttachedToEngine. The state observer and the screen-off receiver use it, so
     * they must not fire before the engine attaches, or lateinit access throws.
     */
    private lateinit var channel: MethodChannel
    /**
     * Holds the application context, not the activity, so file, package and power queries keep
     * working while no activity is attached.
     */
    private lateinit var context: Context
    /**
     * Null between a detach and the next attach. Every UI-launching path checks it and answers
     * NO_ACTIVITY or false instead of launching.
     */
    private var activity: Activity? = null
    // 主线程 Handler 用于回调
    private val mainHandler = Handler(Looper.getMainLooper())

    // SAF 文件选择回调（pickFile）
    private var pendingPickResult: MethodChannel.Result? = null

    // SAF 文件保存回调（saveFile）
    private var pendingSaveResult: MethodChannel.Result? = null
    /**
     * Set and cleared together with pendingSaveResult, so the copy step knows which local file to
     * write to the chosen document.
     */
    private var pendingSaveSourcePath: String? = null

    // 屏幕锁定广播接收器
    private var screenLockReceiver: BroadcastReceiver? = null

    /** 获取 Android 设备信息和电池优化状态 */
    private fun getAndroidDeviceGuideInfo(): Map<String, Any> {
        // Manufacturer and brand are lowercased so Dart can compare them without regard to case;
        // model is passed as reported.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        val model = Build.MODEL

        // A package exempt from battery optimization returns true here, which makes
        // needsBatteryGuide false.
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isBatteryExempt = pm.isIgnoringBatteryOptimizations(context.packageName)
        // 电池未豁免时需要引导
        val needsBatteryGuide = !isBatteryExempt

        // Logs the same values that are returned, so the log can be matched against what Dart
        // received.
        NativeLog.i(TAG, "设备引导信息: manufacturer=$manufacturer, " +
            "brand=$brand, model=$model, " +
            "isBatteryExempt=$isBatteryExempt, needsBatteryGuide=$needsBatteryGuide")

        // needsBatteryGuide is always the negation of isBatteryExempt; both are sent so Dart can
        // read whichever it needs.
        return mapOf(
            // 设备信息
            "manufacturer" to manufacturer,
            "brand" to brand,
            "model" to model,
            // 电池优化豁免状态
            "isBatteryExempt" to isBatteryExempt,
            "needsBatteryGuide" to needsBatteryGuide
        )
    }

    // 注册/取消 LiveData 观察者
    // 使用 observeForever 注册, 不依赖 LifecycleOwner; 状态在主线程推送给 Dart 层
    private val vpnStateEventObserver = Observer<VpnStateEvent> { event ->
        mainHandler.post {
            // The map starts with only the state name. Every other key below is added
            // conditionally, so Dart must treat them as optional.
            val data = mutableMapOf<String, Any?>(
                "state" to event.state.toString()
            )
            // 仅错误态下附带错误信息
            if (event.errorType != VpnErrorType.None) {
                // An error type of None means no error, so errorType and errorDetail are absent
                // for normal transitions.
                data["errorType"] = event.errorType.toString()
                data["errorDetail"] = event.errorDetail
            }
            // Connected 状态附带代理端口信息
            if (event.state == VpnState.Connected) {
                // Ports are included only on Connected events; Connecting or Disconnected events
                // carry no ports.
                data["httpProxyPort"] = event.httpProxyPort
                data["socksProxyPort"] = event.socksProxyPort
            }
            // 附带 transport connect 耗时(为负时表示未就绪, 省略)
            if (event.transportConnectMs >= 0) {
                // For example, -1 is omitted, while 0 is sent as a valid timing of zero
                // milliseconds.
                data["transportConnectMs"] = event.transportConnectMs
            }
            // onVpnStateChanged is invoked before onSetupProgress for the same event, so Dart sees
            // the new state before the phase name.
            channel.invokeMethod("onVpnStateChanged", data)
            // 附带启动进度阶段名
            event.setupProgress?.let { phase ->
                channel.invokeMethod("onSetupProgress", phase)
            }
        }
    }

    /**
     * Called on each attach and reattach, and paired with unregisterObservers on each detach. A
     * newly active LiveData observer also receives the latest stored value, so Dart gets the
     * current state right away.
     */
    private fun registerObservers() {
        NativeLog.i(TAG, "注册 LiveData 观察者")
        RelyVpnService.vpnStateWithReasonLiveData.observeForever(vpnStateEventObserver)
    }
    /**
     * Removes the same observer instance that was registered, because the field keeps a single
     * identity for the plugin's lifetime.
     */
    private fun unregisterObservers() {
        NativeLog.i(TAG, "取消注册 LiveData 观察者")
        RelyVpnService.vpnStateWithReasonLiveData.removeObserver(vpnStateEventObserver)
    }

    /** 处理选择文件的结果，复制到缓存目录并返回路径和文件名 */
    private fun handlePickResult(uri: Uri) {
        // Taking and clearing the pending result before the copy starts means a repeated delivery
        // returns early. It also lets a new pickFile begin while this copy still runs.
        val result = pendingPickResult ?: return
        pendingPickResult = null

        // 在后台线程中执行文件复制操作以避免阻塞主线程
        Thread {
            // Copies land in the app cache directory, which the app can read without SAF
            // permissions.
            val cacheDir = context.cacheDir
            // Only the part after the last slash is kept, so the copy lands directly in cacheDir.
            // For example, a resolved "dir/" becomes empty, and ifEmpty turns it into
            // "picked_file".
            var fileName = resolveDisplayName(uri, "picked_file")
                .substringAfterLast('/')
                .ifEmpty { "picked_file" }
            // The millisecond prefix keeps repeated picks of the same name apart, for example
            // rvk_pick_<millis>_photo.heic.
            val dest = File(cacheDir, "rvk_pick_${System.currentTimeMillis()}_$fileName")
            try {
                // openInputStream may return null. Throwing here routes that case into the same
                // COPY_FAILED reply as an I/O error.
                context.contentResolver.openInputStream(uri).use { input ->
                    if (input == null) {
                        throw IllegalStateException("openInputStream returned null")
                    }
                    FileOutputStream(dest).use { output ->
                        input.copyTo(output)
                    }
                }
                // transcodeHeicToJpeg returns the same File instance unless it wrote a JPEG, so
                // the identity check tells whether the name must change.
                val finalFile = transcodeHeicToJpeg(dest)
                if (finalFile !== dest) {
                    // For example, "IMG_1.HEIC" becomes "IMG_1.jpg". Only names that ended in
                    // .heic or .heif reach this line, so a dot is always present.
                    fileName = fileName.substringBeforeLast('.') + ".jpg"
                }
                val finalName = fileName
                NativeLog.i(TAG, "pickFile 成功: $finalName -> ${finalFile.absolutePath}")
                // Method channel results are answered on the main looper, not on the copy thread.
                mainHandler.post {
                    result.success(
                        mapOf(
                            "path" to finalFile.absolutePath,
                            "name" to finalName
                        )
                    )
                }
            } catch (e: Exception) {
                // Any exception from opening, copying or transcoding is reported to Dart as
                // COPY_FAILED, with the exception message.
                NativeLog.w(TAG, "pickFile 复制失败: ${e.message}")
                mainHandler.post {
                    result.error("COPY_FAILED", "Failed to copy picked file: ${e.message}", null)
                }
            }
        }.start()
    }

    /** 处理保存文件的结果 */
    private fun handleSaveResult(uri: Uri) {
        // Same take-and-clear as the pick path: the pending state is consumed before the
        // background copy begins.
        val result = pendingSaveResult ?: return
        val sourcePath = pendingSaveSourcePath
        pendingSaveResult = null
        pendingSaveSourcePath = null

        // startSaveFile stores a non-empty path together with the result, so an empty path here
        // means the two fields got out of step.
        if (sourcePath.isNullOrEmpty()) {
            result.error("INTERNAL", "Missing source path in save state", null)
            return
        }

        // 在后台线程执行文件复制
        Thread {
            try {
                // The "wt" mode opens the target for writing with truncation, so a shorter file
                // fully replaces an existing document's content.
                FileInputStream(File(sourcePath)).use { input ->
                    context.contentResolver.openOutputStream(uri, "wt").use { output ->
                        if (output == null) {
                            // A null output stream is turned into an exception so it gets the
                            // WRITE_FAILED reply.
                            throw IllegalStateException("openOutputStream returned null")
                        }
                        input.copyTo(output)
                    }
                }
                NativeLog.i(TAG, "saveFile 成功: $sourcePath -> $uri")
                // On success, Dart receives the chosen document URI as a string, not a file path.
                mainHandler.post { result.success(uri.toString()) }
            } catch (e: Exception) {
                NativeLog.w(TAG, "saveFile 写入失败: ${e.message}")
                mainHandler.post {
                    result.error("WRITE_FAILED", "Failed to write to selected location: ${e.message}", null)
                }
            }
        }.start()
    }

    /** 处理 Intent 中的"从磁贴发起连接"请求, 返回是否已处理 */
    private fun maybeHandleTileConnectIntent(intent: Intent?): Boolean {
        // Returns false when the extra is absent, so onNewIntent reports the intent as not handled
        // by this plugin.
        if (intent == null || !intent.getBooleanExtra(EXTRA_CONNECT_FROM_TILE, false)) {
            return false
        }
        // The extra is removed first so the same activity intent, read again on reattach after a
        // configuration change, does not start a second connection.
        intent.removeExtra(EXTRA_CONNECT_FROM_TILE)
        val act = activity
        // The extra is already removed by this point, so a request that arrives with no activity
        // is dropped, not retried.
        if (act == null) {
            NativeLog.w(TAG, "磁贴恢复连接失败: Activity 不可用")
            return false
        }
        // Any state other than Disconnected, such as Connecting or Connected, counts as handled
        // and starts nothing.
        if (RelyVpnService.currentState != VpnState.Disconnected) {
            NativeLog.i(TAG, "磁贴恢复连接: 当前状态=${RelyVpnService.currentState}, 跳过重复发起")
            return true
        }
        // Returns false when no cached configuration exists; that result is passed straight back
        // to the caller.
        val started = RelyVpnService.prepareAndStartFromCachedConfig(act)
        if (!started) {
            NativeLog.w(TAG, "磁贴恢复连接失败: 无缓存配置")
        }
        return started
    }

    /**
     * Holds constants plus a static channel reference that lets code without a plugin instance
     * push events to Dart.
     */
    companion object {
        /**
         * Public, so the intents that request a connection from the tile can set this extra.
         */
        const val EXTRA_CONNECT_FROM_TILE = "tech.branolix.relyvpn_kit.extra.CONNECT_FROM_TILE"
        private const val TAG = "RelyVpnKitPlugin"
        private const val METHOD_CHANNEL = "tech.branolix.relyvpn_kit/method"
        // SAF 文件选择/保存请求码
        private const val PICK_FILE_REQUEST = 28929
        private const val SAVE_FILE_REQUEST = 28930
        // 全局 MethodChannel 实例(用于 Service 线程回调 Dart 层)
        private var pluginChannel: MethodChannel? = null

        /** 通知 Dart 层数据面传输模式变更(Main 线程 invoke,线程安全) */
        fun notifyDataTransportEvent(kind: String, fallbackMs: Long) {
            // With no engine attached the event is dropped silently; nothing is queued for later.
            val channel = pluginChannel ?: return
            // Flutter channel calls must run on the platform main thread, so callers on service or
            // native threads post through the main looper.
            Handler(Looper.getMainLooper()).post {
                channel.invokeMethod("onDataTransportEvent", mapOf("kind" to kind, "fallbackMs" to fallbackMs))
            }
        }

        /** 通知 Dart 层 VPN 启动进度(Main 线程 invoke,线程安全) */
        fun notifySetupProgress(phase: String) {
            // Same drop-when-detached and main-looper posting as notifyDataTransportEvent. The
            // phase string is sent as is.
            val channel = pluginChannel ?: return
            Handler(Looper.getMainLooper()).post {
                channel.invokeMethod("onSetupProgress", phase)
            }
        }

        // 通知 Dart 层 VPN 主动提示事件(Main 线程 invoke,线程安全)
        fun notifyVpnNotice(noticeType: String, detail: String) {
            // Sends the notice type and detail as a two-key map; with no channel set, the notice
            // is dropped.
            val channel = pluginChannel ?: return
            Handler(Looper.getMainLooper()).post {
                channel.invokeMethod("onVpnNotice", mapOf("type" to noticeType, "detail" to detail))
            }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        NativeLog.i(TAG, "插件附加到引擎")
        // The channel name must match the one the Dart side opens, or calls in either direction go
        // unanswered.
        channel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        channel.setMethodCallHandler(this)
        // Published statically so the companion notify functions can reach Dart.
        pluginChannel = channel
        // The application context outlives activities, so it is safe to keep for the plugin's
        // whole engine attachment.
        context = binding.applicationContext

        // 早期 crash 取证: 在原生库调用前收集进程退出诊断信息
        ProcessExitDiagnostics.collectOnStartup(context)

        // 仅原生 lib 加载成功时执行 native 调用; lib 加载失败时跳过, 由下方
        // 通道向 Dart 层推送加载错误信息, 避免 UnsatisfiedLinkError 反复抛出
        if (RelyVpnService.nativeLibLoadError == null) {
            // Throwable is caught so that a link error from the native call does not abort engine
            // attach. The name passed matches protectSpeedtestSocket below.
            try {
                setSpeedtestProtectSocketCallback("protectSpeedtestSocket")
                NativeLog.i(TAG, "设置测速套接字保护回调成功")
            } catch (e: Throwable) {
                NativeLog.e(TAG, "设置测速套接字保护回调失败: ${e.javaClass.simpleName}", e)
            }
            // 启动期预热设备密钥(后台线程)
            try {
                // Runs key warm-up off the main thread so engine attach does not wait for it.
                val startupWarmup = Thread {
                    // 已固定为软件密钥时跳过硬件密钥预热
                    if (LeafDeviceKey.isPinnedToSoftware(context)) {
                        NativeLog.i(TAG, "设备密钥已固定为软件密钥, 跳过硬件密钥预热")
                        return@Thread
                    }
                    // A null or empty SPKI means the warm-up failed; the log records that
                    // connecting will try again.
                    val spkiBase64 = LeafDeviceKey.ensureHardwareKeySpkiBase64()
                    if (spkiBase64.isNullOrEmpty()) {
                        NativeLog.w(TAG, "启动期硬件设备密钥预热未成功, 连接时将重试")
                    } else {
                        NativeLog.i(TAG, "启动期硬件设备密钥预热完成")
                    }
                }
                // The named thread is easy to find in thread dumps and crash reports.
                startupWarmup.name = "rely-device-key-prewarm"
                startupWarmup.start()
            } catch (e: Throwable) {
                // Failing to create or start the thread is only logged; attach continues.
                NativeLog.w(TAG, "启动设备密钥预热线程失败: ${e.javaClass.simpleName}", e)
            }
        }

        // 通过 Method Channel 主动推送 native lib 加载错误
        RelyVpnService.nativeLibLoadError?.let { err ->
            channel.invokeMethod(
                "onNativeLibLoadError",
                mapOf(
                    "type" to err.javaClass.simpleName,
                    "message" to (err.message ?: "no message"),
                    "stackTrace" to err.stackTraceToString()
                )
            )
        }
    }

    /**
     * Clearing the handler stops Dart calls from reaching this instance after detach.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        NativeLog.i(TAG, "插件从引擎分离")
        channel.setMethodCallHandler(null)
        // The identity check keeps a channel already published by a newer plugin instance from
        // being cleared.
        if (pluginChannel === channel) {
            pluginChannel = null
        }
    }

    /**
     * Each branch answers result exactly once. Background branches answer later, from the main
     * looper.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startVpn" -> {
                // A missing or zero-length config is rejected before anything starts; a missing
                // tunConfig defaults to an empty string.
                val configData = call.argument<ByteArray>("configData")
                val tunConfig = call.argument<String>("tunConfig") ?: ""
                if (configData == null || configData.isEmpty()) {
                    result.error("INVALID_CONFIG", "缺少 configData", null)
                    return
                }

                // 启动VPN: 可能需要申请权限
                val act = activity
                // success(true) only means the start was requested. Permission handling goes
                // through onActivityResult, and the actual state arrives later through
                // onVpnStateChanged.
                if (act != null) {
                    // 由 Service 统一处理权限申请与启动
                    RelyVpnService.prepareAndStartVpn(act, configData, tunConfig)
                    result.success(true)
                } else {
                    result.error("NO_ACTIVITY", "Activity不可用", null)
                }
            }
            "stopVpn" -> {
                // 向 Service 发送停止命令
                RelyVpnService.sendStopCommand(context)
                // Answers true at once, without waiting for the service to stop.
                result.success(true)
            }
            // 设置集群模式开关
            "setClusterEnabled" -> {
                // A missing argument means false. With no service instance the call does nothing,
                // yet still answers true.
                val enabled = call.argument<Boolean>("enabled") ?: false
                RelyVpnService.getInstance()?.setClusterEnabled(enabled)
                result.success(true)
            }
            // 查询累计流量字节数
            // 从 Service 实例读取, Service 不存在时回退到上次会话值
            "getTotalBytes" -> {
                // With no running service, the totals of the last session are returned, so Dart
                // still shows the traffic of the finished connection.
                val svc = RelyVpnService.getInstance()
                val rx = if (svc != null) svc.totalRxBytes else RelyVpnService.lastSessionRxBytes
                val tx = if (svc != null) svc.totalTxBytes else RelyVpnService.lastSessionTxBytes
                result.success(mapOf("download" to rx, "upload" to tx))
            }
            // 查询VPN实时速度(从Service单例读取)
            "getSpeed" -> {
                // With no service, both speeds are reported as 0.
                val svc = RelyVpnService.getInstance()
                val dl = svc?.currentSpeed ?: 0L
                val ul = svc?.uploadSpeed ?: 0L
                result.success(mapOf("download" to dl, "upload" to ul))
            }
            // 获取已安装应用列表(后台线程)
            "getInstalledApps" -> {
                // Listing and labelling packages can be slow, so the work runs on a new thread.
                Thread {
                    try {
                        val pm = context.packageManager
                        // 获取所有已启用的输入法包名 (用于保留系统输入法)
                        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        // If the input method service is unavailable, the set is empty and no
                        // keyboards are kept.
                        val enabledInputMethods = imm?.enabledInputMethodList
                            ?.map { it.packageName }
                            ?.toSet() ?: emptySet()

                        // A system app that was never updated is excluded unless it is an enabled
                        // input method. An updated system app or a user-installed app stays in.
                        val installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                            .filter { app ->
                                // 过滤掉未更新过的系统应用,但保留已启用的输入法
                                val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                                        (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                                // This app's own package is removed in the next filter, so it
                                // never appears in the list.
                                !isSystem || enabledInputMethods.contains(app.packageName)
                            }
                            .filter { it.packageName != context.packageName }

                        // Packages already listed are collected so the input-method pass below
                        // adds no duplicates.
                        val existingPackages = installedApps.mapTo(LinkedHashSet<String>()) { it.packageName }
                        val apps = installedApps
                            .map { app ->
                                mapOf(
                                    "packageName" to app.packageName,
                                    "appName" to pm.getApplicationLabel(app).toString()
                                )
                            }
                            .toMutableList()

                        // 把已启用但不在上述列表中的输入法也补进去
                        for (pkg in enabledInputMethods) {
                            // Skips keyboards already present and this app itself, so each package
                            // appears at most once.
                            if (pkg in existingPackages) continue
                            if (pkg == context.packageName) continue
                            try {
                                // getApplicationInfo throws for packages it cannot find; those are
                                // skipped.
                                val info = pm.getApplicationInfo(pkg, 0)
                                apps.add(mapOf(
                                    "packageName" to pkg,
                                    "appName" to pm.getApplicationLabel(info).toString()
                                ))
                            } catch (_: Exception) {
                                // 找不到就跳过
                            }
                        }

                        // 按应用名称排序
                        apps.sortBy { it["appName"]?.lowercase() }

                        // The sort is case-insensitive by label, for example "alpha" before
                        // "Beta".
                        mainHandler.post { result.success(apps) }
                    } catch (e: Exception) {
                        // Any failure yields an empty list, never a channel error.
                        mainHandler.post { result.success(emptyList<Map<String, String>>()) }
                    }
                }.start()
            }
            // 打开 SAF 文件选择器, 将选中的文件复制到本地缓存目录, 返回路径与文件名
            "pickFile" -> {
                // The reply comes later, from onActivityResult and handlePickResult.
                startPickFile(result)
            }
            // 将指定本地文件通过 SAF 写出到用户选择的位置
            "saveFile" -> {
                // Only sourceFilePath is required; the suggested name defaults to "file", and the
                // dialog title is optional.
                val sourcePath = call.argument<String>("sourceFilePath")
                val suggestedName = call.argument<String>("suggestedName") ?: "file"
                val dialogTitle = call.argument<String>("dialogTitle")
                if (sourcePath.isNullOrEmpty()) {
                    result.error("INVALID_ARGS", "sourceFilePath is required", null)
                    return
                }
                // startSaveFile checks further conditions and may answer with an error itself.
                startSaveFile(sourcePath, suggestedName, dialogTitle, result)
            }
            // 请求忽略电池优化(弹出系统原生弹窗)
            "requestBatteryOptimization" -> {
                // Answers whether the system dialog was launched, not whether the user granted the
                // exemption.
                result.success(requestBatteryOptimization())
            }
            // 打开系统 VPN 设置页
            "openVpnSettings" -> {
                // Answers false when there is no activity or the launch threw.
                result.success(openVpnSettings())
            }
            // 获取 Android 设备信息和电池优化状态
            "getAndroidDeviceGuideInfo" -> {
                // Synchronous: the power and build queries run on the calling thread.
                result.success(getAndroidDeviceGuideInfo())
            }
            else -> result.notImplemented()
        }
    }

    /** 请求忽略电池优化(弹出系统原生确认弹窗), 返回是否成功发起请求 */
    private fun requestBatteryOptimization(): Boolean {
        // Without an activity there is nothing to launch from, so the answer is false.
        val act = activity ?: return false
        return try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            // This action needs the app's package as a package: URI to know which app the
            // exemption is for.
            intent.data = Uri.parse("package:${context.packageName}")
            act.startActivity(intent)
            NativeLog.i(TAG, "打开电池优化豁免请求")
            // True only means the system screen was launched; the user's choice is read later
            // through getAndroidDeviceGuideInfo.
            true
        } catch (e: Throwable) {
            NativeLog.w(TAG, "打开电池优化豁免请求失败: ${e.message}")
            false
        }
    }

    /**
     * 打开系统 VPN 设置页
     *
     * 使用 VPN 设置 Intent, 不可用时回退到无线设置页
     */
    private fun openVpnSettings(): Boolean {
        // Needs an activity to launch from; returns false otherwise.
        val act = activity ?: return false
        return try {
            val intent = Intent("android.net.vpn.SETTINGS")
            // If no activity resolves the VPN settings action, the intent is switched to the
            // wireless settings screen before launching.
            if (intent.resolveActivity(context.packageManager) == null) {
                intent.action = Settings.ACTION_WIRELESS_SETTINGS
            }
            act.startActivity(intent)
            NativeLog.i(TAG, "打开 VPN 设置")
            // True means one of the two screens was launched.
            true
        } catch (e: Throwable) {
            NativeLog.w(TAG, "打开 VPN 设置失败: ${e.message}")
            false
        }
    }

    /** 注册屏幕锁定广播接收器 */
    private fun registerScreenLockReceiver() {
        // Returns early when already registered, so repeated attach calls do not register twice.
        if (screenLockReceiver != null) return

        // The receiver forwards only screen-off events, sending true as the argument.
        screenLockReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                    // 屏幕关闭（锁定）时通知 Dart 层
                    channel.invokeMethod("onScreenOff", true)
                }
            }
        }

        // Screen-off broadcasts are delivered only to receivers registered at runtime, which is
        // why this is not declared in the manifest.
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)

        // Registered on the activity, so unregisterScreenLockReceiver must use the same activity
        // before it is cleared.
        activity?.registerReceiver(screenLockReceiver, filter)
    }

    /** 取消注册屏幕锁定广播接收器 */
    private fun unregisterScreenLockReceiver() {
        // Exceptions from unregistering are ignored, and the field is cleared either way, so the
        // next register creates a fresh receiver.
        screenLockReceiver?.let {
            try {
                activity?.unregisterReceiver(it)
            } catch (e: Exception) {
                // ignore
            }
            screenLockReceiver = null
        }
    }

    // 查询 Uri 的显示名, 失败时回退到路径末段, 再不行返回 fallback
    private fun resolveDisplayName(uri: Uri, fallback: String): String {
        // Tries the provider's display name first, then the URI's last path segment, then the
        // fallback.
        var displayName: String? = null
        try {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // An empty display name counts as missing, so lookup falls through to the URI
                    // path.
                    if (idx >= 0) displayName = cursor.getString(idx)?.takeIf { it.isNotEmpty() }
                }
            }
        } catch (e: Exception) {
            NativeLog.w(TAG, "resolveDisplayName 失败: ${e.message}")
        }
        displayName?.let { return it }
        // With no path segment the fallback is returned as is.
        val lastSegment = uri.lastPathSegment ?: return fallback
        val slash = lastSegment.lastIndexOf('/')
        // For example, "primary:Download/a.txt" gives "a.txt". A segment ending in "/" fails the
        // length check and is returned whole.
        if (slash >= 0 && slash + 1 < lastSegment.length) {
            return lastSegment.substring(slash + 1)
        }
        return lastSegment
    }

    // 打开 SAF 文件选择器
    private fun startPickFile(result: MethodChannel.Result) {
        val act = activity
        if (act == null) {
            result.error("NO_ACTIVITY", "Activity is not available", null)
            return
        }
        // Only one pick may be pending, because a single field holds the result that
        // onActivityResult will answer.
        if (pendingPickResult != null) {
            result.error("ALREADY_PICKING", "Another pickFile is in progress", null)
            return
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        // Stored before launch so the result is found when onActivityResult runs, and cleared
        // again if the launch throws.
        pendingPickResult = result
        try {
            act.startActivityForResult(intent, PICK_FILE_REQUEST)
        } catch (e: Throwable) {
            pendingPickResult = null
            NativeLog.w(TAG, "startPickFile 启动 SAF 失败: ${e.message}")
            result.error("DIALOG_FAILED", "startActivityForResult failed: ${e.message}", null)
        }
    }

    /**
     * Checks run in a fixed order: activity, source file existence, then no save already pending.
     * The first failure answers with an error.
     */
    private fun startSaveFile(
        sourcePath: String,
        suggestedName: String,
        dialogTitle: String?,
        result: MethodChannel.Result,
    ) {
        val act = activity
        if (act == null) {
            result.error("NO_ACTIVITY", "Activity is not available", null)
            return
        }
        val srcFile = File(sourcePath)
        if (!srcFile.exists()) {
            result.error("SRC_NOT_FOUND", "sourceFilePath does not exist: $sourcePath", null)
            return
        }
        if (pendingSaveResult != null) {
            result.error("ALREADY_SAVING", "Another saveFile is in progress", null)
            return
        }
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            // EXTRA_TITLE pre-fills the file name in the create-document screen; dialogTitle is
            // added under a separate key only when non-empty.
            putExtra(Intent.EXTRA_TITLE, suggestedName)
            if (!dialogTitle.isNullOrEmpty()) {
                putExtra("android.content.extra.TITLE", dialogTitle)
            }
        }
        // The source path is stored beside the result so handleSaveResult knows what to copy.
        pendingSaveResult = result
        pendingSaveSourcePath = sourcePath
        try {
            act.startActivityForResult(intent, SAVE_FILE_REQUEST)
        } catch (e: Throwable) {
            pendingSaveResult = null
            pendingSaveSourcePath = null
            NativeLog.w(TAG, "startSaveFile 启动 SAF 失败: ${e.message}")
            result.error("DIALOG_FAILED", "startActivityForResult failed: ${e.message}", null)
        }
    }

    /**
     * HEIC/HEIF 自动转码为 JPEG(同名换后缀)
     *
     * 任何一步失败时按原文件返回。
     */
    private fun transcodeHeicToJpeg(src: File): File {
        // Case-insensitive, so "IMG.HEIC" is matched; any other extension returns the file
        // untouched.
        val ext = src.extension.lowercase()
        if (ext != "heic" && ext != "heif") return src
        return try {
            // 第一遍: 只读尺寸, 不分配像素内存
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in; no bitmap is
            // returned.
            BitmapFactory.decodeFile(src.absolutePath, bounds)
            // Zero or negative sizes mean the decoder could not read the header, so the file is
            // kept in its original format.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                NativeLog.w(TAG, "HEIC 尺寸读取失败, 按原格式返回: ${src.name}")
                return src
            }
            // 大图降采样, 长边限制在 4096 以内
            val decodeOpts = BitmapFactory.Options().apply {
                inSampleSize = 1
                // The sample size doubles until both sides fit within 4096. For example,
                // 12000×9000 goes to 2 (6000 still too wide), then 4 (3000×2250), and stops.
                while (bounds.outWidth / inSampleSize > 4096 ||
                        bounds.outHeight / inSampleSize > 4096) {
                    inSampleSize *= 2
                }
            }
            // A null bitmap means decoding failed; the original file is returned.
            val bitmap = BitmapFactory.decodeFile(src.absolutePath, decodeOpts)
            if (bitmap == null) {
                NativeLog.w(TAG, "HEIC 解码失败, 按原格式返回: ${src.name}")
                return src
            }
            // The JPEG is written beside the source with the same base name, for example
            // rvk_pick_<millis>_IMG.heic becomes rvk_pick_<millis>_IMG.jpg.
            val dst = File(src.parentFile, "${src.nameWithoutExtension}.jpg")
            // Quality is 85. compress returns false when encoding fails, and that value becomes
            // ok.
            val ok = FileOutputStream(dst).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)
            }
            // The pixel memory is freed as soon as the JPEG is written, before any cleanup.
            bitmap.recycle()
            if (!ok) {
                NativeLog.w(TAG, "HEIC JPEG 编码失败, 按原格式返回: ${src.name}")
                // Removes the partial JPEG so only the original file remains after a failed
                // encode.
                if (!dst.delete()) {
                    NativeLog.w(TAG, "HEIC 编码残留清理失败: ${dst.name}")
                }
                return src
            }
            // 删除 HEIC 原文件
            if (!src.delete()) {
                // A failed delete is only logged; the JPEG is still returned.
                NativeLog.w(TAG, "HEIC 原文件删除失败: ${src.name}")
            }
            NativeLog.i(TAG, "HEIC 转码为 JPEG: ${src.name} -> ${dst.name} (sample=${decodeOpts.inSampleSize})")
            // Returning a new File instance is what handlePickResult's identity check detects.
            dst
        } catch (e: Throwable) {
            // Throwable also covers out-of-memory errors during decoding, which likewise fall back
            // to the original file.
            NativeLog.w(TAG, "HEIC 转码失败, 按原格式返回: ${src.name} -> ${e.message}")
            src
        }
    }

    /**
     * Implemented in the native library; called only when that library loaded without error.
     */
    private external fun setSpeedtestProtectSocketCallback(methodName: String)

    /**
     * VPN 开启状态下测速连接保护
     *
     * - VPN 未连接时直接返回 true
     * - protect 抛出异常时记录警告并返回 true(fail-open)
     */
    fun protectSpeedtestSocket(fd: Int): Boolean {
        // Returns true without protecting when there is no service or the state is not Connected.
        // Only a connected tunnel has sockets to protect.
        val svc = RelyVpnService.getInstance()
        if (svc == null || RelyVpnService.currentState != VpnState.Connected) {
            return true
        }
        // While connected, the service's protectSocket result is returned as is; an exception
        // yields true.
        return try {
            svc.protectSocket(fd)
        } catch (e: Throwable) {
            NativeLog.w(TAG, "protectSpeedtestSocket(fd=$fd) 异常, 退回不 protect", e)
            true
        }
    }

    /**
     * Returns true for the three request codes this plugin owns, so other listeners do not handle
     * them; other codes return false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // VPN 权限请求
        if (requestCode == RelyVpnService.VPN_REQUEST_CODE) {
            val act = activity
            if (act != null) {
                // The VPN result is forwarded only while an activity exists, but is marked handled
                // either way.
                RelyVpnService.onActivityResult(act, requestCode, resultCode)
            }
            return true
        }
        if (requestCode == PICK_FILE_REQUEST) {
            // A cancel or a missing URI is treated as no selection.
            val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
            if (uri != null) {
                handlePickResult(uri)
            } else {
                // Dart receives null to mean the user cancelled, and the pending field is freed
                // for the next pick.
                pendingPickResult?.success(null)
                pendingPickResult = null
            }
            return true
        }
        if (requestCode == SAVE_FILE_REQUEST) {
            val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
            if (uri != null) {
                handleSaveResult(uri)
            } else {
                // Cancelling a save clears both fields, so a later saveFile is not blocked by
                // ALREADY_SAVING.
                pendingSaveResult?.success(null)
                pendingSaveResult = null
                pendingSaveSourcePath = null
            }
            return true
        }
        return false
    }

    /**
     * The activity is stored before the tile-intent check so that check can launch from it.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        NativeLog.i(TAG, "插件附加到活动")
        activity = binding.activity
        binding.addActivityResultListener(this)
        // Registers for onNewIntent so tile requests that reach an existing activity are handled.
        binding.addOnNewIntentListener(this)

        // 同步 VPN 状态
        RelyVpnService.queryState()
        // 注册 LiveData 观察者(Activity 可用时)
        registerObservers()
        // 注册屏幕锁定广播接收器
        registerScreenLockReceiver()

        // 处理启动 Intent 中的"从磁贴发起连接"请求
        maybeHandleTileConnectIntent(activity?.intent)
    }

    /**
     * Observers and the receiver are removed before the activity reference is dropped, because
     * unregistering the receiver needs that activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        NativeLog.i(TAG, "插件因配置变更从活动分离")
        unregisterObservers()
        unregisterScreenLockReceiver()
        activity = null
    }

    /**
     * Repeats the attach steps. The tile extra was removed on the first attach, so the same intent
     * does not reconnect.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        NativeLog.i(TAG, "插件因配置变更重新附加到活动")
        activity = binding.activity
        binding.addActivityResultListener(this)
        binding.addOnNewIntentListener(this)

        RelyVpnService.queryState()
        registerObservers()
        registerScreenLockReceiver()
        // 处理 Intent 中的"从磁贴发起连接"请求
        maybeHandleTileConnectIntent(activity?.intent)
    }

    /**
     * Same teardown as a configuration change; the engine-level channel stays active.
     */
    override fun onDetachedFromActivity() {
        NativeLog.i(TAG, "插件从活动分离")
        unregisterObservers()
        unregisterScreenLockReceiver()
        activity = null
    }

    // Activity 已存在时通过 onNewIntent 处理"从磁贴发起连接"请求
    override fun onNewIntent(intent: Intent): Boolean {
        // The result tells Flutter whether this plugin consumed the intent.
        return maybeHandleTileConnectIntent(intent)
    }
}
