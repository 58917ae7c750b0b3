// Stand-in for io.flutter.plugin.common.MethodChannel (Flutter engine; its Dart side is played by DoorPopStart/tests), for running under Robolectric.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class MethodChannel {
    private final DartExecutor messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = (DartExecutor) messenger;
        this.name = name;
    }

    /** Dart's calls on this channel go to handler; null removes it. The last handler set wins. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Sends a call to Dart (received by DartExecutor.platformCalls). */
    public void invokeMethod(String method, Object arguments) {
        messenger.invokeFromPlatform(name, method, arguments);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
