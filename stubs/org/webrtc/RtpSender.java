// Stand-in for org.webrtc.RtpSender (WebRTC native stack), for running under Robolectric.
package org.webrtc;

import java.util.UUID;

public class RtpSender {
    private final String id = UUID.randomUUID().toString();
    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public String id() {
        return id;
    }
}
