/*
 * Reads device facts on demand: display metrics, sensors, cameras and which known packages are
 * installed, each returned as plain values or strings. The companion builders wrap a value in a
 * name, type and value map for Dart. The list readers give an empty list when the system service
 * is missing, and cameraList also does so when any lookup fails.
 */
package tech.branolix.relyvpn

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/** The device facts behind collectFingerprint; each feature is a small map that Dart reads. */
class FingerprintCollector(val context: Context) {

    companion object {
        fun stringFeature(name: String, value: String): Map<String, Any?> =
            mapOf("name" to name, "type" to "string", "value" to value)

        fun listFeature(name: String, values: List<String>): Map<String, Any?> =
            mapOf("name" to name, "type" to "list", "value" to values)
    }

    /** Width, height and densityDpi of the display. */
    fun displayInfo(): Triple<Int, Int, Int> {
        val metrics = context.resources.displayMetrics
        return Triple(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
    }

    fun sensorList(): List<String> {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            ?: return emptyList()
        // Each sensor becomes "type:name": a sensor of type 1 named X gives "1:X".
        return sensorManager.getSensorList(Sensor.TYPE_ALL).map { "${it.type}:${it.name}" }
    }

    /** Camera ids with their facing: 0 front, 1 back, 2 external. */
    fun cameraList(): List<String> = try {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // A camera without a LENS_FACING value shows facing -1. Any exception, including a missing
        // camera service failing the cast, gives an empty list.
        cameraManager.cameraIdList.map { id ->
            val facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            "$id:${facing ?: -1}"
        }
    } catch (e: Exception) {
        emptyList()
    }

    /** The entries of [KnownAppPackages.packageNames] that are installed. */
    fun installedApps(): List<String> = KnownAppPackages.packageNames.filter { name ->
        try {
            // Only whether this throws matters; NameNotFoundException means not installed, and any
            // other exception propagates.
            context.packageManager.getPackageInfo(name, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
