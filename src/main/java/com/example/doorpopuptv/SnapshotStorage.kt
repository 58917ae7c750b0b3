package com.example.doorpopuptv

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Live-view snapshots saved as pictures the gallery lists, under Pictures/DoorPop. */
object SnapshotStorage {
    private const val TAG = "SnapshotStorage"
    private const val RELATIVE_PATH = "Pictures/DoorPop"

    /**
     * Inserts the picture pending, writes it, then publishes it. Null when any step fails; a
     * half-written entry is removed.
     */
    fun save(context: Context, jpegBytes: ByteArray, label: String?): SavedSnapshot? {
        val capturedAtMs = System.currentTimeMillis()
        val displayName = displayName(label, capturedAtMs)
        val resolver = context.contentResolver
        val pending = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_PATH)
            put(MediaStore.Images.ImageColumns.DATE_TAKEN, capturedAtMs)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = try {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pending)
        } catch (error: Exception) {
            Log.e(TAG, "SNAPSHOT_SAVE_FAILED step=insert", error)
            null
        } ?: return null
        return try {
            val out = resolver.openOutputStream(uri) ?: throw IOException("No output stream for $uri")
            out.use { it.write(jpegBytes) }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            val displayPath = "$RELATIVE_PATH/$displayName"
            SavedSnapshot(filePath(context, uri) ?: displayPath, displayPath, uri.toString(), capturedAtMs)
        } catch (error: Exception) {
            Log.e(TAG, "SNAPSHOT_SAVE_FAILED step=write uri=$uri", error)
            resolver.delete(uri, null, null)
            null
        }
    }

    /** True when the picture was there and is removed; false for none, unknown or already deleted. */
    fun deleteFromGallery(context: Context, mediaUri: String?): Boolean {
        if (mediaUri.isNullOrBlank()) return false
        return try {
            context.contentResolver.delete(Uri.parse(mediaUri), null, null) > 0
        } catch (error: Exception) {
            Log.e(TAG, "SNAPSHOT_DELETE_FAILED uri=$mediaUri", error)
            false
        }
    }

    private fun displayName(label: String?, capturedAtMs: Long): String {
        val prefix = label?.replace(Regex("[^A-Za-z0-9]+"), "_")?.trim('_')?.ifEmpty { null } ?: "DoorPop"
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(capturedAtMs))
        return "${prefix}_$stamp.jpg"
    }

    /** The stored file's path as the media store reports it, when it does. */
    @Suppress("DEPRECATION")
    private fun filePath(context: Context, uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
}
