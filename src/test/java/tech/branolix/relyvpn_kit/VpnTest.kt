/*
 * Runs the VPN end to end from the Dart side. startVpn asks for permission, consent answers that
 * one request, and hostStartsService brings the service up. awaitState then polls the
 * onVpnStateChanged calls that the plugin sends to Dart until the last one matches. Packets
 * written to the shadow TUN's descriptor drive the byte counters, and the tile is driven by
 * clicking it and handing its intent to the activity. Where a case needs a state that the code
 * keeps in static fields, the test sets it by reflection.
 */
package tech.branolix.relyvpn_kit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import tech.branolix.relyvpn.AppTest
import tech.branolix.relyvpn.MainActivity
import tech.branolix.relyvpn.host.AndroidKeyStoreStandIn
import tech.branolix.relyvpn.host.ShadowProtectingVpnService
import tech.branolix.relyvpn.host.ShadowTunBuilder
import java.io.FileOutputStream
import java.security.Security
import java.time.Duration

class VpnTest : AppTest() {
    private val channel = "tech.branolix.relyvpn_kit/method"
    private val application get() = RuntimeEnvironment.getApplication()

    /** TUN hints: remote DNS (field 11), mode (12), direct ranges (13). */
    private val config = hint(11, "192.0.2.53") + hint(12, "rule") + hint(13, "198.51.100.0/24")
    private fun hint(field: Int, value: String) = byteArrayOf((field shl 3 or 2).toByte(), value.length.toByte()) + value.toByteArray()

    private fun callsToDart(method: String) = messenger.callsToDart().filter { it.call.method == method }.map { it.call.arguments }
    private fun states() = callsToDart("onVpnStateChanged").map { it as Map<*, *> }

