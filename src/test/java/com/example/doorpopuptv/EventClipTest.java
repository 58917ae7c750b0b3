/*
 * Tests EventClipRecorder directly, as well as the popup preview that records a clip through it.
 * offer wraps a small JavaI420Buffer in a VideoFrame stamped in nanoseconds and hands it to the
 * recorder, then releases its own reference, so any frame the recorder keeps must be held by the
 * recorder itself. The buffers list keeps every allocated buffer so that release can be checked on
 * each one. Replay timing is stepped by idling the Robolectric main looper, and archive tests poll
 * the cache directory until manifest.json appears under event_clips.
 */
package com.example.doorpopuptv;

import static com.example.doorpopuptv.PlayerTestKit.TOKEN;
import static com.example.doorpopuptv.PlayerTestKit.whepArgs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import whep.WhepServer;

/** The popup's event clip is recorded, frozen on its last frame, replayed and archived. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventClipTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The recorder posts its replay draws to this main-looper handler, which is what lets the
     * tests step them with the looper shadow.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<JavaI420Buffer> buffers = new ArrayList<>();

    /** Offers a frame stamped atMs, then drops the caller's reference as a video track does. */
    private boolean offer(EventClipRecorder recorder, long atMs) {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(64, 48);
        buffers.add(buffer);
        // The VideoFrame timestamp is in nanoseconds, so 200 ms becomes 200,000,000.
        VideoFrame frame = new VideoFrame(buffer, 0, atMs * 1_000_000L);
        boolean kept = recorder.offerFrame(frame);
        // The frame is released the way a video track drops it after delivery; a kept frame stays
        // readable only if the recorder took its own reference.
        frame.release();
        return kept;
    }

    private static boolean isJpeg(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // JPEG data begins with the bytes FF D8, so these two bytes are enough to tell a written
        // frame is a JPEG.
        return bytes.length > 2 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8;
    }

    @Test
    public void aPopupPreviewFreezesOnItsLastFrameAndArchivesTheClip() throws Exception {
        PlayerTestKit.startApp();
        WhepServer whep = WhepServer.start(TOKEN, "front-door");
        try {
            String overlay = "com.example.doorpopuptv/overlay";
            DartPlayer.call(overlay, "showDoorPopup",
                Map.of("cameraName", "Front Door", "eventType", "motion", "dismissMs", 60_000, "eventId", "ev-1", "deviceId", "front-door"));
            DartPlayer.call(overlay, "startWhepLivePreview", whepArgs(TOKEN, "front-door", whep.baseUrl()));
            // The preview renderer is polled for up to 15 s while the WHEP session connects.
            assertTrue(DartPlayer.waitUntil(() -> popupRenderer() != null && popupRenderer().getVisibility() == View.VISIBLE, 15_000));
            // Frozen and archived once the auto-play limit has passed since the first frame.
            File clip = new File(context.getCacheDir(), "event_clips/ev-1");
            File manifest = new File(clip, "manifest.json");
            // Archiving starts when the auto-play limit runs out, which is counted from the first
            // frame, so the wait allows that limit plus two seconds.
            assertTrue(DartPlayer.waitUntil(manifest::exists, DoorPopLiveStreamPlayer.EVENT_CLIP_AUTO_PLAY_MS + 2_000));

            File[] frames = clip.listFiles((dir, name) -> name.matches("frame_\\d{4}\\.jpg"));
            // The archive must hold more than one frame and at most 12.
            assertTrue(frames.length > 1 && frames.length <= 12);
            for (File frame : frames) assertTrue(frame.getName(), isJpeg(frame));
            String json = new String(Files.readAllBytes(manifest.toPath()));
            // The fields are matched as one exact substring, so both their order and their JSON
            // formatting matter.
            assertTrue(json, json.contains("\"eventId\":\"ev-1\",\"deviceId\":\"front-door\",\"cameraName\":\"Front Door\""));
            assertTrue(json, json.contains("\"frameCount\":" + frames.length));

            // The last frame stays on screen and Replay is offered.
            assertEquals(View.VISIBLE, popupRenderer().getVisibility());
            ArrayList<View> replay = new ArrayList<>();
            // Replay may sit in any window, so the search covers every window and checks the first
            // match.
            for (View window : PlayerTestKit.windows()) window.findViewsWithText(replay, "Replay", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(View.VISIBLE, replay.get(0).getVisibility());
        } finally {
            whep.stop();
        }
    }

    private static SurfaceViewRenderer popupRenderer() {
        try {
            for (View window : PlayerTestKit.windows()) {
                SurfaceViewRenderer renderer = PlayerTestKit.find(window, SurfaceViewRenderer.class);
                if (renderer != null) return renderer;
            }
            return null;
        } catch (Exception e) {
            // The checked exception is wrapped so that this method can be used inside waitUntil
            // lambdas.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theRecorderKeepsOneFrameAnIntervalUpToItsLimitWhileRecording() {
        EventClipRecorder recorder = new EventClipRecorder(main, null);
        assertTrue(offer(recorder, 0));
        // A frame 100 ms after a kept one is refused while one 200 ms after is kept, so the kept
        // interval falls between those gaps.
        assertFalse(offer(recorder, 100));
        assertTrue(offer(recorder, 200));
        int kept = 2;
        // The count starts at 2 for the frames at 0 and 200, then grows every 200 ms until
        // offerFrame refuses, which must be exactly at MAX_FRAMES.
        for (long at = 400; offer(recorder, at); at += 200) kept++;
        assertEquals(EventClipRecorder.MAX_FRAMES, kept);

        EventClipRecorder stopped = new EventClipRecorder(main, null);
        // A recorder stopped before it sees any frame refuses frames and holds no clip.
        stopped.stopRecording("test");
        assertFalse(offer(stopped, 0));
        assertFalse(stopped.hasClip());
    }

    @Test
    public void releaseFreesEveryKeptFrameOnce() {
        EventClipRecorder recorder = new EventClipRecorder(main, null);
        for (long at = 0; at <= 400; at += 200) offer(recorder, at);
        // Reading plane Y succeeds, which shows the recorder still holds each buffer after offer
        // released the frame.
        for (JavaI420Buffer buffer : buffers) buffer.getDataY(); // still held by the recorder
        recorder.release();
        // After release, each buffer throws on access, meaning its last reference is gone.
        for (JavaI420Buffer buffer : buffers) assertThrows(IllegalStateException.class, buffer::getDataY);
        recorder.release(); // a second release would throw on an over-released buffer
        assertFalse(recorder.hasClip());
    }

    @Test
    public void replayDrawsTheFramesAtTheirOwnSpacingThenReportsDone() {
        EventClipRecorder recorder = new EventClipRecorder(main, null);
        for (long at = 0; at <= 400; at += 200) offer(recorder, at);
        recorder.stopRecording("test");
        List<Long> drawn = new ArrayList<>();
        boolean[] done = {false};
        SurfaceViewRenderer renderer = new SurfaceViewRenderer(context) {
            @Override
            public void onFrame(VideoFrame frame) {
                drawn.add(frame.getTimestampNs() / 1_000_000L);
            }
        };
        // replay takes a Kotlin function, so the callback returns kotlin.Unit.
        recorder.replay(renderer, () -> { done[0] = true; return kotlin.Unit.INSTANCE; });
        // Idling runs only work that is already due, which is the first frame at offset 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0L), drawn);
        // At 199 ms the second frame, due at 200 ms, has not been drawn yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertEquals(1, drawn.size());
        // At 400 ms in total, the frames at 200 and 400 have been drawn and completion has been
        // reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(201));
        assertEquals(List.of(0L, 200L, 400L), drawn);
        assertTrue(done[0]);
    }

    @Test
    public void theArchiveTakesTheFrameNearestTheSnapshotTargetUnderASafeName() throws Exception {
        EventClipRecorder recorder = new EventClipRecorder(main, null);
        for (long at = 0; at <= 1_000; at += 200) offer(recorder, at);
        recorder.stopRecording("test");
        // The target is 750 ms; the id cam/1:ev is stored under the directory cam_1_ev, with each
        // slash and colon replaced by an underscore.
        recorder.archiveToDisk(context, "cam/1:ev", "front-door", "Front Door", 750);
        File clip = new File(context.getCacheDir(), "event_clips/cam_1_ev");
        File manifest = new File(clip, "manifest.json");
        assertTrue(DartPlayer.waitUntil(manifest::exists, 5_000));
        String json = new String(Files.readAllBytes(manifest.toPath()));
        // Of the offsets 0 to 1000 in steps of 200, 800 is 50 ms from 750 and 600 is 150 ms away,
        // so index 4 at 800 ms is chosen.
        assertTrue(json, json.contains("\"frameOffsetsMs\":[0,200,400,600,800,1000],\"snapshotFrameIndex\":4,\"snapshotOffsetMs\":800"));
        assertTrue(isJpeg(new File(clip, "frame_0005.jpg")));
    }
}
