// Stand-in for io.flutter.plugin.common.MessageCodec (Flutter engine; its Dart side is played by DoorPopStart/tests), for running under Robolectric.
package io.flutter.plugin.common;

/** Values are carried in-process, so a codec only marks what a channel or factory would use. */
public interface MessageCodec<T> {
}
