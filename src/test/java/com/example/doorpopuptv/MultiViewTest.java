/*
 * Runs two multi-view tiles, a and b, against a WhepServer serving two cameras and checks each
 * tile's events. It covers start until stopAll, renewal generations with and without overlap, a
 * renewal left behind after demote, and the first-frame timeout. openTiles clears earlier tiles
 * with stopAll before creating both tile views, then subscribes; stopServer clears the stall flag
 * and the tiles before stopping the server. Events carry tileId and state, and of() and await()
 * filter them per tile.
 */
package com.example.doorpopuptv;

import static com.example.doorpopuptv.PlayerTestKit.TOKEN;
import static com.example.doorpopuptv.PlayerTestKit.whepArgs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.VideoTrack;
import whep.WhepServer;

/** Multi-view tiles (channel multiview, platform view doorpop_multiview_tile). */
@RunWith(RobolectricTestRunner.class)
public class MultiViewTest {
    private static final String MULTI = "com.example.doorpopuptv/multiview";

    private WhepServer whep;
    private List<Object> events;

    @Before
    public void openTiles() {
        PlayerTestKit.startApp();
        whep = WhepServer.start(TOKEN, "front-door", "garage");
        DartPlayer.call(MULTI, "stopAll", null);
        DartPlayer.view("doorpop_multiview_tile", Map.of("tileId", "a"));
        DartPlayer.view("doorpop_multiview_tile", Map.of("tileId", "b"));
        DartPlayer.waitFor(100);
        events = DartPlayer.listen(MULTI + "_events");
    }

    @After
    public void stopServer() {
        VideoTrack.stallAll(false);
        DartPlayer.call(MULTI, "stopAll", null);
        whep.stop();
    }

    private Object call(String method, String tileId, String deviceId, Object... extra) {
        // Starts from whepArgs for the device, adds tileId, then reads extra as alternating key
        // and value, such as "allowOverlap", true.
        Map<String, Object> args = new HashMap<>(whepArgs(TOKEN, deviceId, whep.baseUrl()));
        args.put("tileId", tileId);
        for (int i = 0; i < extra.length; i += 2) args.put((String) extra[i], extra[i + 1]);
        return DartPlayer.call(MULTI, method, args);
    }

    /** The events of one tile in one state. */
    private List<Map<?, ?>> of(String tileId, String state) {
        List<Map<?, ?>> out = new ArrayList<>();
        // Iterates a snapshot, so events added during the scan do not disturb this pass.
        for (Object e : new ArrayList<>(events)) {
            Map<?, ?> m = (Map<?, ?>) e;
            if (tileId.equals(m.get("tileId")) && state.equals(m.get("state"))) out.add(m);
        }
        return out;
    }

    private boolean await(String tileId, String state, int times, long ms) {
        return DartPlayer.waitUntil(() -> of(tileId, state).size() >= times, ms);
    }

    @Test
    public void twoTilesPlayTheirCamerasUntilStopAll() {
        assertTrue(await("a", "hostReady", 1, 2_000));
        assertTrue(await("b", "hostReady", 1, 2_000));
        // start answers true for a tile that has a view; each tile makes its own offer, and a
        // tile's connecting and live events carry the same generation.
        assertEquals(true, call("start", "a", "front-door"));
        assertEquals(true, call("start", "b", "garage"));
        assertTrue(await("a", "live", 1, 20_000));
        assertTrue(await("b", "live", 1, 20_000));
        Object generation = of("a", "connecting").get(0).get("generation");
        assertEquals(generation, of("a", "live").get(0).get("generation"));
        assertEquals(2, whep.offers().size());

        DartPlayer.call(MULTI, "stopAll", null);
        assertTrue(await("a", "stopped", 1, 2_000));
        // stopAll stops both tiles with reason flutter_stop_all and deletes both server sessions.
        assertEquals("flutter_stop_all", of("b", "stopped").get(0).get("reason"));
        assertTrue(DartPlayer.waitUntil(() -> whep.deletedSessions().size() == 2, 5_000));
    }

    @Test
    public void renewalIssuesANewGenerationWithOrWithoutOverlap() {
        // start answers false for a tile id with no view and for an empty accessToken; renew
        // answers null before the tile has a session.
        assertEquals(false, call("start", "nope", "front-door"));
        assertEquals(false, DartPlayer.call(MULTI, "start", Map.of("tileId", "a", "deviceId", "front-door", "accessToken", "", "apiBaseUrl", whep.baseUrl())));
        assertNull(call("renew", "a", "front-door", "allowOverlap", true));
        call("start", "a", "front-door");
        assertTrue(await("a", "live", 1, 20_000));
        int first = (Integer) of("a", "live").get(0).get("generation");

        // An overlapped renewal returns the next generation (first + 1); the second live event
        // carries it with replacement true, and the old session is then deleted.
        Object overlapped = call("renew", "a", "front-door", "allowOverlap", true);
        assertEquals(first + 1, overlapped);
        assertTrue(await("a", "live", 2, 20_000));
        Map<?, ?> swapped = of("a", "live").get(1);
        assertEquals(overlapped, swapped.get("generation"));
        assertEquals(true, swapped.get("replacement"));
        assertTrue(DartPlayer.waitUntil(() -> whep.deletedSessions().size() == 1, 5_000));

        // Without overlap the tile reconnects first, then goes live on the new generation.
        Object reconnected = call("renew", "a", "front-door", "allowOverlap", false);
        // Without overlap the generation still counts up, to first + 2, and both the reconnecting
        // event and the third live event carry it.
        assertEquals(first + 2, reconnected);
        assertTrue(await("a", "reconnecting", 1, 2_000));
        assertEquals(reconnected, of("a", "reconnecting").get(0).get("generation"));
        assertTrue(await("a", "live", 3, 20_000));
        assertEquals(reconnected, of("a", "live").get(2).get("generation"));
    }

    @Test
    public void aRenewalTimingOutAfterDemoteLeavesTheTileWithoutAPlayer() {
        call("start", "a", "front-door");
        assertTrue(await("a", "live", 1, 20_000));
        assertTrue(call("renew", "a", "front-door", "allowOverlap", true) instanceof Integer);
        // After demoting during an overlapped renewal and waiting RENEWAL_TIMEOUT_MS plus a
        // second, renew answers null, the same answer as for a tile with no session.
        assertEquals(true, DartPlayer.call(MULTI, "demote", Map.of("tileId", "a")));
        DartPlayer.waitFor(MultiViewTileHost.RENEWAL_TIMEOUT_MS + 1_000);
        assertNull(call("renew", "a", "front-door", "allowOverlap", true));
    }

    @Test
    public void aTileWithoutAFirstFrameInTimeFails() {
        // With frames stalled from the start, the tile has not failed one second before
        // FIRST_FRAME_TIMEOUT_MS, then fails within three more seconds with reason
        // first_frame_timeout.
        VideoTrack.stallAll(true);
        call("start", "a", "front-door");
        DartPlayer.waitFor(MultiViewTileHost.FIRST_FRAME_TIMEOUT_MS - 1_000);
        assertTrue(of("a", "failed").isEmpty());
        assertTrue(await("a", "failed", 1, 3_000));
        assertEquals("first_frame_timeout", of("a", "failed").get(0).get("reason"));
    }
}
