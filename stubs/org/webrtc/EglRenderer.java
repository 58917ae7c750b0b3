// Stand-in for org.webrtc.EglRenderer (WebRTC native stack), for running under Robolectric.
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    /** One-shot: fires once for the next rendered frame, then is removed (see SurfaceViewRenderer). */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private EglRenderer() {}
}
