/*
 * Bridges a Flutter app to Android services over three method channels: one for install time and
 * ANDROID_ID, one for device name and time zone, and one for install permission, sharing, opening
 * files, image compression, video thumbnails, MediaStore reads and writes, and a stamp read from
 * the app's own APK. configureFlutterEngine registers the channels, and each call is dispatched by
 * method name to a worker that answers through its Result. The ANDROID_ID lookup, image
 * compression and frame extraction run on background threads and post their replies back with
 * runOnUiThread. The engine lives in FlutterEngineCache under one key and outlives the activity.
 * The only state kept between calls is the pending install-permission Result, set in
 * requestInstallPermission and cleared in onActivityResult.
 */
package tech.branolix.relyvpn

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import java.util.TimeZone

import kotlin.concurrent.thread

/**
 * Hosts the cached Flutter engine and serves all three platform channels; every handler method is
 * private and is reached through the companion forwarding functions.
 */
class MainActivity : FlutterActivity() {

    /**
     * Built in configureFlutterEngine on the engine's binary messenger; as a lateinit, reading it
     * before that call throws UninitializedPropertyAccessException.
     */
    private lateinit var deviceSecurityChannel: DeviceInfoProvider

    /** 请求「安装未知应用来源」后，待设置页返回时回复 Flutter。 */
    private var pendingInstallPermissionResult: MethodChannel.Result? = null

    /**
     * Channel names must match the names the Dart side opens, or calls on that channel are never
     * delivered here.
     */
    companion object {
        private const val TAG = "MainActivity"
        private const val PLATFORM_INFO_CHANNEL = "com.relyvpn.app/platform_info"
        private const val DEVICE_CHANNEL = "rely_vpn/device"
        private const val NATIVE_PLATFORM_CHANNEL = "com.relyvpn.app/native_platform"
        /**
         * Tags the settings-screen launch so that onActivityResult can tell its return apart from
         * other results.
         */
        private const val INSTALL_PERMISSION_REQUEST_CODE = 9001
        /**
         * Key under which provideFlutterEngine stores and looks up the shared engine in
         * FlutterEngineCache.
         */
        private const val ENGINE_ID = "main"

        /**
         * Forwards to the private per-channel handler so that code outside the instance can
         * dispatch a call for a given activity.
         */
        fun handlePlatformInfoChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) =
            activity.handlePlatformInfoCall(call, result)

