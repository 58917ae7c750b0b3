/*
 * Logs audio RTP stats for one WHEP session, rescheduling itself on the main handler until that
 * session ends.
 */
package com.example.doorpopuptv

internal class AudioStatsRunnable(
    private val sessionId: Int,
    private val player: DoorPopLiveStreamPlayer
) : Runnable {
    override fun run() {
        // Stops the loop when a newer session exists or the peer connection is gone.
        if (sessionId != player.whepSessionId.get() || player.peerConnection == null) {
            return
        }
        player.logAudioRtpStats(sessionId)
        player.mainHandler.postDelayed(this, DoorPopLiveStreamPlayer.AUDIO_STATS_INTERVAL_MS)
    }
}
