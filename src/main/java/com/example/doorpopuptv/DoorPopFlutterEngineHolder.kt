package com.example.doorpopuptv

import android.content.Context
import android.content.Intent
import android.util.Log
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

/**
 * Hosts a single persistent FlutterEngine (id [ENGINE_ID]) so the Dart side can run
 * while DoorPop is in the background.
 */
internal object DoorPopFlutterEngineHolder {
    private const val TAG = "DoorPopBackground"
    const val ENGINE_ID = "doorpop_engine"
    private const val OVERLAY_CHANNEL = "com.example.doorpopuptv/overlay"
    private const val SILENT_MODE_CHANNEL = "com.example.doorpopuptv/silent_mode"

    /** Set while the Activity's foreground UI engine owns the session. While true,
     *  [ensureEngine] will NOT create or resurrect the headless engine — only one
     *  live Dart engine must own the MethodChannel at a time. */
    @Volatile private var uiEngineActive = false

    @Volatile private var overlayChannel: MethodChannel? = null
    @Volatile private var silentModeChannel: MethodChannel? = null

    /**
     * Returns the engine if it is already running, or creates, starts, and caches a new
     * one. Returns null (and does NOT create the engine) while a local TV reset is
     * pending or while the UI engine is active.
     */
    @Synchronized
    fun ensureEngine(context: Context): FlutterEngine? {
        // Checked before anything else so a pending local TV reset blocks engine creation even
        // when a cached engine exists; callers get null rather than a running engine.
        if (LocalTvReset.pending(context)) {
            return null
        }
        // Prevents a second Dart engine from claiming the same channels while the Activity's
        // engine owns them; cleared only by restoreHeadlessEngine.
        if (uiEngineActive) {
            Log.w(
                TAG,
                "ENGINE_CREATE_SUPPRESSED reason=uiEngineActive note=the Activity owns the only engine; the background service must not create a second one"
            )
            return null
        }
        val appContext = context.applicationContext
        val existing = FlutterEngineCache.getInstance().get(ENGINE_ID)
        // Cache hit returns the same engine; @Synchronized keeps two concurrent callers from both
        // missing here and each building an engine.
        if (existing != null) return existing

        Log.w(TAG, "HEADLESS_ENGINE_CREATE_START")
        StartupTimeline.log("HEADLESS_ENGINE_CREATE_START")
        val loader = FlutterInjector.instance().flutterLoader()
        // startInitialization must come before ensureInitializationComplete, which blocks until
        // the Flutter loader is ready; the FlutterEngine constructor needs it complete.
        loader.startInitialization(appContext)
        loader.ensureInitializationComplete(appContext, null)

        val engine = FlutterEngine(appContext)
        // All plugins and channels are registered before executeDartEntrypoint so Dart's first
        // calls find their handlers instead of being dropped.
        GeneratedPluginRegistrant.registerWith(engine)
        // local_reset in headless mode only answers whether a local reset is pending.
        MethodChannel(engine.dartExecutor.binaryMessenger, "com.example.doorpopuptv/local_reset")
            .setMethodCallHandler { call, result ->
                if (call.method == "resumeIfPending") {
                    // Evaluated on each call, so Dart always sees the current reset state rather
                    // than the one at engine creation.
                    result.success(LocalTvReset.pending(appContext))
                } else {
                    result.notImplemented()
                }
            }
        // Track Dart startup stages for the headless engine too.
        StartupTimeline.register(engine, engineIsHeadless = true)
        registerOverlayChannel(engine, appContext)
        registerLiveView(engine, appContext)
        registerSilentModeChannel(engine, appContext)


        StartupTimeline.log("HEADLESS_DART_START")
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        // Cached only after Dart starts; until this put, isEngineRunning reports false.
        FlutterEngineCache.getInstance().put(ENGINE_ID, engine)
        Log.w(TAG, "HEADLESS_ENGINE_CREATED dart=starting")
        return engine
    }

    /**
     * The Activity's foreground UI engine is about to take ownership of the session.
     * Destroy the headless engine now so only one live Dart engine owns the single
     * MethodChannel. No-op if no headless engine exists.
     */
    @Synchronized
    fun handOffToUiEngine(reason: String) {
        // Set before the lookup so later ensureEngine and restartHeadlessEngine calls refuse to
        // create an engine even when none exists now.
        uiEngineActive = true
        val engine = FlutterEngineCache.getInstance().get(ENGINE_ID)
        if (engine == null) {
            Log.w(
                TAG,
                "ENGINE_HANDOFF_TO_UI result=noHeadlessEngine reason=$reason thread=${Thread.currentThread().name}#${Thread.currentThread().id}"
            )
            return
        }

        // Removed from the cache before destroy so no caller can fetch an engine that is being
        // torn down.
        FlutterEngineCache.getInstance().remove(ENGINE_ID)
        // Cleared so notifySilentModeChanged and requestOpenLiveView send nothing to the destroyed
        // engine's channels.
        overlayChannel = null
        silentModeChannel = null
        Log.w(
            TAG,
            "ENGINE_HANDOFF_TO_UI result=destroyingHeadless engine=${System.identityHashCode(engine)} reason=$reason thread=${Thread.currentThread().name}#${Thread.currentThread().id}"
        )
        // Destroyed synchronously on the calling thread.
        engine.destroy()
        Log.w(TAG, "ENGINE_HANDOFF_TO_UI result=headlessDestroyed")
    }

