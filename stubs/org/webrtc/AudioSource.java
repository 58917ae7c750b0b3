// Stand-in for org.webrtc.AudioSource (WebRTC native stack), for running under Robolectric.
package org.webrtc;

public class AudioSource {
    AudioSource() {}

    public void dispose() {}
}
