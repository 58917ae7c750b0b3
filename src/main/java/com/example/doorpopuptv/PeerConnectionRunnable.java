package com.example.doorpopuptv;

/** Stats polling runnables — talk stats poll or video stats loop. */
public final class PeerConnectionRunnable implements Runnable {

    static final int KIND_TALK_STATS = 0;

    public final int kind;
    public final DoorPopLiveStreamPlayer player;

    public PeerConnectionRunnable(int kind, DoorPopLiveStreamPlayer player) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public void run() {
        // Only KIND_TALK_STATS polls talk stats. Every other kind starts the video stats loop on
        // the captured player.
        switch (this.kind) {
            case KIND_TALK_STATS: DoorPopLiveStreamPlayer.pollTalkStats(this.player); return;
            default: DoorPopLiveStreamPlayer$createPeerConnection$2.runStatsLoop(this.player); return;
        }
    }
}
