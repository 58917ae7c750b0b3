/*
 * Bridges a Flutter screen to native live-view playback. A method channel takes commands to start,
 * renew, mute, snapshot, talk and stop, and an event channel sends connection states back as maps.
 * One set of host views (frame, image, placeholder, badge) is stored when the platform view
 * attaches and handed to each player. While it is missing, WHEP and HLS starts report "failed"
 * instead of playing. Renewal runs a second WHEP player beside the active one and swaps it in once
 * it reports live; otherwise it is thrown away after failure or a 12-second timeout, and the old
 * player keeps running.
 */
package com.example.doorpopuptv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * A singleton, so the host views, players and counters are shared by every channel call and
 * platform view in the process.
 */
object DoorPopLiveViewController {

    private const val TAG = "Live View"
    private const val METHOD_CHANNEL = "com.example.doorpopuptv/live_view"
    private const val EVENT_CHANNEL = "com.example.doorpopuptv/live_view_events"
    const val VIEW_TYPE = "doorpop_live_view"

    /**
     * Every state event and every renewal step is posted here, so the fields below are changed on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    private var hostFrame: FrameLayout? = null
    private var imageView: ImageView? = null
    private var placeholder: TextView? = null
    private var liveBadge: TextView? = null
    /**
     * Holds the timeout posted by renewWhep. It is cleared when a renewal ends or a new session
     * starts, so an old timer is not left queued.
     */
    private var renewalTimeout: Runnable? = null
    private fun cancelRenewalTimeout() {
        renewalTimeout?.let { mainHandler.removeCallbacks(it) }
        renewalTimeout = null
    }

    /**
     * The player whose callbacks reach Dart; the forward functions compare senders with it by
     * identity, and talk, audio and snapshot calls act on it.
     */
    private var player: DoorPopLiveStreamPlayer? = null

    /**
     * Non-null only while a renewal is in flight; renewWhep refuses to begin a second one until
     * this is cleared by promotion, failure, start or stop.
     */
    private var pendingRenewalPlayer: DoorPopLiveStreamPlayer? = null

    /**
     * Records that the outgoing player failed or froze while a replacement was connecting, so a
     * failed renewal is reported as "failed" rather than "renewalFailed".
     */
    private var activeEndedDuringRenewal: Boolean = false

    // Bumped on every start/stop so callbacks from older sessions are ignored.
    private var generation: Int = 0
    /**
     * Elapsed-realtime start of the active session, set by startWhep and on renewal promotion;
     * emitState measures startupMs from it.
     */
    private var activeStartedAt: Long = 0L
    /**
     * Last audio choice from Dart, kept even with no player so a later renewal handoff applies the
     * current preference.
     */
    private var desiredAudio: Boolean = true
    internal var hostReady = false
    internal var eventSink: EventChannel.EventSink? = null

    /**
     * Stores the views each player draws into and announces "hostReady". If Dart is not yet
     * listening, that event has no sink to go to, so onListen sends it again.
     */
    fun attachHost(
        hostFrame: FrameLayout,
        imageView: ImageView,
        placeholder: TextView,
        liveBadge: TextView,
    ) {
        Log.w("LiveRenewalTrace", "LIVE_RENEWAL_TRACE wallMs=${System.currentTimeMillis()} monoMs=${SystemClock.elapsedRealtime()} stage=PLATFORM_HOST_ATTACHED host=${System.identityHashCode(hostFrame)}")
        this.hostFrame = hostFrame
        this.imageView = imageView
        this.placeholder = placeholder
        this.liveBadge = liveBadge
        hostReady = true
        emitState("hostReady")
    }

    /**
     * Acts only when the disposed frame is the one stored, so disposal of an older host cannot
     * stop a session shown in a newer host that already attached.
     */
    fun detachHost(frame: FrameLayout) {
        Log.w("LiveRenewalTrace", "LIVE_RENEWAL_TRACE wallMs=${System.currentTimeMillis()} monoMs=${SystemClock.elapsedRealtime()} stage=PLATFORM_HOST_DISPOSED host=${System.identityHashCode(frame)}")
        if (hostFrame === frame) {
            stop()
            hostFrame = null
            imageView = null
            placeholder = null
            liveBadge = null
            hostReady = false
        }
    }

