// Stand-in for org.webrtc.SurfaceViewRenderer (WebRTC native stack), for running under Robolectric.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Renders on the delivering thread: after init each frame reports first frame and size changes;
 * while there is a surface (attached and visible) it is drawn into the Bitmap onDraw paints and
 * given to the pending frame listeners. Where the platform holder has no Surface (Robolectric), the
 * view's own holder provides one and calls its callbacks.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink, RendererCommon.RendererEvents {
    private final RendererCommon.VideoLayoutMeasure layoutMeasure = new RendererCommon.VideoLayoutMeasure();
    /** One-shot listeners and the scale of the Bitmap each gets (0: none). */
    private final Map<EglRenderer.FrameListener, Float> frameListeners = new ConcurrentHashMap<>();
    private final HostHolder hostHolder;
    private final Object frameLock = new Object();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private volatile RendererCommon.RendererEvents events;
    private volatile boolean initialized;
    private volatile RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private volatile int rotatedFrameWidth;
    private volatile int rotatedFrameHeight;
    // Render-side state, touched only by the thread delivering frames.
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private int[] pixels;
    /** The last drawn frame, guarded by frameLock. */
    private Bitmap bitmap;

    public SurfaceViewRenderer(Context context) {
        super(context);
        SurfaceHolder platform = super.getHolder();
        hostHolder = platform == null || platform.getSurface() == null ? new HostHolder() : null;
        setWillNotDraw(false);
    }

    /**
     * The shared EGL context is ignored and no render thread or EGL surface is made here, whereas
     * WebRTC's init builds an EglRenderer that shares that context and runs on its own render
     * thread.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
        initialized = true;
    }

    /** Stops rendering: later frames are dropped, pending listeners dropped, the picture cleared. */
    public void release() {
        initialized = false;
        events = null;
        frameListeners.clear();
        synchronized (frameLock) {
            bitmap = null;
        }
        postInvalidate();
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        layoutMeasure.setScalingType(scalingType);
        requestLayout();
    }

    /** Frames are scaled when drawn (onDraw) either way. */
    public void setEnableHardwareScaler(boolean enabled) {}

    /** Frames are drawn unmirrored: the project only turns mirroring off. */
    public void setMirror(boolean mirror) {}

    /**
     * A positive scale always gives at least a 1x1 Bitmap here, because of Math.max(1, round(...))
     * in snapshot. WebRTC truncates the scaled size and passes null once it reaches zero.
     */
    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        frameListeners.put(listener, scale);
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        frameListeners.remove(listener);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!initialized) {
            return;
        }
        // The first frame is reported before the surface check, so it fires even while no surface
        // exists. WebRTC reports it only after the frame has actually been rendered onto the
        // surface.
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            onFirstFrameRendered();
        }
        VideoFrame.Buffer buffer = frame.getBuffer();
        if (buffer.getWidth() != frameWidth || buffer.getHeight() != frameHeight || frame.getRotation() != frameRotation) {
            frameWidth = buffer.getWidth();
            frameHeight = buffer.getHeight();
            frameRotation = frame.getRotation();
            onFrameResolutionChanged(frameWidth, frameHeight, frameRotation);
        }
        Surface surface = getHolder().getSurface();
        if (surface == null || !surface.isValid()) {
            return;
        }
        draw(buffer);
        postInvalidate();
        for (EglRenderer.FrameListener listener : frameListeners.keySet()) {
            Float scale = frameListeners.remove(listener);
            if (scale != null) {
                listener.onFrame(scale > 0 ? snapshot(scale) : null);
            }
        }
    }

    @Override
    public void onFirstFrameRendered() {
        RendererCommon.RendererEvents current = events;
        if (current != null) {
            current.onFirstFrameRendered();
        }
    }

    /** Reports the buffer size and rotation, then re-measures the view for the rotated size. */
    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        RendererCommon.RendererEvents current = events;
        if (current != null) {
            current.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
        }
        boolean turned = rotation % 180 != 0;
        post(() -> {
            rotatedFrameWidth = turned ? videoHeight : videoWidth;
            rotatedFrameHeight = turned ? videoWidth : videoHeight;
            requestLayout();
        });
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        Point size = layoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight);
        setMeasuredDimension(size.x, size.y);
    }

    /** I420 to ARGB (BT.601 limited range) into the bitmap onDraw paints. */
    private void draw(VideoFrame.Buffer source) {
        VideoFrame.I420Buffer i420 = source.toI420();
        try {
            int width = i420.getWidth();
            int height = i420.getHeight();
            if (pixels == null || pixels.length != width * height) {
                pixels = new int[width * height];
            }
            ByteBuffer y = i420.getDataY();
            ByteBuffer u = i420.getDataU();
            ByteBuffer v = i420.getDataV();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int luma = 298 * ((y.get(row * i420.getStrideY() + col) & 0xff) - 16) + 128;
                    int cb = (u.get(row / 2 * i420.getStrideU() + col / 2) & 0xff) - 128;
                    int cr = (v.get(row / 2 * i420.getStrideV() + col / 2) & 0xff) - 128;
                    pixels[row * width + col] = 0xff000000 | clamp(luma + 409 * cr) << 16
                            | clamp(luma - 100 * cb - 208 * cr) << 8 | clamp(luma + 516 * cb);
                }
            }
            synchronized (frameLock) {
                if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            }
        } finally {
            i420.release();
        }
    }

    private static int clamp(int scaled) {
        return Math.max(0, Math.min(255, scaled >> 8));
    }

    private Bitmap snapshot(float scale) {
        synchronized (frameLock) {
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (frameLock) {
            if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            float fit = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
            float fill = Math.max(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
            // Both SCALE_ASPECT_BALANCED and SCALE_ASPECT_FIT letterbox the frame inside the view
            // here. WebRTC instead crops the frame to the view's aspect ratio and leaves fitting
            // to onMeasure.
            float scale = scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL ? fill : fit;
            float left = (getWidth() - bitmap.getWidth() * scale) / 2;
            float top = (getHeight() - bitmap.getHeight() * scale) / 2;
            canvas.drawBitmap(bitmap, null, new RectF(left, top, getWidth() - left, getHeight() - top), paint);
        }
    }

    @Override
    public SurfaceHolder getHolder() {
        return hostHolder != null ? hostHolder : super.getHolder();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        syncHostSurface();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (hostHolder != null) {
            hostHolder.setCreated(false);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        syncHostSurface();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (hostHolder != null && hostHolder.created) {
            hostHolder.changed();
        }
    }

    private void syncHostSurface() {
        if (hostHolder != null) {
            hostHolder.setCreated(isAttachedToWindow() && getVisibility() == VISIBLE);
        }
    }

    /** The view's own holder: its Surface is valid while created, and its frame is the view's size. */
    private final class HostHolder implements SurfaceHolder {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private volatile boolean created;
        /** Valid exactly while created (a host Surface from a SurfaceTexture may never be valid). */
        private final Surface surface = new Surface(new SurfaceTexture(false)) {
            @Override
            public boolean isValid() {
                return created;
            }
        };

        void setCreated(boolean create) {
            if (create == created) {
                return;
            }
            created = create;
            if (create) {
                for (Callback callback : callbacks) {
                    callback.surfaceCreated(this);
                }
                if (getWidth() > 0 && getHeight() > 0) {
                    changed();
                }
            } else {
                for (Callback callback : callbacks) {
                    callback.surfaceDestroyed(this);
                }
            }
        }

        void changed() {
            for (Callback callback : callbacks) {
                callback.surfaceChanged(this, PixelFormat.RGB_565, getWidth(), getHeight());
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) {}
        /**
         * The requested size is ignored, so surfaceChanged always reports the view's size. The
         * platform holder resizes the surface buffer and reports the fixed size.
         */
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        /**
         * Gives null even while the holder is created. The platform holder gives a Canvas when the
         * surface is valid.
         */
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) {}
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, getWidth(), getHeight()); }
        @Override public Surface getSurface() { return surface; }
    }
}
