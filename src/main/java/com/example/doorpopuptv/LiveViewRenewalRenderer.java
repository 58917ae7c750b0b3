/*
 * Video surface that, until the first frame resolution is reported, measures itself from a seeded
 * width and height using aspect-fit scaling, then falls back to the parent renderer's own
 * measurement. Callers seed with seedMeasurement; the next frame-resolution callback clears the
 * seed and triggers a new layout.
 */
package com.example.doorpopuptv;

import android.content.Context;
import android.graphics.Point;

import core.ValuePair;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/** Live View render target that measures with a seeded video size until WebRTC reports a frame resolution. */
public final class LiveViewRenewalRenderer extends SurfaceViewRenderer {

    private final RendererCommon.VideoLayoutMeasure initialMeasure;
    private ValuePair<Integer, Integer> initialSize;

    public LiveViewRenewalRenderer(Context context) {
        super(context);
        RendererCommon.VideoLayoutMeasure videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
        videoLayoutMeasure.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        this.initialMeasure = videoLayoutMeasure;
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotationDegree) {
        super.onFrameResolutionChanged(videoWidth, videoHeight, rotationDegree);
        // Drops the seeded size once the real frame size is known.
        post(() -> clearInitialSize(this));
    }

    public static void clearInitialSize(LiveViewRenewalRenderer renderer) {
        renderer.initialSize = null;
        renderer.requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ValuePair<Integer, Integer> initialSize = this.initialSize;
        if (initialSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        Point point = this.initialMeasure.measure(widthMeasureSpec, heightMeasureSpec, initialSize.first, initialSize.second);
        setMeasuredDimension(point.x, point.y);
    }

    public final void seedMeasurement(int width, int height) {
        // Non-positive sizes are ignored and leave any earlier seed; the seed only takes effect on
        // the next measure pass, since no layout is requested here.
        if (width <= 0 || height <= 0) {
            return;
        }
        this.initialSize = new ValuePair<>(width, height);
    }
}
