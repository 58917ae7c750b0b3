package com.example.doorpopuptv;

import io.flutter.plugins.sharedpreferences.SharedPreferencesApi;
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi;

/** No-argument suppliers dispatched by kind. */
public final class SupplierDispatcher implements c3.a_2 {
    /**
     * These constants must match the switch cases below. Renumbering one silently reroutes
     * existing callers.
     */
    static final int KIND_REPLAY_NOOP = 0;
    static final int KIND_RENDERER_EVENTS_NOOP = 1;
    static final int KIND_HLS_FREEZE_NOOP = 2;
    static final int KIND_CLIP_DISABLED = 3;
    static final int KIND_CLIP_EMPTY = 4;
    static final int KIND_ELAPSED_REALTIME = 5;
    static final int KIND_SLEEP_BRIEFLY = 6;
    static final int KIND_HANDOFF_COMPLETE = 7;
    static final int KIND_SHARED_PREFERENCES = 8;

    public final int kind;

    public SupplierDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Each kind maps to one fixed no-argument call, and that call's result is returned as-is.
        switch (kind) {
            case KIND_REPLAY_NOOP: return DoorPopLiveStreamPlayer.replayNoop();
            case KIND_RENDERER_EVENTS_NOOP: return DoorPopLiveStreamPlayer.rendererEventsNoop();
            case KIND_HLS_FREEZE_NOOP: return DoorPopLiveStreamPlayer.hlsFreezeNoop();
            case KIND_CLIP_DISABLED: return EventClipRecorder.clipDisabled();
            case KIND_CLIP_EMPTY: return EventClipRecorder.clipEmpty();
            case KIND_ELAPSED_REALTIME: return LocalTvReset.elapsedRealtime();
            case KIND_SLEEP_BRIEFLY: return LocalTvReset.sleepBriefly();
            case KIND_HANDOFF_COMPLETE: return SmoothWhepHandoff.getUnit();
            // Exactly 8 selects the synchronous shared-preferences API. Any unlisted value,
            // including negatives, falls to the async one.
            case KIND_SHARED_PREFERENCES:
                return SharedPreferencesApi.Companion.e();
            default:
                return SharedPreferencesAsyncApi.Companion.k();
        }
    }
}
