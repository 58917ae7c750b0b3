package com.example.doorpopuptv;

/**
 * Binds a player, a flag and a timestamp so that a single string argument can be forwarded to one
 * of two milestone markers.
 */
public final class PlayerStringCallback implements c3.l_2 {
    static final int KIND_INFO = 0;

    public final int kind;
    public final DoorPopLiveStreamPlayer player;
    public final boolean flag;
    public final long timestampMillis;

    public PlayerStringCallback(DoorPopLiveStreamPlayer player, boolean flag, long timestampMillis,
                         int kind) {
        this.kind = kind;
        this.player = player;
        this.flag = flag;
        this.timestampMillis = timestampMillis;
    }

    @Override
    public Object invoke(Object arg) {
        switch (this.kind) {
            case KIND_INFO: {
                long timestampMillis = this.timestampMillis;
                String value = (String) arg;
                return DoorPopLiveStreamPlayer.markRendererMilestone(this.player, this.flag, timestampMillis, value);
            }

            // Any kind other than KIND_INFO goes to the WHEP marker. In both branches the argument
            // is cast to String, so a non-String throws ClassCastException.
            default: {
                long timestampMillis = this.timestampMillis;
                String value = (String) arg;
                return DoorPopLiveStreamPlayer.markWhepMilestone(this.player, this.flag, timestampMillis, value);
            }
        }
    }
}
