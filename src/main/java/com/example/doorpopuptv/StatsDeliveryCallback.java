package com.example.doorpopuptv;

import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/** Stats delivery funnels into the player's stats handlers. */
public final class StatsDeliveryCallback implements RTCStatsCollectorCallback {

    static final int KIND_VIDEO = 0;

    public final int kind;
    public final DoorPopLiveStreamPlayer player;

    public StatsDeliveryCallback(int kind, DoorPopLiveStreamPlayer player) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public void onStatsDelivered(RTCStatsReport report) {
        // Only KIND_VIDEO reaches the video handler, and any other kind is treated as talk stats.
        // The report is passed through unchanged.
        switch (this.kind) {
            case KIND_VIDEO: DoorPopLiveStreamPlayer.onVideoStatsReport(this.player, report); return;
            default: DoorPopLiveStreamPlayer.onTalkStatsReport(this.player, report); return;
        }
    }
}
