package tech.branolix.relyvpn.examples

import android.util.Base64
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import tech.branolix.relyvpn.AppTest
import java.io.File

/**
 * Starts the app as Android and Flutter would (Robolectric starts MainActivity) and plays the Dart side:
 * sends each call of the file named by -Dcalls (one a line: channel, method, JSON arguments; a JSON
 * string "base64:..." is a byte array) and prints every reply and every call to Dart, one JSON line each.
 */
class AppStart : AppTest() {
    private var dartCallsSeen = 0

    @Test
    fun run() {
        val file = File(System.getProperty("calls") ?: "examples/calls.txt")
        printCallsToDart()
        for (line in file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val parts = line.split(Regex("\\s+"), limit = 3)
            val arguments = parts.getOrNull(2)?.let { fromJson(JSONArray("[$it]").get(0)) }
            val reply = call(parts[0], parts[1], arguments)
            val out = JSONObject().put("channel", parts[0]).put("method", parts[1])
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
            printCallsToDart()
        }
    }

    private fun printCallsToDart() {
        val calls = messenger.callsToDart()
        for (c in calls.drop(dartCallsSeen)) {
            println(JSONObject().put("toDart", c.channel).put("method", c.call.method).put("arguments", toJson(c.call.arguments)))
        }
        dartCallsSeen = calls.size
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is String -> if (value.startsWith("base64:")) Base64.decode(value.substring(7), Base64.DEFAULT) else value
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        else -> value
    }

    private fun toJson(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is ByteArray -> "base64:" + Base64.encodeToString(value, Base64.NO_WRAP)
        is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), toJson(v)) } }
        is List<*> -> JSONArray(value.map { toJson(it) })
        else -> value
    }
}
