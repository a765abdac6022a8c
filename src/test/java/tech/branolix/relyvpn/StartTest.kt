/*
 * Checks that MainActivity runs on the engine cached under "main" with handlers on its four
 * channels, and that destroying the activity leaves that cached engine alive.
 */
package tech.branolix.relyvpn

import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone

class StartTest : AppTest() {
    @Test
    fun startsOnTheCachedEngineWithItsFourChannels() {
        assertSame(FlutterEngineCache.getInstance()["main"], activity.flutterEngine)
        for (channel in listOf(
            "com.relyvpn.app/platform_info", "rely_vpn/device",
            "com.relyvpn.app/native_platform", "com.relyvpn.app/device_security",
        )) assertTrue(channel, messenger.hasHandler(channel))
        // getTimeZone reports the JVM's default zone ID.
        assertEquals(TimeZone.getDefault().id, call("rely_vpn/device", "getTimeZone").value)
        assertEquals("tech.branolix.relyvpn", call("com.relyvpn.app/native_platform", "getPackageName").value)
        // A method the handler does not know comes back as not implemented.
        assertTrue(call("rely_vpn/device", "nope").notImplemented)
        controller.pause().stop().destroy()
        assertTrue(!FlutterEngineCache.getInstance()["main"]!!.isDestroyed)
    }
}
