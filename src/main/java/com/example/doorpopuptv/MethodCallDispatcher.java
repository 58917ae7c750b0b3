package com.example.doorpopuptv;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Shared dispatch target — switches on a mode constant. */
public final class MethodCallDispatcher implements MethodChannel.MethodCallHandler {

    public final int mode;
    public final MainActivity activity;

    public MethodCallDispatcher(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Only mode 0 reaches the permissions handler. Every other mode value, including
        // unexpected ones, falls through to the engine handler.
        switch (mode) {
            case 0: MainActivity.handlePermissionsCall(activity, call, result); break;
            default: MainActivity.handleFlutterEngineCall(activity, call, result); break;
        }
    }
}
