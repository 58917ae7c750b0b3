/*
 * Reports when the rendered video geometry has held steady for requiredFrames frames in a row.
 * Callers feed every rendered frame into onRenderedFrame. It keeps the last valid geometry and a
 * streak count.
 */
package com.example.doorpopuptv

class MultiViewFrameStabilityGate(
    private val requiredFrames: Int = 3
) {
    init {
        require(requiredFrames > 0)
    }

    /**
     * Data-class equality compares every field, including both revisions and the nested decoded
     * geometry.
     */
    private var previous: MultiViewRenderGeometry? = null
    var consecutiveFrames: Int = 0
        private set

    fun onRenderedFrame(
        current: MultiViewRenderGeometry?,
        firstFrameRendered: Boolean
    ): Boolean {
        // Any frame before the first render, or with empty sizes or an inverted rectangle, clears
        // the streak.
        if (
            !firstFrameRendered ||
            current == null ||
            current.decoded.width <= 0 ||
            current.decoded.height <= 0 ||
            current.right <= current.left ||
            current.bottom <= current.top ||
            current.surfaceWidth <= 0 ||
            current.surfaceHeight <= 0
        ) {
            previous = null
            consecutiveFrames = 0
            return false
        }
        // With requiredFrames 3, frames A, A, A return false, false, true; A then B resets the
        // count to 1.
        consecutiveFrames = if (current == previous) {
            consecutiveFrames + 1
        } else {
            1
        }
        previous = current
        return consecutiveFrames >= requiredFrames
    }
}