    fun register(
        messenger: BinaryMessenger,
        context: Context,
    ) {
        appContext = context.applicationContext
        // Each branch answers the call right away or through a callback; progress of a stream
        // comes later on the event channel, not in these results.
        MethodChannel(messenger, METHOD_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "startWhep" -> {
                        val deviceId = call.argument<String>("deviceId")
                        val accessToken = call.argument<String>("accessToken")
                        val apiBaseUrl = call.argument<String>("apiBaseUrl")
                        // A start without credentials is a caller error, while renewWhep answers
                        // false for the same input so the caller can treat it as a renewal that
                        // did not begin.
                        if (deviceId.isNullOrBlank() || accessToken.isNullOrBlank() || apiBaseUrl.isNullOrBlank()) {
                            result.error(
                                "invalid_args",
                                "deviceId, accessToken, apiBaseUrl required",
                                null,
                            )
                            return@setMethodCallHandler
                        }
                        // Audio defaults to on when the argument is absent, unlike
                        // setRemoteAudioEnabled, which defaults to off.
                        val remoteAudioEnabled = call.argument<Boolean>("remoteAudioEnabled") ?: true
                        startWhep(deviceId, accessToken, apiBaseUrl, remoteAudioEnabled)
                        // Success here only means the start was requested; connecting, live or
                        // failed follow as events.
                        result.success(null)
                    }
                    "renewWhep" -> {
                        val deviceId = call.argument<String>("deviceId")
                        val accessToken = call.argument<String>("accessToken")
                        val apiBaseUrl = call.argument<String>("apiBaseUrl")
                        if (deviceId.isNullOrBlank() || accessToken.isNullOrBlank() || apiBaseUrl.isNullOrBlank()) {
                            result.success(false)
                            return@setMethodCallHandler
                        }
                        // True means a replacement player is connecting; false means a
                        // precondition failed or a renewal is already pending.
                        result.success(renewWhep(deviceId, accessToken, apiBaseUrl))
                    }
                    "setRemoteAudioEnabled" -> {
                        val enabled = call.argument<Boolean>("enabled") ?: false
                        // Stored before the player check so a missing player still updates the
                        // preference used at the next renewal handoff; the reply is false when
                        // there is no player.
                        desiredAudio = enabled
                        result.success(player?.setRemoteAudioEnabled(enabled) ?: false)
                    }
                    "isRemoteAudioEnabled" -> {
                        result.success(player?.isRemoteAudioEnabled() == true)
                    }
                    "captureSnapshot" -> {
                        val camName = call.argument<String>("cameraName")
                        val ctx = appContext
                        val livePlayer = player
                        if (ctx == null || livePlayer == null) {
                            Log.w(TAG, "SNAPSHOT_FAILED reason=no active Live View session")
                            result.success(
                                mapOf(
                                    "success" to false,
                                    "path" to null,
                                    "error" to "No active Live View session",
                                ),
                            )
                            return@setMethodCallHandler
                        }
                        // The result is answered later from the player's callback, once the
                        // capture finishes or fails.
                        livePlayer.captureSnapshot(ctx, camName) { success, snapshot, error ->
                            replySnapshotResult(result, success, snapshot, error)
                        }
                    }
                    "deleteGallerySnapshot" -> {
                        val uri = call.argument<String>("mediaUri")
                        val ctx = appContext
                        if (ctx == null) {
                            result.success(false)
                        } else {
                            result.success(SnapshotStorage.deleteFromGallery(ctx, uri))
                        }
                    }
                    "startHls" -> {
                        val url = call.argument<String>("url")
                        if (url.isNullOrBlank()) {
                            result.error("invalid_args", "url required", null)
                            return@setMethodCallHandler
                        }
                        startHls(url)
                        result.success(null)
                    }
                    "setTalking" -> {
                        val enabled = call.argument<Boolean>("enabled") ?: false
                        result.success(setTalking(enabled))
                    }
                    "isTalking" -> {
                        result.success(player?.isTalking == true)
                    }
                    "stop" -> {
                        stop()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }

        EventChannel(messenger, EVENT_CHANNEL)
            .setStreamHandler(
                object : EventChannel.StreamHandler {
                    // Re-sends "hostReady" because attachHost may have run before Dart subscribed,
                    // when that event had no sink.
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                        eventSink = events
                        if (hostReady) {
                            emitState("hostReady")
                        }
                    }

                    override fun onCancel(arguments: Any?) {
                        eventSink = null
                    }
                },
            )
    }

