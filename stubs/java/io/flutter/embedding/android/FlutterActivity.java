// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity (the Flutter embedding is not
// served). It does the host's part of the real one and draws nothing: takes its engine from
// provideFlutterEngine (or makes one), runs configureFlutterEngine, which registers the generated plugins
// by reflection as Flutter does, attaches the engine's ActivityAware plugins, hands activity results,
// new intents and permission results on to them, and honours shouldDestroyEngineWithHost. An activity
// destroyed for a configuration change (isChangingConfigurations) detaches the plugins for configuration
// changes, and the next activity on the engine reattaches them, as Flutter does.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterActivity extends Activity {
    private static final String TAG = "FlutterActivity";
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
            flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        }
        configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this);
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "GeneratedPluginRegistrant not found; no plugins registered");
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "GeneratedPluginRegistrant.registerWith failed", e);
        }
    }

    /**
     * Always true here, so an engine returned by provideFlutterEngine is destroyed with the
     * activity. Flutter keeps an engine that the host provided or took from the cache.
     */
    public boolean shouldDestroyEngineWithHost() {
        return true;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityPluginBinding binding = flutterEngine.getPlugins().activityBinding();
        if (binding != null) binding.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ActivityPluginBinding binding = flutterEngine.getPlugins().activityBinding();
        if (binding != null) binding.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivityPluginBinding binding = flutterEngine.getPlugins().activityBinding();
        if (binding != null) binding.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        if (isChangingConfigurations()) flutterEngine.getPlugins().detachFromActivityForConfigChanges();
        else flutterEngine.getPlugins().detachFromActivity();
        if (shouldDestroyEngineWithHost()) flutterEngine.destroy();
        super.onDestroy();
    }
}