    /**
     * Polls the condition for up to 10 seconds. Each round idles the main looper so posted work
     * runs, and sleeps 5 ms so background threads can move on. On timeout, check throws with the
     * current value of what.
     */
    private fun eventually(what: () -> Any?, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "still ${what()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Waits for the last published state to be [state] with [errorType] (none when null). */
    private fun awaitState(state: String, errorType: String? = null): Map<*, *> {
        // Only the last published state counts. A null errorType matches a map with no errorType
        // entry, since a missing key reads as null.
        eventually(::states) { states().lastOrNull()?.let { it["state"] == state && it["errorType"] == errorType } == true }
        return states().last()
    }

    /** The user's answer to the one VPN permission request (code 24); with consent Android counts the app as prepared. */
    private fun consent(resultCode: Int, systemPrepared: Boolean = resultCode == Activity.RESULT_OK) {
        // Pops every activity started for a result and keeps the one with request code 24; single
        // fails the test when there are none or several.
        val asked = generateSequence { shadowOf(activity).nextStartedActivityForResult }.filter { it.requestCode == 24 }.single()
        // A null prepare result makes VpnService.prepare report the app as already prepared.
        if (systemPrepared) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(asked.intent, resultCode, null)
    }

    private fun startVpn(consented: Boolean = true) {
        assertEquals(true, call(channel, "startVpn", mapOf("configData" to config, "tunConfig" to "{}")).value)
        if (consented) consent(Activity.RESULT_OK)
        hostStartsService()
    }

    private fun stopVpn() {
        assertEquals(true, call(channel, "stopVpn").value)
        hostStartsService()
        awaitState("Disconnected", "ServiceStopRequest")
    }

    /** Apps send packets into the TUN; the engine echoes them, so download and upload both grow. */
    private fun sendPacketAndAwaitTotals(size: Int) {
        FileOutputStream(ShadowTunBuilder.network().fileDescriptor).write(ByteArray(size))
        val totals = mapOf("download" to size.toLong(), "upload" to size.toLong())
        eventually({ call(channel, "getTotalBytes").value }) { call(channel, "getTotalBytes").value == totals }
    }

    private fun tileIntent(): Intent {
        // The click's intent is read from the application's shadow and must carry
        // EXTRA_CONNECT_FROM_TILE set to true.
        Robolectric.buildService(RelyVpnTileService::class.java).create().get().onClick()
        return shadowOf(application).nextStartedActivity
            .also { assertTrue(it.getBooleanExtra(RelyVpnKitPlugin.EXTRA_CONNECT_FROM_TILE, false)) }
    }

    @Test
    fun v1StartVpn() {
        startVpn()
        val connected = awaitState("Connected")
        assertTrue(connected.toString(), (connected["httpProxyPort"] as Int) > 0 && (connected["socksProxyPort"] as Int) > 0)
        assertTrue((connected["transportConnectMs"] as Long) >= 0)
        assertTrue(callsToDart("onSetupProgress").containsAll(listOf("permission", "tun", "device_key", "engine")))
    }

    @Test
    fun startVpnRefusedAndTileSkipped() {
        // Without configData the call fails at once with INVALID_CONFIG and makes no permission
        // request.
        assertEquals("INVALID_CONFIG", call(channel, "startVpn", mapOf("tunConfig" to "{}")).errorCode)
        // The checks below show the tile was skipped: no service was started and the state stayed
        // Disconnected.
        controller.newIntent(tileIntent()) // no cached config yet
        assertEquals(VpnState.Disconnected, RelyVpnService.currentState)
        assertNull(shadowOf(application).nextStartedService)
        // The state is Connecting as soon as startVpn returns, before the user answers.
        call(channel, "startVpn", mapOf("configData" to config, "tunConfig" to "{}"))
        assertEquals(VpnState.Connecting, RelyVpnService.currentState)
        controller.newIntent(tileIntent()) // already connecting
        // Refusing consent ends in Disconnected with VpnPermissionDenied, and neither the tile
        // intents nor this attempt started the service.
        consent(Activity.RESULT_CANCELED)
        awaitState("Disconnected", "VpnPermissionDenied")
        assertNull(shadowOf(application).nextStartedService)
    }

    @Test
    fun v2StopVpnKeepsLastSessionTotals() {
        startVpn()
        awaitState("Connected")
        sendPacketAndAwaitTotals(60)
        stopVpn()
        assertTrue(states().any { it["state"] == "Disconnecting" })
        assertNull(RelyVpnService.getInstance())
        // Totals survive the stop at the 60 bytes sent each way, while speed drops to zero.
        assertEquals(mapOf("download" to 60L, "upload" to 60L), call(channel, "getTotalBytes").value)
        assertEquals(mapOf("download" to 0L, "upload" to 0L), call(channel, "getSpeed").value)
    }

    @Test
    fun v3SetClusterEnabled() {
        startVpn()
        awaitState("Connected")
        assertEquals(true, call(channel, "setClusterEnabled", mapOf("enabled" to true)).value)
        assertEquals(listOf(mapOf("type" to "cluster_mode", "detail" to "enabled")), callsToDart("onVpnNotice"))
    }

    @Test
    fun v4TotalsAndSpeed() {
        startVpn()
        awaitState("Connected")
        sendPacketAndAwaitTotals(100)
        // After the main looper clock moves on by one second, the expected speed equals the 100
        // bytes sent each way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(mapOf("download" to 100L, "upload" to 100L), call(channel, "getSpeed").value)
    }

    @Test
    fun v5TileConnectsFromCachedConfig() {
        startVpn()
        awaitState("Connected")
        stopVpn()
        // No consent is answered here: the tile reconnects with the config cached by the first
        // startVpn, and the app was already marked prepared by the earlier consent.
        controller.newIntent(tileIntent())
        hostStartsService()
        awaitState("Connected")
    }

    @Test
    fun v6EngineCallbacks() {
        startVpn()
        awaitState("Connected")
        val tun = ShadowTunBuilder.config()
        assertEquals(listOf("10.42.100.1"), tun.dnsServers)
        // Route type 9 marks the direct range from field 13, while the default route and the DNS
        // route have type 1.
        assertTrue(tun.routes.toString(), tun.routes.map { "${it.destination} ${it.type}" }
            .containsAll(listOf("0.0.0.0/0 1", "192.0.2.53/32 1", "198.51.100.0/24 9")))
        assertTrue(callsToDart("onSetupProgress").containsAll(listOf("inbounds", "transport")))
        assertEquals(listOf(mapOf("kind" to "tcp", "fallbackMs" to 0L)), callsToDart("onDataTransportEvent"))
        eventually(ShadowProtectingVpnService::protectedSockets) { ShadowProtectingVpnService.protectedSockets().size == 1 }
        // The engine had the app sign with the keystore's key (it fails to start when no signature comes).
        assertEquals("hardware", pinnedKeySource())
    }

    @Test
    fun deviceWithoutKeystoreConnectsOnAPinnedSoftwareKey() {
        // The keystore provider is removed, and the cached hardware key is cleared by reflection
        // so that an earlier test's value is not reused. Only a software key can then be made.
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        LeafDeviceKey::class.java.getDeclaredField("cachedHardwareKeySpkiBase64").apply { isAccessible = true }.set(null, null)
        startVpn()
        awaitState("Connected")
        assertEquals("software", pinnedKeySource())
        // The provider comes back, yet the device key still reports that it is not hardware
        // backed, following the pinned software source.
        AndroidKeyStoreStandIn.install()
        assertEquals(false, call("com.relyvpn.app/device_security", "isDeviceKeyHardwareBacked").value)
    }

    private fun pinnedKeySource() =
        application.getSharedPreferences("rely_leaf_device_key", Context.MODE_PRIVATE).getString("pinned_source", null)

    @Test
    fun v7EngineLibraryMissing() {
        val loadError = RelyVpnService::class.java.getDeclaredField("nativeLibLoadError").apply { isAccessible = true }
        loadError.set(null, UnsatisfiedLinkError("no leaf_engine in java.library.path"))
        try {
            // Clearing the cache and building a new MainActivity starts the plugin afresh, so it
            // reports the load error to Dart at start-up.
            FlutterEngineCache.getInstance().clear()
            controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val pushed = callsToDart("onNativeLibLoadError").single() as Map<*, *>
            assertEquals("UnsatisfiedLinkError", pushed["type"])
            startVpn()
            awaitState("Disconnected", "LeafStartFailed")
        } finally {
            // This is reset even when the test fails, because the field is static and later tests
            // in the process would otherwise fail to start the engine.
            loadError.set(null, null)
        }
    }

    @Test
    fun tunRefusedBySystem() {
        startVpn(consented = false)
        // Consent is granted, but prepare still reports the app as unprepared, and the expected
        // outcome is TunEstablishFailed.
        consent(Activity.RESULT_OK, systemPrepared = false)
        hostStartsService()
        awaitState("Disconnected", "TunEstablishFailed")
    }

    @Test
    fun revokedBySystem() {
        startVpn()
        awaitState("Connected")
        service!!.get().onRevoke()
        awaitState("Disconnected", "RevokedBySystem")
    }
}
