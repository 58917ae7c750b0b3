/*
 * Size, rotation and revision of a decoded frame, compared field by field.
 */
package com.example.doorpopuptv

data class MultiViewDecodedGeometry(
    val width: Int,
    val height: Int,
    val rotation: Int,
    val revision: Int
)
