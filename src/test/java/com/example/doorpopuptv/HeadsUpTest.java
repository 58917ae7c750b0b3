/*
 * Drives MainActivity under Robolectric through the permissions and notification_navigation method
 * channels. It checks that a test alert posts one high-importance notification whose tap reopens
 * MainActivity, and that the tapped request stays with Dart until it is acknowledged by its
 * requestId. It also checks that submitting an alert is refused for a repeat, in silent mode or
 * when notifications are blocked. Before each test, start() calls DartPlayer.reset(), grants
 * overlay and notification permission and builds a fresh activity, so status values and posted
 * notifications are read against that baseline. The status tests change device state between
 * checkStatus calls and compare the capability and readiness strings reported back.
 */
package com.example.doorpopuptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** Jobs 3, 4 and 5: heads-up notifications, the tap back into the app, and the permission status. */
@RunWith(RobolectricTestRunner.class)
public class HeadsUpTest {
    private static final String PERMISSIONS = "com.example.doorpopuptv/permissions";
    /**
     * The navigation channel uses a different prefix from the permissions channel, and platform
     * calls are matched on both the channel name and the method.
     */
    private static final String NAVIGATION = "app.doorpop.tv/notification_navigation";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Built fresh before each test; its newIntent and onRequestPermissionsResult stand in for a
     * tap and for the user's answer to a permission prompt.
     */
    private ActivityController<MainActivity> activity;

