/*
 * Routes Flutter method-channel calls by a byte kind: kinds 0 to 2 forward to static MainActivity
 * handlers, and any other kind answers fingerprint and device-key queries itself. For
 * collectFingerprint it reads Build constants, the runtime, memory and storage statistics, locale
 * settings and FingerprintCollector helpers into a hardware list and a software list. It returns
 * both lists in one map with a platform tag, schema version and timestamp. The target must have
 * the type its kind expects, because each call casts it.
 */
package tech.branolix.relyvpn

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Locale
import java.util.TimeZone

import tech.branolix.relyvpn_kit.LeafDeviceKey

/**
 * Shared method channel handler; [kind] selects which channel it serves and
 * what [target] is (the activity for kinds 0 to 2, a [FingerprintCollector] otherwise).
 */
class DeviceChannelHandler(val kind: Byte, val target: Any) :
    MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any kind other than 0, 1 or 2, including negative bytes, falls through to the
        // fingerprint branch.
        when (kind.toInt()) {
            0 -> MainActivity.handlePlatformInfoChannelCall(target as MainActivity, call, result)
            1 -> MainActivity.handleDeviceChannelCall(target as MainActivity, call, result)
            2 -> MainActivity.handleNativePlatformChannelCall(target as MainActivity, call, result)
            else -> {
                // This cast sits outside the try below, so a target of another type throws from
                // onMethodCall instead of being reported as FP_ERROR.
                val collector = target as FingerprintCollector
                val context = collector.context
                when (call.method) {
                    "collectFingerprint" -> {
                        // Any exception while building the lists is reported once as FP_ERROR, and
                        // the features gathered so far are discarded.
                        try {
                            val hardware = ArrayList<Any?>()
                            val software = ArrayList<Any?>()
                            // The elvis fallbacks turn a null Build field into an empty string, so
                            // every string feature carries a non-null value.
                            hardware.add(FingerprintCollector.stringFeature("manufacturer", Build.MANUFACTURER ?: ""))
                            hardware.add(FingerprintCollector.stringFeature("brand", Build.BRAND ?: ""))
                            hardware.add(FingerprintCollector.stringFeature("model", Build.MODEL ?: ""))
                            hardware.add(FingerprintCollector.stringFeature("device", Build.DEVICE ?: ""))
                            hardware.add(FingerprintCollector.stringFeature("board", Build.BOARD ?: ""))
                            hardware.add(FingerprintCollector.stringFeature("hardware", Build.HARDWARE ?: ""))
                            // Build.SOC_MODEL exists only from API 31, so older devices omit this
                            // feature and the hardware list is one entry shorter.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                hardware.add(FingerprintCollector.stringFeature("soc_model", Build.SOC_MODEL ?: ""))
                            }
                            // The ABIs are joined in the order the platform lists them, for
                            // example "arm64-v8a,armeabi-v7a".
                            hardware.add(FingerprintCollector.stringFeature("abi_list", Build.SUPPORTED_ABIS.joinToString(",")))
                            hardware.add(
                                FingerprintCollector.stringFeature(
                                    "cpu_cores",
                                    Runtime.getRuntime().availableProcessors().toString()
                                )
                            )
                            // displayInfo's result is destructured by position, so its first three
                            // components must be width, height and density in that order.
                            val (width, height, densityDpi) = collector.displayInfo()
                            hardware.add(FingerprintCollector.stringFeature("display_resolution", "${width}x$height"))
                            hardware.add(FingerprintCollector.stringFeature("density_dpi", densityDpi.toString()))

                            // If the memory query fails, totalMem becomes 0, and the bucket below
                            // then reports "0".
                            val totalMem = try {
                                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                                val memInfo = ActivityManager.MemoryInfo()
                                activityManager.getMemoryInfo(memInfo)
                                memInfo.totalMem
                            } catch (e: Exception) { 0L }

                            // Round total RAM (GiB) to a common marketed size
                            val ramBucket = if (totalMem <= 0L) {
                                "0"
                            } else {
                                // 1.073741824E9 is 2^30, the number of bytes in a GiB; 5.6 GiB
                                // fails the 5.5 test and passes the 7.0 test, giving "6".
                                val gib = totalMem / 1.073741824E9
                                (when {
                                    // The cut points fall between marketed sizes, so a reading
                                    // somewhat below a round size still lands in that size's
                                    // bucket.
                                    gib < 2.5 -> 2
                                    gib < 3.5 -> 3
                                    gib < 5.5 -> 4
                                    gib < 7.0 -> 6
                                    gib < 10.0 -> 8
                                    gib < 14.0 -> 12
                                    gib < 20.0 -> 16
                                    gib < 28.0 -> 24
                                    else -> 32
                                }).toString()
                            }
                            hardware.add(FingerprintCollector.stringFeature("total_ram_bucket", ramBucket))
                            hardware.add(FingerprintCollector.listFeature("sensor_list", collector.sensorList()))
                            hardware.add(FingerprintCollector.listFeature("camera_list", collector.cameraList()))

                            // A failed StatFs read gives 0 bytes, so diskBucket keeps its initial
                            // "0".
                            val totalBytes = try {
                                StatFs(Environment.getDataDirectory().absolutePath).totalBytes
                            } catch (e: Exception) { 0L }

                            // Round total storage (GiB) to a common marketed size
                            var diskBucket = "0"
                            if (totalBytes > 0L) {
                                // Example: 110 GiB is not below 96 but is below 192, so the bucket
                                // is "128"; anything from 768 GiB up is "1024".
                                val gib = totalBytes / 1.073741824E9
                                diskBucket = when {
                                    gib < 24.0 -> "16"
                                    gib < 48.0 -> "32"
                                    gib < 96.0 -> "64"
                                    gib < 192.0 -> "128"
                                    gib < 384.0 -> "256"
                                    gib < 768.0 -> "512"
                                    else -> "1024"
                                }
                            }
                            hardware.add(FingerprintCollector.stringFeature("total_disk_bucket", diskBucket))

                            // Free space is reported as an exact byte count, not bucketed, and it
                            // comes from a second StatFs instance, separate from the total above.
                            val freeBytes = try {
                                StatFs(Environment.getDataDirectory().absolutePath).availableBytes
                            } catch (e: Exception) { 0L }
                            hardware.add(FingerprintCollector.stringFeature("free_disk_bytes", freeBytes.toString()))

                            software.add(FingerprintCollector.stringFeature("android_release", Build.VERSION.RELEASE ?: ""))
                            // toLanguageTag gives a BCP 47 tag such as "en-US".
                            software.add(FingerprintCollector.stringFeature("locale", Locale.getDefault().toLanguageTag()))
                            // The zone is reported by its ID, for example "Europe/Berlin", not as
                            // an offset.
                            software.add(FingerprintCollector.stringFeature("timezone", TimeZone.getDefault().id))
                            software.add(FingerprintCollector.listFeature("installed_apps", collector.installedApps()))
                            // A null setting becomes an empty string, so the feature is always
                            // present.
                            val keyboard = Settings.Secure.getString(context.contentResolver, "default_input_method")
                            software.add(FingerprintCollector.stringFeature("default_keyboard", keyboard ?: ""))

                            // The map uses the standard message codec types, so the ArrayLists and
                            // the Long timestamp pass to Dart as a list and an int.
                            result.success(mapOf(
                                "platform" to "android",
                                "schema_version" to 1,
                                "collected_at_ms" to System.currentTimeMillis(),
                                "hardware_features" to hardware,
                                "software_features" to software
                            ))
                        } catch (e: Exception) {
                            // The Exception's message can be null, and in that case the error is
                            // sent with a null message.
                            result.error("FP_ERROR", e.message, null)
                        }
                    }
                    "isDeviceKeyHardwareBacked" -> {
                        // This answer comes only from LeafDeviceKey and does not depend on the
                        // fingerprint collected above.
                        result.success(LeafDeviceKey.isHardwareBacked(context))
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
