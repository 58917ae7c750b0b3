package com.example.doorpopuptv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * The app's one silent-mode state, kept in its preferences so it outlives the process. Timed
 * silences end by themselves; until-TV-off ends when the screen goes off or the device restarts.
 */
class SilentModeManager private constructor(private val appContext: Context) {
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (prefs.getString(KEY_MODE, MODE_OFF) == MODE_UNTIL_TV_OFF) {
                Log.w(TAG, "SILENT_MODE_ENDED reason=screenOff")
                disable()
            }
        }
    }

    fun enableForHour() = store(MODE_HOUR, HOUR_MS)

    fun enableForThreeHours() = store(MODE_THREE_HOURS, 3 * HOUR_MS)

    fun enableUntilTvOff() = store(MODE_UNTIL_TV_OFF, null)

    fun enablePermanent() = store(MODE_PERMANENT, null)

    fun disable() {
        prefs.edit().clear().commit()
    }

    /** False exactly while a silence is in force. */
    fun shouldShowPopup(): Boolean = currentMode() == MODE_OFF

    /** What Dart gets: enabled, mode, and untilEpochMs (null for off, permanent and until-TV-off). */
    fun toMap(): Map<String, Any?> {
        val mode = currentMode()
        val timed = mode == MODE_HOUR || mode == MODE_THREE_HOURS
        return mapOf(
            "enabled" to (mode != MODE_OFF),
            "mode" to mode,
            "untilEpochMs" to if (timed) prefs.getLong(KEY_UNTIL_EPOCH_MS, 0L) else null,
        )
    }

    /**
     * A timed silence keeps its end twice: on the monotonic clock for this boot (wall-clock changes
     * do not move it) and as wall time, which is what Dart shows and what counts after a restart.
     */
    private fun store(mode: String, durationMs: Long?) {
        val editor = prefs.edit().clear()
            .putString(KEY_MODE, mode)
            .putInt(KEY_BOOT_COUNT, bootCount())
        if (durationMs != null) {
            editor.putLong(KEY_UNTIL_ELAPSED_MS, SystemClock.elapsedRealtime() + durationMs)
                .putLong(KEY_UNTIL_EPOCH_MS, System.currentTimeMillis() + durationMs)
        }
        editor.commit()
        Log.w(TAG, "SILENT_MODE_SET mode=$mode durationMs=$durationMs")
    }

    /** The mode in force now; a silence whose end has come is cleared first. */
    private fun currentMode(): String {
        val mode = prefs.getString(KEY_MODE, MODE_OFF) ?: MODE_OFF
        val sameBoot = prefs.getInt(KEY_BOOT_COUNT, -1) == bootCount()
        val ended = when (mode) {
            MODE_HOUR, MODE_THREE_HOURS ->
                if (sameBoot) {
                    SystemClock.elapsedRealtime() >= prefs.getLong(KEY_UNTIL_ELAPSED_MS, 0L)
                } else {
                    System.currentTimeMillis() >= prefs.getLong(KEY_UNTIL_EPOCH_MS, 0L)
                }
            MODE_UNTIL_TV_OFF -> !sameBoot
            else -> false
        }
        if (!ended) return mode
        Log.w(TAG, "SILENT_MODE_ENDED mode=$mode sameBoot=$sameBoot")
        disable()
        return MODE_OFF
    }

    private fun bootCount(): Int =
        Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, 0)

    companion object {
        private const val TAG = "SilentMode"
        private const val PREFS = "doorpop_silent_mode"
        private const val KEY_MODE = "mode"
        private const val KEY_BOOT_COUNT = "bootCount"
        private const val KEY_UNTIL_ELAPSED_MS = "untilElapsedMs"
        private const val KEY_UNTIL_EPOCH_MS = "untilEpochMs"
        private const val HOUR_MS = 60 * 60 * 1000L

        const val MODE_OFF = "off"
        const val MODE_HOUR = "oneHour"
        const val MODE_THREE_HOURS = "threeHours"
        const val MODE_UNTIL_TV_OFF = "untilTvOff"
        const val MODE_PERMANENT = "permanent"

        @Volatile private var instance: SilentModeManager? = null

        /** The application's manager; the first call registers the screen-off receiver. */
        @Synchronized
        fun get(context: Context): SilentModeManager {
            val appContext = context.applicationContext
            instance?.takeIf { it.appContext === appContext }?.let { return it }
            val manager = SilentModeManager(appContext)
            ContextCompat.registerReceiver(
                appContext,
                manager.screenOffReceiver,
                IntentFilter(Intent.ACTION_SCREEN_OFF),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            instance = manager
            return manager
        }
    }
}
