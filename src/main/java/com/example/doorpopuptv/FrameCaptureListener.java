package com.example.doorpopuptv;

import android.graphics.Bitmap;

import org.webrtc.EglRenderer;

/**
 * owner is cast per kind when a frame arrives: MotionCaptureTimeline for KIND_FIRST_FRAME and
 * VideoHealthDiagnostics otherwise.
 */
public final class FrameCaptureListener implements EglRenderer.FrameListener {
    static final int KIND_FIRST_FRAME = 0;

    public final int kind;
    public final Object owner;

    public FrameCaptureListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onFrame(Bitmap frame) {
        // The bitmap is forwarded unchanged to the chosen handler.
        switch (kind) {
            case KIND_FIRST_FRAME:
                DoorPopLiveStreamPlayer.markFirstRenderedFrame((MotionCaptureTimeline) owner, frame);
                break;
            default:
                VideoHealthDiagnostics.onRenderProbeBitmap((VideoHealthDiagnostics) owner, frame);
                break;
        }
    }
}
