// Stand-in for org.webrtc.DefaultVideoDecoderFactory (WebRTC native stack), for running under Robolectric.
package org.webrtc;

/** Frames arrive already decoded (see VideoTrack), so this only marks the factory's decoder choice. */
public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
