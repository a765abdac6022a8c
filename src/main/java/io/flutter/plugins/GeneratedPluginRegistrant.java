/*
 * Adds the relyvpn_kit plugin to the engine's plugin registry. Any exception from constructing or
 * adding it is logged under TAG and swallowed, so the engine keeps starting without the plugin.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine, as the Flutter tool generates it; FlutterActivity
 * finds it by reflection.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new tech.branolix.relyvpn_kit.RelyVpnKitPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin relyvpn_kit, tech.branolix.relyvpn_kit.RelyVpnKitPlugin", e);
        }
    }
}
