package com.example.doorpopuptv;

import android.view.View;

/** Focus listeners — overlay button focus or talk dialog focus state. */
public final class FocusChangeHandler implements View.OnFocusChangeListener {

    static final int KIND_SELECT = 0;

    public final int kind;
    public final Object owner;

    public FocusChangeHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * hasFocus is the new focus state and is passed through unchanged. owner is cast to the service or to
     * a SizeMapper depending on kind.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
            case KIND_SELECT: DoorPopOverlayService.onButtonFocusChanged((DoorPopOverlayService) this.owner, view, hasFocus); return;
            default: TwoWayTalkDialogHelper.applyFocusState((SizeMapper) this.owner, view, hasFocus); return;
        }
    }
}