        fun handleDeviceChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) =
            activity.handleDeviceCall(call, result)

        fun handleNativePlatformChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) =
            activity.handleNativePlatformCall(call, result)
    }

    /**
     * ANDROID_ID values, compared after uppercasing, that getSecureId reports as
     * ANDROID_ID_BLOCKED instead of returning them.
     */
    private val PRIVACY_BLOCKED_ANDROID_IDS = setOf("0000000000000000")
    /**
     * Matched in isLikelyEmulator against the uppercased ANDROID_ID; a match alone marks the
     * device as an emulator.
     */
    private val EMULATOR_ANDROID_IDS = setOf("9774D56D682E549C")

    /**
     * Runs with the engine from provideFlutterEngine; each channel gets its own
     * DeviceChannelHandler built from a distinct index and this activity.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        deviceSecurityChannel =
            DeviceInfoProvider(flutterEngine.dartExecutor.binaryMessenger, applicationContext)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PLATFORM_INFO_CHANNEL)
            .setMethodCallHandler(DeviceChannelHandler(0, this))

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DEVICE_CHANNEL)
            .setMethodCallHandler(DeviceChannelHandler(1, this))

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, NATIVE_PLATFORM_CHANNEL)
            .setMethodCallHandler(DeviceChannelHandler(2, this))
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Replies with the current permission state whatever resultCode says, so a user who backs
        // out without toggling gets false. The pending Result is cleared so it is answered only
        // once.
        if (requestCode == INSTALL_PERMISSION_REQUEST_CODE) {
            pendingInstallPermissionResult?.success(
                packageManager.canRequestPackageInstalls(),
            )
            pendingInstallPermissionResult = null
        }
    }

    /**
     * 使用进程单例 [FlutterEngineCache] 中的引擎；缓存中没有时创建、运行默认入口并放入缓存。
     */
    override fun provideFlutterEngine(context: Context): FlutterEngine {
        val cache = FlutterEngineCache.getInstance()
        val existing = cache[ENGINE_ID]
        // A cached engine already runs its Dart entrypoint, so it is returned as is and not
        // started again.
        if (existing != null) return existing

        // Built on the application context so the cached engine does not hold a reference to this
        // activity after it is destroyed.
        val engine = FlutterEngine(context.applicationContext)
        engine.dartExecutor.executeDartEntrypoint(
            DartExecutor.DartEntrypoint.createDefault(),
        )
        cache.put(ENGINE_ID, engine)
        return engine
    }

    /**
     * `provideFlutterEngine` 返回的是全局缓存引擎，不属于本 Activity；销毁 Activity 时不销毁引擎。
     */
    override fun shouldDestroyEngineWithHost(): Boolean = false

    /**
     * Any method name not listed gets notImplemented, which Dart sees as a MissingPluginException.
     */
    private fun handlePlatformInfoCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getFirstInstallTime" -> getFirstInstallTime(result)
            "getSecureId" -> getSecureId(result)
            else -> result.notImplemented()
        }
    }

    private fun handleDeviceCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getDeviceName" -> getDeviceName(result)
            "getTimeZone" -> getTimeZone(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Arguments are cast with as?, so a call with the wrong argument type reaches the worker as
     * null and gets that worker's INVALID_ARGS error instead of a ClassCastException.
     */
    private fun handleNativePlatformCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "requestInstallPermission" -> requestInstallPermission(result)
            "checkInstallPermission" -> checkInstallPermission(result)
            "openFile" -> openFile(call.arguments as? String, result)
            "shareFiles" -> shareFiles(call.arguments as? List<*>, result)
            "shareText" -> shareText(call.arguments as? String, result)
            "compressImage" -> compressImage(call.arguments as? Map<*, *>, result)
            "videoThumbnail" -> videoThumbnail(call.arguments as? Map<*, *>, result)
            "readFileFromDownloads" -> readFileFromDownloads(call.arguments as? String, result)
            "openDownloadsFile" -> openDownloadsFile(call.arguments as? String, result)
            "saveFileToDownloads" -> saveFileToDownloads(call.arguments as? Map<*, *>, result)
            "saveImageToGallery" -> saveImageToGallery(call.arguments as? Map<*, *>, result)
            "getApkChannelStamp" -> getApkChannelStamp(result)
            "getPackageName" -> result.success(packageName)
            else -> result.notImplemented()
        }
    }

    private fun checkInstallPermission(result: MethodChannel.Result) {
        result.success(packageManager.canRequestPackageInstalls())
    }

    /**
     * Writes PNG bytes to Pictures/RelyVPN through MediaStore and answers with fileName.
     * INVALID_ARGS is returned when either argument is missing or the bytes are not a ByteArray.
     */
    private fun saveImageToGallery(args: Map<*, *>?, result: MethodChannel.Result) {
        val fileName = args?.get("fileName") as? String
        val bytes = args?.get("bytes") as? ByteArray
        if (fileName == null || bytes == null) {
            result.error("INVALID_ARGS", "fileName and bytes required", null)
            return
        }
        // 插入成功后出错时需删除半成品条目
        var contentUri: Uri? = null
        try {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/RelyVPN")
                // IS_PENDING 1 keeps the entry hidden from other apps while its bytes are written;
                // it is reset to 0 only after a complete write.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val insertedUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            if (insertedUri == null) {
                result.error("INSERT_FAILED", "MediaStore insert returned null", null)
                return
            }
            contentUri = insertedUri

            // If no stream can be opened, the entry just inserted is deleted before the error is
            // returned, so no empty image is left behind.
            contentResolver.openOutputStream(insertedUri)?.use { it.write(bytes) }
                ?: run {
                    contentResolver.delete(insertedUri, null, null)
                    result.error("OPEN_STREAM_FAILED", "MediaStore output stream is null", null)
                    return
                }

            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            contentResolver.update(insertedUri, values, null, null)
            result.success(fileName)
        } catch (e: Exception) {
            // contentUri is non-null only once the insert succeeded, so the delete runs only for
            // an entry this call created.
            contentUri?.let { contentResolver.delete(it, null, null) }
            result.error("SAVE_ERROR", e.message, null)
        }
    }

    private fun getTimeZone(result: MethodChannel.Result) {
        try {
            // Answers with the zone ID string, for example "Europe/Berlin", not an offset.
            result.success(TimeZone.getDefault().id)
        } catch (e: Exception) {
            result.error("TIMEZONE_ERROR", "Failed to get timezone", e.toString())
        }
    }

    private fun getDeviceName(result: MethodChannel.Result) {
        try {
            // A user-set device name from global settings takes precedence, and the manufacturer
            // and model are used only when that name is null or empty.
            val deviceName = Settings.Global.getString(contentResolver, "device_name")
            if (!deviceName.isNullOrEmpty()) {
                result.success(deviceName)
                return
            }

            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // The check is case-sensitive. For example, MANUFACTURER "maker" with MODEL "X1" gives
            // "maker X1", then "Maker X1", while MODEL "maker X1" is used as is, since it already
            // contains the manufacturer.
            val fullName = if (model.contains(manufacturer)) {
                model
            } else {
                "$manufacturer $model"
            }

            result.success(fullName.capitalize())
        } catch (e: Exception) {
            result.error("DEVICE_NAME_ERROR", "Failed to get device name", e.toString())
        }
    }

    @Suppress("DEPRECATION")
    private fun getFirstInstallTime(result: MethodChannel.Result) {
        try {
            // Android 13 added the PackageInfoFlags overload, and older versions use the int-flag
            // form marked deprecated.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0L),
                )
            } else {
                packageManager.getPackageInfo(packageName, 0)
            }
            val firstInstallTime = packageInfo.firstInstallTime
            // firstInstallTime is milliseconds since the epoch; zero or a negative value is
            // reported as INVALID_TIMESTAMP rather than passed to Dart.
            if (firstInstallTime > 0) {
                result.success(firstInstallTime)
            } else {
                result.error("INVALID_TIMESTAMP", "Invalid first install timestamp", null)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            result.error("PACKAGE_NOT_FOUND", "Package info not found", e.toString())
        } catch (e: Exception) {
            result.error("UNAVAILABLE", "Failed to get first install time", e.toString())
        }
    }

    // Android ANDROID_ID 获取策略；异常明确失败，不返回伪造稳定身份。
    private fun getSecureId(result: MethodChannel.Result) {
        // The settings read runs on a daemon thread, and every branch posts its reply with
        // runOnUiThread because Flutter results are answered on the main thread.
        thread(start = true, isDaemon = true, name = "getSecureId") {
            try {
                @SuppressLint("HardwareIds")
                val sourceValue = Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.ANDROID_ID,
                )
                val displayValue = sourceValue?.uppercase(Locale.ROOT)
                // The emulator test runs first, so on an emulator the reply is
                // ANDROID_EMULATOR_UNSUPPORTED even if the ID is also null or blocked.
                if (isLikelyEmulator(displayValue)) {
                    runOnUiThread {
                        replyEmulatorUnsupported(result, displayValue)
                    }
                    return@thread
                }

                // Tested on the raw value; a null or empty ID is answered with ANDROID_ID_BLOCKED
                // and empty raw details.
                if (sourceValue.isNullOrEmpty()) {
                    runOnUiThread {
                        replyEmptyAndroidId(result)
                    }
                    return@thread
                }

                // displayValue is non-null at this point because sourceValue passed the empty
                // check, so the fallback to "" is never the value compared.
                val secureId = displayValue ?: ""
                if (secureId in PRIVACY_BLOCKED_ANDROID_IDS) {
                    runOnUiThread {
                        replyAndroidIdBlocked(result, secureId)
                    }
                    return@thread
                }

                runOnUiThread {
                    // On success Dart receives the uppercased ID, for example "abc123" becomes
                    // "ABC123".
                    replySecureId(result, secureId)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    replySecureIdError(result, e)
                }
            }
        }
    }

    private fun replySecureId(result: MethodChannel.Result, value: String?) {
        result.success(value)
    }

    private fun replySecureIdError(result: MethodChannel.Result, e: Exception) {
        result.error("SECURE_ID_ERROR", "Exception: ${e.message}", e.toString())
    }

    /**
     * The error details map carries the uppercased ID and the Build fields, each replaced by ""
     * when null, so Dart can log why the device was rejected.
     */
    private fun replyEmulatorUnsupported(result: MethodChannel.Result, value: String?) {
        result.error(
            "ANDROID_EMULATOR_UNSUPPORTED",
            "Android emulator is not supported",
            mapOf(
                "raw" to (value ?: ""),
                "manufacturer" to (Build.MANUFACTURER ?: ""),
                "brand" to (Build.BRAND ?: ""),
                "model" to (Build.MODEL ?: ""),
            ),
        )
    }

    /**
     * Uses the same error code as a privacy-blocked ID; Dart can tell the two apart only by the
     * message or by the empty raw value.
     */
    private fun replyEmptyAndroidId(result: MethodChannel.Result) {
        result.error(
            "ANDROID_ID_BLOCKED",
            "ANDROID_ID is empty",
            mapOf(
                "raw" to "",
                "manufacturer" to (Build.MANUFACTURER ?: ""),
                "brand" to (Build.BRAND ?: ""),
            ),
        )
    }

    private fun replyAndroidIdBlocked(result: MethodChannel.Result, value: String) {
        result.error(
            "ANDROID_ID_BLOCKED",
            "ANDROID_ID is blocked by privacy policy",
            mapOf(
                "raw" to value,
                "manufacturer" to (Build.MANUFACTURER ?: ""),
                "brand" to (Build.BRAND ?: ""),
            ),
        )
    }

    /**
     * A single matching clue is enough. All Build fields are lowercased with Locale.ROOT and null
     * fields become "", so no comparison sees a null.
     */
    private fun isLikelyEmulator(androidId: String?): Boolean {
        val fingerprint = Build.FINGERPRINT?.lowercase(Locale.ROOT).orEmpty()
        val model = Build.MODEL?.lowercase(Locale.ROOT).orEmpty()
        val manufacturer = Build.MANUFACTURER?.lowercase(Locale.ROOT).orEmpty()
        val brand = Build.BRAND?.lowercase(Locale.ROOT).orEmpty()
        val device = Build.DEVICE?.lowercase(Locale.ROOT).orEmpty()
        val product = Build.PRODUCT?.lowercase(Locale.ROOT).orEmpty()

        return androidId in EMULATOR_ANDROID_IDS ||
                fingerprint.startsWith("generic") ||
                fingerprint.startsWith("unknown") ||
                model.contains("google_sdk") ||
                model.contains("emulator") ||
                model.contains("android sdk built for x86") ||
                manufacturer.contains("genymotion") ||
                (brand == "generic" && device == "generic") ||
                product == "google_sdk"
    }

    /**
     * Upper-cases only the first character and keeps the rest, for example "maker x1" becomes
     * "Maker x1". Char.uppercase returns a String, so one character can become several.
     */
    private fun String.capitalize(): String {
        return if (isNotEmpty()) {
            this[0].uppercase(Locale.ROOT) + drop(1)
        } else {
            this
        }
    }

    /**
     * If the permission is already granted, the reply is true at once. Otherwise the Result is
     * parked and answered in onActivityResult after the settings screen for this package returns.
     */
    private fun requestInstallPermission(result: MethodChannel.Result) {
        if (packageManager.canRequestPackageInstalls()) {
            result.success(true)
            return
        }
        // A second request made before the first returns replaces the parked Result, and only the
        // latest one is answered.
        pendingInstallPermissionResult = result
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:$packageName"),
        )
        @Suppress("DEPRECATION")
        startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_CODE)
    }

    /**
     * 在 Downloads 目录创建或截断同名文本文件，内容为 UTF-8。
     */
    private fun saveFileToDownloads(args: Map<*, *>?, result: MethodChannel.Result) {
        val fileName = args?.get("fileName") as? String
        val content = args?.get("content") as? String
        if (fileName == null || content == null) {
            result.error("INVALID_ARGS", "fileName and content required", null)
            return
        }
        try {
            val existing = findFileInDownloads(fileName)
            if (existing != null) {
                contentResolver.openOutputStream(existing, "wt")?.use {
                    it.write(content.toByteArray(Charsets.UTF_8))
                }
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                val newUri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (newUri == null) {
                    result.error("INSERT_FAILED", "MediaStore insert returned null", null)
                    return
                }
                contentResolver.openOutputStream(newUri)?.use {
                    it.write(content.toByteArray(Charsets.UTF_8))
                }
            }
            result.success(fileName)
        } catch (e: Exception) {
            result.error("SAVE_ERROR", e.message, null)
        }
    }

    /**
     * Entries that are not strings are dropped silently; only when no string path remains is the
     * call rejected.
     */
    private fun shareFiles(paths: List<*>?, result: MethodChannel.Result) {
        val files = paths?.filterIsInstance<String>()?.map { File(it) }
        if (files.isNullOrEmpty()) {
            result.error("INVALID_ARGS", "Expected file paths", null)
            return
        }
        try {
            // FileProvider throws IllegalArgumentException for a file outside its configured
            // paths, and that exception surfaces here as SHARE_ERROR.
            val uris = ArrayList<Uri>(
                files.map { file ->
                    FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                },
            )
            val mimeTypes = files.map { file ->
                MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT))
                    ?: "*/*"
            }.distinct()

            val sendIntent = Intent().apply {
                type = mimeTypes.singleOrNull() ?: "*/*"
                // One file goes out as ACTION_SEND with a single stream, and several go out as
                // ACTION_SEND_MULTIPLE with a list; the read grant covers the stream URIs.
                if (uris.size == 1) {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_STREAM, uris.first())
                } else {
                    action = Intent.ACTION_SEND_MULTIPLE
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                }
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(sendIntent, null))
            // true only means the chooser was launched, not that the user shared anything.
            result.success(true)
        } catch (e: Exception) {
            result.error("SHARE_ERROR", e.message, null)
        }
    }

    private fun shareText(text: String?, result: MethodChannel.Result) {
        // An empty string is rejected just like null.
        if (text.isNullOrEmpty()) {
            result.error("INVALID_ARGS", "Expected text", null)
            return
        }
        try {
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            startActivity(Intent.createChooser(sendIntent, null))
            result.success(true)
        } catch (e: Exception) {
            result.error("SHARE_ERROR", e.message, null)
        }
    }

    /**
     * Decodes the image at path, shrinks it to fit maxWidth by maxHeight when both are positive,
     * and answers with JPEG bytes at quality, which defaults to 85.
     */
    private fun compressImage(args: Map<*, *>?, result: MethodChannel.Result) {
        val path = args?.get("path") as? String
        val quality = (args?.get("quality") as? Number)?.toInt() ?: 85
        val maxWidth = (args?.get("maxWidth") as? Number)?.toInt()
        val maxHeight = (args?.get("maxHeight") as? Number)?.toInt()
        if (path == null) {
            result.error("INVALID_ARGS", "Expected path", null)
            return
        }
        Thread {
            try {
                // A bounds-only decode reads the dimensions without allocating pixels, so the
                // sample size can be picked before the full decode.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, options)
                var sampleSize = 1
                var w = options.outWidth
                var h = options.outHeight
                if (maxWidth != null && maxHeight != null && maxWidth > 0 && maxHeight > 0) {
                    // Doubles the sample size until the decoded size is at most twice each bound.
                    // For example, 4000x3000 with bounds 1000x1000 stops at 2, giving 2000x1500.
                    while (w / sampleSize > maxWidth * 2 || h / sampleSize > maxHeight * 2) {
                        sampleSize *= 2
                    }
                }
                val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                val sampledBitmap = BitmapFactory.decodeFile(path, decodeOptions)
                    ?: throw Exception("Cannot decode image")
                val finalBitmap =
                    if (maxWidth != null && maxHeight != null && maxWidth > 0 && maxHeight > 0 &&
                        (sampledBitmap.width > maxWidth || sampledBitmap.height > maxHeight)
                    ) {
                        // The smaller ratio keeps the aspect ratio. For the 2000x1500 sample,
                        // min(0.5, 0.667) = 0.5 gives 1000x750.
                        val scale = minOf(
                            maxWidth.toFloat() / sampledBitmap.width,
                            maxHeight.toFloat() / sampledBitmap.height,
                        )
                        val newW = (sampledBitmap.width * scale).toInt()
                        val newH = (sampledBitmap.height * scale).toInt()
                        Bitmap.createScaledBitmap(sampledBitmap, newW, newH, true)
                    } else {
                        // Without both bounds, or when the sample already fits, the sampled bitmap
                        // is encoded unscaled.
                        sampledBitmap
                    }
                val output = ByteArrayOutputStream()
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
                runOnUiThread { replyCompressedImage(result, output) }
            } catch (e: Exception) {
                runOnUiThread { replyCompressError(result, e) }
            }
        }.start()
    }

    private fun replyCompressedImage(result: MethodChannel.Result, output: ByteArrayOutputStream) {
        result.success(output.toByteArray())
    }

    private fun replyCompressError(result: MethodChannel.Result, e: Exception) {
        result.error("COMPRESS_ERROR", e.message, null)
    }

    /**
     * Grabs the sync frame nearest the start of the video, fits it in a maxWidth square, which
     * defaults to 300, and answers with JPEG bytes at quality, which defaults to 70.
     */
    private fun videoThumbnail(args: Map<*, *>?, result: MethodChannel.Result) {
        val path = args?.get("path") as? String
        val maxWidth = (args?.get("maxWidth") as? Number)?.toInt() ?: 300
        val quality = (args?.get("quality") as? Number)?.toInt() ?: 70
        if (path == null) {
            result.error("INVALID_ARGS", "Expected path", null)
            return
        }
        Thread {
            try {
                val retriever = MediaMetadataRetriever()
                val frame = try {
                    retriever.setDataSource(path)
                    retriever.getFrameAtTime(
                        0,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    )
                } finally {
                    // Releasing in finally frees the retriever even when setDataSource throws;
                    // that exception then reaches the outer catch.
                    retriever.release()
                }
                // getFrameAtTime may return null without throwing, which is reported with its own
                // message.
                if (frame == null) {
                    runOnUiThread { replyThumbnailFailed(result) }
                    return@Thread
                }
                val scaled = scaleBitmap(frame, maxWidth)
                val output = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
                runOnUiThread { replyThumbnailBytes(result, output) }
            } catch (e: Exception) {
                runOnUiThread { replyThumbnailError(result, e) }
            }
        }.start()
    }

    private fun replyThumbnailBytes(result: MethodChannel.Result, output: ByteArrayOutputStream) {
        result.success(output.toByteArray())
    }

    private fun replyThumbnailFailed(result: MethodChannel.Result) {
        result.error("THUMBNAIL_ERROR", "Failed to extract frame", null)
    }

    private fun replyThumbnailError(result: MethodChannel.Result, e: Exception) {
        result.error("THUMBNAIL_ERROR", e.message, null)
    }

    /**
     * Bounds both sides by maxSize and keeps the aspect ratio. For example, 1920x1080 with 300
     * gives scale 0.15625 and 300x168, since the height is truncated.
     */
    private fun scaleBitmap(source: Bitmap, maxSize: Int): Bitmap {
        val w = source.width
        val h = source.height
        // Images already within the bound are returned as the same Bitmap instance, not a copy.
        if (w <= maxSize && h <= maxSize) return source
        val scale = minOf(maxSize.toFloat() / w, maxSize.toFloat() / h)
        val newW = (w * scale).toInt()
        val newH = (h * scale).toInt()
        return Bitmap.createScaledBitmap(source, newW, newH, true)
    }

    private fun openFile(path: String?, result: MethodChannel.Result) {
        if (path == null) {
            result.error("INVALID_ARGS", "Expected file path", null)
            return
        }
        try {
            val file = File(path)
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                file,
            )
            val mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT))
                ?: "*/*"
            val openIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // FLAG_ACTIVITY_NEW_TASK makes the viewer start in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(openIntent)
            // Dart receives a map with type "done" and an empty message, not a bare boolean.
            result.success(mapOf("type" to "done", "message" to ""))
        } catch (e: Exception) {
            result.error("OPEN_ERROR", e.message, null)
        }
    }

    /**
     * 读取已编译 APK 尾部 APK Signing Block 内渠道块的 payload 文本。
     * 任何一步校验不通过返回 null。
     */
    private fun getApkChannelStamp(result: MethodChannel.Result) {
        // Any I/O or format error becomes a null reply, so Dart cannot tell a failure from an APK
        // without a stamp.
        try {
            val stamp = readApkStamp(applicationInfo.sourceDir)
            result.success(stamp)
        } catch (e: Exception) {
            result.success(null)
        }
    }

    private fun readApkStamp(apkPath: String): String? {
        // use closes the file on every return path, including the early nulls.
        RandomAccessFile(apkPath, "r").use { raf ->
            return readApkStampFrom(raf)
        }
    }

    private fun readApkStampFrom(raf: RandomAccessFile): String? {
        val fileLen = raf.length()
        // Files shorter than 64 bytes cannot hold an EOCD record plus a signing block footer.
        if (fileLen < 64L) return null
        // ZIP EOCD 最多 65535 字节注释 + 22 字节主体
        val searchSize = minOf(fileLen, 22L + 65535L).toInt()
        val tail = ByteArray(searchSize)
        raf.seek(fileLen - searchSize)
        raf.readFully(tail)
        // 自尾向头定位 EOCD（magic 50 4B 05 06）
        var eocdPos = -1
        // Starts 22 bytes before the end because that is the smallest EOCD record, then scans
        // backward.
        var i = tail.size - 22
        while (i >= 0) {
            if (tail[i] == 0x50.toByte() && tail[i + 1] == 0x4B.toByte() &&
                tail[i + 2] == 0x05.toByte() && tail[i + 3] == 0x06.toByte()
            ) {
                val commentLen = readU16LE(tail, i + 20)
                // A match is accepted only if its comment length ends exactly at the end of the
                // file, which rejects the same four bytes appearing inside the comment.
                if (i + 22 + commentLen == tail.size) {
                    eocdPos = i
                    break
                }
            }
            i--
        }
        if (eocdPos < 0) return null
        // The EOCD field at offset 16 is the central directory offset; the signing block must end
        // right before it.
        val cdOffset = readU32LE(tail, eocdPos + 16)
        // At most 32 bytes before the directory cannot hold a footer and a size field, and an
        // offset past the end of the file is invalid.
        if (cdOffset <= 32L || cdOffset >= fileLen) return null
        // 末尾 24 字节 = APK Signing Block Footer（u64 size + 16 MAGIC）
        val footer = ByteArray(24)
        // The footer holds the second size copy in bytes 0 to 7 and the 16-byte magic in bytes 8
        // to 23, directly before the central directory.
        raf.seek(cdOffset - 24)
        raf.readFully(footer)
        val magic = String(footer, 8, 16, Charsets.US_ASCII)
        if (magic != "APK Sig Block 42") return null
        val blockSize = readU64LE(footer, 0)
        // A negative value from readU64LE fails the lower bound, and blockSize + 8 must fit before
        // cdOffset for the leading size field.
        if (blockSize < 24L || blockSize + 8L > cdOffset) return null
        // 整块 = [u64 size1][pairs...][u64 size2 = size1][MAGIC]（size1 不含首个 u64）
        val pairsLen = (blockSize - 24L).toInt()
        // The 4 MiB cap limits how much is allocated for a malformed size.
        if (pairsLen <= 0 || pairsLen > 4 * 1024 * 1024) return null
        val pairs = ByteArray(pairsLen)
        raf.seek(cdOffset - blockSize)
        raf.readFully(pairs)
        var p = 0
        // Each pair is a u64 length, then a u32 ID, then a value of length minus 4 bytes. For
        // example, length 10 holds a 6-byte value, and the next pair starts 18 bytes later.
        while (p + 12 <= pairs.size) {
            val pairLen = readU64LE(pairs, p)
            // A length under 4 cannot hold an ID, and a length running past the buffer ends the
            // scan; both return null instead of throwing.
            if (pairLen < 4L || p + 8 + pairLen > pairs.size) break
            val id = readU32LE(pairs, p + 8)
            // The first pair with this ID wins, and its value bytes are decoded as UTF-8 text.
            if (id == 0x52454C59L) {
                val valueLen = (pairLen - 4).toInt()
                return String(pairs, p + 12, valueLen, Charsets.UTF_8)
            }
            p += (8 + pairLen).toInt()
        }
        return null
    }

    /**
     * Little-endian: the first byte is the low byte. Masking with 0xFF stops a negative byte from
     * sign-extending.
     */
    private fun readU16LE(buf: ByteArray, off: Int): Int =
        (buf[off].toInt() and 0xFF) or ((buf[off + 1].toInt() and 0xFF) shl 8)

    /**
     * Built from the high byte down and returned as a Long, so values of 2^31 and above stay
     * positive.
     */
    private fun readU32LE(buf: ByteArray, off: Int): Long {
        var v = 0L
        for (i in 3 downTo 0) v = (v shl 8) or (buf[off + i].toLong() and 0xFFL)
        return v
    }

    /**
     * A value with the top bit set comes back negative, which is why callers compare against lower
     * bounds.
     */
    private fun readU64LE(buf: ByteArray, off: Int): Long {
        var v = 0L
        for (i in 7 downTo 0) v = (v shl 8) or (buf[off + i].toLong() and 0xFFL)
        return v
    }

    /**
     * 读取 Downloads 目录下 `fileName` 的 UTF-8 内容；找不到返回 null。
     */
    private fun readFileFromDownloads(fileName: String?, result: MethodChannel.Result) {
        // A missing file answers success(null), while a missing argument answers an error, so Dart
        // must treat null as "not found".
        if (fileName == null) {
            result.error("INVALID_ARGS", "fileName required", null)
            return
        }
        try {
            val uri = findFileInDownloads(fileName)
            if (uri == null) {
                result.success(null)
                return
            }
            // A null stream also yields null content, which looks the same to Dart as a missing
            // file.
            val content = contentResolver.openInputStream(uri)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
            result.success(content)
        } catch (e: Exception) {
            result.error("READ_ERROR", e.message, null)
        }
    }

    /**
     * 以 text/plain 用系统应用打开 Downloads 目录下的 `fileName`。
     */
    private fun openDownloadsFile(fileName: String?, result: MethodChannel.Result) {
        // Unlike readFileFromDownloads, a missing file here is the NOT_FOUND error, not a null
        // success.
        if (fileName == null) {
            result.error("INVALID_ARGS", "fileName required", null)
            return
        }
        try {
            val uri = findFileInDownloads(fileName)
            if (uri == null) {
                result.error("NOT_FOUND", "File not found in Downloads", null)
                return
            }
            val openIntent = Intent(Intent.ACTION_VIEW).apply {
                // The type is always text/plain whatever the file's name, matching what
                // saveFileToDownloads writes.
                setDataAndType(uri, "text/plain")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(openIntent)
            result.success(true)
        } catch (e: Exception) {
            result.error("OPEN_ERROR", e.message, null)
        }
    }

    /**
     * 在 Downloads.EXTERNAL_CONTENT_URI 中查找 DISPLAY_NAME == fileName 的条目，返回其 Content URI；
     * 未找到返回 null。
     */
    private fun findFileInDownloads(fileName: String): Uri? {
        // Only _ID is fetched; the URI is rebuilt from it, and only the first row counts when
        // several entries share the name.
        val projection = arrayOf(MediaStore.MediaColumns._ID)
        val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ?"
        val selectionArgs = arrayOf(fileName)
        contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
                return Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id.toString())
            }
        }
        // Reached when no row matches or when query returns null.
        return null
    }
}
