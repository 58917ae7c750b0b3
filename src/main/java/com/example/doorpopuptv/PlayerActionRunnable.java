package com.example.doorpopuptv;

/** Runnables that report through a three-argument callback. */
public final class PlayerActionRunnable implements Runnable {

    static final int KIND_NO_FRAME = 0;
    static final int KIND_STORAGE_FAILED = 1;

    public final int kind;
    public final c3.q_2 action;

    public PlayerActionRunnable(c3.q_2 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void run() {
        // Each kind reports one failure through the same captured action. Any kind above 1 reports
        // a snapshot conversion failure.
        switch (kind) {
            case KIND_NO_FRAME: DoorPopLiveStreamPlayer.reportNoFrameAvailable(this.action); return;
            case KIND_STORAGE_FAILED: DoorPopLiveStreamPlayer.reportSnapshotStorageFailure(this.action); return;
            default: DoorPopLiveStreamPlayer.failSnapshotConversion(this.action); return;
        }
    }
}
