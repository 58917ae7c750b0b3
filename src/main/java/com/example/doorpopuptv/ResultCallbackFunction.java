package com.example.doorpopuptv;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

/** Ternary result bridges — decoded geometry into the atomic ref, snapshot result to Flutter. */
public final class ResultCallbackFunction implements c3.q_2 {

    static final int KIND_GEOMETRY = 0;

    public final int kind;
    /**
     * This is an AtomicReference for KIND_GEOMETRY and a MethodChannel.Result otherwise. The cast
     * happens on invocation.
     */
    public final Object result;

    public ResultCallbackFunction(int kind, Object result) {
        this.kind = kind;
        this.result = result;
    }

    @Override public Object c(Object first, Object second, Serializable third) {
        switch (kind) {
            case KIND_GEOMETRY: {
                // The argument order is rotation, width, height, and all three must be Integer or
                // the cast throws.
                Integer rotation = (Integer) first;
                Integer width = (Integer) second;
                Integer height = (Integer) third;
                return DoorPopLiveStreamPlayer.recordDecodedGeometry((AtomicReference) this.result, rotation, width, height);
            }

            default: {
                MethodChannel.Result result = (MethodChannel.Result) this.result;
                // The default branch forwards the success flag, the saved snapshot and the
                // description together with the Flutter result.
                Boolean booleanValue = (Boolean) first;
                SavedSnapshot snapshot = (SavedSnapshot) second;
                String description = (String) third;
                return DoorPopLiveViewController.replySnapshotResult(result, booleanValue, snapshot, description);
            }
        }
    }
}
