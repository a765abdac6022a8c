/*
 * Drives the app under Robolectric from a script of channel calls and reports everything as JSON
 * lines on standard output. setUpHost seeds the install time and ANDROID_ID before the app starts.
 * run then reads the calls file, sends each call through the test messenger and hands the pending
 * reply to host. host pumps the main looper, answers activities started for a result and calls
 * hostStartsService each round, until the reply is in and the VPN state settles. Calls the app
 * made to Dart print after each reply, tracked by a running count so none prints twice.
 */
package tech.branolix.relyvpn.examples

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import tech.branolix.relyvpn.AppTest
import tech.branolix.relyvpn.MediaStoreStandIn
import tech.branolix.relyvpn_kit.DocumentsStandIn
import tech.branolix.relyvpn_kit.RelyVpnService
import tech.branolix.relyvpn_kit.VpnState
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlin.random.Random

/**
 * Starts the app as Android and Flutter would (Robolectric starts MainActivity) and plays the Dart side:
 * sends each call of the file named by -Dcalls (one a line: channel, method, JSON arguments; a JSON
 * string "base64:..." is a byte array; ${cacheDir} is the app's cache folder) and prints every reply and every call to Dart, one JSON line each.
 * It does the host's part and no more: the user agrees to what an activity started for a result asks (a
 * picked document is the calls file itself; a saved one is a new file), and the services the app starts run.
 */
class AppStart : AppTest() {
    /**
     * How many entries of messenger.callsToDart have already been printed; printCallsToDart prints
     * only those past this index.
     */
    private var dartCallsSeen = 0
    private lateinit var file: File
    private val documents by lazy { DocumentsStandIn.install() }

    override fun setUpHost() {
        MediaStoreStandIn.install()
        // What Android gives every installed app: its first install time and an ANDROID_ID.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = System.currentTimeMillis()
        // A fresh random 64-bit value each run, printed as exactly 16 lowercase hex digits; a
        // negative Long prints in two's complement, so -1 gives ffffffffffffffff.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))
    }

    @Test
    fun run() {
        // The same File is handed back whenever the app opens a document.
        file = File(System.getProperty("calls") ?: "examples/calls.txt")
        // Prints the calls the app made to Dart while starting, before any scripted call.
        printCallsToDart()
        // Lines are trimmed before the blank and # checks, and every ${cacheDir} becomes the
        // activity's cache path.
        val lines = file.readLines().map { it.trim().replace("\${cacheDir}", activity.cacheDir.path) }
        for (line in lines.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            // limit = 3 keeps JSON arguments whole even with spaces inside: "ch m {"a": 1}" splits
            // into ch, m and {"a": 1}. A line with only channel and method sends null arguments.
            val parts = line.split(Regex("\\s+"), limit = 3)
            // Wrapping the text in brackets lets JSONArray parse any JSON value, even a bare
            // string or number, which get(0) then takes out.
            val arguments = parts.getOrNull(2)?.let { fromJson(JSONArray("[$it]").get(0)) }
            val reply = host(messenger.send(parts[0], parts[1], arguments))
            val out = JSONObject().put("channel", parts[0]).put("method", parts[1])
            // Exactly one of notImplemented, error or success is written; error is chosen whenever
            // errorCode is non-null.
            when {
                reply.notImplemented -> out.put("notImplemented", true)
                reply.errorCode != null -> out.put(
                    "error",
                    JSONObject().put("code", reply.errorCode).put("message", reply.errorMessage)
                        .put("details", toJson(reply.errorDetails)),
                )
                else -> out.put("success", toJson(reply.value))
            }
            println(out)
            // Calls to Dart made while this call ran print after its reply line.
            printCallsToDart()
        }
    }

    /** Runs the main looper on the clock until the reply is in and the VPN is not between states. */
    private fun host(reply: BinaryMessenger.Reply): BinaryMessenger.Reply {
        // Wall-clock limit of 20 seconds; check throws IllegalStateException with "no reply" once
        // it passes.
        val deadline = System.currentTimeMillis() + 20_000
        do {
            check(System.currentTimeMillis() < deadline) { "no reply" }
            // Advances the paused main looper by 10 ms of its clock per round, so posted and
            // delayed tasks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            answerActivities()
            hostStartsService()
            // A real sleep lets background threads make progress between rounds.
            Thread.sleep(10)
        } while (!reply.done || RelyVpnService.currentState.let { it != VpnState.Connected && it != VpnState.Disconnected })
        // A last idle runs whatever the final round posted.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    private fun answerActivities() {
        // Returns at once when nothing was started for a result; at most one started activity is
        // answered per round.
        val started = shadowOf(activity).nextStartedActivityForResult ?: return
        val document = when (started.intent.action) {
            Intent.ACTION_OPEN_DOCUMENT -> file
            // A save gets an empty file with the requested title in a fresh temp directory; the !!
            // throws when EXTRA_TITLE is missing.
            Intent.ACTION_CREATE_DOCUMENT ->
                File(Files.createTempDirectory("saved").toFile(), started.intent.getStringExtra(Intent.EXTRA_TITLE)!!)
                    .apply { createNewFile() }
            else -> null
        }
        // Once the user agrees to the VPN, Android counts the app as prepared.
        if (started.requestCode == 24) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, document?.let { Intent().setData(documents.add(it)) })
    }

    private fun printCallsToDart() {
        val calls = messenger.callsToDart()
        for (c in calls.drop(dartCallsSeen)) {
            println(JSONObject().put("toDart", c.channel).put("method", c.call.method).put("arguments", toJson(c.call.arguments)))
        }
        // Sets the count to the full size so the next call skips these.
        dartCallsSeen = calls.size
    }

    /**
     * Turns parsed JSON into what the channel codec carries, recursively: JSON null to null,
     * objects to maps, arrays to lists, and "base64:" strings to byte arrays.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is String -> if (value.startsWith("base64:")) Base64.decode(value.substring(7), Base64.DEFAULT) else value
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        else -> value
    }

    /**
     * Inverse of fromJson for replies; NO_WRAP keeps each encoded byte array on one line, so every
     * printed record stays one JSON line.
     */
    private fun toJson(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is ByteArray -> "base64:" + Base64.encodeToString(value, Base64.NO_WRAP)
        is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), toJson(v)) } }
        is List<*> -> JSONArray(value.map { toJson(it) })
        else -> value
    }
}
