/*
 * Runs one mic-badge step or focus step on a stored TextView, so the step can be posted or
 * scheduled. The named kinds start at 2.
 */
package com.example.doorpopuptv;

import android.widget.TextView;

/** Simple TextView-runnables — all delegate to a single static update/animate helper. */
public final class TextViewRunnable implements Runnable {

    static final int KIND_CLEAR_MIC_BADGE = 2;
    static final int KIND_FADE_OUT_MIC_BADGE = 3;
    static final int KIND_HIDE_BADGE_IF_TRANSPARENT = 4;

    public final int kind;
    public final TextView view;

    public TextViewRunnable(TextView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case KIND_CLEAR_MIC_BADGE: DoorPopOverlayService.clearMicBadge(this.view); return;
            case KIND_FADE_OUT_MIC_BADGE: DoorPopOverlayService.fadeOutMicBadge(this.view); return;
            case KIND_HIDE_BADGE_IF_TRANSPARENT: DoorPopOverlayService.hideBadgeIfTransparent(this.view); return;
            // Kinds 0, 1 and anything outside 2 to 4 fall through to requestTextFocus on the talk
            // dialog helper.
            default: TwoWayTalkDialogHelper.requestTextFocus(this.view); return;
        }
    }
}
