// Stand-in for org.webrtc.JavaI420Buffer (WebRTC native stack), for running under Robolectric.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * I420 planes in one direct ByteBuffer, reference counted from 1: the release that reaches 0 frees
 * the planes, after which reading them or retaining throws IllegalStateException.
 */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    /**
     * Reading a plane after the last release throws in this stub, unlike WebRTC's buffer, which
     * makes no such check on the freed memory.
     */
    private final int width;
    private final int height;
    private final int strideUV;
    private final AtomicInteger refCount = new AtomicInteger(1);
    private volatile ByteBuffer[] planes;

    private JavaI420Buffer(int width, int height, ByteBuffer[] planes) {
        this.width = width;
        this.height = height;
        this.strideUV = (width + 1) / 2;
        this.planes = planes;
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int ySize = width * height;
        int uvSize = ((width + 1) / 2) * ((height + 1) / 2);
        // The planes live in a direct ByteBuffer that the garbage collector reclaims, whereas
        // WebRTC's allocate takes native memory that the last release frees.
        ByteBuffer memory = ByteBuffer.allocateDirect(ySize + 2 * uvSize);
        return new JavaI420Buffer(width, height, new ByteBuffer[] {
            memory.slice(0, ySize), memory.slice(ySize, uvSize), memory.slice(ySize + uvSize, uvSize)});
    }

    private ByteBuffer plane(int index) {
        ByteBuffer[] current = planes;
        if (current == null) {
            throw new IllegalStateException("I420 buffer used after its last release");
        }
        return current[index].slice();
    }

    @Override public ByteBuffer getDataY() { return plane(0); }
    @Override public ByteBuffer getDataU() { return plane(1); }
    @Override public ByteBuffer getDataV() { return plane(2); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return strideUV; }
    @Override public int getStrideV() { return strideUV; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }

    /** Already I420: hands out another reference to this buffer. */
    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        if (refCount.getAndUpdate(count -> count > 0 ? count + 1 : count) <= 0) {
            throw new IllegalStateException("retain() on a released I420 buffer");
        }
    }

    @Override
    public void release() {
        int left = refCount.decrementAndGet();
        if (left == 0) {
            planes = null;
        } else if (left < 0) {
            throw new IllegalStateException("release() on a released I420 buffer");
        }
    }
}
