/*
 * Remembers up to 256 posted alert keys so repeats are skipped; a new event always posts, and
 * suppressed alerts are never recorded.
 */
package com.example.doorpopuptv

class HeadsUpDeliveryGate {
    private val posted = linkedSetOf<String>()

    fun shouldPost(alert: HeadsUpAlert, suppressed: Boolean, isNewEvent: Boolean = false): Boolean =
        isNewEvent || (!suppressed && alert.key !in posted)

    fun markPosted(alert: HeadsUpAlert, suppressed: Boolean = false) {
        if (!suppressed) {
            posted += alert.key
            // The linked set keeps insertion order, so the oldest key is dropped first.
            if (posted.size > 256) posted.remove(posted.first())
        }
    }
}
