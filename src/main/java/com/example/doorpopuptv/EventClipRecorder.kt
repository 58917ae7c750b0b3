package com.example.doorpopuptv

import android.content.Context
import android.os.Handler
import android.util.Log
import kotlin.math.abs
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame

/**
 * Records an event stream's frames so the popup can freeze on the last one, replay them and
 * archive a sample. It keeps its own I420 copy of each kept frame, at most one per
 * [SAMPLE_INTERVAL_NS] of frame time and at most [MAX_FRAMES] in all, so a long event cannot
 * exhaust memory. Every member runs under this object's lock, which the peer observer also holds
 * around its offer.
 */
internal class EventClipRecorder(
    private val mainHandler: Handler,
    private val timeline: MotionCaptureTimeline? = null
) {
    companion object {
        private const val TAG = "DoorPop ClipRecorder"
        /** 200 ms of frame time between kept frames: about 5 frames a second. */
        const val SAMPLE_INTERVAL_NS = 200_000_000L
        /** About 8 s at the sampling interval; the event auto-play limit is 6 s. */
        const val MAX_FRAMES = 40
    }

    private val frames = ArrayList<VideoFrame>()
    private var released = false
    private var replayStep: Runnable? = null

    @Volatile
    var isRecording: Boolean = true
        private set

    /**
     * Keeps a copy of [frame] while recording, unless it comes sooner than the sampling interval
     * after the last kept frame or the clip is full. Answers whether it was kept.
     */
    @Synchronized
    fun offerFrame(frame: VideoFrame): Boolean {
        if (!isRecording || released || frames.size >= MAX_FRAMES) return false
        val last = frames.lastOrNull()
        if (last != null && frame.timestampNs - last.timestampNs < SAMPLE_INTERVAL_NS) return false
        val copy =
            try {
                frame.buffer.toI420()
            } catch (e: Exception) {
                Log.w(TAG, "Frame copy failed", e)
                null
            } ?: return false
        frames.add(VideoFrame(copy, frame.rotation, frame.timestampNs))
        if (frames.size == 1) {
            timeline?.mark("firstRecordedFrame")
        }
        return true
    }

    @Synchronized
    fun stopRecording(reason: String) {
        if (!isRecording) return
        isRecording = false
        Log.w(TAG, "EVENT_CLIP_RECORDING_STOPPED reason=$reason frames=${frames.size}")
        timeline?.mark("recordingStopped")
    }

    @Synchronized
    fun hasClip(): Boolean = frames.isNotEmpty()

    /** Draws the last kept frame; the renderer keeps showing it. */
    @Synchronized
    fun showLastRecordedFrame(renderer: SurfaceViewRenderer) {
        frames.lastOrNull()?.let { renderer.onFrame(it) }
    }

    /**
     * Draws the kept frames again on the main thread, spaced as they were recorded, then calls
     * [onDone]. A replay in progress is replaced; release stops it.
     */
    @Synchronized
    fun replay(renderer: SurfaceViewRenderer, onDone: () -> Unit) {
        replayStep?.let { mainHandler.removeCallbacks(it) }
        replayStep = null
        if (frames.isEmpty()) {
            mainHandler.post { onDone() }
            return
        }
        val step =
            object : Runnable {
                var index = 0

                override fun run() {
                    synchronized(this@EventClipRecorder) {
                        if (released || replayStep !== this) return
                        renderer.onFrame(frames[index])
                        index++
                        if (index >= frames.size) {
                            replayStep = null
                            mainHandler.post { onDone() }
                            return
                        }
                        val gapMs = (frames[index].timestampNs - frames[index - 1].timestampNs) / 1_000_000L
                        mainHandler.postDelayed(this, gapMs.coerceAtLeast(0L))
                    }
                }
            }
        replayStep = step
        mainHandler.post(step)
    }

    /**
     * Hands copies of the kept frames, with their offsets in ms from the first frame, to
     * [EventClipArchiver], which releases them. The snapshot frame is the one nearest
     * [snapshotTargetOffsetMs].
     */
    @Synchronized
    fun archiveToDisk(
        context: Context,
        clipId: String,
        deviceId: String?,
        cameraName: String?,
        snapshotTargetOffsetMs: Long
    ) {
        if (released || frames.isEmpty()) return
        val firstNs = frames[0].timestampNs
        val offsetsMs = frames.map { (it.timestampNs - firstNs) / 1_000_000L }
        val snapshotIndex = offsetsMs.indices.minByOrNull { abs(offsetsMs[it] - snapshotTargetOffsetMs) } ?: 0
        val copies =
            frames.map { frame ->
                frame.buffer.retain()
                VideoFrame(frame.buffer, frame.rotation, frame.timestampNs)
            }
        EventClipArchiver.archiveAsync(
            context,
            clipId,
            deviceId,
            cameraName,
            copies,
            offsetsMs,
            snapshotIndex,
            timeline,
            frames.map { it.timestampNs }
        )
    }

    /** Frees every kept frame once; later calls do nothing. */
    @Synchronized
    fun release() {
        if (released) return
        released = true
        isRecording = false
        replayStep?.let { mainHandler.removeCallbacks(it) }
        replayStep = null
        frames.forEach { it.release() }
        frames.clear()
    }
}
