/*
 * Defers one of two service calls on a view. The constructor overload alone picks kind: (View,
 * service) gives 0 and (service, View) gives 1.
 */
package com.example.doorpopuptv;

import android.view.View;

/** Overlay view runnables — kind 0 dumps layout state, anything else requests focus. */
public final class OverlayViewRunnable implements Runnable {

    public final int kind;
    public final View view;
    public final DoorPopOverlayService service;

    public OverlayViewRunnable(View view, DoorPopOverlayService service) {
        this.kind = 0;
        this.view = view;
        this.service = service;
    }

    @Override
    public void run() {
        // Kind 0 logs layout state, and kind 1 calls focusInitialButton; both pass view before
        // service.
        switch (this.kind) {
            case 0:
                DoorPopOverlayService.logOverlayLayoutState(this.view, this.service);
                return;
            default:
                DoorPopOverlayService.focusInitialButton(this.view, this.service);
                return;
        }
    }

    public OverlayViewRunnable(DoorPopOverlayService service, View view) {
        this.kind = 1;
        this.service = service;
        this.view = view;
    }
}
