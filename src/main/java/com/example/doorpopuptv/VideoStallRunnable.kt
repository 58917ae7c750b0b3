/*
 * Watchdog for a WHEP video session that checks how long ago the last video frame arrived. If
 * frames have gone stale, it clears itself from the player and ends the live view. Otherwise it
 * checks again after the check interval.
 */
package com.example.doorpopuptv

import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.TextView

internal class VideoStallRunnable(
    private val sessionId: Int,
    private val player: DoorPopLiveStreamPlayer,
    private val imageView: View,
    private val renderer: View,
    private val placeholder: TextView,
    private val liveBadge: TextView
) : Runnable {
    override fun run() {
        // The identity check makes a replaced or cleared watchdog instance stop on its next run,
        // even within the same session.
        if (sessionId != player.whepSessionId.get() || player.videoStallRunnable !== this) {
            return
        }
        val lastFrameAt = player.lastVideoFrameAtMs
        val ageMs = SystemClock.elapsedRealtime() - lastFrameAt
        // A lastFrameAt of 0 means no frame has arrived yet, and that case never counts as a
        // stall, however large ageMs is.
        if (lastFrameAt != 0L && ageMs >= DoorPopLiveStreamPlayer.VIDEO_STALL_TIMEOUT_MS) {
            player.videoHealthDiagnostics?.sample("existing-stale-frame-watchdog")
            Log.w("DoorPopOverlay", "LIVE_VIDEO_STALLED ageMs=$ageMs")
            player.videoStallRunnable = null
            player.endStaleLiveView(
                sessionId,
                "staleFrames ageMs=$ageMs",
                imageView,
                renderer,
                placeholder,
                liveBadge
            )
            return
        }
        player.mainHandler.postDelayed(this, DoorPopLiveStreamPlayer.VIDEO_STALL_CHECK_INTERVAL_MS)
    }
}
