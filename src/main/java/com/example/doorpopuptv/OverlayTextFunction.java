/*
 * Adapts a button's TextView to one of the overlay service's click handlers, so one
 * SingleArgCallback type serves the silent-mode, live-view, dismiss and replay buttons.
 */
package com.example.doorpopuptv;

import android.widget.TextView;

/** Unary text bridges — Silent Mode / Live View / Dismiss / Replay. */
public final class OverlayTextFunction implements callbacks.SingleArgCallback {

    static final int KIND_SILENT = 0;
    static final int KIND_LIVE_VIEW = 1;
    static final int KIND_DISMISS = 2;

    public final int kind;
    public final DoorPopOverlayService service;

    public OverlayTextFunction(DoorPopOverlayService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    /**
     * arg must be a TextView, or the cast throws ClassCastException before any handler runs.
     */
    @Override
    public Object invoke(Object arg) {
        switch (kind) {
            case KIND_SILENT: return DoorPopOverlayService.onSilentModeClicked(this.service, (TextView) arg);
            case KIND_LIVE_VIEW: return DoorPopOverlayService.onLiveViewClicked(this.service, (TextView) arg);
            case KIND_DISMISS: return DoorPopOverlayService.onDismissClicked(this.service, (TextView) arg);
            // Replay has no constant; any kind outside 0 to 2 selects it.
            default: return DoorPopOverlayService.onReplayClicked(this.service, (TextView) arg);
        }
    }
}
