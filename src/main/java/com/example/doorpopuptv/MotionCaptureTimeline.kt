package com.example.doorpopuptv

import android.util.Log

/**
 * Timing of one motion or doorbell event's capture, relative to the ring event. The popup makes one
 * per event; the player, the peer observer, the recorder and the archiver mark their stages on it.
 */
class MotionCaptureTimeline(
    val eventId: String,
    private val ringEventEpochMs: Long
) {
    companion object {
        private const val TAG = "DoorPop MotionCapture"
    }

    /**
     * Frame timestamps run on the monotonic clock (System.nanoTime); this pair maps them to wall
     * time.
     */
    private val anchorNs = System.nanoTime()
    private val anchorEpochMs = System.currentTimeMillis()

    /** Logs the stage with its time relative to the ring event (-1 when the ring time is unknown). */
    fun mark(stage: String) {
        val relativeMs = if (ringEventEpochMs > 0L) System.currentTimeMillis() - ringEventEpochMs else -1L
        Log.w(TAG, "MOTION_CAPTURE_STAGE eventId=$eventId stage=$stage relativeToRingEventMs=$relativeMs")
    }

    /**
     * A frame timestamp in ns as milliseconds after the ring event (negative before it), or null
     * when the ring time or the timestamp is unknown.
     */
    fun relative(timestampNs: Long): Long? {
        if (ringEventEpochMs <= 0L || timestampNs <= 0L) return null
        val frameEpochMs = anchorEpochMs + (timestampNs - anchorNs) / 1_000_000L
        return frameEpochMs - ringEventEpochMs
    }
}
