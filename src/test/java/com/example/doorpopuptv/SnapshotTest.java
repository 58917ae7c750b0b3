/*
 * Each test starts the app and a local WHEP server for one token and device, then opens the live
 * view and collects its events. The success test starts a WHEP session, waits for the first live
 * event and captures a snapshot. It reads only the JPEG's bounds back from MediaStore and compares
 * them with the frame size last decoded by the controller's player. The failure test expects one
 * error text before any session and another while frames are held back.
 */
package com.example.doorpopuptv;

import static com.example.doorpopuptv.PlayerTestKit.TOKEN;
import static com.example.doorpopuptv.PlayerTestKit.await;
import static com.example.doorpopuptv.PlayerTestKit.whepArgs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.net.Uri;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.VideoTrack;
import whep.WhepServer;

/** Live view captureSnapshot saves the current frame as a gallery JPEG (deleting it: SnapshotStorageTest). */
@RunWith(RobolectricTestRunner.class)
public class SnapshotTest {
    private static final String LIVE = "com.example.doorpopuptv/live_view";

    private WhepServer whep;
    private List<Object> events;

    @Before
    public void openLiveView() {
        PlayerTestKit.startApp();
        whep = WhepServer.start(TOKEN, "front-door");
        events = PlayerTestKit.openLiveView();
    }

    @After
    public void stopServer() {
        // stallAll is set on the class rather than on one track, so it is cleared after each test
        // so that a later test still gets frames.
        VideoTrack.stallAll(false);
        whep.stop();
    }

    private static Map<?, ?> capture() {
        return (Map<?, ?>) DartPlayer.call(LIVE, "captureSnapshot", Map.of("cameraName", "Front Door"));
    }

    @Test
    public void captureSavesTheCurrentFrameAsAGalleryJpeg() throws Exception {
        DartPlayer.call(LIVE, "startWhep", whepArgs(TOKEN, "front-door", whep.baseUrl()));
        // Capture needs a decoded frame, so it waits up to 20 s for the first live event.
        assertTrue(await(events, "live", 1, 20_000));

        Map<?, ?> reply = capture();
        assertEquals(true, reply.get("success"));
        assertTrue(reply.get("path").toString().startsWith("Pictures/DoorPop/Front_Door_"));
        assertNotNull(reply.get("filePath"));
        assertTrue(reply.get("capturedAtMs") instanceof Long);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the header is decoded, filling outWidth and outHeight without building the pixels.
        size.inJustDecodeBounds = true;
        Uri uri = Uri.parse((String) reply.get("mediaUri"));
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, size);
        }
        Field field = DoorPopLiveViewController.class.getDeclaredField("player");
        field.setAccessible(true);
        // The player sits in a static field of the controller, hence get(null); reflection is
        // needed because the field is private.
        DoorPopLiveStreamPlayer player = (DoorPopLiveStreamPlayer) field.get(null);
        // Equal sizes show the saved picture is the whole last frame at its own size, not scaled.
        assertEquals(player.getLastDecodedFrameWidth$app_googleRelease(), size.outWidth);
        assertEquals(player.getLastDecodedFrameHeight$app_googleRelease(), size.outHeight);
    }

    @Test
    public void captureWithoutASessionOrBeforeTheFirstFrameFails() {
        Map<?, ?> reply = capture();
        assertEquals(false, reply.get("success"));
        // No startWhep has been called yet, so there is no session at all.
        assertEquals("No active Live View session", reply.get("error"));

        VideoTrack.stallAll(true); // connected, but no frame arrives
        DartPlayer.call(LIVE, "startWhep", whepArgs(TOKEN, "front-door", whep.baseUrl()));
        // With frames stalled there is no frame-based event to wait on, so it waits for the server
        // to hold exactly one session.
        assertTrue(DartPlayer.waitUntil(() -> whep.activeSessions() == 1, 20_000));
        reply = capture();
        assertEquals(false, reply.get("success"));
        assertEquals("No live video frame available yet", reply.get("error"));
    }
}
