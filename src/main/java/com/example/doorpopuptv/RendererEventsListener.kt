/*
 * Forwards WebRTC renderer events: it signals the first rendered frame, passes frame size changes
 * to an optional callback, stores the decoded size on the player with rotation applied, and posts
 * geometry logging to the main handler.
 */
package com.example.doorpopuptv

import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/** [RendererCommon.RendererEvents] that records decoded frame size and logs [SurfaceViewRenderer] geometry. */
class RendererEventsListener(
    private val firstFrameRenderedCallback: () -> Unit,
    private val player: DoorPopLiveStreamPlayer,
    private val renderer: SurfaceViewRenderer,
    private val frameGeometryChanged: ((Int, Int, Int) -> Unit)?
) : RendererCommon.RendererEvents {

    override fun onFirstFrameRendered() {
        firstFrameRenderedCallback.invoke()
        player.mainHandler.post { player.logVideoGeometry(renderer, "first-frame") }
    }

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        frameGeometryChanged?.invoke(videoWidth, videoHeight, rotation)
        // For rotation 90 or 270 the width and height are swapped, so a 1280x720 frame at 90 is
        // stored as 720 wide and 1280 high.
        val rotated = rotation == 90 || rotation == 270
        player.lastDecodedFrameWidth = if (rotated) videoHeight else videoWidth
        player.lastDecodedFrameHeight = if (rotated) videoWidth else videoHeight
        player.mainHandler.post { player.logVideoGeometry(renderer, "resolution-changed") }
    }
}
