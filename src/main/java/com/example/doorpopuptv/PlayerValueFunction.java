package com.example.doorpopuptv;

/** Unary state/value consumers on one player — audio toggle and state routing. */
public final class PlayerValueFunction implements c3.l_2 {

    static final int KIND_WHEP = 0;
    static final int KIND_FORWARD_HLS = 1;
    static final int KIND_FORWARD_WHEP = 2;

    public final int kind;
    public final DoorPopLiveStreamPlayer player;

    public PlayerValueFunction(int kind, DoorPopLiveStreamPlayer player) {
        this.kind = kind;
        this.player = player;
    }

    @Override public Object invoke(Object value) {
        switch (kind) {
            case KIND_WHEP: {
                // Unboxing throws NullPointerException on a null value and ClassCastException on a
                // non-Boolean value.
                boolean booleanValue = (Boolean) value;
                return DoorPopLiveStreamPlayer.setRemoteAudioFromHandoff(player, booleanValue);
            }
            case KIND_FORWARD_HLS: return DoorPopLiveViewController.forwardHlsState(player, (String) value);
            case KIND_FORWARD_WHEP: return DoorPopLiveViewController.forwardWhepState(player, (String) value);
            // Any kind above 2 forwards the string as a renewed state.
            default: return DoorPopLiveViewController.forwardRenewedState(player, (String) value);
        }
    }
}
