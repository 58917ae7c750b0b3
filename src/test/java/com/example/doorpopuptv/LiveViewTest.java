/*
 * Exercises the full-screen live view over WHEP against a local WhepServer. It covers a session
 * that plays until stop and sessions that fail (wrong token, unknown device, plain http). It also
 * covers remote audio set before the track arrives, renewal handoffs, startHls ending a pending
 * renewal, and the stall timeout. openLiveView starts the app and server, creates the host view,
 * clears any earlier session and subscribes to events; stopServer clears the stall flag and stops
 * the server. Tests read the server's record of offers, authorizations and deleted sessions to
 * check what actually reached it.
 */
package com.example.doorpopuptv;

import static com.example.doorpopuptv.PlayerTestKit.TOKEN;
import static com.example.doorpopuptv.PlayerTestKit.await;
import static com.example.doorpopuptv.PlayerTestKit.find;
import static com.example.doorpopuptv.PlayerTestKit.states;
import static com.example.doorpopuptv.PlayerTestKit.whepArgs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.AudioTrack;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;
import whep.WhepServer;

/** The full-screen live view over WHEP (channel live_view, platform view doorpop_live_view). */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private static final String LIVE = "com.example.doorpopuptv/live_view";

    private WhepServer whep;
    /**
     * Events received on live_view_events since openLiveView subscribed; PlayerTestKit helpers
     * count states in this list.
     */
    private List<Object> events;
    private ViewGroup host;

    @Before
    public void openLiveView() {
        PlayerTestKit.startApp();
        whep = WhepServer.start(TOKEN, "front-door");
        host = (ViewGroup) DartPlayer.view("doorpop_live_view", null);
        // Ends whatever session an earlier test left in the process-wide controller.
        DartPlayer.call(LIVE, "stop", null);
        DartPlayer.waitFor(100);
        // A late listener still gets hostReady.
        events = DartPlayer.listen(LIVE + "_events");
        assertTrue(await(events, "hostReady", 1, 2_000));
    }

    @After
    public void stopServer() {
        // The stall switch is static on VideoTrack and outlives a test, so it is cleared here even
        // when a test fails first.
        VideoTrack.stallAll(false);
        whep.stop();
    }

    private Object startWhep(String token, String deviceId, String baseUrl) {
        // Returns the channel's reply, which is null on acceptance even for sessions that later
        // fail through events.
        return DartPlayer.call(LIVE, "startWhep", whepArgs(token, deviceId, baseUrl));
    }

    private TextView placeholder() {
        return find(host, TextView.class); // the first TextView: the badge comes after it
    }

    @Test
    public void startWhepPlaysLiveVideoUntilStop() {
        // A healthy start sends one offer with a Bearer authorization built from TOKEN, and the
        // live event carries startupMs as a Long.
        assertNull(startWhep(TOKEN, "front-door", whep.baseUrl()));
        assertTrue(await(events, "live", 1, 20_000));
        assertTrue(PlayerTestKit.last(events, "live").get("startupMs") instanceof Long);
        assertEquals(List.of("Bearer " + TOKEN), whep.authorizations());
        assertEquals(1, whep.offers().size());
        assertEquals(View.VISIBLE, find(host, SurfaceViewRenderer.class).getVisibility());
        assertEquals(View.GONE, placeholder().getVisibility());

        // A live view records no clip: it never freezes when the event-clip limit passes.
        DartPlayer.waitFor(DoorPopLiveStreamPlayer.EVENT_CLIP_AUTO_PLAY_MS + 1_000);
        assertEquals(List.of("hostReady", "connecting", "live"), states(events));

        assertNull(DartPlayer.call(LIVE, "stop", null));
        assertTrue(await(events, "stopped", 1, 2_000));
        // Stop removes the renderer and deletes exactly one server session.
        assertTrue(DartPlayer.waitUntil(() -> whep.deletedSessions().size() == 1, 5_000));
        assertNull(find(host, SurfaceViewRenderer.class));
    }

    @Test
    public void refusedUnknownOrPlainHttpSessionsEndInFailed() {
        String plainHttp = whep.baseUrl().replace("https:", "http:");
        // The cases are a wrong token, a device the server was not started with, and the same
        // server over http. Each adds one failed event, and the server records no offer for any of
        // them.
        String[][] cases = {{"wrong", "front-door", whep.baseUrl()}, {TOKEN, "garage", whep.baseUrl()}, {TOKEN, "front-door", plainHttp}};
        for (int i = 0; i < cases.length; i++) {
            assertNull(startWhep(cases[i][0], cases[i][1], cases[i][2]));
            assertTrue(cases[i][1], await(events, "failed", i + 1, 20_000));
            assertEquals("Stream unavailable", placeholder().getText().toString());
            assertEquals(View.VISIBLE, placeholder().getVisibility());
        }
        assertEquals(0, whep.offers().size());
        // A call with only a device id is refused synchronously with invalid_args, unlike the
        // cases above, which answer null and fail through events.
        DartPlayer.DartError missing =
            assertThrows(DartPlayer.DartError.class, () -> DartPlayer.call(LIVE, "startWhep", Map.of("deviceId", "front-door")));
        assertEquals("invalid_args", missing.code);
    }

    @Test
    public void remoteAudioFollowsTheSettingMadeBeforeTheTrackArrives() throws Exception {
        whep.setUpstreamAudio(false); // the answer then sends audio to the TV
        startWhep(TOKEN, "front-door", whep.baseUrl());
        // Audio is switched off while the session is still connecting; the call answers with the
        // new setting.
        assertEquals(false, DartPlayer.call(LIVE, "setRemoteAudioEnabled", Map.of("enabled", false)));
        assertTrue(await(events, "live", 1, 20_000));
        // The player sits in a static field of DoorPopLiveViewController (hence get(null)) and is
        // reached by reflection, because the check needs the AudioTrack itself.
        Field field = DoorPopLiveViewController.class.getDeclaredField("player");
        field.setAccessible(true);
        DoorPopLiveStreamPlayer player = (DoorPopLiveStreamPlayer) field.get(null);
        assertTrue(DartPlayer.waitUntil(() -> player.getRemoteAudioTrack$app_googleRelease() != null, 5_000));
        AudioTrack track = player.getRemoteAudioTrack$app_googleRelease();
        assertFalse(track.enabled());
        assertEquals(false, DartPlayer.call(LIVE, "isRemoteAudioEnabled", null));

        assertEquals(true, DartPlayer.call(LIVE, "setRemoteAudioEnabled", Map.of("enabled", true)));
        assertTrue(track.enabled());
        assertEquals(true, DartPlayer.call(LIVE, "isRemoteAudioEnabled", null));
    }

    @Test
    public void renewalHandsOffToAReplacementAndAFailedOneKeepsTheOld() {
        // With no session yet renewWhep answers false. Once live it answers true, a second live
        // event arrives, the old session is deleted, and one session stays active out of two
        // offers.
        assertEquals(false, DartPlayer.call(LIVE, "renewWhep", whepArgs(TOKEN, "front-door", whep.baseUrl())));
        startWhep(TOKEN, "front-door", whep.baseUrl());
        assertTrue(await(events, "live", 1, 20_000));

        assertEquals(true, DartPlayer.call(LIVE, "renewWhep", whepArgs(TOKEN, "front-door", whep.baseUrl())));
        assertTrue(await(events, "live", 2, 20_000));
        assertTrue(DartPlayer.waitUntil(() -> whep.deletedSessions().size() == 1, 5_000));
        assertEquals(2, whep.offers().size());
        assertEquals(1, whep.activeSessions());
        assertEquals(true, DartPlayer.call(LIVE, "isRemoteAudioEnabled", null)); // the handoff applied the requested audio

        // The server refuses the next replacement: renewalFailed, and the current session plays on.
        assertEquals(true, DartPlayer.call(LIVE, "renewWhep", whepArgs("wrong", "front-door", whep.baseUrl())));
        assertTrue(await(events, "renewalFailed", 1, 20_000));
        // Still one deleted session: the refused replacement left the current session running, and
        // no failed state appears.
        assertEquals(1, whep.deletedSessions().size());
        assertFalse(states(events).contains("failed"));
        assertEquals(View.VISIBLE, find(host, SurfaceViewRenderer.class).getVisibility());
    }

    @Test
    public void startHlsEndsAPendingRenewal() {
        startWhep(TOKEN, "front-door", whep.baseUrl());
        assertTrue(await(events, "live", 1, 20_000));
        // A renewal is left pending, then startHls to an unreachable port ends every server
        // session; renewWhep answers true again afterwards.
        assertEquals(true, DartPlayer.call(LIVE, "renewWhep", whepArgs(TOKEN, "front-door", whep.baseUrl())));
        DartPlayer.call(LIVE, "startHls", Map.of("url", "http://127.0.0.1:9/clip.m3u8"));
        assertTrue(DartPlayer.waitUntil(() -> whep.activeSessions() == 0, 5_000));
        assertEquals(true, DartPlayer.call(LIVE, "renewWhep", whepArgs(TOKEN, "front-door", whep.baseUrl())));
    }

    @Test
    public void framesStoppingForSevenSecondsEndTheLiveView() {
        startWhep(TOKEN, "front-door", whep.baseUrl());
        assertTrue(await(events, "live", 1, 20_000));
        // With all tracks stalled, nothing has failed 1.5 s before VIDEO_STALL_TIMEOUT_MS, and
        // failed arrives within the next five seconds with the placeholder text.
        VideoTrack.stallAll(true);
        DartPlayer.waitFor(DoorPopLiveStreamPlayer.VIDEO_STALL_TIMEOUT_MS - 1_500);
        assertFalse(states(events).contains("failed"));
        assertTrue(await(events, "failed", 1, 5_000));
        assertEquals("Stream unavailable", placeholder().getText().toString());
    }
}