    /** True while the headless engine is cached (started/running). */
    @Synchronized
    fun isEngineRunning(): Boolean = FlutterEngineCache.getInstance().get(ENGINE_ID) != null

    /** Push the current silent mode state to Dart. */
    fun notifySilentModeChanged(context: Context) {
        val state = SilentModeManager.get(context).toMap()
        // No-op while no silent-mode channel is registered, e.g. after a handoff; not
        // synchronized, it reads the volatile field once.
        silentModeChannel?.invokeMethod("onChanged", state)
    }

    fun registerLiveView(engine: FlutterEngine, context: Context) {
        val appContext = context.applicationContext
        // Engine-scoped method channels for live view and multi-view playback.
        DoorPopLiveViewController.register(engine.dartExecutor.binaryMessenger, appContext)
        DoorPopMultiViewController.register(engine.dartExecutor.binaryMessenger, appContext)
        try {
            engine.platformViewsController.registry.registerViewFactory(
                "doorpop_live_view",
                DoorPopLiveViewFactory()
            )
        } catch (_: IllegalStateException) {
            // Factory already registered on this engine.
        }
        try {
            engine.platformViewsController.registry.registerViewFactory(
                "doorpop_multiview_tile",
                DoorPopMultiViewFactory()
            )
        } catch (_: IllegalStateException) {
            // Factory already registered on this engine.
        }
    }

