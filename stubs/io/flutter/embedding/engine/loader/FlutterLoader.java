// Stand-in for io.flutter.embedding.engine.loader.FlutterLoader (Flutter engine; its Dart side is played by DoorPopStart/tests), for running under Robolectric.
package io.flutter.embedding.engine.loader;

import android.content.Context;

/** Nothing to load: the Dart side is played in-process. */
public final class FlutterLoader {
    public void startInitialization(Context applicationContext) {
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
    }
}
