package com.example.doorpopuptv;

import android.view.View;

/** Main-looper text/snapshot bridges — snapshot loads and position diagnostic. */
public final class OverlayTextRunnable implements Runnable {

    /**
     * KIND_STATE_FORWARD routes to the deferred snapshot load, not to any state forwarding.
     */
    static final int KIND_STATE_FORWARD = 0;
    static final int KIND_POSITION = 1;

    public final int kind;
    public final DoorPopOverlayService service;
    public final View view;
    public final String text;

    public OverlayTextRunnable(DoorPopOverlayService service, View view, String text, int kind) {
        this.kind = kind;
        this.service = service;
        this.view = view;
        this.text = text;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case KIND_STATE_FORWARD: {
                View view = this.view;
                String text = this.text;
                DoorPopOverlayService.loadSnapshotIntoOverlayDeferred(this.service, view, text);
                return;
            }

            case KIND_POSITION: {
                View view = this.view;
                String text = this.text;
                DoorPopOverlayService.logPopupPosition(this.service, view, text);
                return;
            }

            // Any kind other than 0 or 1 loads the snapshot on attach. Both load paths receive the
            // same captured view and text, and only the timing of the load differs by kind.
            default: {
                View view = this.view;
                String text = this.text;
                DoorPopOverlayService.loadSnapshotIntoOverlayOnAttach(this.service, view, text);
                return;
            }
        }
    }
}
