/*
 * Runs one multi-view tile's live stream. It starts a DoorPopLiveStreamPlayer into the tile's
 * views. It renews the stream either by releasing the active player first or by running a
 * replacement alongside it and handing off once the replacement goes live. It also stops or
 * demotes the stream on request. Every start, renewal and stop takes a new number from an
 * increasing counter, and each listener or timeout captures the player and number it was made for
 * and returns early if either has changed, so late callbacks from released players do nothing.
 * State changes go out through DoorPopMultiViewController.emit, tagged with the generation they
 * belong to.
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

/**
 * Holds at most two players: the active one and, during an overlapping renewal, a replacement.
 * Both receive the same root, image, placeholder and badge views through startWhep.
 */
class MultiViewTileHost(
    val tileId: String,
    val nativeViewId: Int,
    private val context: Context,
    private val root: FrameLayout,
    private val image: ImageView,
    private val placeholder: TextView,
    private val badge: TextView
) {
    /**
     * Timeouts are posted here and the overlap path posts its state handling here; players receive
     * the same handler. Only the stored Runnable instances can be cancelled with removeCallbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var player: DoorPopLiveStreamPlayer? = null
    private var replacement: DoorPopLiveStreamPlayer? = null
    private var cameraId: String? = null
    /**
     * The generation the tile currently reports under. In overlap mode it lags
     * lastIssuedGeneration until handoff: with generation 3, renew issues 4 into
     * replacementGeneration, and generation stays 3 until the candidate takes over.
     */
    internal var generation = 0
    /**
     * Changed only by issueGeneration, which only adds one, so a number is never handed out twice,
     * even after failed renewals.
     */
    private var lastIssuedGeneration = 0
    private var replacementGeneration: Int? = null
    /**
     * Set only by a non-overlap renewal to the generation that was released. The live, failure and
     * first-frame timeout paths use it to log a finished or failed renewal, then clear it.
     */
    private var nonOverlapRenewalOldGeneration: Int? = null
    private var nonOverlapRenewalStartedAt = 0L
    /**
     * Reference point for startupMs and for the ageMs logged by the first-frame timeout; reset for
     * each new player and set to replacementStartedAt on handoff.
     */
    private var startedAt = 0L
    /**
     * Count of consecutive samples judged stalled by MultiViewCapacityPolicy.
     */
    private var poorSamples = 0
    /**
     * Cumulative totals from the previous performance sample, kept so each sample can be turned
     * into a per-sample delta.
     */
    private var lastFramesDecoded = 0L
    private var lastFramesDropped = 0L
    private var lastFreezeCount = 0L
    /**
     * At most one of each is pending; scheduling a new one removes the old, and cancelTimeouts
     * clears both.
     */
    private var firstFrameTimeout: Runnable? = null
    private var renewalTimeout: Runnable? = null
    private var devicePowerClass = "unknown"

    fun getGeneration(): Int = generation

    /**
     * These counts span both players, so during an overlapping renewal they can reach 2.
     */
    fun decodedStreamCount(): Int =
        listOfNotNull(player, replacement).count { it.hasDecodedVideo() }

    fun peerConnectionCount(): Int =
        listOfNotNull(player, replacement).count { it.hasPeerConnection() }

    fun rendererCount(): Int =
        listOfNotNull(player, replacement).count { it.hasVideoRenderer() }

    fun ownedPlayerCount(): Int =
        (if (player != null) 1 else 0) + (if (replacement != null) 1 else 0)

    /**
     * Clears the image and shows the placeholder text without inspecting either player.
     */
    fun showUnavailableIfEmpty() {
        image.setImageDrawable(null)
        image.visibility = View.GONE
        placeholder.text = "Stream unavailable"
        placeholder.visibility = View.VISIBLE
    }

    fun setSurfaceVisible(visible: Boolean) {
        // INVISIBLE rather than GONE, so the tile keeps its layout space while hidden.
        root.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Releases only the active player. Generation, timeouts and any pending replacement stay as
     * they are, and reconnecting is emitted under the unchanged generation. A later renewal
     * timeout sees player !== active and skips restoring stats.
     */
    fun demote() {
        val active = player ?: return
        // Listeners are detached before release so the released player's callbacks cannot reach
        // this tile.
        active.liveStateListener = null
        active.performanceListener = null
        active.release(root, true, "local_capacity_degrade")
        player = null
        showReconnecting()
        DoorPopMultiViewController.emit(tileId, "reconnecting", generation)
    }

    /**
     * Issuing a new generation here makes every listener and Runnable captured with an older
     * number return early. Both players are released with the same "local_" reason.
     */
    fun stop(reason: String) {
        cancelTimeouts()
        nonOverlapRenewalOldGeneration = null
        nonOverlapRenewalStartedAt = 0L
        replacementGeneration = null
        generation = issueGeneration()
        replacement?.liveStateListener = null
        replacement?.performanceListener = null
        replacement?.release(root, true, "local_$reason")
        replacement = null
        player?.liveStateListener = null
        player?.performanceListener = null
        player?.release(root, true, "local_$reason")
        player = null
        DoorPopMultiViewController.logRenewalResources(cameraId ?: tileId, "stop-$reason")
        DoorPopMultiViewController.emit(tileId, "stopped", generation, mapOf("reason" to reason))
    }

    /**
     * Releases the active player here; any replacement is released inside startFresh, which also
     * issues the new generation.
     */
    fun start(cameraId: String, endpoint: String, token: String, devicePowerClass: String) {
        player?.let {
            it.liveStateListener = null
            it.performanceListener = null
            it.release(root, true, "local_reconnect")
            player = null
        }
        showReconnecting()
        startFresh(cameraId, endpoint, token, devicePowerClass)
    }

    /**
     * Returns null, doing nothing, when there is no active player or a replacement is already
     * pending. Otherwise returns the newly issued generation, which in overlap mode becomes
     * current only at handoff.
     */
    fun renew(
        cameraId: String,
        endpoint: String,
        token: String,
        allowOverlap: Boolean,
        devicePowerClass: String
    ): Int? {
        val active = player ?: return null
        if (replacement != null) return null
        val oldGeneration = generation
        val newGeneration = issueGeneration()
        this.devicePowerClass = devicePowerClass
        val renewalStartedAt = SystemClock.elapsedRealtime()

        if (!allowOverlap) {
            // Without overlap the active player is torn down before the new one starts.
            active.liveStateListener = null
            active.performanceListener = null
            active.release(root, true, "local_non_overlap_renewal")
            player = null
            showReconnecting()
            // The generation advances at once, so the released player's listener fails its
            // generation check.
            generation = newGeneration
            nonOverlapRenewalOldGeneration = oldGeneration
            nonOverlapRenewalStartedAt = renewalStartedAt
            DoorPopMultiViewController.emit(tileId, "reconnecting", newGeneration)
            startReplacementWithoutOverlap(cameraId, endpoint, token, newGeneration)
            return newGeneration
        }

        val replacementStartedAt = SystemClock.elapsedRealtime()
        // The candidate starts with preserveExistingPlayback = true and audio off while the active
        // player keeps playing.
        val candidate = DoorPopLiveStreamPlayer(context, handler)
        replacement = candidate
        replacementGeneration = newGeneration
        // Stops the old player's samples from updating counters that are reset for the candidate;
        // the listener is restored if the replacement fails or times out.
        active.performanceListener = null
        candidate.remoteAudioEnabled = false
        System.identityHashCode(candidate)
        // Identity and generation are checked both when the state arrives and again inside the
        // posted block, because stop, start or the renewal timeout may run in between.
        candidate.liveStateListener = listener@{ state ->
            if (replacement !== candidate || replacementGeneration != newGeneration) return@listener
            if (state == "live") {
                handler.post {
                    if (replacement !== candidate || replacementGeneration != newGeneration) return@post
                    val startupMs = SystemClock.elapsedRealtime() - replacementStartedAt
                    // The block makes the candidate the active player and resets the bookkeeping;
                    // live is emitted only when handoffFrom returns true.
                    val swapped = candidate.handoffFrom(active, root, audioEnabled = false) {
                        cancelTimeouts()
                        DoorPopMultiViewController.logRenewalResources(cameraId, "replacement-ready")
                        replacement = null
                        replacementGeneration = null
                        // Once player and generation point at the candidate, the old player's
                        // listener from newPlayer fails its check.
                        player = candidate
                        generation = newGeneration
                        startedAt = replacementStartedAt
                        // The stored counters were the old player's; the candidate's start at zero.
                        poorSamples = 0
                        lastFramesDecoded = 0L
                        lastFramesDropped = 0L
                        lastFreezeCount = 0L
                        candidate.preserveExistingPlayback = false
                        candidate.performanceListener = performanceListener()
                        active.liveStateListener = null
                        active.performanceListener = null
                    }
                    if (swapped) {
                        DoorPopMultiViewController.logRenewalResources(cameraId, "handoff-complete")
                        DoorPopMultiViewController.emit(
                            tileId,
                            "live",
                            newGeneration,
                            mapOf(
                                "replacement" to true,
                                "startupMs" to startupMs
                            )
                        )
                    }
                }
                return@listener
            }
            // On failure the candidate is discarded and the old player keeps running under the old
            // generation with its stats listener back. The event is "failed" if the old player has
            // also ended, otherwise "renewalFailed", and is tagged newGeneration with
            // activeGeneration set to the old one.
            if (state == "failed") {
                handler.post {
                    if (replacement !== candidate || replacementGeneration != newGeneration) return@post
                    cancelTimeouts()
                    replacement = null
                    replacementGeneration = null
                    candidate.liveStateListener = null
                    val reason = candidate.currentMultiViewFailureReason() ?: "replacement_player_failed"
                    candidate.release(root, true, "local_ab_replacement_failed")
                    active.performanceListener = performanceListener()
                    Log.w("MultiView", "MULTIVIEW_RENEWAL_FAILED camera=$cameraId oldGeneration=$oldGeneration newGeneration=$newGeneration stage=replacement_player reason=$reason")
                    val activeState =
                        if (active.hasEnded()) "failed"
                        else "renewalFailed"
                    DoorPopMultiViewController.emit(
                        tileId,
                        activeState,
                        newGeneration,
                        mapOf(
                            "renewal" to true,
                            "activeGeneration" to oldGeneration,
                            "stage" to "replacement_player",
                            "reason" to reason
                        )
                    )
                }
            }
        }
        candidate.startWhep(
            root,
            image,
            placeholder,
            badge,
            cameraId,
            endpoint,
            token,
            preserveExistingPlayback = true,
            multiViewMode = true,
            multiViewGeneration = newGeneration,
            multiViewSessionKind = "replacement"
        )
        DoorPopMultiViewController.logRenewalResources(cameraId, "replacement-started")
        // In overlap mode only this 10 s timeout is scheduled; cancelTimeouts at handoff or on
        // failure removes it.
        scheduleRenewalTimeout(candidate, active, oldGeneration, newGeneration)
        return newGeneration
    }

    /**
     * Clears renewal state and stats, issues a generation, releases any replacement, then creates
     * and starts the player under that generation, emits connecting and schedules the 12 s
     * first-frame timeout.
     */
    private fun startFresh(cameraId: String, endpoint: String, token: String, devicePowerClass: String) {
        cancelTimeouts()
        nonOverlapRenewalOldGeneration = null
        nonOverlapRenewalStartedAt = 0L
        replacementGeneration = null
        generation = issueGeneration()
        this.cameraId = cameraId
        this.devicePowerClass = devicePowerClass
        startedAt = SystemClock.elapsedRealtime()
        poorSamples = 0
        lastFramesDecoded = 0L
        lastFramesDropped = 0L
        lastFreezeCount = 0L
        // After this release the replacement's own listener also fails its replacement !==
        // candidate check.
        replacement?.liveStateListener = null
        replacement?.release(root, true, "local_new_start")
        replacement = null
        val activeGeneration = generation
        val candidate = newPlayer(activeGeneration)
        player = candidate
        System.identityHashCode(candidate)
        System.identityHashCode(candidate)
        DoorPopMultiViewController.emit(tileId, "connecting", activeGeneration)
        candidate.startWhep(
            root,
            image,
            placeholder,
            badge,
            cameraId,
            endpoint,
            token,
            multiViewMode = true,
            multiViewGeneration = activeGeneration
        )
        scheduleFirstFrameTimeout(candidate, activeGeneration)
    }

    /**
     * Like startFresh but keeps nonOverlapRenewalOldGeneration for the live or failure handler,
     * uses the "replacement" session kind, and times out after RENEWAL_TIMEOUT_MS instead of
     * FIRST_FRAME_TIMEOUT_MS.
     */
    private fun startReplacementWithoutOverlap(
        cameraId: String,
        endpoint: String,
        token: String,
        newGeneration: Int
    ) {
        startedAt = SystemClock.elapsedRealtime()
        // The stored counters were the released player's; the new player's start at zero.
        poorSamples = 0
        lastFramesDecoded = 0L
        lastFramesDropped = 0L
        lastFreezeCount = 0L
        val candidate = newPlayer(newGeneration)
        player = candidate
        System.identityHashCode(candidate)
        candidate.startWhep(
            root,
            image,
            placeholder,
            badge,
            cameraId,
            endpoint,
            token,
            multiViewMode = true,
            multiViewGeneration = newGeneration,
            multiViewSessionKind = "replacement"
        )
        scheduleFirstFrameTimeout(candidate, newGeneration, RENEWAL_TIMEOUT_MS)
    }

    /**
     * Creates a player whose state listener acts only while it is the active player under
     * activeGeneration.
     */
    private fun newPlayer(activeGeneration: Int): DoorPopLiveStreamPlayer {
        val candidate = DoorPopLiveStreamPlayer(context, handler)
        candidate.remoteAudioEnabled = false
        candidate.performanceListener = performanceListener()
        candidate.liveStateListener = listener@{ state ->
            if (this.player !== candidate || generation != activeGeneration) return@listener
            when (state) {
                "live" -> {
                    cancelTimeouts()
                    val startupMs = SystemClock.elapsedRealtime() - startedAt
                    // Non-null only after a non-overlap renewal; selects "reconnect-complete"
                    // instead of "initial-live" in the resource log.
                    val oldGeneration = nonOverlapRenewalOldGeneration
                    if (oldGeneration != null) {
                        nonOverlapRenewalOldGeneration = null
                        nonOverlapRenewalStartedAt = 0L
                    }
                    DoorPopMultiViewController.logRenewalResources(cameraId ?: tileId, if (oldGeneration == null) "initial-live" else "reconnect-complete")
                    DoorPopMultiViewController.emit(
                        tileId,
                        "live",
                        activeGeneration,
                        mapOf("startupMs" to startupMs)
                    )
                }
                "failed" -> {
                    if (replacement != null) {
                        // Keep the pending replacement; its own failure or renewal
                        // timeout drives the reconnect.
                        DoorPopMultiViewController.emit(tileId, "reconnecting", activeGeneration)
                        Log.w(
                            "LiveRenewal",
                            "[LiveRenewal] camera=${cameraId ?: tileId} generation=$activeGeneration action=active-ended replacementGeneration=$replacementGeneration"
                        )
                        return@listener
                    }
                    // With no pending replacement, timeouts are cancelled and failed is emitted,
                    // with renewal true only if this player came from a non-overlap renewal.
                    cancelTimeouts()
                    val oldGeneration = nonOverlapRenewalOldGeneration
                    nonOverlapRenewalOldGeneration = null
                    nonOverlapRenewalStartedAt = 0L
                    val reason = candidate.currentMultiViewFailureReason() ?: "player_failed"
                    candidate.liveStateListener = null
                    Log.w("MultiView", "MULTIVIEW_RECONNECT camera=${cameraId ?: tileId} tile=$tileId nativeView=$nativeViewId generation=$activeGeneration reason=$reason")
                    Log.w("MultiView", "MULTIVIEW_FAILED camera=${cameraId ?: tileId} stage=player reason=$reason")
                    oldGeneration?.let {
                        Log.w("MultiView", "MULTIVIEW_RENEWAL_FAILED camera=${cameraId ?: tileId} oldGeneration=$it newGeneration=$activeGeneration stage=replacement_player reason=$reason")
                    }
                    DoorPopMultiViewController.emit(
                        tileId,
                        "failed",
                        activeGeneration,
                        mapOf("reason" to reason, "renewal" to (oldGeneration != null))
                    )
                }
            }
        }
        return candidate
    }

    /**
     * Each call returns a new lambda over the shared counters. Samples are cumulative totals: with
     * lastFramesDecoded 300 and a sample of 330, decodedDelta is 30. A negative framesDecoded
     * gives decodedDelta -1 and leaves the stored total unchanged.
     */
    private fun performanceListener(): (Double, Long, Long, Long) -> Unit = { fps, framesDecoded, framesDropped, freezeCount ->
        fun delta(current: Long, previous: Long): Long {
            if (current < 0) return -1
            return (current - previous).coerceAtLeast(0)
        }

        val decodedDelta = delta(framesDecoded, this.lastFramesDecoded)
        val droppedDelta = (framesDropped - this.lastFramesDropped).coerceAtLeast(0)
        val freezeDelta = (freezeCount - this.lastFreezeCount).coerceAtLeast(0)
        if (framesDecoded >= 0) this.lastFramesDecoded = framesDecoded
        this.lastFramesDropped = framesDropped
        this.lastFreezeCount = freezeCount
        if (MultiViewCapacityPolicy.INSTANCE.isDecodeStalled(
                fps,
                decodedDelta,
                droppedDelta,
                freezeDelta
            )
        ) {
            poorSamples++
        } else {
            // One healthy sample restarts the streak, so three new stalls are needed before
            // another report.
            poorSamples = 0
        }
        // Reported once, on the third stalled sample in a row.
        if (poorSamples == 3) {
            // Uses the current generation, which during an overlapping renewal is still the old
            // player's.
            DoorPopMultiViewController.emit(
                tileId,
                "performanceDegraded",
                generation,
                mapOf(
                    "fps" to fps,
                    "framesDecoded" to framesDecoded,
                    "framesDropped" to framesDropped,
                    "freezeCount" to freezeCount
                )
            )
        }
    }

    /**
     * Replaces any pending first-frame timeout. When it fires and the player and generation are
     * unchanged, it releases the player, leaves the tile without one, and emits failed with reason
     * first_frame_timeout. A live state cancels it through cancelTimeouts.
     */
    private fun scheduleFirstFrameTimeout(
        candidate: DoorPopLiveStreamPlayer,
        activeGeneration: Int,
        timeoutMs: Long = FIRST_FRAME_TIMEOUT_MS
    ) {
        firstFrameTimeout?.let { handler.removeCallbacks(it) }
        val runnable = Runnable {
            if (player !== candidate || generation != activeGeneration) return@Runnable
            val ageMs = SystemClock.elapsedRealtime() - startedAt
            Log.w("MultiView", "MULTIVIEW_FIRST_FRAME_TIMER_FIRED camera=${cameraId ?: tileId} tile=$tileId nativeView=$nativeViewId generation=$activeGeneration ageMs=$ageMs timeoutMs=$timeoutMs")
            candidate.liveStateListener = null
            candidate.performanceListener = null
            candidate.release(root, true, "local_first_frame_timeout")
            player = null
            val oldGeneration = nonOverlapRenewalOldGeneration
            nonOverlapRenewalOldGeneration = null
            nonOverlapRenewalStartedAt = 0L
            oldGeneration?.let {
                Log.w("MultiView", "MULTIVIEW_RENEWAL_FAILED camera=${cameraId ?: tileId} oldGeneration=$it newGeneration=$activeGeneration stage=first_rendered_frame reason=first_frame_timeout")
            }
            Log.w("MultiView", "MULTIVIEW_RECONNECT camera=${cameraId ?: tileId} reason=first_frame_timeout")
            DoorPopMultiViewController.emit(
                tileId,
                "failed",
                activeGeneration,
                mapOf("reason" to "first_frame_timeout", "renewal" to (oldGeneration != null))
            )
        }
        firstFrameTimeout = runnable
        handler.postDelayed(runnable, timeoutMs)
    }

    /**
     * Fires 10 s after an overlapping replacement starts if it is still pending. It discards the
     * candidate, keeps the old player, and reports "failed" if that player has ended, otherwise
     * "renewalFailed".
     */
    private fun scheduleRenewalTimeout(
        candidate: DoorPopLiveStreamPlayer,
        active: DoorPopLiveStreamPlayer,
        oldGeneration: Int,
        newGeneration: Int
    ) {
        renewalTimeout?.let { handler.removeCallbacks(it) }
        val runnable = Runnable {
            if (replacement !== candidate || replacementGeneration != newGeneration) return@Runnable
            replacement = null
            replacementGeneration = null
            candidate.liveStateListener = null
            candidate.release(root, true, "local_renewal_timeout")
            // Falls back to the still-running old player and restores its frame stats, unless
            // demote() released it meanwhile and left the tile without a player.
            if (player === active) active.performanceListener = performanceListener()
            Log.w("MultiView", "MULTIVIEW_RECONNECT camera=${cameraId ?: tileId} reason=renewal_timeout")
            Log.w("MultiView", "MULTIVIEW_RENEWAL_FAILED camera=${cameraId ?: tileId} oldGeneration=$oldGeneration newGeneration=$newGeneration stage=first_rendered_frame reason=renewal_timeout")
            val state =
                if (active.hasEnded()) "failed"
                else "renewalFailed"
            DoorPopMultiViewController.emit(
                tileId,
                state,
                newGeneration,
                mapOf(
                    "renewal" to true,
                    "activeGeneration" to oldGeneration,
                    "stage" to "first_rendered_frame",
                    "reason" to "renewal_timeout"
                )
            )
        }
        renewalTimeout = runnable
        handler.postDelayed(runnable, RENEWAL_TIMEOUT_MS)
    }

    private fun cancelTimeouts() {
        firstFrameTimeout?.let { handler.removeCallbacks(it) }
        firstFrameTimeout = null
        renewalTimeout?.let { handler.removeCallbacks(it) }
        renewalTimeout = null
    }

    /**
     * The counter starts at 0, so the first call returns 1.
     */
    private fun issueGeneration(): Int {
        lastIssuedGeneration += 1
        return lastIssuedGeneration
    }

    /**
     * Clears the image and shows the reconnecting text; called whenever the active player is
     * released and another is expected.
     */
    private fun showReconnecting() {
        image.setImageDrawable(null)
        image.visibility = View.GONE
        placeholder.text = "Reconnecting…"
        placeholder.visibility = View.VISIBLE
    }

    companion object {
        /**
         * RENEWAL_TIMEOUT_MS bounds both the overlap replacement and the first frame after a
         * non-overlap renewal; FIRST_FRAME_TIMEOUT_MS bounds the first frame after a fresh start.
         */
        const val RENEWAL_TIMEOUT_MS = 10_000L
        const val FIRST_FRAME_TIMEOUT_MS = 12_000L
    }
}
