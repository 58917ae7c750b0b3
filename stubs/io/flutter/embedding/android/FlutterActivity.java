// Stand-in for io.flutter.embedding.android.FlutterActivity (Flutter engine; its Dart side is played by DoorPopStart/tests), for running under Robolectric.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

/**
 * Sets up an engine (provided or its own), configures it, runs Dart and shows a plain FrameLayout
 * in which the engine's platform views are embedded. Dart's SystemNavigator.pop on "flutter/platform"
 * reaches popSystemNavigator().
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private boolean ownsEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
            ownsEngine = true;
        }
        configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor(), "flutter/platform").setMethodCallHandler((call, result) -> {
            if ("SystemNavigator.pop".equals(call.method)) {
                popSystemNavigator();
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
        flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        FrameLayout content = new FrameLayout(this);
        setContentView(content);
        flutterEngine.getPlatformViewsController().attachToView(content);
        // Runs once the content is attached to its window, i.e. when the first frame would show.
        content.post(this::onFlutterUiDisplayed);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flutterEngine.getPlatformViewsController().detachFromView();
        if (ownsEngine) flutterEngine.destroy();
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void onFlutterUiDisplayed() {
    }

    /** Dart asked to leave its root route; returns whether it was handled (default: finish()). */
    public boolean popSystemNavigator() {
        finish();
        return true;
    }
}
