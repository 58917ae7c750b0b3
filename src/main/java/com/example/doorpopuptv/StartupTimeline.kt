package com.example.doorpopuptv

import android.os.Process
import android.os.SystemClock
import android.util.Log

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Startup stages in the order they happen, each with the ms since the process started: the
 * platform's own through [log], and Dart's as each engine reports them ("mark" {stage}).
 */
object StartupTimeline {
    private const val TAG = "StartupTimeline"
    private const val CHANNEL = "com.example.doorpopuptv/startup_timeline"

    /** [source] is "native", or the engine that reported it: "dart-ui" or "dart-headless". */
    data class Entry(val stage: String, val sinceProcessStartMs: Long, val source: String)

    private val recorded = mutableListOf<Entry>()

    fun log(stage: String) = record(stage, "native")

    fun register(engine: FlutterEngine, engineIsHeadless: Boolean) {
        val source = if (engineIsHeadless) "dart-headless" else "dart-ui"
        MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler { call, result ->
            if (call.method != "mark") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            val stage = call.argument<String>("stage")
            if (stage.isNullOrBlank()) {
                result.error("invalid_args", "stage required", null)
            } else {
                record(stage, source)
                result.success(null)
            }
        }
    }

    /** The stages recorded so far, oldest first. */
    fun entries(): List<Entry> = synchronized(recorded) { recorded.toList() }

    private fun record(stage: String, source: String) {
        val sinceStart = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
        synchronized(recorded) { recorded += Entry(stage, sinceStart, source) }
        Log.i(TAG, "STARTUP_STAGE stage=$stage source=$source sinceProcessStartMs=$sinceStart")
    }
}