    @Before
    public void start() {
        DartPlayer.reset();
        // Overlay and notification permission start granted, which is why checkStatus first
        // reports POPUP_NATIVE with no readiness map; tests that need other states change them
        // afterwards.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Reads the shadow's list on each call, so a count reflects everything posted up to that
     * moment.
     */
    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void testTvAlertPostsOneHeadsUpNotificationThatOpensTheApp() {
        // testTvAlert answers true and must post exactly one notification, on the doorpop_alerts
        // channel, which has to be IMPORTANCE_HIGH for heads-up display.
        assertEquals(true, DartPlayer.call(PERMISSIONS, "testTvAlert", null));

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("doorpop_alerts", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel("doorpop_alerts").getImportance());
        assertEquals("DoorPop", notification.extras.getString(Notification.EXTRA_TITLE));
        // The saved Intent of the content intent is what a tap delivers: action ACTION_OPEN on
        // MainActivity, isTest set, and a data URI that later serves as the requestId.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HeadsUpAlert.ACTION_OPEN, tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("isTest", false));
        assertNotNull(tap.getData());
    }

    @Test
    public void tappedNotificationReachesDartUntilAcknowledged() {
        DartPlayer.call(PERMISSIONS, "testTvAlert", null);
        Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        // Delivering the tap through newIntent makes the running activity receive it; the activity
        // must then send notificationOpened to Dart on the navigation channel.
        activity.newIntent(tap);

        assertTrue(DartPlayer.platformCalls().stream()
                .anyMatch(c -> NAVIGATION.equals(c[0]) && "notificationOpened".equals(c[1])));
        // consumeNotification returns the pending open as a map of requestId (the tap URI as a
        // string), cameraName, isTest and eventId.
        Map<?, ?> opened = (Map<?, ?>) DartPlayer.call(NAVIGATION, "consumeNotification", null);
        String requestId = tap.getData().toString();
        assertEquals(requestId, opened.get("requestId"));
        assertEquals("DoorPop", opened.get("cameraName"));
        assertEquals(true, opened.get("isTest"));
        assertNotNull(opened.get("eventId"));

        // Acknowledging a different requestId leaves the pending entry in place; only the matching
        // one clears it, after which consume returns null.
        DartPlayer.call(NAVIGATION, "acknowledgeNotification", Map.of("requestId", "doorpop://notification/other"));
        assertNotNull(DartPlayer.call(NAVIGATION, "consumeNotification", null));
        DartPlayer.call(NAVIGATION, "acknowledgeNotification", Map.of("requestId", requestId));
        assertNull(DartPlayer.call(NAVIGATION, "consumeNotification", null));
    }

    @Test
    public void eachEventPostsOnceAndNotWhileSilencedOrBlocked() {
        // One alert is submitted twice: the second submit returns false and posts nothing, so an
        // event posts at most once. Its text is "Someone is at" plus the camera name given to the
        // alert.
        HeadsUpAlert doorbell = alert();
        assertTrue(HeadsUpNotifications.INSTANCE.submit(app, doorbell, "doorbell", false));
        assertFalse(HeadsUpNotifications.INSTANCE.submit(app, doorbell, "doorbell", false));
        assertEquals("Someone is at Front Door", posted().get(0).extras.getString(Notification.EXTRA_TEXT));

        // Refused submits do not count as posted: the same motion alert is refused in silent mode
        // and again while notifications are blocked, then succeeds once both are lifted, for two
        // notifications in total.
        SilentModeManager.Companion.get(app).enablePermanent();
        HeadsUpAlert motion = alert();
        assertFalse(HeadsUpNotifications.INSTANCE.submit(app, motion, "motion", false));
        SilentModeManager.Companion.get(app).disable();
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(HeadsUpNotifications.INSTANCE.submit(app, motion, "motion", false));
        shadowOf(notifications).setNotificationsEnabled(true);
        assertTrue(HeadsUpNotifications.INSTANCE.submit(app, motion, "motion", false));
        assertEquals(2, posted().size());
    }

    private static HeadsUpAlert alert() {
        // Each call gets a fresh random first argument, so two alerts built here never share it.
        return new HeadsUpAlert(UUID.randomUUID().toString(), "front-door", "Front Door");
    }

    @Test
    public void checkStatusFollowsTheDeviceState() {
        // In this baseline status holds no notificationReadiness entry; once overlay is revoked
        // below, readiness() finds one.
        Map<?, ?> status = status();
        assertEquals(true, status.get("overlay"));
        assertEquals(true, status.get("notification"));
        assertEquals(false, status.get("batteryOptimizationExempt"));
        assertEquals("POPUP_NATIVE", status.get("popupCapability"));
        assertNull(status.get("notificationReadiness"));

        // Exempting the package from battery optimization and revoking overlay turns
        // popupCapability to POPUP_OVERLAY_REQUIRED, and readiness reads READY_FOR_HEADS_UP while
        // notifications, channel and interruption filter are all still permissive.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(false);
        status = status();
        assertEquals(true, status.get("batteryOptimizationExempt"));
        assertEquals("POPUP_OVERLAY_REQUIRED", status.get("popupCapability"));
        assertEquals("READY_FOR_HEADS_UP", readiness().get("state"));

        // Each readiness condition is checked after restoring the previous one. A priority-only
        // filter gives INTERRUPTION_LIMITED, and FILTER_ALL with a low channel gives
        // CHANNEL_NOT_HIGH_IMPORTANCE. Disabling notifications then gives NOTIFICATIONS_BLOCKED
        // although the channel is still low, so the blocked check wins.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertEquals("INTERRUPTION_LIMITED", readiness().get("state"));
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        // The user lowered the alert channel.
        notifications.deleteNotificationChannel("doorpop_alerts");
        notifications.createNotificationChannel(
                new NotificationChannel("doorpop_alerts", "Doorbell alerts", NotificationManager.IMPORTANCE_LOW));
        assertEquals("CHANNEL_NOT_HIGH_IMPORTANCE", readiness().get("state"));
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals("NOTIFICATIONS_BLOCKED", readiness().get("state"));
        assertEquals(false, status().get("notification"));
    }

    private static Map<?, ?> status() {
        // Each call asks checkStatus afresh, so the map reflects device state at that moment;
        // readiness() returns null whenever status carries no readiness entry.
        return (Map<?, ?>) DartPlayer.call(PERMISSIONS, "checkStatus", null);
    }

    private static Map<?, ?> readiness() {
        return (Map<?, ?>) status().get("notificationReadiness");
    }

    @Test
    public void overlayRequestTriesRoutesInOrderAndGivesUpWhenNoneShowsTheApp() {
        // With overlay revoked, the first request opens overlay settings for this package (data
        // package:<name>). After one overlayLaunchNotVisible it falls back to the same action
        // without data, and after a second report checkStatus says POPUP_SETTINGS_UNAVAILABLE.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(true, DartPlayer.call(PERMISSIONS, "requestOverlayPermission", null));
        // getNextStartedActivity takes the oldest unread started Intent, so each read here sees
        // the launch made by the request just before it.
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, first.getAction());
        assertEquals("package:" + app.getPackageName(), first.getDataString());

        DartPlayer.call(PERMISSIONS, "overlayLaunchNotVisible", null);
        assertEquals(true, DartPlayer.call(PERMISSIONS, "requestOverlayPermission", null));
        Intent second = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, second.getAction());
        assertNull(second.getData());

        DartPlayer.call(PERMISSIONS, "overlayLaunchNotVisible", null);
        assertEquals("POPUP_SETTINGS_UNAVAILABLE", status().get("popupCapability"));
    }

    @Test
    public void notificationPermissionRequestAnswersWithTheGrantResult() {
        // Denied first, so the request has to go through the activity's permission prompt.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Object[] reply = new Object[1];
        // Calling the executor with an explicit Result lets the test see that no reply arrives
        // until the activity receives the permission result.
        FlutterEngine.dartEngine().getDartExecutor().call(PERMISSIONS, "requestNotificationPermission", null,
                new MethodChannel.Result() {
                    @Override public void success(Object result) { reply[0] = result; }
                    @Override public void error(String code, String message, Object details) { reply[0] = code; }
                    @Override public void notImplemented() { reply[0] = "notImplemented"; }
                });
        assertNull("held until the user answers", reply[0]);

        // The request code is read back from the shadow rather than assumed and fed to
        // onRequestPermissionsResult with a grant, which completes the held Result with true.
        int requestCode = shadowOf(activity.get()).getLastRequestedPermission().requestCode;
        activity.get().onRequestPermissionsResult(requestCode,
                new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(true, reply[0]);
    }
}
