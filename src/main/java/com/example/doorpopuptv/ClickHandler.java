/*
 * Routes a view click to one of two static handlers chosen by kind. It passes the two stored
 * captures, cast to the types that handler expects, together with the clicked view.
 */
package com.example.doorpopuptv;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/** OnClickListener dispatcher — overlay button click or talk dialog click. */
public final class ClickHandler implements View.OnClickListener {

    static final int KIND_BUTTON = 0;

    public final int kind;
    public final Object first;
    public final Object second;

    public ClickHandler(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case KIND_BUTTON: DoorPopOverlayService.invokeButtonClick((callbacks.SingleArgCallback) this.first, (TextView) this.second, view); return;
            // Every kind other than KIND_BUTTON lands here, so first must be a WindowManager and
            // second a NoArgCallback, or the cast throws ClassCastException on click.
            default: TwoWayTalkDialogHelper.dismissThenInvoke((WindowManager) this.first, (callbacks.NoArgCallback) this.second, view); return;
        }
    }
}
