// Stand-in for org.webrtc.MediaStream (WebRTC native stack), for running under Robolectric.
package org.webrtc;

/** The remote stream a delivered track belongs to (from the answer's a=msid). */
public class MediaStream {
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
