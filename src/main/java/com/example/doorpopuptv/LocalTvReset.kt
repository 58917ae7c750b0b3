package com.example.doorpopuptv

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch

/**
 * Local TV reset, started from the UI engine: under a [LocalResetJournal] marker, stops the
 * runtime, clears the app's storage bucket by bucket and completes. While the marker stands (a
 * reset running, failed or interrupted) the headless engine is not created.
 */
object LocalTvReset {
    private const val TAG = "LocalTvReset"
    private const val CHANNEL = "com.example.doorpopuptv/local_reset"
    private const val MARKER_NAME = "local_reset.pending"

    private val mainHandler = Handler(Looper.getMainLooper())

    fun register(messenger: BinaryMessenger, activity: Activity) {
        val appContext = activity.applicationContext
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "resetLocalData" -> reset(appContext, result)
                // Finishes a reset that was interrupted or failed; answers whether one was pending.
                "resumeIfPending" ->
                    if (pending(appContext)) reset(appContext, result) else result.success(false)
                else -> result.notImplemented()
            }
        }
    }

    fun pending(context: Context): Boolean = journal(context).pending()

    private fun marker(context: Context) = File(context.applicationContext.noBackupFilesDir, MARKER_NAME)

    private fun journal(context: Context) = LocalResetJournal(marker(context))

    /** Runs on a worker thread and answers on the main thread: true, or local_reset_failed with the bucket. */
    private fun reset(context: Context, result: MethodChannel.Result) {
        val journal = journal(context)
        Thread({
            val failure = try {
                if (!journal.pending()) journal.begin()
                LocalResetWorkflow(
                    { onMainAndWait(::stopRuntime) },
                    { clearStorage(context) },
                    { journal.complete() },
                ).run()
                null
            } catch (error: Exception) {
                error
            }
            mainHandler.post {
                when {
                    failure == null -> {
                        Log.w(TAG, "LOCAL_RESET_COMPLETE")
                        result.success(true)
                    }
                    failure is LocalResetStorageFailure -> {
                        Log.e(TAG, "LOCAL_RESET_FAILED bucket=${failure.bucket}", failure)
                        result.error("local_reset_failed", failure.message, failure.bucket)
                    }
                    else -> {
                        Log.e(TAG, "LOCAL_RESET_FAILED", failure)
                        result.error("local_reset_failed", failure.message, null)
                    }
                }
            }
        }, "DoorPopLocalReset").start()
    }

    /** The players and the headless engine belong to the main thread. */
    private fun onMainAndWait(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        val done = CountDownLatch(1)
        var failure: Throwable? = null
        mainHandler.post {
            try {
                block()
            } catch (error: Throwable) {
                failure = error
            } finally {
                done.countDown()
            }
        }
        done.await()
        failure?.let { throw it }
    }

    private fun stopRuntime() {
        DoorPopLiveViewController.stopForLocalReset()
        DoorPopMultiViewController.stopForLocalReset()
        DoorPopOverlayService.dismissForLocalReset()
        val cache = FlutterEngineCache.getInstance()
        cache.get(DoorPopFlutterEngineHolder.ENGINE_ID)?.let { engine ->
            cache.remove(DoorPopFlutterEngineHolder.ENGINE_ID)
            engine.destroy()
        }
    }

    private fun clearStorage(context: Context) {
        val marker = marker(context)
        bucket("shared_prefs") {
            val dir = File(context.applicationInfo.dataDir, "shared_prefs")
            // Cleared through the API first, so instances the process still holds read empty.
            dir.list()?.filter { it.endsWith(".xml") }?.forEach { file ->
                context.getSharedPreferences(file.removeSuffix(".xml"), Context.MODE_PRIVATE)
                    .edit().clear().commit()
            }
            clearDirectory(dir) { true }
        }
        bucket("files") { clearDirectory(context.filesDir) { true } }
        bucket("cache") { clearDirectory(context.cacheDir) { true } }
        bucket("databases") {
            // deleteDatabase also removes a database's journal files; what it leaves, the directory
            // clear deletes or reports.
            context.databaseList().forEach { name -> context.deleteDatabase(name) }
            clearDirectory(File(context.applicationInfo.dataDir, "databases")) { true }
        }
        bucket("no_backup") { clearDirectory(context.noBackupFilesDir) { it != marker } }
    }

    private fun bucket(name: String, clear: () -> Unit) {
        try {
            clear()
        } catch (error: Exception) {
            throw LocalResetStorageFailure(name, error)
        }
    }

    /** Deletes the directory's children that [include] accepts; a missing directory is empty. */
    private fun clearDirectory(dir: File, include: (File) -> Boolean) {
        if (!dir.exists()) return
        val children = dir.listFiles() ?: throw IOException("Cannot list $dir")
        children.filter(include).forEach { child ->
            if (!child.deleteRecursively()) throw IOException("Cannot delete $child")
        }
    }
}