    /**
     * Captures the generation now, so sendStateEvent can drop the event if a start or stop bumps
     * it before the post runs. Example: started at 5000 ms, queued at 6200 ms gives startupMs
     * 1200; a negative difference becomes 0.
     */
    private fun emitState(state: String) {
        player?.traceRenewal("DART_EVENT_QUEUED", "state=$state generation=$generation")
        val gen = generation
        val elapsedMs = SystemClock.elapsedRealtime() - activeStartedAt
        val startupMs = if (elapsedMs < 0L) 0L else elapsedMs
        mainHandler.post { sendStateEvent(state, gen, startupMs) }
    }

    /**
     * Ignores callbacks from a player that has already been replaced or released.
     */
    private fun forwardWhepState(sender: DoorPopLiveStreamPlayer, state: String) {
        if (player !== sender) {
            return
        }
        forwardActiveState(sender, state)
    }

    private fun forwardHlsState(sender: DoorPopLiveStreamPlayer, state: String) {
        if (player !== sender) {
            return
        }
        forwardActiveState(sender, state)
    }

    /**
     * No identity check of its own; it relies on the one in forwardActiveState, which passes only
     * after promotion has made this player the active one.
     */
    private fun forwardRenewedState(sender: DoorPopLiveStreamPlayer, state: String) {
        forwardActiveState(sender, state)
    }

    private fun forwardActiveState(sender: DoorPopLiveStreamPlayer, state: String) {
        if (player !== sender) {
            return
        }
        // While a replacement is pending, the outgoing stream ending is shown to Dart as
        // "reconnecting" and only flagged. onRenewalFailed later uses the flag to choose the final
        // state.
        if ((state == "failed" || state == "frozen") && pendingRenewalPlayer != null) {
            activeEndedDuringRenewal = true
            emitState("reconnecting")
            Log.w(TAG, "LIVE_RENEWAL_OUTGOING_ENDED oldSessionId=${sender.presentationSessionId}")
            return
        }
        emitState(state)
    }

    private fun sendStateEvent(
        state: String,
        activeGeneration: Int,
        startupMs: Long,
    ) {
        // Example: "live" queued at generation 2, then stop bumps it to 3 before this runs; the
        // event is dropped.
        if (activeGeneration != generation) {
            return
        }
        player?.traceRenewal("DART_EVENT_SENT", "state=$state generation=$activeGeneration")
        eventSink?.success(
            when (state) {
                "live" -> mapOf("state" to state, "startupMs" to startupMs)
                else -> mapOf("state" to state)
            },
        )
    }

    private fun replySnapshotResult(
        result: MethodChannel.Result,
        success: Boolean,
        snapshot: SavedSnapshot?,
        error: String?,
    ) {
        // When the capture yields no snapshot, every snapshot field in the reply is null and only
        // success and error carry meaning.
        result.success(
            mapOf(
                "success" to success,
                "path" to snapshot?.displayPath,
                "filePath" to snapshot?.filePath,
                "mediaUri" to snapshot?.mediaUri,
                "capturedAtMs" to snapshot?.capturedAtMs,
                "error" to error,
            ),
        )
    }

