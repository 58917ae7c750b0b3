// Stand-in for io.flutter.plugin.common.BinaryMessenger (Flutter engine; its Dart side is played by DoorPopStart/tests), for running under Robolectric.
package io.flutter.plugin.common;

/** A channel carrier. Values travel in-process; the only carrier here is DartExecutor. */
public interface BinaryMessenger {
}
