/*
 * Describes one heads-up alert: a dedupe key, notification extras and display text.
 */
package com.example.doorpopuptv

data class HeadsUpAlert(
    val eventId: String,
    val deviceId: String?,
    val cameraName: String
) {
    /**
     * The length prefix keeps keys distinct: device "a:b" with event "c" gives "3:a:b:c", and
     * device "a" with event "b:c" gives "1:a:b:c". A null device id and an empty one give the same
     * key.
     */
    val key: String get() = "${deviceId.orEmpty().length}:${deviceId.orEmpty()}:$eventId"

    fun extras(): Map<String, String> = buildMap {
        put("eventId", eventId)
        // deviceId is left out of the extras when it is null.
        deviceId?.let { put("deviceId", it) }
        put("cameraName", cameraName)
    }

    fun message(eventType: String?): String = when (eventType?.lowercase()) {
        "doorbell" -> "Someone is at $cameraName"
        "motion" -> "Motion detected at $cameraName"
        else -> "${PopupPresentationPolicy.INSTANCE.message(eventType)} at $cameraName"
    }

    companion object {
        const val ACTION_OPEN = "app.doorpop.tv.OPEN_NOTIFICATION"
    }
}
