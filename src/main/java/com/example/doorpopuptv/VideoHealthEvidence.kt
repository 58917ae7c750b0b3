package com.example.doorpopuptv

/** Pure rules behind [VideoHealthDiagnostics]: counter deltas and where frames stop. */
internal object VideoHealthEvidence {
    /**
     * Growth of a cumulative counter between two samples. Null when either sample is missing or the
     * counter went backwards (a reset), so no evidence is read from it.
     */
    fun delta(current: Long?, previous: Long?): Long? {
        if (current == null || previous == null || current < previous) return null
        return current - previous
    }

    /**
     * Names the first stage, along the path from the view to the sink, where frames stop. A null
     * delta is unknown and never decides. When every stage moves, frames reach the sink and the
     * problem is in rendering.
     */
    fun classify(
        attached: Boolean,
        surfaceValid: Boolean,
        bytesDelta: Long?,
        framesReceivedDelta: Long?,
        framesDecodedDelta: Long?,
        sinkFramesDelta: Long
    ): String =
        when {
            !attached -> "renderer-not-attached"
            !surfaceValid -> "surface-invalid"
            bytesDelta == 0L -> "no-bytes-received"
            framesReceivedDelta == 0L -> "no-frames-received"
            framesDecodedDelta == 0L -> "frames-not-decoded"
            sinkFramesDelta <= 0L -> "frames-not-reaching-sink"
            else -> "rendering"
        }
}
