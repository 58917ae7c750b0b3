/*
 * Hosts the Flutter UI of a TV app and connects it to Android permission, settings and
 * notification-navigation APIs through method channels. onCreate asks two services to run before
 * FlutterActivity sets up its engine. provideFlutterEngine returns null, so the activity builds
 * its own engine, and configureFlutterEngine then registers every channel on that engine. A
 * notification tap arrives as an intent with a custom action: onNewIntent stores it and signals
 * Dart, which reads its extras with consumeNotification and clears it with
 * acknowledgeNotification. Permission calls reply at once, except the runtime notification
 * request, whose MethodChannel.Result waits for onRequestPermissionsResult.
 */
package com.example.doorpopuptv

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.util.UUID

class MainActivity : FlutterActivity() {
    /**
     * Set at the end of configureFlutterEngine and used by onNewIntent. It stays null until the
     * engine is configured, so an earlier intent sends Dart no signal.
     */
    private var notificationNavigationChannel: MethodChannel? = null
    /**
     * Set by requestOverlayPermission when a settings screen was dispatched. onResume reads it
     * once and clears it to log whether overlay access was granted.
     */
    private var overlaySettingsPendingReturn = false
    /**
     * Holds the Dart reply while the system notification-permission dialog is open.
     * onRequestPermissionsResult completes it and then nulls it, so the reply is sent only once.
     */
    private var pendingNotificationPermissionResult: MethodChannel.Result? = null
    /**
     * Tracks overlay-settings launch attempts across calls. detectPopupCapability reads its
     * allLaunchesFailed flag.
     */
    private val overlaySettingsRoutes = OverlaySettingsRoutes()

    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        StartupTimeline.log("UI_ENGINE_SETUP_START")
        // The hand-off runs before null is returned. Returning null from provideFlutterEngine
        // makes FlutterActivity create a fresh engine for this activity.
        DoorPopFlutterEngineHolder.handOffToUiEngine("MainActivity.provideFlutterEngine")
        StartupTimeline.log("UI_ENGINE_HANDOFF_COMPLETE")
        return null
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        StartupTimeline.register(flutterEngine, false)
        // Each registration takes the UI engine's messenger, so these channels are reachable only
        // from this engine's Dart code.
        LocalTvReset.register(flutterEngine.dartExecutor.binaryMessenger, this)
        DoorPopFlutterEngineHolder.registerOverlayChannel(flutterEngine, applicationContext)
        DoorPopFlutterEngineHolder.registerLiveView(flutterEngine, applicationContext)
        DoorPopFlutterEngineHolder.registerSilentModeChannel(flutterEngine, applicationContext)
        registerPermissionsChannel(flutterEngine)
        val notificationChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app.doorpop.tv/notification_navigation",
        )
        // consumeNotification returns null unless the current intent carries the notification
        // action. It replies with a map, not an error, so Dart can poll it safely at any time.
        notificationChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "consumeNotification" -> {
                    // Reads the activity's current intent, which onNewIntent replaces through
                    // setIntent. A later tap is therefore seen here.
                    val intent = intent
                    if (intent?.action != "app.doorpop.tv.OPEN_NOTIFICATION") {
                        result.success(null)
                        return@setMethodCallHandler
                    }
                    // The intent's data URI string acts as the request id. Dart hands it back to
                    // acknowledgeNotification to prove which notification it handled.
                    result.success(
                        mapOf(
                            "eventId" to intent.getStringExtra("eventId"),
                            "deviceId" to intent.getStringExtra("deviceId"),
                            "cameraName" to intent.getStringExtra("cameraName"),
                            "isTest" to intent.getBooleanExtra("isTest", false),
                            "requestId" to intent.data?.toString(),
                        ),
                    )
                }
                "acknowledgeNotification" -> {
                    // Only the intent that was consumed is cleared. If a newer notification
                    // replaced it in the meantime, the ids differ and the newer one stays pending.
                    // When neither the intent data nor the requestId argument is present, both
                    // sides are null and the intent is cleared.
                    val consumedRequestId = intent?.data?.toString()
                    val expectedRequestId = call.argument<Any>("requestId")
                    if (consumedRequestId == expectedRequestId) {
                        // Rewriting the action to ACTION_MAIN makes a later consumeNotification
                        // return null. The same notification is therefore not opened twice, for
                        // example when Dart asks again after the activity is recreated.
                        intent?.action = Intent.ACTION_MAIN
                        intent?.data = null
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        notificationNavigationChannel = notificationChannel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        StartupTimeline.log("MAIN_ACTIVITY_CREATE")
        deviceDescriptionForLogging()
        // The services are started before super.onCreate, which is where FlutterActivity calls
        // provideFlutterEngine and configureFlutterEngine.
        DoorPopBackgroundService.ensureRunning(applicationContext)
        DoorPopOverlayService.ensureRunning(applicationContext)
        super.onCreate(savedInstanceState)
        StartupTimeline.log("MAIN_ACTIVITY_CREATE_COMPLETE")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Runs on every focus gain, not just the first one, so the diagnostics repeat each
            // time the window regains focus.
            logViewportDiagnostics()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy has torn down the activity and its engine.
        DoorPopFlutterEngineHolder.restoreHeadlessEngine(applicationContext, "MainActivity.onDestroy")
    }

    override fun onFlutterUiDisplayed() {
        super.onFlutterUiDisplayed()
        // Marks when the first Flutter frame appears on screen.
        StartupTimeline.log("FLUTTER_FIRST_FRAME_DISPLAYED")
    }

    override fun popSystemNavigator(): Boolean {
        // Back at the Flutter root sends the whole task to the background instead of finishing the
        // activity. The activity is not destroyed, so onDestroy and restoreHeadlessEngine do not
        // run on back presses. Returning true tells Flutter the pop was handled.
        moveTaskToBack(true)
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, the intent property would still hold the launch intent, and
        // consumeNotification would keep reading the old extras.
        setIntent(intent)
        if (intent.action == "app.doorpop.tv.OPEN_NOTIFICATION") {
            // Sends no payload. Dart is expected to call consumeNotification to fetch the details.
            notificationNavigationChannel?.invokeMethod("notificationOpened", null)
        }
    }

    private fun logViewportDiagnostics() {
        try {
            val metrics = DisplayMetrics()
            val width: Int
            val height: Int
            // From API 30 on, the size comes from the window-metrics bounds. Older devices fall
            // back to the decor view size, which is -1 when there is no window or decor view yet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bounds = windowManager.currentWindowMetrics.bounds
                display?.getRealMetrics(metrics)
                width = bounds.width()
                height = bounds.height()
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay.getRealMetrics(metrics)
                width = window?.decorView?.width ?: -1
                height = window?.decorView?.height ?: -1
            }
        } catch (error: Exception) {
            Log.w(TAG, "VIEWPORT_DIAG native unavailable", error)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested under this code, so only the first grant entry matters.
        // An empty array, which occurs when the request is interrupted, counts as denied.
        if (requestCode == REQUEST_POST_NOTIFICATIONS) {
            val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            pendingNotificationPermissionResult?.success(granted)
            pendingNotificationPermissionResult = null
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before it is checked, so only the first resume after the settings
        // launch logs the result. The result is only logged and is not pushed to Dart.
        if (overlaySettingsPendingReturn) {
            overlaySettingsPendingReturn = false
            val granted = Settings.canDrawOverlays(applicationContext)
            Log.w(TAG, "OVERLAY_SETTINGS_RETURN canDrawOverlays=$granted")
            Log.w(
                TAG,
                if (granted) "OVERLAY_PERMISSION_CONFIRMED" else "OVERLAY_PERMISSION_MISSING",
            )
        }
    }

    private fun registerPermissionsChannel(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PERMISSIONS_CHANNEL)
            .setMethodCallHandler { call, result ->
                Log.w(TAG, "OVERLAY_NATIVE_CALL_RECEIVED method=${call.method}")
                // Every branch completes the result synchronously, except the two that can call
                // requestNotificationPermission. Those may reply later from
                // onRequestPermissionsResult.
                when (call.method) {
                    "checkStatus" -> result.success(currentPermissionStatus())
                    "overlayLaunchNotVisible" -> {
                        // The visibility flag goes to OverlaySettingsRoutes, whose
                        // allLaunchesFailed value appears later in checkStatus through
                        // detectPopupCapability.
                        overlaySettingsRoutes.markLastLaunchNotVisible()
                        result.success(null)
                    }
                    "requestOverlayPermission" -> {
                        result.success(requestOverlayPermission())
                    }
                    "requestNotificationPermission" -> {
                        requestNotificationPermission(result)
                    }
                    "openNotificationSettings" -> {
                        result.success(openNotificationSettings())
                    }
                    "requestBatteryOptimizationExemption" -> {
                        result.success(requestBatteryOptimizationExemption())
                    }
                    "openAlertNotificationSettings" -> {
                        // On API 33+, if the notification permission has not been granted, the
                        // runtime request happens first. The reply is then the grant Boolean, not
                        // whether a settings screen opened.
                        if (
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                                PackageManager.PERMISSION_GRANTED
                        ) {
                            requestNotificationPermission(result)
                        } else {
                            result.success(openAlertNotificationSettings())
                        }
                    }
                    "testTvAlert" -> {
                        Log.w(TAG, "TEST_TV_ALERT_REQUESTED")
                        // Each test alert gets a new random UUID as its id. The channel replies
                        // with whatever submit returns.
                        result.success(
                            HeadsUpNotifications.submit(
                                this,
                                HeadsUpAlert(
                                    UUID.randomUUID().toString(),
                                    null,
                                    "DoorPop",
                                ),
                                null,
                                true,
                            ),
                        )
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Builds the checkStatus reply map. notificationReadiness is filled only when overlay access
     * is missing and is null when it is granted.
     */
    private fun currentPermissionStatus(): Map<String, Any?> {
        deviceDescriptionForLogging()
        val overlayGranted = isOverlayGranted()
        val popupCapability = detectPopupCapability(overlayGranted)
        val notificationStatus = notificationStatusOrNull()
        val batteryOptimizationExempt = isBatteryOptimizationExempt()
        val readiness = if (!overlayGranted) {
            try {
                HeadsUpNotifications.readiness(this)
            } catch (error: Exception) {
                Log.e(TAG, "NOTIFICATION_READINESS state=UNKNOWN reason=${error.javaClass.simpleName}", error)
                mapOf("state" to "UNKNOWN")
            }
        } else {
            null
        }
        return mapOf(
            "overlay" to overlayGranted,
            "notification" to notificationStatus,
            "batteryOptimizationExempt" to batteryOptimizationExempt,
            "popupCapability" to popupCapability,
            "notificationReadiness" to readiness,
        )
    }

    /**
     * Returns false when both overlay and app notifications are off. Otherwise it returns null
     * below API 33 and the POST_NOTIFICATIONS grant on 33+. For example, on API 31 with overlay
     * granted and notifications disabled, it returns null.
     */
    private fun notificationStatusOrNull(): Boolean? {
        val overlayGranted = Settings.canDrawOverlays(this)
        val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        if (!overlayGranted && !notificationsEnabled) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun isOverlayGranted(): Boolean =
        Settings.canDrawOverlays(applicationContext)

    /**
     * The two probes check whether each overlay settings intent resolves, and they feed only the
     * log line. The returned label depends only on canDrawOverlays and allLaunchesFailed.
     */
    private fun detectPopupCapability(canDrawOverlays: Boolean): String {
        val packageOverlayCandidate = resolveSettingsIntent(
            overlayIntent(OverlaySettingsRoutes.Route.PACKAGE_OVERLAY),
            "probe-package-specific",
        ) != null
        val generalOverlayCandidate = resolveSettingsIntent(
            overlayIntent(OverlaySettingsRoutes.Route.GENERAL_OVERLAY),
            "probe-general-overlay",
        ) != null
        val specialAccessCandidate = false
        Log.w(
            TAG,
            buildString {
                append("OVERLAY_CAPABILITY")
                append(" sdk=").append(Build.VERSION.SDK_INT)
                append(" manufacturer=").append(Build.MANUFACTURER)
                append(" model=").append(Build.MODEL)
                append(" canDrawOverlays=").append(canDrawOverlays)
                append(" packageSpecificCandidate=").append(packageOverlayCandidate)
                append(" generalOverlayCandidate=").append(generalOverlayCandidate)
                append(" specialAccessCandidate=").append(specialAccessCandidate)
                append(" settingsNavigationUnavailable=")
                    .append(overlaySettingsRoutes.allLaunchesFailed)
            },
        )
        return classifyPopupCapability(canDrawOverlays, overlaySettingsRoutes.allLaunchesFailed)
    }

    /**
     * The first matching rule picks the category. Manufacturer is tested before brand, and null
     * build fields become unknown. The result is plain text with the sdk level appended.
     */
    private fun deviceDescriptionForLogging(): String {
        val manufacturer = Build.MANUFACTURER ?: "unknown"
        val brand = Build.BRAND ?: "unknown"
        val model = Build.MODEL ?: "unknown"
        val category = when {
            manufacturer.equals("Amazon", ignoreCase = true) -> "Amazon Fire TV"
            manufacturer.equals("Google", ignoreCase = true) ||
                brand.equals("google", ignoreCase = true) -> "Google TV / Android TV OS (AOSP-based)"
            else -> "Generic Android TV OEM"
        }
        return "$category (manufacturer=$manufacturer, brand=$brand, model=$model, " +
            "sdk=${Build.VERSION.SDK_INT})"
    }

    private fun isBatteryOptimizationExempt(): Boolean {
        // If the PowerManager service cannot be obtained, the app is treated as already exempt.
        // requestBatteryOptimizationExemption then returns true without opening anything.
        val powerManager = getSystemService(POWER_SERVICE) as? PowerManager ?: return true
        return powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * A true result means the app is already exempt or the request screen was dispatched, not that
     * the user approved it.
     */
    private fun requestBatteryOptimizationExemption(): Boolean {
        if (isBatteryOptimizationExempt()) return true
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:$packageName"))
        // The resolve check turns a missing screen into a logged false before startActivity is
        // tried. The catch blocks below still handle launch failures.
        if (intent.resolveActivity(packageManager) == null) {
            Log.w(
                TAG,
                "requestBatteryOptimizationExemption: no activity resolves " +
                    "ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS on this device",
            )
            return false
        }
        return try {
            startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "requestBatteryOptimizationExemption: startActivity() threw ActivityNotFoundException", e)
            false
        } catch (e: SecurityException) {
            Log.e(TAG, "requestBatteryOptimizationExemption: startActivity() denied by SecurityException", e)
            false
        } catch (e: Exception) {
            Log.e(TAG, "requestBatteryOptimizationExemption: unexpected failure", e)
            false
        }
    }

    /**
     * Returns true at once when overlay access is already granted. Otherwise it returns whether
     * OverlaySettingsRoutes.open reported a launched settings route.
     */
    private fun requestOverlayPermission(): Boolean {
        if (isOverlayGranted()) return true
        val opened = overlaySettingsRoutes.open { route ->
            // The callback is untyped; every value it receives is a Route.
            route as OverlaySettingsRoutes.Route
            val intent = overlayIntent(route)
            Log.w(
                TAG,
                "OVERLAY_SETTINGS_ATTEMPT path=${route.logName} action=${intent.action} " +
                    "hasData=${intent.data != null}",
            )
            // A true result only means startActivity did not throw. Whether the screen was
            // actually shown is unknown, and Dart can report that through overlayLaunchNotVisible.
            val launched = launchPermissionSettings(intent, route.logName)
            if (launched) {
                Log.w(TAG, "OVERLAY_SETTINGS_LAUNCH_SUCCESS path=${route.logName} visibilityUnconfirmed=true")
            }
            launched
        }
        // Recorded so that onResume logs the permission state when the user returns from settings.
        overlaySettingsPendingReturn = opened
        if (!opened) {
            Log.w(
                TAG,
                "OVERLAY_SETTINGS_OPEN_FAILED allSettingsLaunchesFailed=" +
                    overlaySettingsRoutes.allLaunchesFailed,
            )
        }
        return opened
    }

    /**
     * The when has no else branch, so it covers every Route, and any new Route value needs its own
     * branch here. The package: URI forms point settings at this app, while the others open
     * generic lists.
     */
    private fun overlayIntent(route: OverlaySettingsRoutes.Route): Intent = when (route) {
        OverlaySettingsRoutes.Route.PACKAGE_OVERLAY -> Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName"),
        )
        OverlaySettingsRoutes.Route.GENERAL_OVERLAY -> Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        )
        OverlaySettingsRoutes.Route.APPS_SETTINGS -> Intent(
            Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS,
        )
        OverlaySettingsRoutes.Route.APP_DETAILS -> Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName"),
        )
    }

    /**
     * The reply is sent either synchronously or later, once the system dialog finishes. When
     * notifications are disabled, settings are opened but the reply is the current value, false,
     * sent before the user acts.
     */
    private fun requestNotificationPermission(result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // No runtime permission below API 33: report whether notifications are
            // enabled and open the app's notification settings if they are not.
            val enabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
            if (!enabled) openNotificationSettings()
            result.success(enabled)
            return
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val enabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
            if (!enabled) openNotificationSettings()
            result.success(enabled)
            return
        }
        // The result is stored before the dialog is requested, so onRequestPermissionsResult can
        // answer it when the dialog completes.
        pendingNotificationPermissionResult = result
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_POST_NOTIFICATIONS,
        )
    }

    /**
     * On API 26+ the app notification screen is tried first. If it fails to launch, or on older
     * versions, the app details screen is opened instead.
     */
    private fun openNotificationSettings(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            launchPermissionSettings(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                "app-notifications",
            )
        ) return true

        return launchPermissionSettings(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName"),
            ),
            "app-details",
        )
    }

    private fun openAlertNotificationSettings(): Boolean {
        // The channel screen is tried only when app-level notifications are on and the API is 26+.
        // Otherwise, or if that launch fails, the general notification settings open.
        if (
            NotificationManagerCompat.from(this).areNotificationsEnabled() &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ) {
            val channelIntent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(
                    Settings.EXTRA_CHANNEL_ID,
                    "doorpop_alerts",
                )
            if (launchPermissionSettings(channelIntent, "notification-channel")) {
                return true
            }
        }
        return openNotificationSettings()
    }

    /**
     * Resolution is done only to log the target component. The launch is tried even when nothing
     * resolves, and any exception from startActivity becomes false.
     */
    private fun launchPermissionSettings(intent: Intent, route: String): Boolean {
        Log.w(
            TAG,
            "OVERLAY_INTENT_CREATED path=$route action=${intent.action} data=${intent.data} " +
                "packageExtra=${intent.getStringExtra(Settings.EXTRA_APP_PACKAGE)} " +
                "channelExtra=${intent.getStringExtra(Settings.EXTRA_CHANNEL_ID)}",
        )
        val resolvedComponent = resolveSettingsIntent(intent, route)
        Log.w(
            TAG,
            "OVERLAY_START_ACTIVITY_ATTEMPT path=$route action=${intent.action} " +
                "data=${intent.data} component=$resolvedComponent flags=${intent.flags}",
        )
        return try {
            startActivity(intent)
            Log.w(
                TAG,
                "OVERLAY_START_ACTIVITY_SUCCESS path=$route action=${intent.action} " +
                    "data=${intent.data} component=$resolvedComponent " +
                    "dispatched=true visibilityUnconfirmed=true",
            )
            true
        } catch (error: Exception) {
            // Overlay-permission launches get an extra failure line on top of the generic one that
            // follows.
            if (intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) {
                Log.w(
                    TAG,
                    "OVERLAY_SETTINGS_LAUNCH_FAILED path=$route " +
                        "exceptionClass=${error.javaClass.name} message=${error.message}",
                )
            }
            Log.w(
                TAG,
                "OVERLAY_START_ACTIVITY_FAILED path=$route action=${intent.action} " +
                    "data=${intent.data} component=$resolvedComponent " +
                    "exceptionClass=${error.javaClass.name} message=${error.message}",
                error,
            )
            false
        }
    }

    /**
     * Returns the short flattened component name, or null both when no activity matches and when
     * resolution throws.
     */
    private fun resolveSettingsIntent(intent: Intent, path: String): String? {
        return try {
            val component = intent.resolveActivity(packageManager)?.flattenToShortString()
            Log.w(
                TAG,
                "OVERLAY_RESOLVE_RESULT path=$path action=${intent.action} " +
                    "data=${intent.data} resolved=${component != null} component=$component",
            )
            component
        } catch (error: Exception) {
            Log.w(
                TAG,
                "OVERLAY_RESOLVE_FAILED path=$path " +
                    "exceptionClass=${error.javaClass.name} message=${error.message}",
                error,
            )
            null
        }
    }

    companion object {
        private const val TAG = "DoorPopPermissions"
        private const val PERMISSIONS_CHANNEL = "com.example.doorpopuptv/permissions"
        /**
         * The request code that onRequestPermissionsResult matches to complete
         * pendingNotificationPermissionResult.
         */
        private const val REQUEST_POST_NOTIFICATIONS = 2002
        const val EXTRA_REQUEST_MIC_PERMISSION = "request_mic_permission"

        @JvmStatic
        fun classifyPopupCapability(
            canDrawOverlays: Boolean,
            allSettingsLaunchesFailed: Boolean,
        ): String = PopupCapabilityPolicy.INSTANCE.classify(
            canDrawOverlays,
            allSettingsLaunchesFailed,
        )
    }
}
