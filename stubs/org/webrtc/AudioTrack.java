// Stand-in for org.webrtc.AudioTrack (WebRTC native stack), for running under Robolectric.
package org.webrtc;

/** A local microphone track (from the factory) or a remote track delivered by a PeerConnection. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
