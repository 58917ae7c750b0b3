/*
 * Exercises the headless Flutter engine's life around MainActivity, the local reset channel and
 * the startup timeline. Each test starts from the @Before state with no cached headless engine. It
 * then drives MainActivity and DoorPopBackgroundService through Robolectric controllers and talks
 * to Dart through DartPlayer, which targets the engine FlutterEngine.dartEngine() reports. The
 * tests check the hand-off both ways: the activity takes the channels from the headless engine,
 * and destroying the activity brings a headless engine back unless a reset is still pending.
 */
package com.example.doorpopuptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2, 14 and 15: the headless engine and its hand-off, the local TV reset, the startup timeline. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundEngineTest {
    private static final String RESET = "com.example.doorpopuptv/local_reset";
    private static final String TIMELINE = "com.example.doorpopuptv/startup_timeline";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts from no headless engine and no UI engine owning the channels, whatever ran before. */
    @Before
    public void noEngine() {
        // Clears recorded platform calls and stops listener lists from earlier tests filling,
        // before any engine is touched.
        DartPlayer.reset();
        // Whatever engine is cached once restoreHeadlessEngine returns is removed and destroyed,
        // so every test starts with headless() returning null.
        DoorPopFlutterEngineHolder.INSTANCE.restoreHeadlessEngine(app, "test");
        FlutterEngine engine = headless();
        if (engine != null) {
            FlutterEngineCache.getInstance().remove(DoorPopFlutterEngineHolder.ENGINE_ID);
            engine.destroy();
        }
    }

    private static FlutterEngine headless() {
        return FlutterEngineCache.getInstance().get(DoorPopFlutterEngineHolder.ENGINE_ID);
    }

    private static void startBackgroundService() {
        // Creates the service and starts it with flags 0 and start id 1, as for a first start.
        Robolectric.buildService(DoorPopBackgroundService.class).create().startCommand(0, 1);
    }

    @Test
    public void backgroundServiceKeepsTheHeadlessEngineUntilTheUiTakesOverAndAfter() {
        startBackgroundService();
        // Starting the service on its own caches a headless engine, and with no reset pending
        // resumeIfPending answers false.
        FlutterEngine first = headless();
        assertNotNull(first);
        assertEquals(false, DartPlayer.call(RESET, "resumeIfPending", null));

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // buildService does not queue a start, so the next queued start is the one the activity's
        // launch asked for.
        Intent requested = shadowOf(app).getNextStartedService();
        assertEquals(DoorPopBackgroundService.class.getName(), requested.getComponent().getClassName());
        assertNull("handed off to the UI engine", headless());
        assertFalse(first.getDartExecutor().isExecutingDart());
        // A second service start while the activity lives must not create another headless engine.
        startBackgroundService();
        assertNull("no second engine while the UI owns the channels", headless());

        // Destroying the activity hands the channels back: a headless engine is cached again, Dart
        // runs on it, and it answers the silent mode channel.
        activity.pause().stop().destroy();
        assertNotNull(headless());
        assertSame(headless(), FlutterEngine.dartEngine());
        assertEquals("off", ((Map<?, ?>) DartPlayer.call("com.example.doorpopuptv/silent_mode", "getState", null)).get("mode"));
    }

    @Test
    public void localResetEmptiesTheAppStorage() throws Exception {
        // Fills each bucket the reset must empty (preferences, files, a nested cache directory, a
        // database) and sets an overlay session and permanent silent mode, so the reset is seen to
        // undo all of them.
        app.getSharedPreferences("settings", 0).edit().putString("camera", "front-door").commit();
        new File(app.getFilesDir(), "notes.txt").createNewFile();
        File clip = new File(app.getCacheDir(), "event_clips/clip-1/frame_000.jpg");
        clip.getParentFile().mkdirs();
        clip.createNewFile();
        app.openOrCreateDatabase("events.db", 0, null).close();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Allows overlay drawing before showDoorPopup, whose session is checked right after.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        DartPlayer.call("com.example.doorpopuptv/overlay", "showDoorPopup", java.util.Map.of("eventId", "ev-1"));
        assertTrue(DoorPopOverlayService.isOverlaySessionActive());
        SilentModeManager.Companion.get(app).enablePermanent();

        assertEquals(true, DartPlayer.call(RESET, "resetLocalData", null));

        // After the reset, silent mode no longer suppresses the popup, every bucket lists no
        // entries, no reset is pending and the overlay session has ended.
        assertTrue(SilentModeManager.Companion.get(app).shouldShowPopup());
        assertTrue(app.getSharedPreferences("settings", 0).getAll().isEmpty());
        assertEquals(0, app.getFilesDir().list().length);
        assertEquals(0, app.getCacheDir().list().length);
        assertEquals(0, app.databaseList().length);
        assertEquals(0, app.getNoBackupFilesDir().list().length);
        assertFalse(LocalTvReset.INSTANCE.pending(app));
        assertFalse("the popup is stopped with the runtime", DoorPopOverlayService.isOverlaySessionActive());
    }

    @Test
    public void failedResetKeepsTheHeadlessEngineDownUntilResumed() throws Exception {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The files bucket cannot be listed: its directory is a plain file.
        File files = app.getFilesDir();
        // Listing a path that is not a directory returns null, so the reset fails on this bucket
        // and names it in the error details.
        files.delete();
        files.createNewFile();

        DartPlayer.DartError error = assertThrows(DartPlayer.DartError.class,
                () -> DartPlayer.call(RESET, "resetLocalData", null));
        assertEquals("local_reset_failed", error.code);
        assertEquals("files", error.details);
        // The failed reset stays pending, and while it does neither destroying the activity nor
        // starting the service brings back a headless engine.
        assertTrue(LocalTvReset.INSTANCE.pending(app));
        activity.pause().stop().destroy();
        startBackgroundService();
        assertNull("no headless engine while the reset is pending", headless());

        // With the plain file gone the retry succeeds: resumeIfPending answers true once for the
        // pending reset, then false when nothing is pending.
        files.delete();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(true, DartPlayer.call(RESET, "resumeIfPending", null));
        assertFalse(LocalTvReset.INSTANCE.pending(app));
        assertEquals(false, DartPlayer.call(RESET, "resumeIfPending", null));
        activity.pause().stop().destroy();
        assertNotNull(headless());
    }

    @Test
    public void timelineRecordsNativeAndDartStagesInOrder() {
        // The timeline is a shared singleton earlier tests also write to, so only entries added
        // after this count are compared.
        int from = StartupTimeline.INSTANCE.entries().size();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        DartPlayer.call(TIMELINE, "mark", Map.of("stage", "DART_UI_READY"));
        activity.pause().stop().destroy();
        // Sent after the activity is destroyed, so it reaches the headless engine and is recorded
        // with source dart-headless.
        DartPlayer.call(TIMELINE, "mark", Map.of("stage", "DART_HEADLESS_READY"));

        List<String> stages = new ArrayList<>();
        // Each new entry becomes source:stage, so the expected list checks that native stages and
        // the mark calls from each Dart side interleave in this order.
        for (StartupTimeline.Entry entry : StartupTimeline.INSTANCE.entries().subList(from, StartupTimeline.INSTANCE.entries().size())) {
            stages.add(entry.getSource() + ":" + entry.getStage());
        }
        assertEquals(List.of(
                "native:MAIN_ACTIVITY_CREATE",
                "native:UI_ENGINE_SETUP_START",
                "native:UI_ENGINE_HANDOFF_COMPLETE",
                "native:MAIN_ACTIVITY_CREATE_COMPLETE",
                "native:FLUTTER_FIRST_FRAME_DISPLAYED",
                "dart-ui:DART_UI_READY",
                "native:HEADLESS_ENGINE_CREATE_START",
                "native:HEADLESS_DART_START",
                "dart-headless:DART_HEADLESS_READY"), stages);
    }
}
