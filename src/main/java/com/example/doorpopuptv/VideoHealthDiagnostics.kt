/*
 * Samples video playback health for one session by combining WebRTC inbound-RTP statistics, frame
 * timings reported by the video sink, and renderer surface and view callbacks, passing the results
 * to event as key=value records. attach registers the surface, attach-state and layout listeners
 * and starts two Handler loops: a one-second probe that asks the renderer for a single frame
 * callback, and a five-second tick that calls sample. sample allows one getStats request at a time
 * and posts the report back through the Handler to emit, which computes per-window deltas against
 * the previous report and flags a stall once per episode. sink, beginWork, endWork and the frame
 * probe write only volatile or atomic fields; stop ends both loops.
 */
package com.example.doorpopuptv

import android.graphics.PixelFormat
import android.os.Debug
import android.os.Handler
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.View
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong
import org.webrtc.EglRenderer
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame

/**
 * Owns only sampled playback diagnostics. It never logs pixel bytes.
 *
 * Period: five seconds for WebRTC stats. Source: WebRTC getStats inbound RTP, renderer frame listener,
 * SurfaceHolder and View callbacks. Overhead: one diagnostic message every five seconds plus a one-second
 * attached-renderer frame listener.
 */
class VideoHealthDiagnostics(
    private val handler: Handler,
    sessionId: String,
    private val mode: String,
    cameraId: String,
    private val peer: () -> PeerConnection?
) {
    private val started = SystemClock.elapsedRealtime()
    /**
     * Hashes cameraId with SHA-256 and keeps the first 6 bytes as 12 lowercase hex characters, so
     * identity never holds the raw id; masking with 0xff turns byte -1 into "ff" rather than a
     * sign-extended value.
     */
    private val camera = MessageDigest.getInstance("SHA-256").digest(cameraId.toByteArray())
        .take(6).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    private val identity = "sessionId=$sessionId mode=$mode cameraId=$camera"
    @Volatile private var stopped = false
    private var renderer: SurfaceViewRenderer? = null
    private var lastStatsId: String? = null
    /**
     * Zero means no rendered frame has been seen yet; age() and sample report -1 for a zero
     * timestamp rather than a huge age.
     */
    @Volatile private var lastRender = 0L
    @Volatile private var lastSink = 0L
    /**
     * Set to the time of the last emit whose framesDecoded delta was positive, so the reported
     * decode age is only as precise as the stats period.
     */
    private var decodedObservedAt = 0L
    /**
     * previousSink and lastStatsAt are the baselines for the next emit window; both are replaced
     * at the end of each emit.
     */
    private var previousSink = 0L
    private var lastStatsAt = 0L
    /**
     * These connection fields are written from outside this class and are only echoed in the work
     * block of each report.
     */
    @Volatile var iceState = "NEW"
    @Volatile var connectionState = "NEW"
    @Volatile var iceReceiving: Boolean? = null
    private var surfaceSize = "unknown"
    private var surfaceFormat = PixelFormat.UNKNOWN
    /**
     * Members of the last matched inbound-rtp entry, copied so that later reports cannot alter the
     * baseline.
     */
    private var previous: Map<String, Any> = emptyMap()
    // Sink keeps only atomic timing state.
    private val sinkFrames = AtomicLong()
    /**
     * Largest gap in milliseconds between consecutive sink frames since the last emit, which reads
     * it and resets it to zero.
     */
    private val maxGap = AtomicLong()
    /**
     * A single start/stage pair is tracked, so a second beginWork before endWork replaces the
     * first start time and stage.
     */
    @Volatile private var workStart = 0L
    @Volatile private var workStage = "idle"
    /**
     * Worst duration in nanoseconds per stage since the last emit; each is read and reset to zero
     * there.
     */
    private val rendererMaxNs = AtomicLong()
    private val recorderMaxNs = AtomicLong()
    private val snapshotMaxNs = AtomicLong()
    private var frameGeometry = "unknown"
    private var inFlight = false
    private var requestStarted = 0L
    private var diagnosed = false
    /**
     * Keeps at most one frame listener registered; it is cleared on the Handler after the listener
     * fires.
     */
    private var renderProbePending = false
    /**
     * Runs on the renderer's thread, so it only writes the volatile timestamp and hops to the
     * Handler to clear the pending flag.
     */
    private val renderProbe = EglRenderer.FrameListener { _ ->
        if (!stopped) {
            lastRender = SystemClock.elapsedRealtime()
            handler.post { renderProbePending = false }
        }
    }

    /**
     * Does nothing after stop. liveView reports ASPECT_FIT with WRAP_CONTENT and every other mode
     * reports ASPECT_FILL with MATCH_PARENT. The probe starts at once; the first stats tick comes
     * after 5000 ms.
     */
    fun attach(view: SurfaceViewRenderer) {
        if (stopped) return
        renderer = view
        event("VIDEO_HEALTH_SESSION", "rendererId=${System.identityHashCode(view)} hardwareScaler=true scaling=${if (mode == "liveView") "ASPECT_FIT" else "ASPECT_FILL"} layout=${if (mode == "liveView") "WRAP_CONTENT" else "MATCH_PARENT"} centered=true")
        view.holder.addCallback(surfaceCallback)
        view.addOnAttachStateChangeListener(attachListener)
        view.addOnLayoutChangeListener(layoutListener)
        handler.post(probeTick)
        handler.postDelayed(statsTick, 5000)
    }

    fun beginWork(stage: String) { workStart = SystemClock.elapsedRealtimeNanos(); workStage = stage }
    fun endWork() {
        val ns = SystemClock.elapsedRealtimeNanos() - workStart
        // Any stage other than renderer or recorder, including idle, is counted as snapshot work.
        val target = when (workStage) { "renderer" -> rendererMaxNs; "recorder" -> recorderMaxNs; else -> snapshotMaxNs }
        // updateAndGet keeps the maximum correct when endWork calls race with each other or with
        // the reset in emit.
        target.updateAndGet { maxOf(it, ns) }
        workStage = "idle"
    }
    fun event(type: String, detail: String = "") { SystemClock.elapsedRealtime() }

    fun sample(trigger: String) {
        if (stopped) return
        if (trigger != "periodic") {
            val now = SystemClock.elapsedRealtime()
            // Non-periodic triggers record an immediate snapshot first, since the stats report
            // arrives asynchronously and may be late.
            event("VIDEO_HEALTH", "trigger=$trigger statsState=awaiting-async-report lastSinkFrameAgeMs=${if (lastSink == 0L) -1 else now - lastSink} lastRenderedFrameAgeMs=${if (lastRender == 0L) -1 else now - lastRender} rendererAttached=${renderer?.isAttachedToWindow} surfaceValid=${renderer?.holder?.surface?.isValid} surfaceFrame=$surfaceSize sinkWork=$workStage sinkWorkAgeMs=${if (workStage == "idle") 0L else (SystemClock.elapsedRealtimeNanos() - workStart) / 1_000_000}")
        }
        // Without a peer connection only the snapshot above is recorded.
        val pc = peer.invoke() ?: return
        // A second request while one is outstanding records how long the first has been pending
        // and returns instead of stacking requests.
        if (inFlight) { event("VIDEO_HEALTH_STATS_PENDING", "trigger=$trigger ageMs=${SystemClock.elapsedRealtime() - requestStarted}"); return }
        inFlight = true
        requestStarted = SystemClock.elapsedRealtime()
        // Hop to the Handler before reading renderer state, emitting logs, replacing previous values, or clearing diagnosed.
        try { pc.getStats { report -> handler.post { inFlight = false; if (!stopped) emit(report, trigger) } } } catch (e: Exception) { inFlight = false; event("VIDEO_HEALTH_STATS_UNAVAILABLE", "trigger=$trigger") }
    }

    fun sink(frame: VideoFrame) {
        val now = SystemClock.elapsedRealtime()
        // Example: frames at 1000, 1040 and 1200 ms give gaps of 40 and 160, so maxGap becomes
        // 160. The first frame has no predecessor and sets no gap.
        if (lastSink != 0L) maxGap.updateAndGet { maxOf(it, now - lastSink) }
        lastSink = now
        sinkFrames.incrementAndGet()
        val geometry = "${frame.buffer.width}x${frame.buffer.height} rotation=${frame.rotation}"
        // Records an event only when size or rotation differs from the previous frame.
        if (frameGeometry != geometry) { frameGeometry = geometry; event("VIDEO_DECODED_FRAME_SIZE", "frame=$geometry source=video-track-sink") }
    }

    /**
     * A stats report still in flight is dropped by the stopped check in the posted callback.
     */
    fun stop() { stopped = true; handler.removeCallbacks(statsTick); handler.removeCallbacks(probeTick); event("VIDEO_HEALTH_STOP", "reason=player-cleanup") }

    private val probeTick = object : Runnable {
        override fun run() {
            if (stopped) return
            // Request one renderer frame callback at a time; it marks when a frame was last rendered.
            if (!renderProbePending) renderer?.let { renderProbePending = true; it.addFrameListener(renderProbe, 0f) }
            handler.postDelayed(this, 1000)
        }
    }
    private val statsTick = object : Runnable { override fun run() { if (stopped) return; sample("periodic"); handler.postDelayed(this, 5000) } }
    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) = event("SURFACE_CREATED", "surfaceValid=${holder.surface.isValid}")
        // Stores size and format for geometry and later reports, then takes an immediate sample.
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { val old = surfaceSize; surfaceSize = "${width}x$height"; surfaceFormat = format; event("SURFACE_CHANGED", "old=$old new=$surfaceSize format=$format surfaceValid=${holder.surface.isValid}"); geometry(); sample("surface-changed") }
        override fun surfaceDestroyed(holder: SurfaceHolder) { event("SURFACE_DESTROYED", "old=$surfaceSize stopping=$stopped"); sample("surface-destroyed") }
    }
    private val attachListener = object : View.OnAttachStateChangeListener { override fun onViewAttachedToWindow(view: View) { event("RENDERER_ATTACHED"); geometry() }; override fun onViewDetachedFromWindow(view: View) { event("RENDERER_DETACHED", "stopping=$stopped"); sample("renderer-detached") } }
    private val layoutListener = View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom -> event("VIDEO_RENDERER_LAYOUT", "old=${oldRight - oldLeft}x${oldBottom - oldTop} new=${right - left}x${bottom - top}"); geometry() }

    private fun geometry() { val view = renderer ?: return; val frame = view.holder.surfaceFrame; event("VIDEO_SURFACE_SIZE", "renderer=${view.width}x${view.height} buffer=${frame.width()}x${frame.height()} format=$surfaceFormat hardwareScaler=true rendererVisibility=${view.visibility}") }

    private fun emit(report: RTCStatsReport, trigger: String) {
        val now = SystemClock.elapsedRealtime()
        val rendererCopy = renderer ?: return
        // Picks the first inbound-rtp entry whose kind, or mediaType when kind is absent, is
        // video; with none found, every stat falls back to -1.
        val inbound = report.statsMap.values.firstOrNull { it.type == "inbound-rtp" && (it.members["kind"] ?: it.members["mediaType"]) == "video" }
        val current = inbound?.members ?: emptyMap()
        // Deltas are computed only when the previous emit saw the same stats id, so the first
        // sample or a replaced stream reports -1 rather than a bogus jump.
        val sameStats = lastStatsId != null && inbound?.id == lastStatsId
        fun delta(name: String): Long? = if (!sameStats) null else VideoHealthEvidence.delta(number(current, name), (previous[name] as? Number)?.toLong())
        // Average per item over the window in milliseconds; for example, jitterBufferDelay rising
        // from 10.0 to 10.5 s over 25 emitted frames gives 0.5 × 1000 / 25 = 20 ms. A zero count
        // or a falling total yields null.
        fun mean(total: String, count: String): Double? { if (!sameStats) return null; val totalV = (current[total] as? Number)?.toDouble() ?: return null; val oldTotal = (previous[total] as? Number)?.toDouble() ?: return null; val c = delta(count) ?: return null; return if (c > 0 && totalV >= oldTotal) (totalV - oldTotal) * 1000 / c else null }
        val bytes = delta("bytesReceived"); val decoded = delta("framesDecoded"); val currentSink = sinkFrames.get(); val sinkDelta = currentSink - previousSink
        // Zero on the first or a changed-stream window, which makes both fps values report -1.
        val elapsed = if (sameStats) now - lastStatsAt else 0L
        if ((decoded ?: 0L) > 0L) decodedObservedAt = now
        fun age(value: Long) = if (value == 0L) -1L else now - value
        val frame = rendererCopy.holder.surfaceFrame
        val attached = rendererCopy.isAttachedToWindow
        val surfaceValid = rendererCopy.holder.surface.isValid
        val statsHeader = "trigger=$trigger sampleWindowMs=$elapsed"
        // decodeFps is the decoded delta per window; for example, 150 frames over 5000 ms gives
        // 30.
        val inboundBlock = "bytesReceivedDelta=${bytes ?: -1} packetsReceivedDelta=${delta("packetsReceived") ?: -1} packetsLost=${number(current, "packetsLost") ?: -1} nack=${number(current, "nackCount") ?: -1} pli=${number(current, "pliCount") ?: -1} jitterMs=${(current["jitter"] as? Number)?.toDouble()?.times(1000) ?: -1} jitterBufferAvgMs=${mean("jitterBufferDelay", "jitterBufferEmittedCount") ?: -1} framesReceived=${number(current, "framesReceived") ?: -1} framesDecoded=${number(current, "framesDecoded") ?: -1} framesDropped=${number(current, "framesDropped") ?: -1} keyFramesDecoded=${number(current, "keyFramesDecoded") ?: -1} keyFramesDecodedDelta=${delta("keyFramesDecoded") ?: -1} framesDecodedDelta=${decoded ?: -1} decodeFps=${if (elapsed > 0 && decoded != null) decoded * 1000.0 / elapsed else -1} decodeAvgMs=${mean("totalDecodeTime", "framesDecoded") ?: -1} lastDecodedFrameAgeMs=${age(decodedObservedAt)} decodedAgeSource=stats-observation-not-exact-frame"
        // Reading maxGap resets it, so each report covers only its own window.
        val sinkBlock = "sinkFrames=$currentSink sinkFps=${if (elapsed > 0) sinkDelta * 1000.0 / elapsed else -1} sinkMaxGapMs=${maxGap.getAndSet(0)} lastSinkFrameAgeMs=${age(lastSink)}"
        val rendererBlock = "rendererAttached=$attached rendererVisibility=${rendererCopy.visibility} rendererWidth=${rendererCopy.width} rendererHeight=${rendererCopy.height} surfaceValid=$surfaceValid surfaceFrame=${frame.width()}x${frame.height()} format=$surfaceFormat firstFrameRendered=${lastRender != 0L} lastRenderedFrameAgeMs=${age(lastRender)} renderObservation=sampled-EGL-callback-not-display-proof"
        val workBlock = "iceState=$iceState peerConnectionState=$connectionState iceReceiving=${iceReceiving ?: "unknown"} sinkWork=$workStage sinkWorkAgeMs=${if (workStage == "idle") 0L else (SystemClock.elapsedRealtimeNanos() - workStart) / 1_000_000} rendererMaxMs=${rendererMaxNs.getAndSet(0) / 1_000_000.0} recorderMaxMs=${recorderMaxNs.getAndSet(0) / 1_000_000.0} snapshotCacheIncludingI420MaxMs=${snapshotMaxNs.getAndSet(0) / 1_000_000.0}"
        val memoryBlock = "gcCount=${Debug.getRuntimeStat("art.gc.gc-count")} gcTimeMs=${Debug.getRuntimeStat("art.gc.gc-time")}"
        val statusLine = "$statsHeader $inboundBlock $sinkBlock $rendererBlock $workBlock $memoryBlock"
        event("VIDEO_HEALTH", statusLine)
        // Stalled means visible with at least one sink frame, plus a sink or render age over 3000
        // ms, an invalid or detached surface, or no render at all more than 5000 ms after
        // construction.
        val stalled = rendererCopy.visibility == View.VISIBLE && currentSink > 0 && (age(lastSink) > 3000 || age(lastRender) > 3000 || !surfaceValid || !attached || lastRender == 0L && now - started > 5000)
        // The diagnosed latch emits the diagnosis once per stall; a later non-stalled sample
        // clears it so the next stall is reported again.
        if (stalled && !diagnosed) {
            diagnosed = true
            event("GREY_FRAME_DIAGNOSIS", "classification=${VideoHealthEvidence.classify(attached, surfaceValid, bytes, delta("framesReceived"), decoded, sinkDelta)} greyPixelsObserved=false $statusLine")
        } else if (!stalled) diagnosed = false
        // An empty member map resets the baseline, so the next deltas return null rather than
        // comparing against stale values.
        previous = if (current.isEmpty()) emptyMap() else LinkedHashMap(current)
        lastStatsId = inbound?.id; previousSink = currentSink; lastStatsAt = now
    }

    /**
     * Missing or non-numeric members give null, which the report prints as -1.
     */
    private fun number(values: Map<String, Any>, name: String) = (values[name] as? Number)?.toLong()
}
