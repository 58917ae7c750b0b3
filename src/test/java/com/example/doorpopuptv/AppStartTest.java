/*
 * Launches MainActivity under Robolectric and checks what its start leaves behind. It asserts the
 * two services Android is asked to start and their order, that Dart runs on the activity's own
 * engine with no headless engine cached, and that a channel per feature answers a basic call with
 * its fresh-start reply. DartPlayer.reset() runs first, so platform calls recorded by earlier
 * tests are cleared.
 */
package com.example.doorpopuptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainActivity starts both services, takes over from the headless engine and registers every channel. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Prefix shared by most channel names; the notification channel is named differently and is
     * spelled out in full.
     */
    private static final String APP = "com.example.doorpopuptv/";

    @Test
    public void launchStartsTheServicesAndEveryChannelAnswers() {
        Application app = RuntimeEnvironment.getApplication();
        DartPlayer.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // getNextStartedService takes from a queue, so these two assertions also fix the order:
        // background service first, then overlay service.
        assertEquals(DoorPopBackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(DoorPopOverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        FlutterEngine ui = activity.getFlutterEngine();
        // DartPlayer.call sends to whichever engine FlutterEngine.dartEngine() returns, so this
        // ties every call below to the UI engine.
        assertSame("Dart runs on the UI engine", ui, FlutterEngine.dartEngine());
        assertNull("no headless engine beside it", FlutterEngineCache.getInstance().get(DoorPopFlutterEngineHolder.ENGINE_ID));

        assertTrue(((Map<?, ?>) DartPlayer.call(APP + "permissions", "checkStatus", null)).containsKey("overlay"));
        assertNull(DartPlayer.call("app.doorpop.tv/notification_navigation", "consumeNotification", null));
        assertEquals(false, DartPlayer.call(APP + "local_reset", "resumeIfPending", null));
        assertEquals(false, DartPlayer.call(APP + "overlay", "isOverlaySessionActive", null));
        assertEquals(false, DartPlayer.call(APP + "live_view", "isTalking", null));
        assertTrue(DartPlayer.call(APP + "multiview", "codecCapacity", null) instanceof Map);
        assertEquals("off", ((Map<?, ?>) DartPlayer.call(APP + "silent_mode", "getState", null)).get("mode"));
        assertNull(DartPlayer.call(APP + "startup_timeline", "mark", Map.of("stage", "DART_UI_READY")));
    }
}
