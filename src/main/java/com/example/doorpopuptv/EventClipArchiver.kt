/*
 * Archives frames from a motion event into the app cache on a background thread. archiveAsync
 * hands the frames to a new thread that runs archiveBlocking and then releases them; if the thread
 * cannot be started, the frames are released on the spot instead. archiveBlocking picks up to 12
 * evenly spaced frames and finds the snapshot frame among them. It converts each frame from I420
 * through NV21 to JPEG, and writes the JPEGs plus a hand-built JSON manifest into a temporary
 * directory. Only after the manifest is written is that directory renamed to the event's final
 * name, so a failed run leaves no partial clip under that name.
 */
package com.example.doorpopuptv

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import org.webrtc.VideoFrame
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs

/**
 * EventClipArchiver — on-disk archival for motion event clips.
 *
 * The archive lives in the app cache directory.
 */
internal object EventClipArchiver {
    private const val TAG = "DoorPop ClipArchiver"

    private const val CLIP_ROOT_DIR_NAME = "event_clips"
    private const val MAX_ARCHIVED_FRAMES = 12
    private const val JPEG_QUALITY = 70

    /**
     * Archive the given clip frames asynchronously. The frames list is consumed and released after
     * archival; the caller must not touch them again. Empty lists are a no-op.
     */
    fun archiveAsync(
        context: Context,
        eventId: String,
        deviceId: String?,
        cameraName: String?,
        frames: List<VideoFrame>,
        frameTimestampsMs: List<Long> = emptyList(),
        snapshotFrameIndex: Int = 0,
        motionCapture: MotionCaptureTimeline? = null,
        sourceFrameTimestampsNs: List<Long> = emptyList()
    ) {
        // Empty input returns before any thread starts, so nothing needs releasing.
        if (frames.isEmpty()) return
        // The background thread holds only the application context, not the caller's possibly
        // short-lived one.
        val appContext = context.applicationContext
        // started records whether the thread now owns the frames, so they are released exactly
        // once: by the thread, or by the finally block below.
        var started = false
        try {
            val thread = Thread({
                try {
                    archiveBlocking(appContext, eventId, deviceId, cameraName, frames, frameTimestampsMs, snapshotFrameIndex, motionCapture, sourceFrameTimestampsNs)
                } catch (e: Exception) {
                    Log.w(TAG, "Clip archive failed for event=$eventId", e)
                } finally {
                    releaseAll(frames, eventId)
                }
            }, "DoorPopClipArchiver")
            thread.start()
            started = true
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to start clip archive thread for event=$eventId", e)
        } finally {
            if (!started) {
                releaseAll(frames, eventId)
            }
        }
    }

