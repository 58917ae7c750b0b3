/*
 * Passes key events to DoorPopOverlayService: KIND_BUTTON goes to handleButtonKey, and any other
 * kind goes to onOverlayKey. Each receives the stored service plus the view, key code and event,
 * and returns whether the key was consumed.
 */
package com.example.doorpopuptv;

import android.view.KeyEvent;
import android.view.View;

/** Key listeners — button key handling or overlay key handling. */
public final class OverlayKeyListener implements View.OnKeyListener {

    static final int KIND_BUTTON = 0;

    public final int kind;
    public final DoorPopOverlayService service;

    public OverlayKeyListener(DoorPopOverlayService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (this.kind) {
            case KIND_BUTTON: return DoorPopOverlayService.handleButtonKey(this.service, view, keyCode, event);
            default: return DoorPopOverlayService.onOverlayKey(this.service, view, keyCode, event);
        }
    }
}
