package com.example.doorpopuptv

/**
 * The order of a player handoff: the new player is activated before the old one is muted, the
 * requested audio is applied to the new one, and only then is the old player released.
 */
internal object SmoothWhepHandoff {
    /** Does nothing and answers false when the new player is not ready. */
    fun complete(
        isReady: Boolean,
        audioEnabled: Boolean,
        activate: () -> Unit,
        muteOld: () -> Unit,
        setAudio: (Boolean) -> Unit,
        releaseOld: () -> Unit,
        afterRelease: () -> Unit
    ): Boolean {
        if (!isReady) return false
        activate()
        muteOld()
        setAudio(audioEnabled)
        releaseOld()
        afterRelease()
        return true
    }
}
