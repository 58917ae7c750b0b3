/*
 * One saved image: file path, display path, optional media URI and capture time.
 */
package com.example.doorpopuptv

data class SavedSnapshot(
    val filePath: String,
    val displayPath: String,
    val mediaUri: String?,
    val capturedAtMs: Long
)
