// Stand-in for io.flutter.plugins.GeneratedPluginRegistrant (Flutter engine; its Dart side is played by DoorPopStart/tests), for running under Robolectric.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** The app uses no Flutter plugins, so there is nothing to register. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
