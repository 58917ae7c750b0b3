// Stand-in for org.webrtc.RTCStatsCollectorCallback (WebRTC native stack), for running under Robolectric.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
