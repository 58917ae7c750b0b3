/*
 * Forwards key events from a dialog view to the back-key handler of either the silent-mode or the
 * two-way-talk dialog helper. It hands over the stored window manager and callback along with the
 * view, key code and event.
 */
package com.example.doorpopuptv;

import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

/** Key listeners with the WindowManager first — silent-mode dialog or talk dialog. */
public final class DialogKeyListener implements View.OnKeyListener {

    static final int KIND_SILENT_OK = 0;

    public final int kind;
    public final WindowManager windowManager;
    public final callbacks.NoArgCallback callback;

    public DialogKeyListener(WindowManager windowManager, callbacks.NoArgCallback callback, int kind) {
        this.kind = kind;
        this.windowManager = windowManager;
        this.callback = callback;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // The helper's boolean is returned unchanged, so the helper alone decides whether the key
        // event counts as consumed.
        switch (this.kind) {
            case KIND_SILENT_OK: return SilentModeDialogHelper.handleBackKey(this.windowManager, this.callback, view, keyCode, event);
            default: return TwoWayTalkDialogHelper.handleBackKey(this.windowManager, this.callback, view, keyCode, event);
        }
    }
}
