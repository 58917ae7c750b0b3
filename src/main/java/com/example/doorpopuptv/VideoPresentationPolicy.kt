package com.example.doorpopuptv

/**
 * How a player presents the end of its video. Live viewing shows the failure when the stream ends;
 * event clips keep their last shown frame on screen.
 */
enum class VideoPresentationPolicy(val allowLastFrameHold: Boolean) {
    /** Live viewing: no last-frame hold, so a live end shows the failure. */
    CONTINUOUS_LIVE(false),
    /** The popup's event clip: holds the last frame once one was shown. */
    EVENT_CLIP(true);

    /** True only when this policy holds the last frame and a frame was shown. */
    fun holdAfterEnd(frameShown: Boolean): Boolean = allowLastFrameHold && frameShown
}
