/*
 * Receives WebRTC peer-connection callbacks for one WHEP session and forwards them to the player.
 * Each callback compares its captured sessionId with player.whepSessionId, so a replaced
 * connection can still tear itself down but cannot overwrite the current session's state or
 * logging. A remote video track gets a sink, attached on the main handler, that records frame
 * timing and feeds diagnostics. When autoStopAfterMs is set, the sink routes frames through the
 * clip recorder; otherwise it renders them directly. The first decoded frame switches the views to
 * live video. A remote audio track is stored and enabled per player.remoteAudioEnabled. Terminal
 * ICE or peer states end the session through onWhepConnectionEnded.
 */
package com.example.doorpopuptv

import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.TextView
import java.util.concurrent.atomic.AtomicInteger
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * autoStopAfterMs selects the mode: null means live viewing, non-null means an event clip.
 * firstDecodedFrame works as a 0/1 flag shared by every frame callback of this observer.
 * candidateCount is incremented per candidate and read when gathering completes.
 */
internal class PeerConnectionObserver(
        private val player: DoorPopLiveStreamPlayer,
        private val sessionId: Int,
        private val diagnostics: VideoHealthDiagnostics?,
        private val autoStopAfterMs: Long?,
        private val imageView: View,
        private val renderer: SurfaceViewRenderer,
        private val placeholder: TextView,
        private val liveBadge: TextView,
        private val mark: (String) -> Unit,
        private val candidateCount: AtomicInteger,
        private val motionTrace: MotionCaptureTimeline?,
        private val firstDecodedFrame: AtomicInteger
    ) : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
            player.traceRenewal("ICE_STATE", "state=$newState callbackSession=$sessionId")
            diagnostics?.iceState = newState?.name ?: "UNKNOWN"
            // Multi-view ICE state is written only for the current session, so late callbacks from
            // an older connection leave it alone.
            if (player.multiViewMode && sessionId == player.whepSessionId.get()) {
                player.multiViewIceState = newState?.name ?: "UNKNOWN"
                // Verbose lifecycle logging: ICE_STATE
                player.logMultiViewLifecycleStage(
                    "ICE_STATE",
                    "camera=${player.multiViewCameraId ?: "unknown"} " +
                    "generation=${player.multiViewGeneration} " +
                    "player=${player.playerInstanceId} " +
                    "state=$newState"
                )
            }
            // Teardown runs for every session, current or not, and passes its own sessionId along;
            // termination and talk logging are for the current session only.
            if (newState == PeerConnection.IceConnectionState.FAILED
                || newState == PeerConnection.IceConnectionState.CLOSED
                || newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                if (sessionId == player.whepSessionId.get()) {
                    if (player.multiViewMode) {
                        player.logMultiViewTermination("remote", "ICE state=$newState")
                    }
                    player.onPeerConnectionClosedWhileTalking("ICE connection state=$newState")
                }
                // Only FAILED and CLOSED ask for the player to be destroyed. DISCONNECTED still
                // ends the session but passes false. onConnectionChange makes the same call, so
                // one session can reach onWhepConnectionEnded from both callbacks.
                val shouldDestroyPlayer = newState != PeerConnection.IceConnectionState.DISCONNECTED
                player.onWhepConnectionEnded(
                    sessionId,
                    autoStopAfterMs,
                    "ICE state=$newState",
                    imageView,
                    renderer,
                    placeholder,
                    liveBadge,
                    shouldDestroyPlayer
                )
            }
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) {
            diagnostics?.iceReceiving = receiving
        }
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
            // NEW marks the start of gathering and COMPLETE marks its end. For example, three
            // onIceCandidate calls before COMPLETE log "candidates=3".
            if (newState == PeerConnection.IceGatheringState.NEW) {
                mark("iceGatherStart")
            }
            if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                mark("iceGatherComplete (candidates=${candidateCount.get()})")
                player.signalIceGatheringComplete()
            }
        }
        override fun onIceCandidate(candidate: IceCandidate?) {
            // The counter is incremented even for a null candidate.
            candidateCount.incrementAndGet()
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(
            receiver: RtpReceiver?,
            streams: Array<out MediaStream>?
        ) {
            // A null receiver gives a null track, which matches neither branch, so the callback
            // does nothing.
            val track = receiver?.track()
            if (track is VideoTrack) {
                player.traceRenewal(
                    "REMOTE_VIDEO_TRACK",
                    "trackRef=${System.identityHashCode(track)} renderer=${System.identityHashCode(renderer)}"
                )
                mark("videoTrack")
                // Verbose lifecycle logging: VIDEO_TRACK_RECEIVED
                player.logMultiViewLifecycleStage(
                    "VIDEO_TRACK_RECEIVED",
                    "camera=${player.multiViewCameraId ?: "unknown"} " +
                    "generation=${player.multiViewGeneration} " +
                    "player=${player.playerInstanceId} " +
                    "track=${track.id()}"
                )
                // The sink is attached on the main handler's thread, not on the callback thread.
                player.mainHandler.post {
                    player.traceRenewal(
                        "VIDEO_SINK_ATTACHED",
                        "trackRef=${System.identityHashCode(track)} renderer=${System.identityHashCode(renderer)} srcObject=not-used-native-sink"
                    )
                    track.addSink { frame ->
                        player.lastVideoFrameAtMs = SystemClock.elapsedRealtime()
                        diagnostics?.sink(frame)
                        // compareAndSet lets exactly one frame at a time hold the first-frame
                        // claim. Resetting the flag to 0 on a drop lets a later frame claim it
                        // again.
                        val isFirstFrame = firstDecodedFrame.compareAndSet(0, 1)
                        if (isFirstFrame) {
                            mark("firstDecodedFrame")
                            // Verbose lifecycle logging: FIRST_DECODED_FRAME
                            player.logMultiViewLifecycleStage(
                                "FIRST_DECODED_FRAME",
                                "camera=${player.multiViewCameraId ?: "unknown"} " +
                                "generation=${player.multiViewGeneration} " +
                                "player=${player.playerInstanceId} " +
                                "size=${frame.rotatedWidth}x${frame.rotatedHeight}"
                            )
                            motionTrace?.mark("firstDecodedFrame")
                            // Only live mode sets eventFrameShown and starts the stall watchdog
                            // here. In event mode, eventFrameShown is set only once the recorder
                            // stores a frame.
                            if (autoStopAfterMs == null) {
                                player.eventFrameShown = true
                                Log.w("DoorPopOverlay", "LIVE_VIDEO_FIRST_FRAME session=$sessionId")
                                player.mainHandler.post {
                                    player.startVideoStallWatchdog(
                                        sessionId,
                                        imageView,
                                        renderer,
                                        placeholder,
                                        liveBadge
                                    )
                                }
                            }
                        }
                        // Event clips: frames go through the recorder while it is recording
                        if (autoStopAfterMs != null) {
                            // Returning here drops the frame entirely. The snapshot update and the
                            // first-frame view switch below are skipped too, so a dropped first
                            // frame hands the first-frame claim back to the next frame.
                            val recorder = player.clipRecorder ?: run {
                                if (isFirstFrame) firstDecodedFrame.set(0)
                                return@addSink
                            }
                            // Holding the recorder's lock keeps the session check, the isRecording
                            // check, rendering and offerFrame together against other code that
                            // locks the same recorder.
                            synchronized(recorder) {
                                if (sessionId != player.whepSessionId.get() ||
                                    !recorder.isRecording
                                ) {
                                    if (isFirstFrame) firstDecodedFrame.set(0)
                                    return@addSink
                                }
                                // In event mode a frame is rendered only while this session is
                                // current and recording is on.
                                renderer.onFrame(frame)
                                val stored = recorder.offerFrame(frame)
                                // The first stored frame schedules the auto-freeze exactly once,
                                // passing autoStopAfterMs unchanged. Later stored frames see
                                // eventFrameShown already true.
                                if (stored && !player.eventFrameShown) {
                                    player.eventFrameShown = true
                                    Log.w("DoorPopOverlay", "EVENT_FIRST_VALID_FRAME")
                                    player.scheduleWhepAutoFreeze(sessionId, autoStopAfterMs)
                                }
                            }
                        } else {
                            // beginWork and endWork bracket the direct render so diagnostics can
                            // attribute its time to "renderer".
                            diagnostics?.beginWork("renderer")
                            renderer.onFrame(frame)
                            diagnostics?.endWork()
                        }
                        diagnostics?.beginWork("snapshot-I420")
                        // Don't cache snapshot frames in multi-view mode
                        if (!player.multiViewMode) {
                            player.updateLatestSnapshotFrame(frame)
                        }
                        diagnostics?.endWork()
                        if (isFirstFrame) {
                            // The stats loop is started from the frame that keeps the first-frame
                            // claim, so it runs once per claim that is not dropped.
                            player.mainHandler.post {
                                player.startVideoStatsLoop()
                            }
                            // Multi-view, preserve-existing and full-screen modes only reveal the
                            // renderer. The else branch performs the full single-view switch.
                            if (player.multiViewMode || player.preserveExistingPlayback || player.fullScreenLiveView) {
                                // Reveal the renderer if this session is still current
                                player.mainHandler.post {
                                    // The check is repeated on the main thread because the
                                    // session, a terminal failure or the player's renderer can
                                    // change between post and run. A stale session never shows its
                                    // renderer.
                                    if (sessionId == player.whepSessionId.get() &&
                                        player.terminalFailureSessionId.get() != sessionId &&
                                        player.surfaceViewRenderer === renderer
                                    ) {
                                        renderer.visibility = View.VISIBLE
                                        // With preserveExistingPlayback, the renderer becomes
                                        // visible without reordering the other views.
                                        if (!player.preserveExistingPlayback) {
                                            imageView.bringToFront()
                                            placeholder.bringToFront()
                                            liveBadge.bringToFront()
                                        }
                                    }
                                }
                            } else {
                                // Switch the views over to live video
                                player.mainHandler.post {
                                    // Hides the snapshot image and placeholder, shows the
                                    // renderer, and labels the badge LIVE. The badge itself is
                                    // shown only when showLiveBadge is set.
                                    imageView.visibility = View.GONE
                                    renderer.visibility = View.VISIBLE
                                    placeholder.visibility = View.GONE
                                    liveBadge.visibility = if (player.showLiveBadge) View.VISIBLE else View.GONE
                                    liveBadge.text = "LIVE"
                                    player.notifyLiveState("live")
                                    renderer.post {
                                        renderer.getLocationOnScreen(IntArray(2))
                                    }
                                }
                            }
                        }
                    }
                    // The event is logged inside the same main-thread block, after addSink
                    // returns.
                    diagnostics?.event(
                        "VIDEO_TRACK_SINK_ADDED",
                        "rendererId=${System.identityHashCode(renderer)}"
                    )
                }
                // Returning here keeps a video track out of the audio handling below.
                return
            }
            if (track is AudioTrack) {
                // The track reference is kept on the player, and its enabled state follows
                // remoteAudioEnabled at the moment the track arrives.
                player.remoteAudioTrack = track
                track.setEnabled(player.remoteAudioEnabled)
                player.mainHandler.post {
                    player.startAudioStatsLoop(sessionId)
                }
            }
        }
        override fun onDataChannel(dataChannel: DataChannel?) {}

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            player.traceRenewal("PEER_STATE", "state=$newState callbackSession=$sessionId")
            // whepConnected is marked only for the current session.
            if (sessionId == player.whepSessionId.get() &&
                newState == PeerConnection.PeerConnectionState.CONNECTED) {
                mark("whepConnected")
            }
            diagnostics?.connectionState = newState?.name ?: "UNKNOWN"
            if (player.multiViewMode && sessionId == player.whepSessionId.get()) {
                player.multiViewConnectionState = newState?.name ?: "UNKNOWN"
                // Multi-view lifecycle logging: WHEP_CONNECTED
                if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                    motionTrace?.mark("whepConnected")
                    player.logMultiViewLifecycleStage(
                        "WHEP_CONNECTED",
                        "camera=${player.multiViewCameraId ?: "unknown"} " +
                        "generation=${player.multiViewGeneration} " +
                        "player=${player.playerInstanceId}"
                    )
                }
            }

            // The same terminal handling as ICE: current-session logging and the talk callback
            // first, then teardown for any session.
            if (newState == PeerConnection.PeerConnectionState.FAILED
                || newState == PeerConnection.PeerConnectionState.CLOSED
                || newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                if (sessionId == player.whepSessionId.get()) {
                    if (player.multiViewMode) {
                        player.logMultiViewTermination("remote", "PeerConnection state=$newState")
                    }
                    player.onPeerConnectionClosedWhileTalking("PeerConnection state=$newState")
                }
                // As with ICE, DISCONNECTED ends the session without asking for the player to be
                // destroyed.
                val shouldDestroyPlayer = newState != PeerConnection.PeerConnectionState.DISCONNECTED
                player.onWhepConnectionEnded(sessionId, autoStopAfterMs, "PeerConnection state=$newState",
                    imageView, renderer, placeholder, liveBadge, shouldDestroyPlayer)
            }
        }
    }