    /**
     * Needs a context, an attached host and an active player, and allows one renewal at a time.
     * Returns true once the replacement has been told to start.
     */
    private fun renewWhep(deviceId: String, accessToken: String, apiBaseUrl: String): Boolean {
        val ctx = appContext ?: return false
        val hf = hostFrame ?: return false
        val iv = imageView ?: return false
        val ph = placeholder ?: return false
        val badge = liveBadge ?: return false
        val activePlayer = player ?: return false
        if (pendingRenewalPlayer != null) {
            return false
        }
        // The generation at this moment marks the renewal; any start or stop after it turns every
        // later renewal callback into a no-op.
        val gen = generation
        val startedAt = SystemClock.elapsedRealtime()
        val oldSessionId = activePlayer.presentationSessionId
        activePlayer.traceRenewal(
            "RENEWAL_START",
            "sessionAgeMs=${startedAt - activeStartedAt} generation=$gen",
        )
        Log.w(
            TAG,
            "LIVE_RENEWAL_BEGIN oldSessionId=$oldSessionId sessionAgeMs=${startedAt - activeStartedAt}",
        )
        Log.w(
            TAG,
            "LIVE_RENEWAL_STRATEGY strategy=shared-live-wall-handoff",
        )
        activePlayer.logPresentationState("LIVE_OLD_RENDERER_STATE")
        // Cleared so a flag left from an earlier renewal cannot turn this one's failure into
        // "failed".
        activeEndedDuringRenewal = false
        val newPlayer =
            DoorPopLiveStreamPlayer(ctx, mainHandler, true, false)
        val newSessionId = newPlayer.presentationSessionId
        newPlayer.traceRenewal(
            "REPLACEMENT_CREATED",
            "oldPlayer=$oldSessionId generation=$gen",
        )
        pendingRenewalPlayer = newPlayer
        // The replacement starts with remote audio off; handoffFrom later receives desiredAudio.
        newPlayer.setRemoteAudioEnabled(false)
        // The generation and pending checks run once here and again inside each posted block,
        // because a start, stop or timeout can run between the callback and the post.
        newPlayer.liveStateListener = { replacementState ->
            newPlayer.traceRenewal(
                "REPLACEMENT_CALLBACK",
                "state=$replacementState oldPlayer=$oldSessionId generation=$gen",
            )
            if (generation == gen && pendingRenewalPlayer === newPlayer) {
                when (replacementState) {
                    // Replacement is live: hand the surface over and promote it to the active player.
                    "live" -> mainHandler.post {
                        if (generation != gen || pendingRenewalPlayer !== newPlayer) {
                            return@post
                        }
                        // Runs once handoffFrom completes. The timeout is cancelled and pending
                        // cleared first. Then the replacement becomes the active player, so
                        // forwardActiveState accepts its events and rejects the old player's, and
                        // the fallback image is hidden before "live" is sent.
                        newPlayer.handoffFrom(activePlayer, hf, desiredAudio) {
                            cancelRenewalTimeout()
                            pendingRenewalPlayer = null
                            player = newPlayer
                            activeStartedAt = startedAt
                            newPlayer.preserveExistingPlayback = false
                            newPlayer.liveStateListener = { state -> forwardRenewedState(newPlayer, state) }
                            activePlayer.liveStateListener = null
                            iv.visibility = View.GONE
                            iv.setImageDrawable(null)
                            emitState("live")
                        }
                    }
                    "failed", "frozen" -> mainHandler.post {
                        onRenewalFailed(gen, newPlayer, oldSessionId, hf)
                    }
                }
            }
        }
        // Uses the same path as a failed replacement. If the handoff already cleared
        // pendingRenewalPlayer, the guard in onRenewalFailed makes a late run do nothing.
        val timeout = Runnable { onRenewalFailed(gen, newPlayer, oldSessionId, hf) }
        renewalTimeout = timeout
        mainHandler.postDelayed(
            timeout,
            12_000L,
        )
        Log.w(
            TAG,
            "LIVE_REPLACEMENT_SESSION_START newSessionId=$newSessionId",
        )
        // Starts with preserveExistingPlayback = true on the same views; promotion sets the flag
        // back to false.
        newPlayer.startWhep(hf, iv, ph, badge, deviceId, accessToken, apiBaseUrl, preserveExistingPlayback = true)
        return true
    }

    /**
     * The guard lets only the first of failure callback and timeout act, and only while this
     * replacement is still pending in the same generation. It releases the replacement only, so
     * the previous player stays active.
     */
    private fun onRenewalFailed(
        gen: Int,
        newPlayer: DoorPopLiveStreamPlayer,
        oldSessionId: Int,
        hf: FrameLayout,
    ) {
        if (generation != gen || pendingRenewalPlayer !== newPlayer) {
            return
        }
        newPlayer.traceRenewal(
            "RENEWAL_FAILED",
            "oldPlayer=$oldSessionId oldEnded=$activeEndedDuringRenewal",
        )
        cancelRenewalTimeout()
        pendingRenewalPlayer = null
        newPlayer.liveStateListener = null
        newPlayer.release(hf)
        emitState(if (activeEndedDuringRenewal) "failed" else "renewalFailed")
    }

