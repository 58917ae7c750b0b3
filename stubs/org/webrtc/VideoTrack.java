// Stand-in for org.webrtc.VideoTrack (WebRTC native stack), for running under Robolectric.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A remote video track. Once its PeerConnection connects, a daemon thread "decodes" 640x360 I420
 * frames at 15 fps (a gradient with a moving bar) and hands each to every sink, releasing it after.
 * The thread stops when the connection closes or the track is disposed. Counters feed getStats.
 */
public class VideoTrack extends MediaStreamTrack {
    static final int WIDTH = 640;
    static final int HEIGHT = 360;
    static final int FPS = 15;
    private static volatile boolean stalled;

    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private volatile Thread delivery;
    private final ArrayDeque<Long> lastSecond = new ArrayDeque<>();
    private long lastFrameNs;
    long framesDecoded;
    long bytesReceived;
    long packetsReceived;
    long freezeCount;

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    /** Host knob: while true, no video track delivers frames (the stream stalls). */
    public static void stallAll(boolean stall) {
        stalled = stall;
    }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        stopFrames();
        sinks.clear();
    }

    synchronized void startFrames() {
        if (delivery != null) {
            return;
        }
        delivery = new Thread(this::deliver, "webrtc-video-" + id());
        delivery.setDaemon(true);
        delivery.start();
    }

    /** Stops delivery and waits briefly for a frame in progress (unless called from a sink). */
    void stopFrames() {
        Thread thread;
        synchronized (this) {
            thread = delivery;
            delivery = null;
        }
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        thread.interrupt();
        try {
            thread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void deliver() {
        Thread self = Thread.currentThread();
        long periodNs = 1_000_000_000L / FPS;
        long next = System.nanoTime();
        for (int index = 0; delivery == self; ) {
            next += periodNs;
            long waitNs = next - System.nanoTime();
            try {
                if (waitNs > 0) {
                    Thread.sleep(waitNs / 1_000_000, (int) (waitNs % 1_000_000));
                }
            } catch (InterruptedException e) {
                return;
            }
            if (stalled || delivery != self) {
                continue;
            }
            VideoFrame frame = new VideoFrame(draw(index), 0, System.nanoTime());
            count(frame, index++ % (2 * FPS) == 0);
            try {
                for (VideoSink sink : sinks) {
                    if (delivery == self) {
                        sink.onFrame(frame);
                    }
                }
            } finally {
                frame.release();
            }
        }
    }

    /** A diagonal gradient with a white bar moving 8 px a frame, and chroma slowly cycling. */
    private static JavaI420Buffer draw(int index) {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(WIDTH, HEIGHT);
        int bar = (index * 8) % WIDTH;
        byte[] row = new byte[WIDTH];
        ByteBuffer y = buffer.getDataY();
        for (int r = 0; r < HEIGHT; r++) {
            for (int c = 0; c < WIDTH; c++) {
                row[c] = (byte) (Math.abs(c - bar) < 16 ? 235 : 16 + (c + r) * 200 / (WIDTH + HEIGHT));
            }
            y.put(row);
        }
        double phase = index * 2 * Math.PI / (4 * FPS);
        fill(buffer.getDataU(), (byte) (128 + 48 * Math.sin(phase)));
        fill(buffer.getDataV(), (byte) (128 + 48 * Math.cos(phase)));
        return buffer;
    }

    private static void fill(ByteBuffer plane, byte value) {
        while (plane.hasRemaining()) {
            plane.put(value);
        }
    }

    /**
     * Counts a received frame: its encoded size is modelled as area/10 bytes for a key frame (every
     * 2 s) and area/80 otherwise, in 1200-byte packets; a gap over max(3 periods, period + 150 ms)
     * since the previous frame is a freeze.
     */
    private synchronized void count(VideoFrame frame, boolean keyFrame) {
        long now = frame.getTimestampNs();
        long periodNs = 1_000_000_000L / FPS;
        if (lastFrameNs != 0 && now - lastFrameNs > Math.max(3 * periodNs, periodNs + 150_000_000L)) {
            freezeCount++;
        }
        lastFrameNs = now;
        long bytes = (long) WIDTH * HEIGHT / (keyFrame ? 10 : 80);
        framesDecoded++;
        bytesReceived += bytes;
        packetsReceived += (bytes + 1199) / 1200;
        lastSecond.addLast(now);
        trim(now);
    }

    /** Frames decoded in the last second. */
    synchronized double framesPerSecond() {
        trim(System.nanoTime());
        return lastSecond.size();
    }

    private void trim(long nowNs) {
        while (!lastSecond.isEmpty() && lastSecond.peekFirst() < nowNs - 1_000_000_000L) {
            lastSecond.removeFirst();
        }
    }
}
