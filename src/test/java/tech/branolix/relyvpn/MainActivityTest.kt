/*
 * Checks the host channel handlers of MainActivity against Robolectric shadows: platform info,
 * device name, install permission, file opening and sharing, image and video scaling, Downloads
 * and gallery storage, the APK channel stamp and the device-security fingerprint. Each test sets
 * shadow state, calls a channel, and asserts the reply value, its error code or the intent the
 * activity started. A reply that waits on another activity is sent with messenger.send and
 * finished with await once that activity's result is delivered.
 */
package tech.branolix.relyvpn

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

class MainActivityTest : AppTest() {
    private val info = "com.relyvpn.app/platform_info"
    private val native = "com.relyvpn.app/native_platform"
    private val packageManager get() = shadowOf(activity.packageManager)
    /**
     * The app's own mutable PackageInfo, so tests can change its install time and source APK path.
     */
    private val installed get() = packageManager.getInternalMutablePackageInfo(activity.packageName)
    private val fileProvider = "content://tech.branolix.relyvpn.fileprovider"

    /**
     * Consumes the next started activity, so each check sees only the intent the latest channel
     * call started.
     */
    private fun startedIntent() = shadowOf(activity).nextStartedActivity
    private fun Intent.chosen() = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    /** Width and height of the JPEG in a reply's bytes. */
    private fun jpegSize(bytes: Any?): Pair<Int, Int> {
        assertEquals(listOf(0xFF, 0xD8), (bytes as ByteArray).take(2).map { it.toInt() and 0xFF })
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.width to it.height }
    }

    @Test
    fun m1FirstInstallTime() {
        // An unset install time is rejected with INVALID_TIMESTAMP; once one is set, the reply is
        // that same epoch-millisecond Long.
        assertEquals("INVALID_TIMESTAMP", call(info, "getFirstInstallTime").errorCode)
        installed.firstInstallTime = 1_700_000_000_000
        assertEquals(1_700_000_000_000, call(info, "getFirstInstallTime").value)
    }

    @Test
    fun m2SecureId() {
        fun secureId(id: String) = Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, id)
            .let { call(info, "getSecureId") }
        // A valid ID comes back uppercased; the next two values are refused with
        // ANDROID_ID_BLOCKED.
        assertEquals("ABCDEF0123456789", secureId("abcdef0123456789").value)
        assertEquals("ANDROID_ID_BLOCKED", secureId("0000000000000000").errorCode)
        assertEquals("ANDROID_ID_BLOCKED", secureId("").errorCode)
        // Set last because it affects every later call: with this fingerprint even a valid ID is
        // refused as an emulator.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AE3A.240806.005/12228598:user/release-keys")
        assertEquals("ANDROID_EMULATOR_UNSUPPORTED", secureId("abcdef0123456789").errorCode)
    }

    @Test
    fun m3DeviceName() {
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-G991B")
        // A lowercase manufacturer is capitalized and put before the model: "samsung" and
        // "SM-G991B" give "Samsung SM-G991B".
        assertEquals("Samsung SM-G991B", call("rely_vpn/device", "getDeviceName").value)
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Google Pixel 7")
        // The model already starts with the manufacturer, so it is returned alone rather than as
        // "Google Google Pixel 7".
        assertEquals("Google Pixel 7", call("rely_vpn/device", "getDeviceName").value)
        Settings.Global.putString(activity.contentResolver, "device_name", "Kitchen phone")
        // A device_name global setting takes precedence over manufacturer and model.
        assertEquals("Kitchen phone", call("rely_vpn/device", "getDeviceName").value)
    }

    @Test
    fun m4InstallPermissionAfterTheSettingsPage() {
        assertEquals(false, call(native, "checkInstallPermission").value)
        // Sent without waiting, since the reply only comes after the settings page returns a
        // result.
        val reply = messenger.send(native, "requestInstallPermission", null)
        val settings = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(9001, settings.requestCode)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertEquals("package:tech.branolix.relyvpn", settings.intent.dataString)
        assertFalse(reply.done)
        packageManager.setCanRequestPackageInstalls(true)
        // The result code is CANCELED, yet the reply is true, so the handler answers from the
        // package manager's current permission and not from the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(true, await(reply).value)
        // With the permission already granted, the request replies at once without opening
        // settings again.
        assertEquals(true, call(native, "requestInstallPermission").value)
        assertEquals(true, call(native, "checkInstallPermission").value)
    }

    @Test
    fun m5OpenAndShareFiles() {
        val pdf = File(activity.cacheDir, "report.pdf").apply { writeText("%PDF") }
        val png = File(activity.filesDir, "logs/a.png").apply { parentFile!!.mkdirs(); writeText("png") }
        assertEquals(mapOf("type" to "done", "message" to ""), call(native, "openFile", pdf.path).value)
        val view = startedIntent()
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The content URI maps cacheDir to the provider's cache/ path and keeps the file name; the
        // MIME type comes from the extension.
        assertEquals("$fileProvider/cache/report.pdf", view.dataString)
        assertEquals("application/pdf", view.type)

        assertEquals(true, call(native, "shareFiles", listOf(pdf.path, png.path)).value)
        var send = startedIntent().apply { assertEquals(Intent.ACTION_CHOOSER, action) }.chosen()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals("*/*", send.type)
        assertEquals(
            listOf("$fileProvider/cache/report.pdf", "$fileProvider/files/logs/a.png"),
            send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.map { it.toString() },
        )
        call(native, "shareFiles", listOf(png.path))
        send = startedIntent().chosen()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        assertEquals("$fileProvider/files/logs/a.png", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())

        assertEquals(true, call(native, "shareText", "hello").value)
        send = startedIntent().chosen()
        assertEquals("text/plain", send.type)
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun m6CompressImageAndVideoThumbnail() {
        val photo = File(activity.cacheDir, "photo.png").apply { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", this) }
        val args = mapOf("path" to photo.path, "maxWidth" to 100, "maxHeight" to 100, "quality" to 80)
        // Scaling keeps the aspect ratio within both bounds: 400x300 with a 100x100 limit scales
        // by 0.25 to 100x75.
        assertEquals(100 to 75, jpegSize(call(native, "compressImage", args).value))

        ShadowMediaMetadataRetriever.addFrame("/sdcard/DCIM/clip.mp4", 0, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888))
        // With only maxWidth given, the 640x480 frame shrinks by a quarter to 160x120.
        assertEquals(160 to 120, jpegSize(call(native, "videoThumbnail", mapOf("path" to "/sdcard/DCIM/clip.mp4", "maxWidth" to 160)).value))
        // No frame is registered for this path, so the handler reports THUMBNAIL_ERROR.
        assertEquals("THUMBNAIL_ERROR", call(native, "videoThumbnail", mapOf("path" to "/sdcard/DCIM/none.mp4")).errorCode)
    }

    @Test
    fun m7DownloadsAndGallery() {
        MediaStoreStandIn.install()
        // Before any save, reading gives a null value while opening reports NOT_FOUND.
        assertNull(call(native, "readFileFromDownloads", "notes.txt").value)
        assertEquals("NOT_FOUND", call(native, "openDownloadsFile", "notes.txt").errorCode)
        assertEquals("notes.txt", call(native, "saveFileToDownloads", mapOf("fileName" to "notes.txt", "content" to "first line")).value)
        // A second save under the same name replaces the content, as both the read and the file
        // under Download show.
        call(native, "saveFileToDownloads", mapOf("fileName" to "notes.txt", "content" to "second"))
        assertEquals("second", call(native, "readFileFromDownloads", "notes.txt").value)
        assertEquals("second", File(Environment.getExternalStorageDirectory(), "Download/notes.txt").readText())
        assertEquals(true, call(native, "openDownloadsFile", "notes.txt").value)
        val view = startedIntent()
        assertEquals("content://media/external/downloads/1", view.dataString)
        assertEquals("text/plain", view.type)

        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)
        // The reply is the file name, and the bytes land under Pictures/RelyVPN.
        assertEquals("shot.png", call(native, "saveImageToGallery", mapOf("fileName" to "shot.png", "bytes" to png)).value)
        assertEquals(png.toList(), File(Environment.getExternalStorageDirectory(), "Pictures/RelyVPN/shot.png").readBytes().toList())
        activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            it.moveToFirst()
            // IS_PENDING is 0 once the save returns, so the image is no longer marked pending.
            assertEquals(0, it.getInt(it.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)))
        }
    }

    @Test
    fun m8ApkChannelStamp() {
        // With a pair under the second id, its value is read as the stamp; with only the first id
        // present, the reply is null.
        installed.applicationInfo!!.sourceDir = apk(0x7109871a to ByteArray(32), 0x52454C59 to "store-7".toByteArray()).path
        assertEquals("store-7", call(native, "getApkChannelStamp").value)
        installed.applicationInfo!!.sourceDir = apk(0x7109871a to ByteArray(32)).path
        assertNull(call(native, "getApkChannelStamp").value)
    }

    /** A zip whose central directory follows an APK Signing Block holding these id-value pairs. */
    private fun apk(vararg pairs: Pair<Int, ByteArray>): File {
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(1) }
        }.toByteArray()
        // With no archive comment, the end-of-central-directory record is the zip's last 22 bytes,
        // and the central directory's offset sits 16 bytes into it.
        val eocd = zip.size - 22
        val cd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16)
        // The size counts each pair as an 8-byte length, a 4-byte id and the value, plus 24 for
        // the trailing size and 16-byte magic, but not the leading size itself: one 32-byte value
        // gives 44 + 24 = 68, so the block takes 76 bytes.
        val size = pairs.sumOf { 12 + it.second.size } + 24L
        val block = ByteBuffer.allocate(8 + size.toInt()).order(ByteOrder.LITTLE_ENDIAN).putLong(size)
        for ((id, value) in pairs) block.putLong(4L + value.size).putInt(id).put(value)
        block.putLong(size).put("APK Sig Block 42".toByteArray())
        val out = ByteBuffer.allocate(zip.size + block.capacity()).order(ByteOrder.LITTLE_ENDIAN)
            .put(zip, 0, cd).put(block.array()).put(zip, cd, zip.size - cd)
        // The EOCD moved by the block's size, and its central-directory offset is raised by the
        // same amount so it points past the block.
        out.putInt(block.capacity() + eocd + 16, cd + block.capacity())
        return File(activity.cacheDir, "base.apk").apply { writeBytes(out.array()) }
    }

    @Test
    fun m9DeviceSecurity() {
        packageManager.installPackage(PackageInfo().apply { packageName = "org.telegram.messenger" })
        val fingerprint = call("com.relyvpn.app/device_security", "collectFingerprint").value as Map<*, *>
        assertEquals("android", fingerprint["platform"])
        assertEquals(1, fingerprint["schema_version"])
        // collected_at_ms must fall within the last 10 s of wall-clock time.
        assertTrue(System.currentTimeMillis() - fingerprint["collected_at_ms"] as Long in 0..10_000)
        val hardware = (fingerprint["hardware_features"] as List<*>).map { it as Map<*, *> }
        val software = (fingerprint["software_features"] as List<*>).map { it as Map<*, *> }
        assertEquals(
            "manufacturer brand model device board hardware soc_model abi_list cpu_cores display_resolution density_dpi " +
                "total_ram_bucket sensor_list camera_list total_disk_bucket free_disk_bytes",
            hardware.joinToString(" ") { it["name"] as String },
        )
        assertEquals("android_release locale timezone installed_apps default_keyboard", software.joinToString(" ") { it["name"] as String })
        val features = (hardware + software).associate { it["name"] to it["value"] }
        assertEquals("robolectric", features["model"])
        // installed_apps holds just the package installed above and not the host app.
        assertEquals(listOf("org.telegram.messenger"), features["installed_apps"])
        assertEquals(true, call("com.relyvpn.app/device_security", "isDeviceKeyHardwareBacked").value)
    }

    @Test
    fun missingArgumentsAreInvalidArgs() {
        // Every listed method given null arguments fails with INVALID_ARGS; the method name is the
        // assertion message, so a failure names the method.
        for (method in listOf(
            "openFile", "shareFiles", "shareText", "compressImage", "videoThumbnail",
            "readFileFromDownloads", "openDownloadsFile", "saveFileToDownloads", "saveImageToGallery",
        )) assertEquals(method, "INVALID_ARGS", call(native, method, null).errorCode)
    }
}
