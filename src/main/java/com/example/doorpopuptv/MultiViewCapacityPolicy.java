package com.example.doorpopuptv;

/** Conservative multi-view capacity rules; tile counts are clamped to the device's memory class. */
public final class MultiViewCapacityPolicy {
    public static final MultiViewCapacityPolicy INSTANCE = new MultiViewCapacityPolicy();
    /**
     * Constant false.
     */
    public static final boolean REMOTE_AUDIO_ENABLED = false;

    private MultiViewCapacityPolicy() {
    }

    /** Maps the memory class in MB to the number of live tiles it can carry. */
    public final int memoryCapacity(int memoryClassMb) {
        // Under 128 MB gives 1 tile, 128–255 gives 2, 256–383 gives 4, and 384 or more gives 6.
        if (memoryClassMb < 128) {
            return 1;
        }
        if (memoryClassMb >= 256) {
            return memoryClassMb < 384 ? 4 : 6;
        }
        return 2;
    }

    /** Preferred visible tiles, limited by memory capacity and at most 6. */
    public final int visibleLiveCapacity(int preferredVisible, int memoryClassMb) {
        int capacity = memoryCapacity(memoryClassMb);
        // For example, preferring 5 tiles at 192 MB gives 2. A negative preference gives 0.
        return Math.max(0, Math.min(6, Math.min(preferredVisible, capacity)));
    }

    /** Render slots left over for replacements; none unless the hardware is eligible. */
    public final int spareReplacementCapacity(int renderCapacity, boolean hardwareEligible, int visibleLive) {
        // For example, 6 render slots with 4 visible leaves 2 spare. The result never goes below
        // 0.
        return hardwareEligible ? Math.max(0, renderCapacity - visibleLive) : 0;
    }

    public final boolean shouldAttachAudio(boolean preferredMuted) {
        return !preferredMuted;
    }

    /**
     * A stream with no rendered frames counts as stalled when the loss is within [0, 1],
     * the frame stayed unchanged for more than 10 ticks, or soft errors were seen.
     */
    public final boolean isDecodeStalled(double ingressProlongLoss, long renderedFrames, long currentUnchangedTicks, long recentSoftErrors) {
        // Any nonzero frame count means not stalled. A NaN loss fails the range test, so only
        // ticks or errors can flag it.
        return renderedFrames == 0 && (0.0d <= ingressProlongLoss && ingressProlongLoss <= 1.0d || currentUnchangedTicks > 10 || recentSoftErrors > 0);
    }
}
