/*
 * Runs one of two replay-button steps on a stored view. KIND_REQUEST_FOCUS calls
 * focusReplayButton, and every other kind calls logReplayFocus, both static DoorPopOverlayService
 * methods.
 */
package com.example.doorpopuptv;

import android.view.View;

/** Post-attach replay-button actions — focus request or focus-state diagnostic. */
public final class ViewActionRunnable implements Runnable {

    static final int KIND_REQUEST_FOCUS = 0;

    public final int kind;
    public final View view;

    public ViewActionRunnable(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void run() {
        switch (kind) {
            case KIND_REQUEST_FOCUS: DoorPopOverlayService.focusReplayButton(this.view); return;
            default: DoorPopOverlayService.logReplayFocus(this.view); return;
        }
    }
}
