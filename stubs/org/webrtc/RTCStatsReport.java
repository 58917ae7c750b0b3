// Stand-in for org.webrtc.RTCStatsReport (WebRTC native stack), for running under Robolectric.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    /** Stats by id. */
    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
