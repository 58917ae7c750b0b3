// Stand-in for io.flutter.embedding.engine.FlutterEngine (Flutter engine; its Dart side is played by DoorPopStart/tests), for running under Robolectric.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterEngine {
    private static final List<FlutterEngine> live = new CopyOnWriteArrayList<>();

    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController;

    public FlutterEngine(Context context) {
        platformViewsController = new PlatformViewsController(context.getApplicationContext());
        live.add(this);
    }

    /** The Dart side's engine: the newest one that runs Dart and is not destroyed, or null. */
    public static FlutterEngine dartEngine() {
        for (int i = live.size() - 1; i >= 0; i--) {
            FlutterEngine engine = live.get(i);
            if (engine.dartExecutor.isExecutingDart()) return engine;
        }
        return null;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /** Its channels stop answering and its platform views are disposed. */
    public void destroy() {
        live.remove(this);
        dartExecutor.destroy();
        platformViewsController.disposeAll();
    }
}
