/*
 * Watches the lifecycle of the WHEP renderer's surface. Each create, change or destroy event is
 * traced with the renderer id, and when a stability gate is supplied it also bumps a shared
 * surface revision counter. Code that holds the same AtomicInteger can compare revisions to notice
 * that the surface changed between two reads.
 */
package com.example.doorpopuptv

import android.view.SurfaceHolder
import java.util.concurrent.atomic.AtomicInteger

internal class WhepSurfaceCallback(
    private val player: DoorPopLiveStreamPlayer,
    private val rendererId: Int,
    private val stabilityGate: MultiViewFrameStabilityGate?,
    private val surfaceRevision: AtomicInteger,
    private val multiViewMode: Boolean,
    private val deviceId: String?,
    private val multiViewGeneration: Int
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        player.traceRenewal("SURFACE_CREATED", "renderer=$rendererId")
        // The counter moves only when a stability gate exists. Without a gate, surface events are
        // traced but the revision stays the same.
        stabilityGate?.let { surfaceRevision.incrementAndGet() }
        if (multiViewMode) {
            holder.surface?.isValid
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // The new size is included in the trace so that resize events can be told apart from plain
        // recreation.
        player.traceRenewal("SURFACE_CHANGED", "renderer=$rendererId size=${width}x$height")
        stabilityGate?.let { surfaceRevision.incrementAndGet() }
        if (multiViewMode) {
            holder.surface?.isValid
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        player.traceRenewal("SURFACE_DESTROYED", "renderer=$rendererId")
        stabilityGate?.let { surfaceRevision.incrementAndGet() }
    }
}