    /**
     * Replaces any session: the renewal timer, pending replacement and active player are torn down
     * before the new player starts. Without a context it returns with no event; without host views
     * it emits "failed".
     */
    private fun startWhep(deviceId: String, accessToken: String, apiBaseUrl: String, remoteAudioEnabled: Boolean) {
        val ctx = appContext ?: return
        val hf = hostFrame ?: run {
            Log.w(TAG, "Host not ready")
            emitState("failed")
            return
        }
        val iv = imageView ?: run {
            Log.w(TAG, "Host not ready")
            emitState("failed")
            return
        }
        val ph = placeholder ?: run {
            Log.w(TAG, "Host not ready")
            emitState("failed")
            return
        }
        val badge = liveBadge ?: run {
            Log.w(TAG, "Host not ready")
            emitState("failed")
            return
        }
        cancelRenewalTimeout()
        // The generation is bumped before "connecting" is queued, so that event passes and events
        // queued by the old session are dropped.
        generation++
        emitState("connecting")
        pendingRenewalPlayer?.liveStateListener = null
        pendingRenewalPlayer?.release(hf)
        pendingRenewalPlayer = null
        // The listener is cleared before release so the old player's final callbacks are not
        // forwarded.
        player?.liveStateListener = null
        player?.release(hf)
        val newPlayer =
            DoorPopLiveStreamPlayer(ctx, mainHandler, true, false)
        // The listener captures this exact instance, so forwardWhepState can tell its events from
        // those of a player that replaces it later.
        newPlayer.liveStateListener = { state -> forwardWhepState(newPlayer, state) }
        player = newPlayer

        desiredAudio = remoteAudioEnabled
        activeStartedAt = SystemClock.elapsedRealtime()
        // The requested audio choice is also saved as desiredAudio, so a later renewal restores
        // the same setting.
        newPlayer.setRemoteAudioEnabled(remoteAudioEnabled)
        newPlayer.startWhep(hf, iv, ph, badge, deviceId, accessToken, apiBaseUrl)
    }

    /**
     * Same teardown and generation rules as startWhep, but it does not reset activeStartedAt or
     * set remote audio.
     */
    private fun startHls(url: String) {
        val ctx = appContext ?: return
        val hf = hostFrame ?: run {
            emitState("failed")
            return
        }
        val iv = imageView ?: run {
            emitState("failed")
            return
        }
        val ph = placeholder ?: run {
            emitState("failed")
            return
        }
        val badge = liveBadge ?: run {
            emitState("failed")
            return
        }
        cancelRenewalTimeout()
        generation++
        emitState("connecting")
        // As in startWhep, a pending replacement is torn down so it cannot linger or block renewals.
        pendingRenewalPlayer?.liveStateListener = null
        pendingRenewalPlayer?.release(hf)
        pendingRenewalPlayer = null
        player?.liveStateListener = null
        player?.release(hf)
        val newPlayer =
            DoorPopLiveStreamPlayer(ctx, mainHandler, true, false)
        newPlayer.liveStateListener = { state -> forwardHlsState(newPlayer, state) }
        player = newPlayer

        newPlayer.startHls(hf, iv, ph, badge, url)
    }

    /**
     * Returns false when no player is active; otherwise returns the player's own answer.
     */
    private fun setTalking(enabled: Boolean): Boolean {
        val livePlayer = player ?: return false
        return livePlayer.setTalking(enabled)
    }

    /**
     * Ends both the pending replacement and the active player and bumps the generation, so queued
     * events from them are dropped and "stopped" is the last state sent. hostFrame may already be
     * null when release is called.
     */
    private fun stop() {
        cancelRenewalTimeout()
        generation++
        pendingRenewalPlayer?.liveStateListener = null
        pendingRenewalPlayer?.release(hostFrame)
        pendingRenewalPlayer = null
        player?.liveStateListener = null

        player?.release(hostFrame)
        player = null

        emitState("stopped")
    }

    /**
     * Public entry that tears down the current session the same way as the channel's "stop" call.
     */
    fun stopForLocalReset() {
        stop()
    }
}
