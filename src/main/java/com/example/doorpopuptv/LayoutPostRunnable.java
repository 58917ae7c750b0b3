package com.example.doorpopuptv;

import android.widget.FrameLayout;

/** Shared layout retry/failure callback — thin delegate into DoorPopLiveViewController. */
public final class LayoutPostRunnable implements Runnable {

    static final int KIND_FAILED = 0;

    public final int tileIndex;
    public final DoorPopLiveStreamPlayer player;
    public final int index;
    public final FrameLayout layout;
    public final int kind;

    public LayoutPostRunnable(int tileIndex, DoorPopLiveStreamPlayer player, int index, FrameLayout layout, int kind) {
        this.kind = kind;
        this.tileIndex = tileIndex;
        this.player = player;
        this.index = index;
        this.layout = layout;
    }

    @Override
    public void run() {
        switch (this.kind) {
            // KIND_FAILED is the only named kind, and any other value runs the retry path.
            case KIND_FAILED: {
                int index = this.index;
                FrameLayout layout = this.layout;
                DoorPopLiveViewController.onRenewalFailed(tileIndex, this.player, index, layout);
                return;
            }

            // Both paths receive the same captured tile index, player, index and layout, so only
            // kind decides between failure and retry.
            default: {
                int index = this.index;
                FrameLayout layout = this.layout;
                DoorPopLiveViewController.onRenewalFailedRetry(tileIndex, this.player, index, layout);
                return;
            }
        }
    }
}
