/*
 * Reacts to ExoPlayer state changes for HLS playback and switches the overlay between the still
 * image, the player view and the placeholder. A ready player shows the video and reports "live".
 * An ended, idle or failed player either reports "frozen", keeping the last frame, or calls
 * onLiveFailed to fall back. UI changes are posted to the player's main handler rather than done
 * in the callback. The shared eventFrameShown flag on the player records that the first ready
 * frame has been handled, and the presentation policy reads it to decide whether to hold after an
 * end.
 */
package com.example.doorpopuptv

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class HlsPlayerListener(
    private val player: DoorPopLiveStreamPlayer,
    private val autoStopAfterMs: Long?,
    private val imageView: View,
    private val playerView: PlayerView,
    private val placeholder: TextView,
    private val liveBadge: TextView,
    private val exoPlayer: ExoPlayer
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            // READY can fire again after buffering, so the view swap and the "live" notification
            // may repeat.
            Player.STATE_READY -> {
                player.mainHandler.post {
                    imageView.visibility = View.GONE
                    playerView.visibility = View.VISIBLE
                    placeholder.visibility = View.GONE
                    liveBadge.visibility = if (player.showLiveBadge) View.VISIBLE else View.GONE
                    liveBadge.text = "LIVE"
                    player.notifyLiveState("live")
                    // Only the first READY with eventFrameShown still false schedules the
                    // auto-freeze, so later READY events never schedule a second one.
                    if (!player.eventFrameShown) {
                        player.eventFrameShown = true
                        if (autoStopAfterMs != null) {
                            player.scheduleHlsAutoFreeze(exoPlayer)
                        }
                    }
                }
            }
            // With an auto-stop time set, an ended stream counts as frozen. Without one, the end
            // of the stream is treated as a failure.
            Player.STATE_ENDED -> {
                if (autoStopAfterMs != null) {
                    player.notifyLiveState("frozen")
                } else {
                    player.mainHandler.post {
                        player.onLiveFailed(imageView, playerView, placeholder, liveBadge)
                    }
                }
            }
            Player.STATE_IDLE -> {
                player.mainHandler.post {
                    // Keep the shown frame when the policy allows it, otherwise fall back.
                    if (!player.presentationPolicy.holdAfterEnd(player.eventFrameShown)) {
                        player.onLiveFailed(imageView, playerView, placeholder, liveBadge)
                    } else {
                        player.notifyLiveState("frozen")
                    }
                }
            }
        }
    }

    /**
     * Errors follow the same hold-or-fail rule as STATE_IDLE.
     */
    override fun onPlayerError(error: PlaybackException) {
        Log.e("DoorPopOverlay", "ExoPlayer error", error)
        player.mainHandler.post {
            if (!player.presentationPolicy.holdAfterEnd(player.eventFrameShown)) {
                player.onLiveFailed(imageView, playerView, placeholder, liveBadge)
            } else {
                player.notifyLiveState("frozen")
            }
        }
    }
}
