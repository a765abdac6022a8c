/*
 * Drives the plugin's pickFile and saveFile through the system document picker. Each call starts
 * an activity for a result, answer plays the user's choice, and await collects the reply.
 * Documents live as files under filesDir/docs and are offered by content URI through
 * DocumentsStandIn.
 */
package tech.branolix.relyvpn_kit

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tech.branolix.relyvpn.AppTest
import java.io.ByteArrayOutputStream
import java.io.File

private const val PLUGIN = "tech.branolix.relyvpn_kit/method"

class PluginFilesTest : AppTest() {
    private val documents by lazy { DocumentsStandIn.install() }

    /** A document that the system picker offers, named only by its content URI. */
    private fun document(name: String, bytes: ByteArray): Uri =
        documents.add(File(activity.filesDir, "docs/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) })

    /** The user's answer in the system picker started for a result. */
    private fun answer(action: String, resultCode: Int, uri: Uri? = null) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        // A null uri gives a result intent with no data.
        shadowOf(activity).receiveResult(started.intent, resultCode, Intent().setData(uri))
    }

    @Test
    fun pickCopiesTheDocumentIntoTheCacheUnderItsDisplayName() {
        val pick = messenger.send(PLUGIN, "pickFile", null)
        // While one pick is pending, a second is refused at once with ALREADY_PICKING.
        assertEquals("ALREADY_PICKING", call(PLUGIN, "pickFile").errorCode)
        answer(Intent.ACTION_OPEN_DOCUMENT, RESULT_OK, document("Report 1.txt", "hello".toByteArray()))
        val picked = await(pick).value as Map<*, *>
        assertEquals("Report 1.txt", picked["name"])
        val copy = File(picked["path"] as String)
        // The copy sits directly in cacheDir and keeps the display name.
        assertEquals(activity.cacheDir, copy.parentFile)
        assertEquals("hello", copy.readText())

        // A HEIC/HEIF pick that the host decodes comes back as a JPEG.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val heic = messenger.send(PLUGIN, "pickFile", null)
        answer(Intent.ACTION_OPEN_DOCUMENT, RESULT_OK, document("IMG_01.heic", png.toByteArray()))
        val jpeg = await(heic).value as Map<*, *>
        // The extension becomes .jpg and the bytes start with the JPEG header, even though the
        // document held PNG bytes.
        assertEquals("IMG_01.jpg", jpeg["name"])
        assertEquals(listOf(0xFF, 0xD8), File(jpeg["path"] as String).readBytes().take(2).map { it.toInt() and 0xFF })

        val cancelled = messenger.send(PLUGIN, "pickFile", null)
        answer(Intent.ACTION_OPEN_DOCUMENT, RESULT_CANCELED)
        // Cancelling the picker replies null.
        assertNull(await(cancelled).value)
    }

    @Test
    fun saveWritesOverALongerDocumentAndLeavesNoneOfItsTail() {
        val source = File(activity.cacheDir, "export.txt").apply { writeText("new") }
        val old = document("old.txt", "a much longer old text".toByteArray())
        val args = mapOf("sourceFilePath" to source.path, "suggestedName" to "export.txt")
        val save = messenger.send(PLUGIN, "saveFile", args)
        answer(Intent.ACTION_CREATE_DOCUMENT, RESULT_OK, old)
        assertEquals(old.toString(), await(save).value)
        // The 22-character old text is replaced by "new" with none of its tail left, and the reply
        // is the document's URI string.
        assertEquals("new", File(activity.filesDir, "docs/old.txt").readText())

        val cancelled = messenger.send(PLUGIN, "saveFile", args)
        answer(Intent.ACTION_CREATE_DOCUMENT, RESULT_CANCELED)
        assertNull(await(cancelled).value)
        // A missing sourceFilePath fails at once with INVALID_ARGS, and a path to no file fails
        // with SRC_NOT_FOUND.
        assertEquals("INVALID_ARGS", call(PLUGIN, "saveFile", mapOf("suggestedName" to "x")).errorCode)
        assertEquals("SRC_NOT_FOUND", call(PLUGIN, "saveFile", mapOf("sourceFilePath" to source.path + ".gone")).errorCode)
    }
}
