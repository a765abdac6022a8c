/*
 * Calls the plugin's method channel as Dart would and checks what each call does on Android: the
 * device guide map, the settings activities started from the attached activity, and the
 * onScreenOff calls sent back to Dart. Each started intent is popped from the activity's shadow
 * right after the call that started it, so the checks follow the order of the calls.
 */
package tech.branolix.relyvpn_kit

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import tech.branolix.relyvpn.AppTest

private const val PLUGIN = "tech.branolix.relyvpn_kit/method"

class PluginSettingsTest : AppTest() {
    @Test
    fun settingsIntentsStartWhileAnActivityIsAttached() {
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setBrand("Redmi")
        ShadowBuild.setModel("Note 12")
        // The expected map has manufacturer and brand lowercased ("Xiaomi" becomes "xiaomi"),
        // while the model keeps "Note 12" as it was set.
        assertEquals(
            mapOf("manufacturer" to "xiaomi", "brand" to "redmi", "model" to "Note 12", "isBatteryExempt" to false, "needsBatteryGuide" to true),
            call(PLUGIN, "getAndroidDeviceGuideInfo").value)

        assertEquals(true, call(PLUGIN, "requestBatteryOptimization").value)
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:tech.branolix.relyvpn", battery.dataString)
        // Wireless settings stand in for a missing VPN settings page.
        assertEquals(true, call(PLUGIN, "openVpnSettings").value)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Once the shadow package manager resolves android.net.vpn.SETTINGS, the same call opens
        // that page instead of the wireless settings.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent("android.net.vpn.SETTINGS"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Vpn" } })
        assertEquals(true, call(PLUGIN, "openVpnSettings").value)
        assertEquals("android.net.vpn.SETTINGS", shadowOf(activity).nextStartedActivity.action)

        // Destroying without a configuration change detaches the plugin from the activity, so both
        // calls then answer false and start nothing.
        controller.pause().stop().destroy()
        assertEquals(false, call(PLUGIN, "requestBatteryOptimization").value)
        assertEquals(false, call(PLUGIN, "openVpnSettings").value)
    }

    @Test
    fun screenOffReachesDartOnceAndNotAfterDetach() {
        // A rotation: Flutter detaches the plugin for the configuration change and reattaches it to the new activity.
        controller.recreate()
        assertEquals(true, call(PLUGIN, "openVpnSettings").value)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val app = activity.application
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Broadcasts are delivered on the main looper, so it is idled before the next step.
        shadowOf(Looper.getMainLooper()).idle()
        controller.pause().stop().destroy()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        // Only the broadcast sent while attached reaches Dart, exactly once, with true as its
        // argument.
        assertEquals(listOf(true), messenger.callsToDart().filter { it.call.method == "onScreenOff" }.map { it.call.arguments })
    }
}
