/*
 * Sends key events either to the silent-mode card handler or, for every other kind, to the
 * two-way-talk select handler. No state is held beyond kind, and the handler's result is returned
 * as the consumed flag.
 */
package com.example.doorpopuptv;

import android.view.KeyEvent;
import android.view.View;

public final class KeyListenerDispatcher implements View.OnKeyListener {
    static final int KIND_SILENT_CARD = 0;

    public final int kind;

    public KeyListenerDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (kind) {
            case KIND_SILENT_CARD:
                return SilentModeDialogHelper.handleCardKey(view, keyCode, event);
            default:
                return TwoWayTalkDialogHelper.handleSelectKey(view, keyCode, event);
        }
    }
}
