package com.example.doorpopuptv;

import android.widget.FrameLayout;

/** Handoff suppliers on two players. */
public final class PlayerSupplier implements c3.a_2 {

    static final int KIND_ACTIVATE_HANDOFF = 0;
    static final int KIND_ACTIVATE = 1;

    public final int kind;
    public final DoorPopLiveStreamPlayer player;
    /**
     * Holds a supplier for KIND_ACTIVATE_HANDOFF and a FrameLayout for KIND_ACTIVATE, which is why
     * the field is typed Object.
     */
    public final Object callback;
    public final DoorPopLiveStreamPlayer otherPlayer;

    public PlayerSupplier(DoorPopLiveStreamPlayer player, DoorPopLiveStreamPlayer otherPlayer, c3.a_2 callback) {
        this.kind = KIND_ACTIVATE_HANDOFF;
        this.player = player;
        this.otherPlayer = otherPlayer;
        this.callback = callback;
    }

    /**
     * The constructor signature alone picks the kind, so the layout ends up stored in the callback
     * field.
     */
    public PlayerSupplier(DoorPopLiveStreamPlayer player, FrameLayout layout, DoorPopLiveStreamPlayer otherPlayer) {
        this.kind = KIND_ACTIVATE;
        this.player = player;
        this.callback = layout;
        this.otherPlayer = otherPlayer;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case KIND_ACTIVATE_HANDOFF: {
                c3.a_2 callback = (c3.a_2) this.callback;
                return DoorPopLiveStreamPlayer.activateHandoff(this.player, this.otherPlayer, callback);
            }

            // The default covers KIND_ACTIVATE. The arguments keep the order player, layout,
            // otherPlayer.
            default: {
                FrameLayout callback = (FrameLayout) this.callback;
                DoorPopLiveStreamPlayer otherPlayer = this.otherPlayer;
                return DoorPopLiveStreamPlayer.completeHandoffRelease(this.player, callback, otherPlayer);
            }
        }
    }
}
