/*
 * Packages an overlay-service call that needs a view and a string so it can run later. Kind picks
 * a deferred snapshot load, a popup position log, or, for any other value, an on-attach snapshot
 * load.
 */
package com.example.doorpopuptv;

import android.view.View;

/** Main-looper text/snapshot bridges — snapshot loads and position diagnostic. */
public final class OverlayTextRunnable implements Runnable {

    static final int KIND_LOAD_SNAPSHOT_DEFERRED = 0;
    static final int KIND_POSITION = 1;

    public final int kind;
    public final DoorPopOverlayService service;
    public final View view;
    /**
     * Passed unchanged as the string argument of whichever service method kind selects.
     */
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
            case KIND_LOAD_SNAPSHOT_DEFERRED: {
                DoorPopOverlayService.loadSnapshotIntoOverlayDeferred(this.service, this.view, this.text);
                return;
            }

            case KIND_POSITION: {
                DoorPopOverlayService.logPopupPosition(this.service, this.view, this.text);
                return;
            }

            // Kinds other than 0 and 1 take the on-attach load path; no constant names that
            // choice.
            default: {
                DoorPopOverlayService.loadSnapshotIntoOverlayOnAttach(this.service, this.view, this.text);
                return;
            }
        }
    }
}
