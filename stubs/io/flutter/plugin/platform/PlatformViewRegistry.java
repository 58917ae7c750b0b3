// Stand-in for io.flutter.plugin.platform.PlatformViewRegistry (Flutter engine; its Dart side is played by DoorPopStart/tests), for running under Robolectric.
package io.flutter.plugin.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

    /** @throws IllegalStateException when viewTypeId already has a factory on this engine */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.putIfAbsent(viewTypeId, factory) != null) {
            throw new IllegalStateException("A factory is already registered for " + viewTypeId);
        }
        return true;
    }

    PlatformViewFactory factory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
