/*
 * Connects Flutter's multiview method channel and event channel to a registry of tile hosts, keyed
 * by tile id. Method calls are routed to the matching host, while hosts add and remove themselves
 * through attach and detach and report their state through emit. Events are posted to the main
 * looper and dropped while no listener is subscribed, and every new listener is sent hostReady for
 * each tile already attached. register stores the application context, installs both handlers and
 * resets visibility to shown. The codecCapacity call reports AVC and HEVC decoder limits from
 * MediaCodecList together with a memory-based tile limit.
 */
package com.example.doorpopuptv

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecList
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

// Process-level owner of every multiview resource.
object DoorPopMultiViewController {
    private const val TAG = "MultiView"
    private const val METHOD_CHANNEL = "com.example.doorpopuptv/multiview"
    private const val EVENT_CHANNEL = "com.example.doorpopuptv/multiview_events"
    const val VIEW_TYPE = "doorpop_multiview_tile"

    /**
     * Holds at most one host per tile id; attach stops and replaces any earlier host with the same
     * id.
     */
    private val tiles = mutableMapOf<String, MultiViewTileHost>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Global surface visibility that attach applies to each new host and setSurfacesVisible pushes
     * to all current hosts.
     */
    private var surfacesVisible = true
    /**
     * High-water mark of owned players summed across all tiles; only logRenewalResources updates
     * it.
     */
    private var maxObservedOwnedPlayers = 0