    fun registerOverlayChannel(engine: FlutterEngine, context: Context) {
        val appContext = context.applicationContext
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, OVERLAY_CHANNEL)
        // Last registration wins; an earlier engine's channel stops receiving pushes from
        // requestOpenLiveView.
        overlayChannel = channel
        channel.setMethodCallHandler { call, result ->
            when (call.method) {

                "showDoorPopup" -> {
                    // Missing arguments fall back to defaults so the popup always has text.
                    val cameraName = call.argument<String>("cameraName") ?: "Front Door"
                    val message = call.argument<String>("message") ?: "Someone is at your door"
                    val snapshotImage = call.argument<String>("snapshotImage")
                    val eventType = call.argument<String>("eventType")
                    // Read as Number because the codec delivers Dart ints as Integer or Long by
                    // size; default 10_000 ms is 10 seconds.
                    val dismissMs = call.argument<Number>("dismissMs")?.toLong() ?: 10_000L
                    val position = call.argument<String>("position")
                    val liveStreamUrl = call.argument<String>("liveStreamUrl")
                    val deviceId = call.argument<String>("deviceId")
                    val eventId = call.argument<String>("eventId")
                    val ringEventEpochMs =
                        call.argument<Number>("ringEventEpochMs")?.toLong() ?: 0L
                    val eventReceivedEpochMs =
                        call.argument<Number>("eventReceivedEpochMs")?.toLong() ?: 0L
                    DoorPopOverlayService.show(
                        appContext,
                        cameraName,
                        message,
                        snapshotImage,
                        eventType,
                        dismissMs,
                        position,
                        liveStreamUrl,
                        deviceId,
                        eventId,
                        ringEventEpochMs,
                        eventReceivedEpochMs
                    )
                    result.success(null)
                }

                "updateLiveStream" -> {
                    val liveStreamUrl = call.argument<String>("liveStreamUrl")
                    // Null and blank URLs are both rejected with invalid_args rather than
                    // forwarded.
                    if (!liveStreamUrl.isNullOrBlank()) {
                        DoorPopOverlayService.updateLiveStream(appContext, liveStreamUrl)
                        result.success(null)
                    } else {
                        result.error("invalid_args", "liveStreamUrl required", null)
                    }
                }

                "updateSnapshot" -> {
                    val snapshotImage = call.argument<String>("snapshotImage")
                    if (!snapshotImage.isNullOrBlank()) {
                        DoorPopOverlayService.updateSnapshot(
                            appContext,
                            snapshotImage,
                            eventId = call.argument<String>("eventId"),
                            deviceId = call.argument<String>("deviceId")
                        )
                        result.success(null)
                    } else {
                        result.error("invalid_args", "snapshotImage required", null)
                    }
                }

                "isOverlaySessionActive" -> {
                    result.success(DoorPopOverlayService.isOverlaySessionActive())
                }

                "startWhepLivePreview" -> {
                    val deviceId = call.argument<String>("deviceId")
                    val accessToken = call.argument<String>("accessToken")
                    val apiBaseUrl = call.argument<String>("apiBaseUrl")
                    // All three are required; any null or blank one fails the call without
                    // starting a preview.
                    if (deviceId.isNullOrBlank() || accessToken.isNullOrBlank() || apiBaseUrl.isNullOrBlank()) {
                        result.error("invalid_args", "deviceId, accessToken, apiBaseUrl required", null)
                    } else {
                        DoorPopOverlayService.startWhepLivePreview(
                            appContext, deviceId, accessToken, apiBaseUrl
                        )
                        result.success(null)
                    }
                }

                else -> result.notImplemented()
            }
        }
    }

    fun registerSilentModeChannel(engine: FlutterEngine, context: Context) {
        val appContext = context.applicationContext
        val manager = SilentModeManager.get(appContext)
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, SILENT_MODE_CHANNEL)
        silentModeChannel = channel
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getState" -> result.success(manager.toMap())
                "enableForHour" -> {
                    manager.enableForHour()
                    // Each mutation replies with the resulting state map so Dart needs no
                    // follow-up getState call.
                    result.success(manager.toMap())
                }
                "enableForThreeHours" -> {
                    manager.enableForThreeHours()
                    result.success(manager.toMap())
                }
                "enableUntilTvOff" -> {
                    manager.enableUntilTvOff()
                    result.success(manager.toMap())
                }
                "enablePermanent" -> {
                    manager.enablePermanent()
                    result.success(manager.toMap())
                }
                "disable" -> {
                    manager.disable()
                    result.success(manager.toMap())
                }
                "shouldShowPopup" -> result.success(manager.shouldShowPopup())
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Bring DoorPop to the foreground and ask Dart to open the Live View screen
     * for the given camera.
     */
    fun requestOpenLiveView(context: Context, deviceId: String?, cameraName: String?) {
        val appContext = context.applicationContext
        try {
            val intent = Intent(appContext, MainActivity::class.java)
            // NEW_TASK is required when starting an Activity from an application context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            appContext.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to bring DoorPop to foreground for Live View", e)
        }
        // Sent even if startActivity failed; if no overlay channel is registered, nothing is sent.
        overlayChannel?.invokeMethod(
            "openLiveView",
            mapOf("deviceId" to deviceId, "cameraName" to cameraName)
        )
    }

    /**
     * Tear down any cached headless engine and create a fresh one, re-arming the
     * overlay channel. Skipped while the UI engine is active.
     */
    @Synchronized
    fun restartHeadlessEngine(context: Context, source: String) {
        // Guard: never resurrect the headless engine while the UI engine owns the
        // MethodChannel.
        if (uiEngineActive) {
            Log.w(TAG, "ENGINE_REARM_SKIPPED reason=uiEngineActive source=$source")
            return
        }
        // Removed from the cache and channels cleared before destroy, matching handOffToUiEngine's
        // order.
        FlutterEngineCache.getInstance().get(ENGINE_ID)?.let { existing ->
            FlutterEngineCache.getInstance().remove(ENGINE_ID)
            overlayChannel = null
            silentModeChannel = null
            Log.w(TAG, "HEADLESS_ENGINE_REARM destroyingExisting reason=$source")
            existing.destroy()
        }
        Log.w(TAG, "HEADLESS_ENGINE_REARM creating reason=$source")
        // Reentrant on this object's monitor, so calling the @Synchronized ensureEngine here does
        // not deadlock; it may still return null while a local reset is pending, leaving no
        // engine.
        ensureEngine(context)
    }

    /**
     * Hands the session back from the UI engine to the headless engine. Clears
     * uiEngineActive FIRST so [ensureEngine] is allowed to create the engine, then
     * creates it if none is cached.
     */
    @Synchronized
    fun restoreHeadlessEngine(context: Context, source: String) {
        // Must be cleared first or ensureEngine would return null and no headless engine would be
        // created.
        uiEngineActive = false
        // An engine already cached is kept as is, not recreated.
        if (FlutterEngineCache.getInstance().get(ENGINE_ID) != null) {
            Log.w(TAG, "ENGINE_RESTORE_HEADLESS result=alreadyPresent reason=$source")
            return
        }
        Log.w(TAG, "ENGINE_RESTORE_HEADLESS result=creating reason=$source thread=${Thread.currentThread().name}#${Thread.currentThread().id}")
        ensureEngine(context)
    }
}
