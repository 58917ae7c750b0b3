/*
 * Chooses which audio input to record from and builds a user-facing description of it.
 * selectPreferredInput asks AudioManager for the current input devices and scores each one with
 * priority. It takes the highest scorer and wraps it through selectionFor, using a display name
 * from friendlyNameFor. Scoring and naming both read the device type and look for remote-like
 * words in the product name. No state is kept between calls, so each call queries the devices
 * again.
 */
package com.example.doorpopuptv

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import java.util.Locale

class MicrophoneManager(private val context: Context) {

    /**
     * Result of one selection. When no input is found, device is null and micDetected is false.
     * label holds the describe text, and statusLabel is the ready-made UI line.
     */
    data class Selection(
        val device: AudioDeviceInfo?,
        val micDetected: Boolean,
        val label: String,
        val friendlyName: String,
        val statusLabel: String
    )

    companion object {
        private const val TAG = "DoorPop Audio"
    }

    fun selectPreferredInput(): Selection {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS)

        if (inputs.isEmpty()) {
            logSelected(null, "none", "none", "No microphone detected", false)
            return selectionFor(null, false, "none", "No microphone detected")
        }
        inputs.forEach { d ->
            describe(d)
        }

        // maxByOrNull keeps the first device with the top score, so on a tie the device listed
        // first wins. For example, on a non-TV device with a built-in mic (50) and a wired headset
        // (150), the headset is chosen.
        val best = inputs.maxByOrNull { priority(it) }

        if (best == null) {
            logSelected(null, "none", "none", "No microphone detected", false)
            return selectionFor(null, false, "none", "No microphone detected")
        }

        val friendly = friendlyNameFor(best)
        logSelected(
            best.id,
            typeName(best.type),
            best.productName?.toString()?.ifBlank { "unknown" } ?: "unknown",
            friendly,
            true
        )
        return selectionFor(best, true, describe(best), friendly)
    }

    /**
     * For built-in mics the checks run in order: remote words, then emulator, then TV. So a
     * remote-named mic on an emulator still reads "TV Remote". Lowercasing makes the keyword match
     * ignore case, and a null product name becomes empty and matches nothing.
     */
    fun friendlyNameFor(device: AudioDeviceInfo): String {
        val products = device.productName
            ?.toString()
            ?.lowercase()
            .orEmpty()
        val likelyRemoteMic = products.contains("remote") ||
            products.contains("voice") ||
            products.contains("assistant")

        return when (device.type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth Headset"

            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Wired Headset"

            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB Headset"

            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB Microphone"

            AudioDeviceInfo.TYPE_BUILTIN_MIC -> when {
                likelyRemoteMic -> "TV Remote"
                isEmulator() -> "Emulator Microphone"
                isLeanback() -> "TV Microphone"
                else -> "Built-in Device Microphone"
            }

            else -> if (likelyRemoteMic) "TV Remote" else "External Microphone"
        }
    }

    /**
     * Returns true as soon as any input device is listed. Only when there are none does it fall
     * back to the declared microphone feature, so this can be true while selectPreferredInput
     * finds no device.
     */
    fun hasUsableMicrophone(): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
        if (inputs.isNotEmpty()) return true

        return hasMicrophoneFeature()
    }

    /**
     * Unlisted types become "TYPE_" followed by the raw integer, so every type still prints
     * something readable.
     */
    private fun typeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH_SCO"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "WIRED_HEADPHONES"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB_HEADSET"
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "BUILTIN_MIC"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "USB_DEVICE"
        AudioDeviceInfo.TYPE_TELEPHONY -> "TELEPHONY"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "BLE_HEADSET"
        else -> "TYPE_$type"
    }

    /**
     * Gives the id, type and product on one line for the Selection label; a blank or null product
     * name prints as "unknown" either way.
     */
    private fun describe(d: AudioDeviceInfo): String {
        return "id=${d.id} type=${typeName(d.type)} product=${d.productName?.toString()?.ifBlank { "unknown" } ?: "unknown"}"
    }

    /**
     * A higher score wins. A built-in mic jumps to 400 when its name looks like a remote or the
     * device is a TV, beating Bluetooth SCO at 300. Otherwise it sits at 50, below every headset
     * and USB input. Unlisted types, including wired headphones, score 20, above only telephony.
     */
    private fun priority(device: AudioDeviceInfo): Int {
        val products = device.productName
            ?.toString()
            ?.lowercase()
            .orEmpty()
        val likelyRemoteMic = products.contains("remote") ||
            products.contains("voice") ||
            products.contains("assistant")

        return when (device.type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> 300
            AudioDeviceInfo.TYPE_BLE_HEADSET -> 290
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> 150
            AudioDeviceInfo.TYPE_USB_HEADSET -> 200
            AudioDeviceInfo.TYPE_USB_DEVICE -> 190
            // A remote or TV built-in mic outranks everything else
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> if (likelyRemoteMic || isLeanback()) 400 else 50
            AudioDeviceInfo.TYPE_TELEPHONY -> 10
            else -> 20
        }
    }

    private fun logSelected(
        id: Int?,
        type: String,
        product: String,
        friendlyName: String,
        detected: Boolean
    ) {
    }

    private fun selectionFor(
        device: AudioDeviceInfo?,
        detected: Boolean,
        label: String,
        friendlyName: String
    ): Selection {
        // The status text depends only on detected; the friendly name appears in it only when a
        // device was found.
        val status = if (!detected) {
            "⚠ No microphone available"
        } else {
            "🎙 Using $friendlyName"
        }

        return Selection(
            device = device,
            micDetected = detected,
            label = label,
            friendlyName = friendlyName,
            statusLabel = status
        )
    }

    private fun hasMicrophoneFeature(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
    }

    /**
     * The leanback feature marks a TV-style device, which raises built-in mic priority and changes
     * its display name.
     */
    private fun isLeanback(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    private fun isEmulator(): Boolean {
        val fp = Build.FINGERPRINT.lowercase()
        val model = Build.MODEL.lowercase()
        val product = Build.PRODUCT.lowercase()
        val mfg = Build.MANUFACTURER.lowercase()
        // Matching any one of these lowercased build strings counts as an emulator.
        return fp.contains("generic") ||
            fp.contains("emulator") ||
            model.contains("emulator") ||
            model.contains("android sdk built for") ||
            product.contains("sdk") ||
            product.contains("emulator") ||
            mfg.contains("genymotion")
    }
}
