/*
 * Each test starts the app, gives the audio manager one built-in microphone as input, starts a
 * local WHEP server and opens the live view. setTalking answers a Boolean. The tests check that
 * answer against isTalking, the enabled state of the player's local audio track, the audio mode
 * and messages logged under the talk tag. The first test covers talk before a session, on, off and
 * without a microphone. The second covers a server that refuses upstream audio.
 */
package com.example.doorpopuptv;

import static com.example.doorpopuptv.PlayerTestKit.TOKEN;
import static com.example.doorpopuptv.PlayerTestKit.await;
import static com.example.doorpopuptv.PlayerTestKit.whepArgs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.AudioTrack;
import whep.WhepServer;

/** Two-way talk on the full-screen live view (live_view setTalking / isTalking). */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    private static final String LIVE = "com.example.doorpopuptv/live_view";
    /**
     * Part of the log message written when the session answers without upstream audio; matched
     * with contains, not equality.
     */
    private static final String NO_UPSTREAM = "does not support upstream audio";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private WhepServer whep;
    private List<Object> events;

    @Before
    public void openLiveViewWithAMicrophone() {
        PlayerTestKit.startApp();
        shadowOf(audio).setInputDevices(
                List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()));
        whep = WhepServer.start(TOKEN, "front-door");
        events = PlayerTestKit.openLiveView();
    }

    @After
    public void stopServer() {
        whep.stop();
    }

    private void goLive() {
        DartPlayer.call(LIVE, "startWhep", whepArgs(TOKEN, "front-door", whep.baseUrl()));
        assertTrue(await(events, "live", 1, 20_000));
    }

    private static boolean talk(boolean enabled) {
        return (Boolean) DartPlayer.call(LIVE, "setTalking", Map.of("enabled", enabled));
    }

    private static AudioTrack microphoneTrack() throws Exception {
        Field player = DoorPopLiveViewController.class.getDeclaredField("player");
        player.setAccessible(true);
        Field track = DoorPopLiveStreamPlayer.class.getDeclaredField("localAudioTrack");
        track.setAccessible(true);
        // There are two reflective steps: the static player field of the controller (get(null)),
        // then that player's private localAudioTrack field.
        return (AudioTrack) track.get(player.get(null));
    }

    private static boolean talkLogSays(String text) {
        // ShadowLog keeps every message logged during the test, grouped by tag, so this matches
        // any one of them.
        return ShadowLog.getLogsForTag("Ring Talk").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void talkSendsTheMicrophoneOnALiveSessionWithAMicrophoneOnly() throws Exception {
        assertFalse("before a session", talk(true));
        goLive();
        // Once live, the microphone track exists but is not sending until talk is turned on.
        assertFalse(microphoneTrack().enabled());

        assertTrue(talk(true));
        assertEquals(true, DartPlayer.call(LIVE, "isTalking", null));
        assertTrue(microphoneTrack().enabled());
        // While talk is on, the audio mode is MODE_IN_COMMUNICATION; turning talk off puts it back
        // to MODE_NORMAL.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(talkLogSays(NO_UPSTREAM));

        assertTrue(talk(false));
        assertEquals(false, DartPlayer.call(LIVE, "isTalking", null));
        assertFalse(microphoneTrack().enabled());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        shadowOf(audio).setInputDevices(List.of());
        // Both the input device list and the microphone feature are taken away, so the device has
        // no microphone by either measure.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        assertFalse("no microphone", talk(true));
        assertEquals(false, DartPlayer.call(LIVE, "isTalking", null));
        // The refused request must leave the audio mode as it was.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void talkStartsWhenTheSessionRefusesUpstreamAudioAndTheLogSaysSo() throws Exception {
        // The server refuses upstream audio; talk must still start and enable the track, and only
        // the log records the refusal.
        whep.setUpstreamAudio(false);
        goLive();
        assertTrue(talkLogSays(NO_UPSTREAM));
        assertTrue(talk(true));
        assertTrue(microphoneTrack().enabled());
    }
}
