/*
 * Boots MainActivity with fresh static state before each test, then drives the app's method
 * channels the way the Dart side would. Robolectric's activity set-up caches the engine under
 * "main", and messenger reads it from there. call sends a message, and await runs the main looper
 * until the reply arrives. hostStartsService plays the system's part for the VPN service, and
 * stopService destroys whatever instance is held.
 */
package tech.branolix.relyvpn

import android.os.Looper
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import tech.branolix.relyvpn.host.AndroidKeyStoreStandIn
import tech.branolix.relyvpn.host.ShadowProtectingVpnService
import tech.branolix.relyvpn.host.ShadowTunBuilder
import tech.branolix.relyvpn_kit.RelyVpnService

/** Starts MainActivity as Android does and calls its channels as the Dart side does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    var service: ServiceController<RelyVpnService>? = null
        private set
    val activity: MainActivity get() = controller.get()
    val messenger: BinaryMessenger
        get() = FlutterEngineCache.getInstance()["main"]!!.dartExecutor.binaryMessenger

    @Before
    fun startApp() {
        // Cleared first so the activity below creates and caches a new engine instead of reusing
        // one from an earlier test.
        FlutterEngineCache.getInstance().clear()
        // FileProvider keeps each authority's roots statically; this test's app has new folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // Robolectric resets only its own shadows; the host shadows' statics are reset here.
        ShadowProtectingVpnService.reset()
        ShadowTunBuilder.reset()
        // The device's keystore, which Robolectric lacks.
        AndroidKeyStoreStandIn.install()
        setUpHost()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Host set-up that must be in place before the activity starts. */
    open fun setUpHost() {}

    /** Destroying the VPN service stops its engine and waits for it. */
    @After
    fun stopService() {
        service?.destroy()
    }

    /** The host's part: the started service gets the intent, a new instance once the last one stopped itself. */
    fun hostStartsService() {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
        // An instance that stopped itself is destroyed and dropped, so a fresh one is built and
        // created; a running instance is reused and only gets another onStartCommand.
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
        service = (service ?: Robolectric.buildService(RelyVpnService::class.java, intent).create())
            .apply { get().onStartCommand(intent, 0, 1) }
    }

    fun call(channel: String, method: String, arguments: Any? = null): BinaryMessenger.Reply =
        await(messenger.send(channel, method, arguments))

    /**
     * Runs the main looper's queued work every 5 ms for up to 10 s until the reply is done, then
     * idles once more so work posted on the last pass also runs; a reply never done throws
     * IllegalStateException "no reply".
     */
    fun await(reply: BinaryMessenger.Reply): BinaryMessenger.Reply {
        val deadline = System.currentTimeMillis() + 10_000
        while (!reply.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        check(reply.done) { "no reply" }
        return reply
    }
}
