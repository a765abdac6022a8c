// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine (the Flutter embedding is not
// served): no Dart VM or renderer; a DartExecutor with its messenger, and the engine's plugins.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;
    private boolean destroyed;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(context.getApplicationContext(), dartExecutor.getBinaryMessenger());
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /**
     * Only the plugins are let go here; Flutter's destroy also releases its native engine.
     */
    public void destroy() {
        plugins.removeAll();
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
