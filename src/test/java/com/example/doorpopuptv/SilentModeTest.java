/*
 * Tests for silent mode, run two ways: through the silent_mode channel after MainActivity is
 * built, and directly on the SilentModeManager returned by Companion.get(app). Each test resets
 * DartPlayer first. Time is moved with ShadowSystemClock. A screen-off is a real broadcast
 * followed by idling the main looper. A restart is shown to the manager as a higher BOOT_COUNT in
 * Settings.Global. The last test checks that hour and until-TV-off silences end on their own while
 * permanent silence does not.
 */
package com.example.doorpopuptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Silent mode on com.example.doorpopuptv/silent_mode, and the rules that end a silence. */
@RunWith(RobolectricTestRunner.class)
public class SilentModeTest {
    private static final String SILENT = "com.example.doorpopuptv/silent_mode";
    private static final long HOUR_MS = 3_600_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private SilentModeManager manager;

    @Before
    public void start() {
        DartPlayer.reset();
        manager = SilentModeManager.Companion.get(app);
    }

    private static Map<?, ?> call(String method) {
        // The reply is cast to a map, so use this only for methods that answer with the state map;
        // shouldShowPopup answers a Boolean and is called through DartPlayer.call directly.
        return (Map<?, ?>) DartPlayer.call(SILENT, method, null);
    }

    @Test
    public void dartSilencesPopupsForAnHourAndTurnsThemBackOn() {
        // Only this test builds the activity, because it goes through the channel; the other tests
        // call the manager itself.
        Robolectric.buildActivity(MainActivity.class).setup();
        Map<?, ?> off = call("getState");
        assertEquals(false, off.get("enabled"));
        assertEquals("off", off.get("mode"));
        // The off state carries no end time at all, not zero.
        assertNull(off.get("untilEpochMs"));

        Map<?, ?> on = call("enableForHour");
        assertEquals(true, on.get("enabled"));
        assertEquals("oneHour", on.get("mode"));
        // The end is measured against wall-clock time, and a minute of slack is allowed: an end
        // 3_599_990 ms ahead gives |−10| < 60_000 and passes.
        long endsIn = (Long) on.get("untilEpochMs") - System.currentTimeMillis();
        assertTrue("ends an hour ahead: " + endsIn, Math.abs(endsIn - HOUR_MS) < 60_000);
        assertEquals(false, DartPlayer.call(SILENT, "shouldShowPopup", null));

        assertEquals(false, call("disable").get("enabled"));
        assertEquals(true, DartPlayer.call(SILENT, "shouldShowPopup", null));
    }

    @Test
    public void timedSilenceEndsByItselfWhenItsTimeHasPassed() {
        manager.enableForHour();
        // One second short of the hour the silence still holds; the next second completes the hour
        // and popups come back.
        ShadowSystemClock.advanceBy(Duration.ofMillis(HOUR_MS - 1_000));
        assertFalse(manager.shouldShowPopup());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_000));
        assertTrue(manager.shouldShowPopup());
        // Expiry also resets the reported mode, not only the answer of shouldShowPopup.
        assertEquals("off", manager.toMap().get("mode"));
    }

    @Test
    public void untilTvOffEndsOnScreenOffOrRestartWhilePermanentStays() {
        manager.enableUntilTvOff();
        assertEquals("untilTvOff", manager.toMap().get("mode"));
        // This mode has no end time; only a screen-off or a restart ends it.
        assertNull(manager.toMap().get("untilEpochMs"));
        screenOff();
        assertTrue(manager.shouldShowPopup());

        manager.enableUntilTvOff();
        // The silence was re-enabled first, so this checks a restart on its own, without a
        // screen-off.
        restart();
        assertTrue(manager.shouldShowPopup());

        manager.enablePermanent();
        screenOff();
        restart();
        // Permanent silence has already been through a screen-off and a restart; thirty more days
        // must still leave it on and with no end time.
        ShadowSystemClock.advanceBy(Duration.ofDays(30));
        assertFalse(manager.shouldShowPopup());
        assertNull(manager.toMap().get("untilEpochMs"));
    }

    private void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast reaches receivers only when the main looper runs, so without this idle the
        // next assertion would run before the receiver sees the screen-off.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A restart shows as a new boot count. */
    private void restart() {
        // An unset count reads as 0 and becomes 1, so the manager sees a boot count different from
        // the one in force when the silence began.
        int boots = Settings.Global.getInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, boots + 1);
    }
}