    /**
     * Runs on the archive thread and never releases frames itself; every early return leaves
     * release to the caller's finally block.
     */
    private fun archiveBlocking(
        context: Context,
        eventId: String,
        deviceId: String?,
        cameraName: String?,
        frames: List<VideoFrame>,
        frameTimestampsMs: List<Long>,
        snapshotFrameIndex: Int,
        motionCapture: MotionCaptureTimeline? = null,
        sourceFrameTimestampsNs: List<Long> = emptyList()
    ) {
        // sample returns the same frame objects, so the identity (===) lookups below can map
        // sampled frames back to their source indices.
        val sampled = sample(frames, MAX_ARCHIVED_FRAMES)
        val snapshotFrame = frames.getOrNull(snapshotFrameIndex)
        val sampledSnapshotIndex = sampled.indexOfFirst { it === snapshotFrame }.let { idx ->
            if (idx >= 0) idx
            else {
                // Fall back to closest timestamp proximity if exact identity match missed.
                val targetTs = frameTimestampsMs.getOrNull(snapshotFrameIndex) ?: return@let 0
                // Example: 24 frames at 100 ms apart sample as source indices 0,2,…,22. Snapshot
                // index 5 (500 ms) ties between 400 ms and 600 ms, and minByOrNull keeps the
                // first, sampled index 2.
                sampled.indices.minByOrNull { si ->
                    val origIdx = frames.indexOfFirst { it === sampled[si] }
                    // A missing timestamp becomes half of Long.MAX_VALUE so it loses to any real
                    // one, while the subtraction still has room not to overflow.
                    val sampledTs = frameTimestampsMs.getOrNull(origIdx) ?: (Long.MAX_VALUE / 2)
                    abs(sampledTs - targetTs)
                } ?: 0
            }
        }
        // One offset per sampled frame, -1 when the source has none; its order matches the
        // frame_NNNN index even for frames that fail to write.
        val sampledTimestampsMs = sampled.map { frame ->
            val originalIndex = frames.indexOfFirst { it === frame }
            frameTimestampsMs.getOrNull(originalIndex) ?: -1L
        }
        // Each character outside letters, digits, underscore, dot and hyphen becomes an
        // underscore, so "a/b" and "a:b" both map to directory "a_b".
        val safeEventId = eventId.replace(Regex("[^A-Za-z0-9_.-]"), "_")
        val root = File(context.cacheDir, CLIP_ROOT_DIR_NAME)
        val targetDir = File(root, safeEventId)
        val tmpDir = File(root, "$safeEventId.tmp")
        // Clears a temporary directory left by an earlier attempt for the same id.
        if (tmpDir.exists()) tmpDir.deleteRecursively()
        if (!tmpDir.mkdirs()) {
            Log.w(TAG, "Failed to create clip archive dir for event=$eventId")
            return
        }
        // written counts only files actually saved. Skipped frames leave gaps in the names, e.g.
        // frame_0000 then frame_0002.
        var written = 0
        sampled.forEachIndexed { index, frame ->
            val jpeg = try {
                frameToJpeg(frame)
            } catch (e: Exception) {
                Log.w(TAG, "Frame $index conversion failed for event=$eventId", e)
                null
            } ?: return@forEachIndexed
            try {
                val name = String.format("frame_%04d.jpg", index)
                val file = File(tmpDir, name)
                FileOutputStream(file).use { it.write(jpeg) }
                written++
            } catch (e: Exception) {
                Log.w(TAG, "Frame $index write failed for event=$eventId", e)
            }
        }
        // With no JPEG written, the temporary directory is removed and no final directory is
        // created.
        if (written == 0) {
            Log.w(TAG, "No frames archived for event=$eventId — discarding")
            tmpDir.deleteRecursively()
            return
        }
        // String values pass through jsonEscape and numbers are appended as they are; frameCount
        // is the number written, while frameOffsetsMs has one entry per sampled frame.
        val manifest = buildString {
            append("{\"eventId\":\"").append(jsonEscape(eventId)).append("\"")
            append(",\"deviceId\":").append(jsonStringOrNull(deviceId))
            append(",\"cameraName\":").append(jsonStringOrNull(cameraName))
            // Wall-clock time at the moment the manifest is built.
            append(",\"capturedAtMs\":").append(System.currentTimeMillis())
            append(",\"frameOffsetsMs\":").append(sampledTimestampsMs.joinToString(",", "[", "]"))
            append(",\"snapshotFrameIndex\":").append(sampledSnapshotIndex)
            append(",\"snapshotOffsetMs\":").append(sampledTimestampsMs.getOrNull(sampledSnapshotIndex) ?: -1L)
            append(",\"frameCount\":").append(written)
            append("}")
        }
        try {
            File(tmpDir, "manifest.json").writeText(manifest, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w(TAG, "Manifest write failed for event=$eventId", e)
            tmpDir.deleteRecursively()
            return
        }
        // Any earlier archive under the same sanitized id is removed first so the rename can take
        // its place.
        if (targetDir.exists()) targetDir.deleteRecursively()
        if (!tmpDir.renameTo(targetDir)) {
            Log.w(TAG, "Clip archive rename failed for event=$eventId")
            tmpDir.deleteRecursively()
            return
        }
        val snapshotOffsetMs = sampledTimestampsMs.getOrNull(sampledSnapshotIndex)
        val clipSpanMs = sampledTimestampsMs.lastOrNull()
        Log.w(
            TAG,
            "EVENT_SNAPSHOT_SELECTED eventId=$eventId " +
                "frameIndex=$sampledSnapshotIndex frameOffsetMs=${snapshotOffsetMs ?: -1L} " +
                "archivedFrames=$written clipSpanMs=${clipSpanMs ?: -1L} deviceId=${deviceId ?: "none"}"
        )
        // Maps the chosen snapshot back to its index in the full frame list, which is the index
        // used for sourceFrameTimestampsNs below.
        val sourceIndex = sampled.getOrNull(sampledSnapshotIndex)?.let { frame -> frames.indexOfFirst { it === frame } }
        if (motionCapture != null) {
            val motionEventId = motionCapture.eventId
            Log.w(
                TAG,
                "MOTION_ARCHIVE_SELECTED eventId=$motionEventId clipId=$eventId " +
                    "epochMs=${System.currentTimeMillis()} archivedIndex=$sampledSnapshotIndex " +
                    "sourceIndex=$sourceIndex " +
                    "relativeToRingEventMs=${sourceIndex?.let { sourceFrameTimestampsNs.getOrNull(it) }?.let { motionCapture.relative(it) }} " +
                    "archivedFrames=$written clipSpanMs=${sampledTimestampsMs.lastOrNull()}"
            )
        }
    }

    /**
     * Example: 30 frames with max 12 gives step 2.5 and picks indices
     * 0,2,5,7,10,12,15,17,20,22,25,27. A list no longer than max is returned as it is.
     */
    private fun sample(frames: List<VideoFrame>, max: Int): List<VideoFrame> {
        if (frames.size <= max) return frames
        val step = frames.size.toDouble() / max.toDouble()
        val out = ArrayList<VideoFrame>(max)
        var idx = 0.0
        while (out.size < max) {
            // coerceIn keeps a rounding overshoot of the accumulated index inside the list.
            out.add(frames[idx.toInt().coerceIn(0, frames.size - 1)])
            idx += step
        }
        return out
    }

    private fun releaseAll(frames: List<VideoFrame>, eventId: String) {
        for (frame in frames) {
            // Each release is guarded on its own, so one failure does not stop the rest from being
            // released.
            try {
                frame.release()
            } catch (e: Exception) {
                Log.w(TAG, "Frame release failed for event=$eventId", e)
            }
        }
    }

    internal fun frameToJpeg(frame: VideoFrame): ByteArray? {
        // Only I420 buffers are converted; any other buffer type yields null, and the frame is
        // skipped.
        val i420 = frame.buffer as? VideoFrame.I420Buffer ?: return null
        val width = i420.width
        val height = i420.height
        val nv21 = i420ToNv21(i420)
        val image = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        val stream = ByteArrayOutputStream()
        if (!image.compressToJpeg(Rect(0, 0, width, height), JPEG_QUALITY, stream)) {
            return null
        }
        return stream.toByteArray()
    }

    /**
     * Re-pack an I420 frame (separate Y, U, V planes with per-plane strides) into NV21
     * (Y plane followed by interleaved V/U), the layout YuvImage accepts.
     */
    private fun i420ToNv21(buffer: VideoFrame.I420Buffer): ByteArray {
        val width = buffer.width
        val height = buffer.height
        // Chroma size rounds up. For example, 5x3 gives a 3x2 chroma plane and a 15 + 2*6 = 27
        // byte output.
        val chromaWidth = (width + 1) / 2
        val chromaHeight = (height + 1) / 2
        val out = ByteArray(width * height + 2 * chromaWidth * chromaHeight)
        var pos = 0
        // duplicate shares the bytes but has its own position, so the frame's buffer position
        // stays unchanged.
        val dataY = buffer.dataY.duplicate()
        val yStride = buffer.strideY
        for (row in 0 until height) {
            dataY.position(row * yStride)
            // Copies width bytes per row and skips any stride padding past the visible width.
            dataY.get(out, pos, width)
            pos += width
        }
        val dataU = buffer.dataU
        val dataV = buffer.dataV
        val uStride = buffer.strideU
        val vStride = buffer.strideV
        for (row in 0 until chromaHeight) {
            val uRow = row * uStride
            val vRow = row * vStride
            for (col in 0 until chromaWidth) {
                // NV21 stores V before U. The absolute get calls leave the plane buffers'
                // positions untouched.
                out[pos++] = dataV.get(vRow + col)
                out[pos++] = dataU.get(uRow + col)
            }
        }
        return out
    }

    private fun jsonEscape(value: String): String {
        // Backslashes are doubled first so the backslash added before each quote is not doubled
        // again: a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
    }

    private fun jsonStringOrNull(value: String?): String {
        // A null value becomes an unquoted JSON null.
        if (value == null) return "null"
        return "\"${jsonEscape(value)}\""
    }
}
