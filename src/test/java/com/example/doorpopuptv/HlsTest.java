/*
 * Plays HLS from a local HTTP server started by PlayerTestKit, both in the live_view platform view
 * and as the popup's event clip on the overlay channel. It checks the state events, which views
 * are visible, failures for unreachable or missing playlists, and refusal of blank URLs. It also
 * checks that the clip pauses after EVENT_CLIP_AUTO_PLAY_MS and that Replay plays it again.
 * start() opens the app and a fresh server, and stop() shuts the server down; liveView() creates
 * the host view and stops any earlier session before a test subscribes to events.
 */
package com.example.doorpopuptv;

import static com.example.doorpopuptv.PlayerTestKit.await;
import static com.example.doorpopuptv.PlayerTestKit.find;
import static com.example.doorpopuptv.PlayerTestKit.hlsUrl;
import static com.example.doorpopuptv.PlayerTestKit.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HLS playback, in the live view (startHls) and as the popup's event clip (updateLiveStream). */
@RunWith(RobolectricTestRunner.class)
public class HlsTest {
    private static final String LIVE = "com.example.doorpopuptv/live_view";
    private static final String OVERLAY = "com.example.doorpopuptv/overlay";

    /**
     * Serves the playlists that hlsUrl(hls, path) points at; stopped with no delay after each
     * test.
     */
    private HttpServer hls;

    @Before
    public void start() throws Exception {
        PlayerTestKit.startApp();
        hls = PlayerTestKit.hlsServer();
    }

    @After
    public void stop() {
        hls.stop(0);
    }

    private ViewGroup liveView() {
        // The view is created before stop, so stop acts on whatever session the controller still
        // holds, and the short wait lets that stop settle before the test starts listening.
        ViewGroup host = (ViewGroup) DartPlayer.view("doorpop_live_view", null);
        DartPlayer.call(LIVE, "stop", null);
        DartPlayer.waitFor(100);
        return host;
    }

    @Test
    public void startHlsPlaysTheClipInThePlayerView() {
        ViewGroup host = liveView();
        List<Object> events = DartPlayer.listen(LIVE + "_events");
        // startHls answers null straight away; progress arrives only as events, with connecting
        // before live.
        assertNull(DartPlayer.call(LIVE, "startHls", Map.of("url", hlsUrl(hls, "/clip.m3u8"))));
        assertTrue(await(events, "live", 1, 10_000));
        assertTrue(states(events).indexOf("connecting") < states(events).indexOf("live"));
        // Once live, the PlayerView shows and the placeholder TextView is gone; after stop the
        // PlayerView is removed from the host.
        assertEquals(View.VISIBLE, find(host, PlayerView.class).getVisibility());
        assertEquals(View.GONE, find(host, TextView.class).getVisibility());

        DartPlayer.call(LIVE, "stop", null);
        assertTrue(await(events, "stopped", 1, 2_000));
        assertNull(find(host, PlayerView.class));
    }

    @Test
    public void unreachableOrRefusedUrlsFailAndABlankOneIsRefused() {
        ViewGroup host = liveView();
        List<Object> events = DartPlayer.listen(LIVE + "_events");
        // Port 1 on loopback refuses the connection and /missing.m3u8 is not served, so each URL
        // adds one more failed event (i + 1 in total) and leaves the Stream unavailable
        // placeholder showing.
        String[] urls = {"http://127.0.0.1:1/clip.m3u8", hlsUrl(hls, "/missing.m3u8")};
        for (int i = 0; i < urls.length; i++) {
            DartPlayer.call(LIVE, "startHls", Map.of("url", urls[i]));
            assertTrue(urls[i], await(events, "failed", i + 1, 10_000));
            TextView placeholder = find(host, TextView.class);
            assertEquals("Stream unavailable", placeholder.getText().toString());
            assertEquals(View.VISIBLE, placeholder.getVisibility());
        }
        // Blank URLs are refused synchronously with invalid_args on both channels; the overlay
        // case uses a single space, so a whitespace-only URL counts as blank too.
        assertEquals("invalid_args",
            assertThrows(DartPlayer.DartError.class, () -> DartPlayer.call(LIVE, "startHls", Map.of("url", ""))).code);
        assertEquals("invalid_args",
            assertThrows(DartPlayer.DartError.class,
                () -> DartPlayer.call(OVERLAY, "updateLiveStream", Map.of("liveStreamUrl", " "))).code);
    }

    @Test
    public void thePopupClipFreezesOnItsLastFrameAndReplayPlaysItAgain() throws Exception {
        // A 60 s dismiss time keeps the popup open through the clip and the replay.
        DartPlayer.call(OVERLAY, "showDoorPopup",
            Map.of("cameraName", "Front Door", "eventType", "motion", "dismissMs", 60_000, "eventId", "ev-hls", "deviceId", "front-door"));
        assertNull(DartPlayer.call(OVERLAY, "updateLiveStream", Map.of("liveStreamUrl", hlsUrl(hls, "/clip.m3u8"))));
        assertTrue(DartPlayer.waitUntil(() -> popupVideo() != null && popupVideo().getVisibility() == View.VISIBLE, 10_000));
        PlayerView video = popupVideo();
        Player player = video.getPlayer();

        // One second short of EVENT_CLIP_AUTO_PLAY_MS the clip still plays; within two more
        // seconds playWhenReady drops, which pauses the player instead of hiding it.
        DartPlayer.waitFor(DoorPopLiveStreamPlayer.EVENT_CLIP_AUTO_PLAY_MS - 1_000);
        assertTrue(player.getPlayWhenReady());
        assertTrue(DartPlayer.waitUntil(() -> !player.getPlayWhenReady(), 2_000));
        assertEquals(View.VISIBLE, video.getVisibility()); // the last frame stays on screen

        TextView replay = button("Replay");
        assertNotNull(replay);
        assertEquals(View.VISIBLE, replay.getVisibility());
        // Replay restarts the same player and the limit applies again: after another full limit
        // plus 500 ms it has paused once more.
        replay.performClick();
        assertTrue(DartPlayer.waitUntil(player::getPlayWhenReady, 1_000));
        DartPlayer.waitFor(DoorPopLiveStreamPlayer.EVENT_CLIP_AUTO_PLAY_MS + 500);
        assertFalse(player.getPlayWhenReady());
    }

    /** The PlayerView in the popup window, or null. */
    private static PlayerView popupVideo() {
        // Searches every window, since the popup is in its own window; any exception from
        // windows() is rethrown as an AssertionError.
        try {
            for (View window : PlayerTestKit.windows()) {
                PlayerView view = find(window, PlayerView.class);
                if (view != null) return view;
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static TextView button(String text) throws Exception {
        // Returns the first match in the first window that has one, cast to TextView, or null when
        // no window has the text.
        for (View window : PlayerTestKit.windows()) {
            ArrayList<View> found = new ArrayList<>();
            window.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return (TextView) found.get(0);
        }
        return null;
    }
}
