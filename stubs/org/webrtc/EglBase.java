// Stand-in for org.webrtc.EglBase (WebRTC native stack), for running under Robolectric.
package org.webrtc;

/** No EGL runs here: the context is only a token handed to the decoder factory and renderers. */
public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    private EglBase() {}

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {}
}
