/*
 * Adapts an ActivityPluginBinding into a function that registers each permission-result listener
 * passed to it on that binding.
 */
package unnamed

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry

class AddPermissionListenerRef(
    val binding: ActivityPluginBinding
) : (PluginRegistry.RequestPermissionsResultListener) -> Unit {
    override fun invoke(p1: PluginRegistry.RequestPermissionsResultListener) {
        binding.addRequestPermissionsResultListener(p1)
    }
}