    fun register(messenger: BinaryMessenger, context: Context) {
        appContext = context.applicationContext
        surfacesVisible = true
        MethodChannel(messenger, METHOD_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    val tileId = call.argument<String>("tileId")
                    val host = tileId?.let { tiles[it] }
                    val deviceId = call.argument<String>("deviceId")
                    val accessToken = call.argument<String>("accessToken")
                    val apiBaseUrl = call.argument<String>("apiBaseUrl")
                    val devicePowerClass = call.argument<String>("devicePowerClass") ?: "unknown"
                    // Answers false without touching the host when the tile is unknown or any
                    // credential is null or blank; a missing power class is passed as "unknown".
                    if (host == null || deviceId.isNullOrBlank() || accessToken.isNullOrBlank() || apiBaseUrl.isNullOrBlank()) {
                        result.success(false)
                    } else {
                        host.start(deviceId, accessToken, apiBaseUrl, devicePowerClass)
                        result.success(true)
                    }
                }

                "renew" -> {
                    val tileId = call.argument<String>("tileId")
                    val host = tileId?.let { tiles[it] }
                    val deviceId = call.argument<String>("deviceId")
                    val accessToken = call.argument<String>("accessToken")
                    val apiBaseUrl = call.argument<String>("apiBaseUrl")
                    val allowOverlap = call.argument<Boolean>("allowOverlap") ?: false
                    val devicePowerClass = call.argument<String>("devicePowerClass") ?: "unknown"
                    if (host == null || deviceId.isNullOrBlank() || accessToken.isNullOrBlank() || apiBaseUrl.isNullOrBlank()) {
                        // Invalid input answers null; otherwise Flutter receives whatever the
                        // host's renew returns, with allowOverlap defaulting to false.
                        result.success(null)
                    } else {
                        result.success(host.renew(deviceId, accessToken, apiBaseUrl, allowOverlap, devicePowerClass))
                    }
                }

                "stop" -> {
                    val tileId = call.argument<String>("tileId")
                    // A missing or unknown tile id still answers success with null.
                    tileId?.let { tiles[it]?.stop("flutter_stop") }
                    result.success(null)
                }

                "stopAll" -> {
                    // Iterates over a copy of the hosts, so the loop is unaffected if a stop
                    // changes the map.
                    tiles.values.toList().forEach { it.stop("flutter_stop_all") }
                    result.success(null)
                }

                "setSurfacesVisible" -> {
                    // A missing argument counts as visible.
                    surfacesVisible = call.argument<Boolean>("visible") ?: true
                    // Apply the global visibility to every live tile.
                    tiles.values.toList().forEach { it.setSurfaceVisible(surfacesVisible) }
                    result.success(null)
                }

                "showUnavailableIfEmpty" -> {
                    val tileId = call.argument<String>("tileId")
                    val host = tileId?.let { tiles[it] }
                    host?.showUnavailableIfEmpty()
                    // The reply tells Flutter whether the tile exists, not whether anything was
                    // shown.
                    result.success(host != null)
                }

                "demote" -> {
                    val tileId = call.argument<String>("tileId")
                    val host = tileId?.let { tiles[it] }
                    if (host == null) {
                        result.success(false)
                    } else {
                        host.demote()
                        result.success(true)
                    }
                }

                "setSnapshot" -> {
                    result.success(false)
                }

                "codecCapacity" -> result.success(codecCapacity(context.applicationContext))
                else -> result.notImplemented()
            }
        }
        EventChannel(messenger, EVENT_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Replays hostReady for every attached tile, so a listener that subscribes late
                // still learns about hosts that attached before it.
                eventSink = events
                tiles.values.forEach { emit(it.tileId, "hostReady", it.generation) }
            }
            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    fun emit(
        tileId: String,
        state: String,
        generation: Int,
        detail: Map<String, Any?> = emptyMap(),
    ) {
        // The sink is read when the posted task runs, on the main thread, so an event emitted
        // before onListen or after onCancel is silently lost.
        mainHandler.post {
            // detail is added after the base keys, so a detail entry named tileId, state or
            // generation overrides the base value.
            eventSink?.success(
                mapOf(
                    "tileId" to tileId,
                    "state" to state,
                    "generation" to generation,
                ) + detail,
            )
        }
    }

    internal fun attach(host: MultiViewTileHost) {
        // The previous host for this id is stopped with reason host_replaced before the new one is
        // stored; the new host then gets the current visibility and a hostReady event.
        tiles.remove(host.tileId)?.stop("host_replaced")
        tiles[host.tileId] = host
        host.setSurfaceVisible(surfacesVisible)
        emit(host.tileId, "hostReady", host.generation)
    }

    internal fun detach(host: MultiViewTileHost) {
        // Identity check: if a replaced host detaches late, this return keeps it from stopping or
        // removing the host that took its place.
        if (tiles[host.tileId] !== host) return
        host.stop("host_detached")
        tiles.remove(host.tileId)
    }

    fun stopForLocalReset() {
        tiles.values.toList().forEach { it.stop("local_reset") }
    }

    internal fun logRenewalResources(cameraId: String, stage: String) {
        val ownedPlayers = tiles.values.sumOf { it.ownedPlayerCount() }
        tiles.values.forEach { it.peerConnectionCount() }
        tiles.values.forEach { it.rendererCount() }
        tiles.values.forEach { it.decodedStreamCount() }
        // For example, totals of 3, then 5, then 2 owned players leave the mark at 5.
        maxObservedOwnedPlayers = maxOf(maxObservedOwnedPlayers, ownedPlayers)
        val runtime = Runtime.getRuntime()
        runtime.totalMemory()
        runtime.freeMemory()
    }

    private fun codecCapacity(context: Context): Map<String, Any> {
        val codecs = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
        var advertised = 0
        var hardware = 0
        var advertisedHevc = 0
        var hardwareH264 = false
        var maxWidth = 0
        var maxHeight = 0
        for (codec in codecs) {
            // Only decoders are counted.
            if (codec.isEncoder) continue
            // From API 29 the platform flag is used; on older releases a codec counts as hardware
            // unless its name carries one of the platform software-codec prefixes.
            val platformHardware =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    codec.isHardwareAccelerated
                } else {
                    val name = codec.name.lowercase(Locale.ROOT)
                    !name.contains("omx.google") && !name.contains("c2.android")
                }
            for (type in codec.supportedTypes) {
                if (type != "video/avc" && type != "video/hevc") continue
                val capabilities =
                    try {
                        codec.getCapabilitiesForType(type)
                    } catch (e: Exception) {
                        // A type whose capabilities lookup throws is skipped and does not affect
                        // any total.
                        continue
                    }
                val limit = capabilities.maxSupportedInstances
                if (type == "video/avc") {
                    // Limits are taken as a maximum, not summed. For example, AVC decoders
                    // advertising 16 and 32 instances give advertised 32, and if only the first is
                    // hardware, hardware is 16.
                    advertised = maxOf(advertised, limit)
                    if (platformHardware) hardware = maxOf(hardware, limit)
                    hardwareH264 = hardwareH264 || platformHardware
                    // Width and height upper bounds are maximised separately across AVC decoders,
                    // so the reported size can combine values from different decoders.
                    capabilities.videoCapabilities?.let { video ->
                        maxWidth = maxOf(maxWidth, video.supportedWidths?.upper ?: 0)
                        maxHeight = maxOf(maxHeight, video.supportedHeights?.upper ?: 0)
                    }
                } else {
                    // HEVC only records the largest advertised instance count; hardware status and
                    // frame size are not tracked for it.
                    advertisedHevc = maxOf(advertisedHevc, limit)
                }
            }
        }
        val manager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryClass = manager.memoryClass
        // memoryClass is the per-app heap class in megabytes, and the tile limit comes from it
        // alone.
        val memoryLimit = MultiViewCapacityPolicy.INSTANCE.memoryCapacity(memoryClass)
        // selected and memoryCapacity carry the same memory-based value, so the codec counts are
        // reported to Flutter but do not change the selection.
        return mapOf(
            "advertisedH264" to advertised,
            "hardwareH264Instances" to hardware,
            "advertisedHevc" to advertisedHevc,
            "hardwareH264" to hardwareH264,
            "selected" to memoryLimit,
            "memoryCapacity" to memoryLimit,
            "supportsOverlap" to false,
            "maxWidth" to maxWidth,
            "maxHeight" to maxHeight,
            "memoryClassMb" to memoryClass,
        )
    }
}
