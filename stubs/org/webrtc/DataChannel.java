// Stand-in for org.webrtc.DataChannel (WebRTC native stack), for running under Robolectric.
package org.webrtc;

/** Only named by PeerConnection.Observer: this stand-in opens no data channels. */
public class DataChannel {
    private DataChannel() {}
}
