/*
 * Exercises the doorbell popup through the overlay and silent-mode channels with DartPlayer.call,
 * then inspects the windows PlayerTestKit.windows reports to see what reached the screen. Helpers
 * build showDoorPopup argument maps, find the popup window by its overlay_root id or any window by
 * its exact text, and deliver key presses to a window. Each test starts the app first and backs
 * out of any popup left open afterwards, because popup state belongs to the process. Timed checks
 * bracket the popup's dismissMs countdown with DartPlayer.waitFor and waitUntil, so their spacing
 * matters.
 */
package com.example.doorpopuptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowSettings;

import whep.WhepServer;

/** The doorbell popup, its delivery and dismiss rules, Silent Mode from it and its talk dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoorPopupTest {
    /**
     * Channel the popup is shown, updated and queried on, and the channel name recorded in
     * platform calls the popup sends back.
     */
    private static final String OVERLAY = "com.example.doorpopuptv/overlay";
    /**
     * Channel for Silent Mode, used to enable it and to query whether a popup should show.
     */
    private static final String SILENT = "com.example.doorpopuptv/silent_mode";
    /** A 4x3 PNG. */
    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAAEElEQVR4nGN4amkKRww4OQA+VA/lft28NQAAAABJRU5ErkJggg==";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startApp() {
        // Runs before every test so that the channels the helpers call are answered.
        PlayerTestKit.startApp();
    }

    /** The popup state is the process's: a popup left open would still count in the next test. */
    @After
    public void closePopup() throws Exception {
        View card = popupWindow();
        // Back goes through the same close path the tests check, so the next test starts with no
        // active session.
        if (card != null) press(card, KeyEvent.KEYCODE_BACK);
    }

    /** showDoorPopup arguments for event ev-1 of front-door; pairs in extra replace or add entries. */
    private static Map<String, Object> popup(Object... extra) {
        Map<String, Object> args = new HashMap<>();
        args.put("cameraName", "Front Door");
        args.put("message", "Someone is at your door");
        args.put("eventType", "doorbell");
        args.put("dismissMs", 60_000);
        args.put("eventId", "ev-1");
        args.put("deviceId", "front-door");
        // The extra values are read as key/value pairs, so they must come in an even count; for
        // example, popup("eventId", "ev-2") replaces ev-1 and leaves the other defaults as they
        // are.
        for (int i = 0; i < extra.length; i += 2) args.put((String) extra[i], extra[i + 1]);
        return args;
    }

    private static View showPopup(Object... extra) throws Exception {
        DartPlayer.call(OVERLAY, "showDoorPopup", popup(extra));
        // Null when the call added no popup window, as happens when overlays are denied or Silent
        // Mode is on.
        return popupWindow();
    }

    private static View popupWindow() throws Exception {
        for (View window : PlayerTestKit.windows()) {
            // Only the popup's root carries this id, so it is what tells the popup apart from
            // dialogs such as Silent Mode or Talk.
            if (window.getId() == R.id.overlay_root) return window;
        }
        return null;
    }

    /** The window showing a visible view with exactly this text, or null. */
    private static View window(String text) throws Exception {
        for (View window : PlayerTestKit.windows()) {
            if (text(window, text) != null) return window;
        }
        return null;
    }

    /** The visible TextView under root with exactly this text, or null. */
    private static TextView text(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches substrings and ignores case, so the loop below keeps only a
        // TextView whose whole text is equal.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        }
        return null;
    }

    /** A key press and release, delivered to the window's focused view as its view root does. */
    private static void press(View window, int keyCode) {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // The wait lets the press take effect before the caller asserts on windows or session
        // state.
        DartPlayer.waitFor(20);
    }

    private static boolean active() {
        // The channel answers with a boxed Boolean: true while a popup session is open.
        return (Boolean) DartPlayer.call(OVERLAY, "isOverlaySessionActive", null);
    }

    @Test
    public void showDoorPopupPutsTheEventOnScreenAndLiveViewOpensTheApp() throws Exception {
        // snapshotImage carries the PNG as base64.
        View card = showPopup("snapshotImage", PNG);

        assertNotNull(card);
        assertTrue(active());
        assertNotNull(text(card, "Front Door"));
        assertNotNull(text(card, "Someone is at your door"));
        assertNotNull(text(card, "LIVE"));
        ImageView snapshot = PlayerTestKit.find(card, ImageView.class);
        // The snapshot is set some time after the popup appears, so it is polled for up to five
        // seconds; a width of 4 then shows it is this image.
        assertTrue(DartPlayer.waitUntil(() -> snapshot.getDrawable() != null, 5_000));
        assertEquals(4, ((BitmapDrawable) snapshot.getDrawable()).getBitmap().getWidth());
        // Silent Mode has the initial focus, which is why the Silent Mode test opens its chooser
        // with a single center press.
        assertTrue(text(card, "Silent Mode").isFocused());

        text(card, "Live View").requestFocus();
        press(card, KeyEvent.KEYCODE_DPAD_CENTER);

        // Each platform call is recorded as channel, method and arguments; the last one is the one
        // Live View sent.
        Object[] sent = DartPlayer.platformCalls().get(DartPlayer.platformCalls().size() - 1);
        assertEquals(OVERLAY, sent[0]);
        assertEquals("openLiveView", sent[1]);
        assertEquals(Map.of("deviceId", "front-door", "cameraName", "Front Door"), sent[2]);
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(popupWindow());
        assertFalse(active());
    }

    @Test
    public void withoutOverlaysAHeadsUpIsPostedAndSilentModeShowsNothing() throws Exception {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // With overlays denied the popup falls back to one posted notification and opens no
        // session.
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(showPopup());
        assertFalse(active());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Once Silent Mode is on permanently, neither the overlay nor another notification
        // appears, even after overlay permission is granted again; the notification count stays at
        // 1.
        DartPlayer.call(SILENT, "enablePermanent", null);
        assertNull(showPopup("eventId", "ev-2"));
        ShadowSettings.setCanDrawOverlays(true);
        assertNull(showPopup("eventId", "ev-3"));
        assertFalse(active());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void dismissBackAndTheTimerRemoveThePopup() throws Exception {
        View card = showPopup();
        text(card, "Dismiss").performClick();
        DartPlayer.waitFor(20);
        assertNull(popupWindow());
        assertFalse(active());

        press(showPopup(), KeyEvent.KEYCODE_BACK);
        assertNull(popupWindow());
        assertFalse(active());

        // With dismissMs at 1000, the popup is still up at 900 ms and gone by 1100 ms, which
        // brackets the timer.
        showPopup("dismissMs", 1_000);
        DartPlayer.waitFor(900);
        assertTrue(active());
        DartPlayer.waitFor(200);
        assertNull(popupWindow());
        assertFalse(active());
    }

    @Test
    public void theAutoDismissWaitsForAPlayingClip() throws Exception {
        HttpServer hls = PlayerTestKit.hlsServer();
        try {
            // The clip comes from a local HLS server, and dismissMs is shorter than the time the
            // clip keeps playing.
            View card = showPopup("dismissMs", 3_000, "liveStreamUrl", PlayerTestKit.hlsUrl(hls, "/clip.m3u8"));
            PlayerView clip = PlayerTestKit.find(card, PlayerView.class);
            assertTrue(DartPlayer.waitUntil(() -> clip.getVisibility() == View.VISIBLE, 2_500));
            // This is 200 ms past dismissMs, yet the session stays active because the clip is
            // still playing.
            DartPlayer.waitFor(3_200);
            assertTrue(active());
            // The clip plays EVENT_CLIP_AUTO_PLAY_MS from its first frame, then freezes: the popup goes.
            assertTrue(DartPlayer.waitUntil(() -> !active(), DoorPopLiveStreamPlayer.EVENT_CLIP_AUTO_PLAY_MS));
            assertNull(popupWindow());
        } finally {
            // Zero means the server stops without waiting for open exchanges.
            hls.stop(0);
        }
    }

    @Test
    public void updateSnapshotReplacesOnlyTheSnapshotOfThatEvent() throws Exception {
        ImageView snapshot = PlayerTestKit.find(showPopup(), ImageView.class);
        // ev-2 differs from the open popup's ev-1, so after a 500 ms grace period the snapshot
        // must still be empty.
        DartPlayer.call(OVERLAY, "updateSnapshot", Map.of("snapshotImage", PNG, "eventId", "ev-2"));
        DartPlayer.waitFor(500);
        assertNull(snapshot.getDrawable());

        DartPlayer.call(OVERLAY, "updateSnapshot", Map.of("snapshotImage", PNG, "eventId", "ev-1", "deviceId", "front-door"));
        assertTrue(DartPlayer.waitUntil(() -> snapshot.getDrawable() != null, 5_000));
    }

    @Test
    public void silentModeOpensOverThePopupWhichItPausesAndAChoiceSilencesAndDismisses() throws Exception {
        View card = showPopup("dismissMs", 1_000);
        // Center acts on the focused Silent Mode button and opens the duration chooser over the
        // popup.
        press(card, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(window("1 hour"));
        // 1500 ms exceeds the popup's 1000 ms dismissMs, so an active session here shows that the
        // countdown is paused.
        DartPlayer.waitFor(1_500);
        assertTrue(active());

        // Back on the focused choice returns to the popup, whose countdown starts again.
        press(window("Cancel"), KeyEvent.KEYCODE_BACK);
        assertNull(window("Cancel"));
        assertTrue(active());
        // 1100 ms is past a fresh 1000 ms countdown, so the popup closes on its own.
        DartPlayer.waitFor(1_100);
        assertFalse(active());

        // This popup uses the default 60 s timeout, so only the choice can close it within the
        // test.
        press(showPopup(), KeyEvent.KEYCODE_DPAD_CENTER);
        text(window("1 hour"), "1 hour").performClick();
        DartPlayer.waitFor(20);
        assertNull(window("1 hour"));
        assertFalse(active());
        // After the 1 hour choice, popups are suppressed and the change is reported back on the
        // silent-mode channel.
        assertEquals(false, DartPlayer.call(SILENT, "shouldShowPopup", null));
        Object[] sent = DartPlayer.platformCalls().get(DartPlayer.platformCalls().size() - 1);
        assertEquals(SILENT, sent[0]);
        assertEquals("onChanged", sent[1]);
    }

    @Test
    public void theTalkDialogTalksWhileOpenAndBackClosesIt() throws Exception {
        AudioManager audio = context.getSystemService(AudioManager.class);
        // A built-in microphone is provided so that talking has an input device.
        shadowOf(audio).setInputDevices(
                List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()));
        WhepServer whep = WhepServer.start(PlayerTestKit.TOKEN, "front-door");
        try {
            View card = showPopup();
            DartPlayer.call(OVERLAY, "startWhepLivePreview", PlayerTestKit.whepArgs(PlayerTestKit.TOKEN, "front-door", whep.baseUrl()));
            // The Talk button only appears after the WHEP preview connects, which may take up to
            // ten seconds.
            assertTrue(DartPlayer.waitUntil(() -> text(card, "🎤 Talk") != null, 10_000));

            text(card, "🎤 Talk").performClick();
            DartPlayer.waitFor(20);
            View dialog = window("Stop Talking");
            assertNotNull(dialog);
            // Talking switches audio to communication mode, and closing the dialog restores normal
            // mode.
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
            // The dialog and the popup's mic badge show the player's microphone label.
            TextView label = (TextView) ((ViewGroup) dialog).getChildAt(1);
            assertNotEquals("⚠ No microphone available", label.getText().toString());
            TextView badge = text(card, label.getText().toString());
            assertNotNull(badge);

            press(dialog, KeyEvent.KEYCODE_BACK);
            assertNull(window("Stop Talking"));
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
            // The badge reads Mic off right after talking stops and is hidden within two seconds,
            // while the popup stays open.
            assertEquals("🎤 Mic off", badge.getText().toString());
            DartPlayer.waitFor(2_000);
            assertEquals(View.GONE, badge.getVisibility());
            assertTrue(active());
        } finally {
            whep.stop();
        }
    }

    @Test
    public void positionNamesACornerAndAnythingElseKeepsTopRight() throws Exception {
        View card = showPopup("position", "bottom_left");
        // A recognized corner name sets that gravity; an unknown value such as middle falls back
        // to top right.
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((WindowManager.LayoutParams) card.getLayoutParams()).gravity);
        card = showPopup("position", "middle");
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((WindowManager.LayoutParams) card.getLayoutParams()).gravity);
    }
}
