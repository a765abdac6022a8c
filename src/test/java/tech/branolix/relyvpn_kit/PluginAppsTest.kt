/*
 * Checks that the plugin's getInstalledApps returns user apps, updated system apps and system
 * packages behind enabled input methods as appName/packageName maps, sorted by label without
 * regard to case.
 */
package tech.branolix.relyvpn_kit

import android.content.pm.ApplicationInfo
import android.content.pm.ApplicationInfo.FLAG_SYSTEM
import android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
import android.content.pm.PackageInfo
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tech.branolix.relyvpn.AppTest

private const val PLUGIN = "tech.branolix.relyvpn_kit/method"

class PluginAppsTest : AppTest() {
    @Test
    fun userAppsAndEnabledInputMethodsSortedByNameWithoutTheHostApp() {
        // Five packages: two user apps, a plain system app, an updated system app and a system app
        // that backs a keyboard.
        for ((pkg, label, flags) in listOf(
            Triple("com.b", "beta", 0), Triple("com.a", "Alpha", 0), Triple("com.sys", "System", FLAG_SYSTEM),
            Triple("com.upd", "Updated", FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP), Triple("com.ime", "Keyboard", FLAG_SYSTEM),
        )) shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().also { it.packageName = pkg; it.nonLocalizedLabel = label; it.flags = flags }
        })
        // An enabled input method whose package is gone is left out.
        shadowOf(activity.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(
            listOf(InputMethodInfo("com.ime", "com.ime.Ime", "Keyboard", null), InputMethodInfo("com.gone", "com.gone.Ime", "Gone", null)))
        // The plain system app is left out, and "beta" sorts between "Alpha" and "Keyboard", so
        // case does not decide the order.
        assertEquals(
            listOf("Alpha" to "com.a", "beta" to "com.b", "Keyboard" to "com.ime", "Updated" to "com.upd"),
            (call(PLUGIN, "getInstalledApps").value as List<*>).map { (it as Map<*, *>)["appName"] to it["packageName"] })
    }
}
