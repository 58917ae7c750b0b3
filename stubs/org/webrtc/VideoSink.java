// Stand-in for org.webrtc.VideoSink (WebRTC native stack), for running under Robolectric.
package org.webrtc;

public interface VideoSink {
    /** Called on the track's delivery thread; the frame is released after the call unless retained. */
    void onFrame(VideoFrame frame);
}
