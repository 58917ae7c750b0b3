// Stand-in for io.flutter.plugin.common.StandardMessageCodec (Flutter engine; its Dart side is played by DoorPopStart/tests), for running under Robolectric.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
