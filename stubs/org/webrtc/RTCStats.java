// Stand-in for org.webrtc.RTCStats (WebRTC native stack), for running under Robolectric.
package org.webrtc;

import java.util.Map;

/** One stats object: counters are Long, byte totals BigInteger, rates and delays Double. */
public class RTCStats {
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    RTCStats(String type, String id, Map<String, Object> members) {
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getMembers() {
        return members;
    }

    @Override
    public String toString() {
        return type + " " + id + " " + members;
    }
}
