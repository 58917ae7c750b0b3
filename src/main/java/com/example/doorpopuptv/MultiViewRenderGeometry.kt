/*
 * Where a decoded frame sits on its surface, plus the surface size and revision.
 */
package com.example.doorpopuptv

data class MultiViewRenderGeometry(
    val decoded: MultiViewDecodedGeometry,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val surfaceWidth: Int,
    val surfaceHeight: Int,
    val surfaceRevision: Int
)
