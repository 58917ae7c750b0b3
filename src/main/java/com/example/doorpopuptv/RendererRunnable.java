package com.example.doorpopuptv;

/** Renderer runnables — milestone callback, first-frame log, and resolution-change handler. */
public final class RendererRunnable implements Runnable {

    static final int KIND_MILESTONE = 0;
    static final int KIND_FIRST_FRAME = 1;

    public final int kind;
    public final DoorPopLiveStreamPlayer player;
    public final org.webrtc.SurfaceViewRenderer renderer;

    public RendererRunnable(DoorPopLiveStreamPlayer player, org.webrtc.SurfaceViewRenderer renderer, int kind) {
        this.kind = kind;
        this.player = player;
        this.renderer = renderer;
    }

    @Override
    public void run() {
        switch (this.kind) {
            // The renderer captured at construction is handed over for the unchanged-renderer
            // check before the live notification.
            case KIND_MILESTONE: {
                DoorPopLiveStreamPlayer player = this.player;
                org.webrtc.SurfaceViewRenderer renderer = this.renderer;
                DoorPopLiveStreamPlayer.notifyLiveIfRendererUnchanged(player, renderer);
                return;
            }
            case KIND_FIRST_FRAME:
                DoorPopLiveStreamPlayer$rendererDiagnostics$2.logFirstFrame(this.player, this.renderer);
                return;
            // Any kind other than 0 or 1 logs a resolution change. Both logging kinds use the same
            // captured player and renderer.
            default:
                DoorPopLiveStreamPlayer$rendererDiagnostics$2.logResolutionChange(this.player, this.renderer);
                return;
        }
    }
}
