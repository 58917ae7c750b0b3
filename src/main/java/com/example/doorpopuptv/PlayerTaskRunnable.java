package com.example.doorpopuptv;

/** Two lifecycle/config tasks — WHEP auto-freeze limit and state-forward event. */
public final class PlayerTaskRunnable implements Runnable {

    static final int KIND_AUTO_FREEZE_LIMIT = 0;

    public final int kind;
    public final int id;
    /**
     * The type depends on kind: a player for KIND_AUTO_FREEZE_LIMIT and a String URL otherwise. A
     * mismatch throws ClassCastException in run.
     */
    public final Object target;
    public final long timestampMillis;

    public PlayerTaskRunnable(Object target, int id, int kind, long timestampMillis) {
        this.kind = kind;
        this.id = id;
        this.target = target;
        this.timestampMillis = timestampMillis;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case KIND_AUTO_FREEZE_LIMIT: {
                DoorPopLiveStreamPlayer player = (DoorPopLiveStreamPlayer) this.target;
                long timestampMillis = this.timestampMillis;
                DoorPopLiveStreamPlayer.onWhepAutoFreezeLimit(this.id, player, timestampMillis);
                return;
            }

            // The id and timestamp reach the state event unchanged.
            default: {
                String url = (String) this.target;
                long timestampMillis = this.timestampMillis;
                DoorPopLiveViewController.sendStateEvent(this.id, url, timestampMillis);
                return;
            }
        }
    }
}
