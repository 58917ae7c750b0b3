/*
 * Plays camera video into views added to a caller's FrameLayout: live and event streams arrive
 * over a WHEP session on WebRTC, and event clips can instead play through an ExoPlayer HLS player.
 * A WebRTC factory, EGL base and audio module live in the companion, are built on first use and
 * are shared by every instance. startWhep runs a worker thread that has the main thread set up a
 * renderer, then builds the peer connection, creates an offer, waits for ICE gathering, POSTs the
 * SDP and applies the answer. Each stage checks a session counter, so release, startHls or a later
 * startWhep cancel it. View changes and timers go through mainHandler, and talk mode turns on a
 * microphone track on a send/receive audio transceiver.
 */
package com.example.doorpopuptv

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Live video player: WebRTC (WHEP) for live streams, HLS (ExoPlayer) for event clips.
 */
class DoorPopLiveStreamPlayer(
  private val appContext: Context,
  internal val mainHandler: Handler,
  internal val fullScreenLiveView: Boolean = false,
  internal val showLiveBadge: Boolean = true,
  internal val presentationPolicy: VideoPresentationPolicy =
    VideoPresentationPolicy.CONTINUOUS_LIVE
) {
  /**
   * Constants, counters and the process-wide WebRTC engine that every player instance shares.
   */
  companion object {
    private const val TAG = "DoorPopOverlay"
    private const val TALK_TAG = "Ring Talk"
    internal val VIDEO_RENDERER_WIDTH = FrameLayout.LayoutParams.MATCH_PARENT
    internal val VIDEO_RENDERER_HEIGHT = FrameLayout.LayoutParams.MATCH_PARENT
    const val VIDEO_RENDERER_HARDWARE_SCALER: Boolean = true
    /** No live video frames for this long ends the live view. */
    const val VIDEO_STALL_TIMEOUT_MS = 7_000L
    /**
     * The stall watchdog polls at this interval, so a stall is noticed between 7 and 8 seconds
     * after the last frame.
     */
    const val VIDEO_STALL_CHECK_INTERVAL_MS = 1_000L
    private const val UNAVAILABLE_TEXT = "Stream unavailable"
    private const val CONNECTING_TEXT = "Connecting live..."
    private const val LIVE_BADGE_TEXT = "LIVE"
    /**
     * Guards engine creation and shutdown, so two threads cannot build two factories.
     */
    private val webrtcInitLock = Any()
    /**
     * Source of playerInstanceId; incrementAndGet makes the first id 1.
     */
    private val nextPlayerInstanceId = AtomicInteger(0)
    /**
     * PeerConnectionFactory.initialize runs at most once per process. This flag stays true after
     * shutdownSharedEngine, so a rebuild creates only a new factory, EGL base and audio module.
     */
    @Volatile private var webrtcInitialized = false
    /** Single WebRTC stack + audio module shared by talk and all live-view sessions. */
    @Volatile private var sharedAudioDeviceModule: JavaAudioDeviceModule? = null
    @Volatile private var sharedEglBase: EglBase? = null
    @Volatile private var sharedPeerConnectionFactory: PeerConnectionFactory? = null

    /** Every new view session subscribes to remote audio by default. */
    const val REMOTE_AUDIO_ENABLED_ON_START: Boolean = true
    /**
     * Talk, audio and video statistics are each sampled every 5 seconds.
     */
    private const val TALK_STATS_INTERVAL_MS = 5000L
    private const val AUDIO_TAG = "DoorPop Audio"
    internal const val AUDIO_STATS_INTERVAL_MS = 5_000L
    private const val AUDIO_TRACK_ID = "DoorPopAudio"

    /** Snapshot target offsets after the event time, chosen by event kind. */
    const val EVENT_SNAPSHOT_TARGET_OFFSET_MS = 4_250L
    /**
     * Motion-like events aim their snapshot 3 seconds after the event, and doorbell presses 0.75
     * seconds after.
     */
    const val MOTION_SNAPSHOT_TARGET_OFFSET_MS = 3_000L
    const val DOORBELL_SNAPSHOT_TARGET_OFFSET_MS = 750L
    /** HLS clip: pause ExoPlayer after this window. */
    const val EVENT_CLIP_AUTO_PLAY_MS = 6_000L
    private const val VIDEO_STATS_INTERVAL_MS = 5_000L
    /**
     * Upper bound on the wait for ICE gathering before the offer is posted with whatever
     * candidates exist.
     */
    private const val ICE_GATHER_TIMEOUT_MS = 3_000L
    /**
     * 200,000,000 ns is 200 ms, so at most about five frames per second are copied for snapshots.
     */
    private const val SNAPSHOT_FRAME_INTERVAL_NS = 200_000_000L

    /**
     * Double-checked lazy build. The volatile read returns at once when the factory exists, and
     * the second check inside the lock stops a second builder that waited on the lock. The reason
     * argument is not read.
     */
    fun ensureSharedEngineInitialized(context: Context, reason: String) {
      if (sharedPeerConnectionFactory != null) return
      synchronized(webrtcInitLock) {
        if (sharedPeerConnectionFactory != null) return
        // Runs only the first time, even if the engine is rebuilt after a shutdown.
        if (!webrtcInitialized) {
          PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
              .setEnableInternalTracer(false)
              .createInitializationOptions()
          )
          webrtcInitialized = true
        }
        // The video decoder factory is created on this EGL context. Renderers later init with the
        // same context, so decoded textures can be drawn by them.
        val base = EglBase.create()
        val eglBaseContext = base.eglBaseContext
        // The audio module asks for hardware echo cancellation and noise suppression; it serves
        // both talk and remote playback.
        val module =
          JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        val factory =
          PeerConnectionFactory.builder()
            .setAudioDeviceModule(module)
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBaseContext))
            .createPeerConnectionFactory()
        // The factory is written last. Because the fields are volatile, a thread that sees a
        // non-null factory also sees the EGL base and audio module assigned before it.
        sharedEglBase = base
        sharedAudioDeviceModule = module
        sharedPeerConnectionFactory = factory
      }
    }

    /** Initializes the shared WebRTC engine on a background thread ahead of first use. */
    fun prewarm(context: Context) {
      // Only the application context is captured, so the background thread holds no reference to
      // an activity.
      val applicationContext = context.applicationContext
      val thread =
        Thread {
          // Background priority keeps the engine build from competing with UI work during startup.
          android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
          ensureSharedEngineInitialized(applicationContext, "prewarm")
        }
      thread.name = "DoorPopWebRtcPrewarm"
      // As a daemon, this thread does not keep the process alive if it is still building.
      thread.isDaemon = true
      thread.start()
    }

    /**
     * Disposes the factory before releasing the audio module and EGL base it was built on. Each
     * field is nulled, so the next ensureSharedEngineInitialized builds fresh ones.
     */
    fun shutdownSharedEngine() {
      synchronized(webrtcInitLock) {
        sharedPeerConnectionFactory?.dispose()
        sharedPeerConnectionFactory = null
        sharedAudioDeviceModule?.release()
        sharedAudioDeviceModule = null
        sharedEglBase?.release()
        sharedEglBase = null
      }
    }

    /**
     * Lowercases and trims before matching. For example, " Ding " gives 750 ms, "MOTION" gives
     * 3000 ms, and null or an unlisted type such as "alarm" gives the 4250 ms default.
     */
    internal fun snapshotTargetOffsetForEventType(eventType: String?): Long =
      when (eventType?.lowercase(Locale.ROOT)?.trim()) {
        null -> EVENT_SNAPSHOT_TARGET_OFFSET_MS
        "buttonpress", "ding", "doorbell", "button_press" -> DOORBELL_SNAPSHOT_TARGET_OFFSET_MS
        "animal", "motion", "person", "package", "motiondetected", "vehicle", "motion_detected" ->
          MOTION_SNAPSHOT_TARGET_OFFSET_MS
        else -> EVENT_SNAPSHOT_TARGET_OFFSET_MS
      }
  }

  /**
   * Thrown when a session id has gone stale or the worker was interrupted. isWhepCancellation
   * treats it as a silent stop, not a failure.
   */
  class WhepCancelledException : Exception("WHEP connect cancelled")

  /**
   * Status code, Location header and body of the WHEP POST. The body is the SDP answer on 2xx and
   * the error body otherwise.
   */
  data class WhepResponse(
    val statusCode: Int,
    val sessionUrl: String?,
    val sdpAnswer: String
  )

  /**
   * Reads the shared companion field on every access, so after shutdownSharedEngine this returns
   * null.
   */
  private val audioDeviceModule: JavaAudioDeviceModule?
    get() = sharedAudioDeviceModule

  private val eglBase: EglBase?
    get() = sharedEglBase

  private val peerConnectionFactory: PeerConnectionFactory?
    get() = sharedPeerConnectionFactory

  /**
   * Thread of the latest startWhep; stopPreviousWhepWorker interrupts it and clears this
   * reference.
   */
  private var workerThread: Thread? = null

  /** Per-instance id for presentation diagnostics. */
  internal val playerInstanceId: Int = nextPlayerInstanceId.incrementAndGet()
  /**
   * Generation counter that startWhep, startHls and release each increment. Async callbacks
   * capture the value they started with, and a mismatch makes them drop their work.
   */
  internal val whepSessionId = AtomicInteger(0)
  /**
   * Non-null only while the worker waits in waitForIceGatheringComplete.
   * signalIceGatheringComplete and stopPreviousWhepWorker count it down to end that wait.
   */
  private val iceGatherCompleteLatch = AtomicReference<CountDownLatch?>(null)
  /** Session id whose live video has ended; -1 while the current session is healthy. */
  internal val terminalFailureSessionId = AtomicInteger(-1)
  /** PlayerView (HLS). */
  private var exoPlayer: ExoPlayer? = null
  private var playerView: PlayerView? = null
  /** SurfaceViewRenderer (WebRTC). */
  internal var surfaceViewRenderer: SurfaceViewRenderer? = null
  /**
   * Written by the WHEP worker thread and by main-thread callbacks, and cleared by
   * releasePlayersOnly and freezeWhepOnLastFrame.
   */
  internal var peerConnection: PeerConnection? = null
  private var audioSource: AudioSource? = null
  private var localAudioTrack: AudioTrack? = null
  internal var remoteAudioTrack: AudioTrack? = null
  /**
   * At most one freeze timer is pending. Each scheduler removes the previous runnable before
   * posting its own.
   */
  private var autoFreezeRunnable: Runnable? = null
  /** Per-player recorder; events only. */
  internal var clipRecorder: EventClipRecorder? = null
  /**
   * Event clip id, device, camera name and snapshot offset are passed to archiveToDisk when a WHEP
   * event freezes.
   */
  private var eventClipId: String? = null
  private var eventClipDeviceId: String? = null
  private var eventCameraName: String? = null
  private var eventSnapshotTargetOffsetMs: Long = EVENT_SNAPSHOT_TARGET_OFFSET_MS
  /** Paired motion-path snapshot/server-clip diagnostics; null for manual views. */
  private var motionTimeline: MotionCaptureTimeline? = null
  /** True once a decoded video frame has arrived (event clip ready to store). */
  internal var eventFrameShown: Boolean = false
  /**
   * State strings sent here include "live", "frozen" and "failed".
   */
  internal var liveStateListener: ((String) -> Unit)? = null
  /**
   * Receives frames per second, frames decoded, frames dropped and freeze count from each video
   * stats sample.
   */
  internal var performanceListener: ((Double, Long, Long, Long) -> Unit)? = null
  /**
   * Becomes true on the main thread once a rendered frame passes the presentation checks.
   * handoffFrom requires it, and releasePlayersOnly and startWhep reset it.
   */
  private var presentationReady: Boolean = false

  /**
   * When true, the new player is started while the previous one keeps playing;
   * the renderer stays hidden until the handoff reveals it.
   */
  internal var preserveExistingPlayback: Boolean = false
  /**
   * True only when the remote answer's audio section is recvonly or sendrecv. setTalking uses it
   * to decide whether to force the transceiver to SEND_RECV.
   */
  private var whepUpstreamAudioAccepted: Boolean = false
  private var whepLocalAudioDirection: String = "unavailable"
  private var whepRemoteAudioDirection: String = "unavailable"
  /**
   * The session URL and token are read and cleared together under this object's lock in release,
   * so the DELETE uses a matching pair.
   */
  private var whepSessionUrl: String? = null
  private var whepAccessToken: String? = null
  /** Sender of the local microphone track. */
  private var audioSender: RtpSender? = null
  /** Explicit audio transceiver so talk can enable the microphone sender on demand. */
  private var audioTransceiver: RtpTransceiver? = null
  /**
   * Stored even before a remote audio track exists; releasePlayersOnly resets it to the start
   * default.
   */
  internal var remoteAudioEnabled: Boolean = REMOTE_AUDIO_ENABLED_ON_START
  /** 0 until the first decoded frame reports its size. */
  @Volatile internal var lastDecodedFrameWidth: Int = 0
  @Volatile internal var lastDecodedFrameHeight: Int = 0
  @Volatile internal var videoHealthDiagnostics: VideoHealthDiagnostics? = null
  /** Last time a video frame arrived (elapsedRealtime ms). */
  @Volatile internal var lastVideoFrameAtMs: Long = 0L
  /**
   * Identity of the current watchdog runnable. A runnable that finds a different one here stops,
   * so a superseded loop ends itself.
   */
  internal var videoStallRunnable: Runnable? = null
  private var talking = false
  private var activeMicStatusLabel: String? = null
  private val microphoneManager = MicrophoneManager(appContext)
  /**
   * Audio mode saved before talk begins, so restoreAudioMode can put it back.
   */
  private var previousAudioMode: Int = 0
  private var talkStatsRunnable: Runnable? = null
  /**
   * Baseline for the talk bitrate estimate, cleared each time the talk stats loop starts.
   */
  private var lastTalkBytesSent: Long = 0L
  private var lastTalkStatsAtMs: Long = 0L
  /** Rolling video counters for the performance listener. */
  private var videoStatsRunnable: Runnable? = null
  /**
   * Baselines for the next video sample. startVideoStatsLoop zeroes them, so the first sample
   * computes no frame rate.
   */
  private var lastVideoBytesReceived: Long = 0L
  private var lastVideoFramesDecoded: Long = 0L
  private var lastVideoStatsAtMs: Long = 0L
  private var audioStatsRunnable: Runnable? = null
  /**
   * Reset whenever the audio stats loop stops, so a new session tracks its first received packet
   * again.
   */
  private var audioFirstPacketLogged: Boolean = false
  /**
   * Used only in logPresentationState output, to show the scaling chosen for the renderer.
   */
  private var videoScalingLabel: String = "SCALE_ASPECT_FILL"

  internal var multiViewMode: Boolean = false
  internal var multiViewCameraId: String? = null
  /**
   * Multi-view fields take their values from startWhep arguments only when multiViewMode is set,
   * and releasePlayersOnly puts them back to their initial values.
   */
  internal var multiViewGeneration: Int = 0
  private var multiViewSessionKind: String = "initial"
  private var multiViewSessionStartedAtMs: Long = 0L
  internal var multiViewIceState: String = "NEW"
  internal var multiViewConnectionState: String = "NEW"
  private var multiViewLastBytesReceived: Long = 0L
  /** Why a failed multi-view session stopped; nulled on a new attempt. */
  @Volatile private var multiViewFailureReason: String? = null

  /** Latest decoded WebRTC frame kept for the snapshot button; cleared on release. */
  @Volatile private var latestSnapshotFrame: VideoFrame? = null

  /** Timestamp of the last frame converted for snapshots. */
  private var lastSnapshotFrameConvertNs: Long = Long.MIN_VALUE

  val isTalking: Boolean get() = talking
  /**
   * Needs both a peer connection and a microphone track. A session that never attached local audio
   * reports false even while video plays.
   */
  val isWebRtcActive: Boolean
    get() = peerConnection != null && localAudioTrack != null

  fun hasPeerConnection(): Boolean = peerConnection != null

  fun isRemoteAudioEnabled(): Boolean = remoteAudioEnabled

  /** A decoded frame size has been reported on this player. */
  fun hasDecodedVideo(): Boolean =
    lastDecodedFrameWidth > 0 && lastDecodedFrameHeight > 0
  /** Returns the microphone status label that must be shown on the overlay. */
  fun activeMicrophoneStatusLabel(): String? = activeMicStatusLabel

  fun hasVideoRenderer(): Boolean = surfaceViewRenderer != null

  fun currentMultiViewFailureReason(): String? = multiViewFailureReason

  /**
   * This is the per-instance id, not the WHEP generation, so it stays the same across restarts of
   * this player.
   */
  val presentationSessionId: Int
    get() = playerInstanceId

  /**
   * Smooth player handoff: only when this new player is presentation-ready and its
   * renderer sits in the same bounds as [oldPlayer]'s does the handoff complete and
   * release [oldPlayer].
   */
  internal fun handoffFrom(
    oldPlayer: DoorPopLiveStreamPlayer,
    overlayContainer: FrameLayout,
    audioEnabled: Boolean,
    onReady: () -> Unit
  ): Boolean {
    // With no renderer on either player, the handoff cannot be judged and false is returned at
    // once.
    val newRenderer = surfaceViewRenderer ?: return false
    val oldRenderer = oldPlayer.surfaceViewRenderer ?: return false
    // Both renderers must be direct children of the same container with identical left, top, right
    // and bottom. For example, 0,0,1920,1080 against 0,0,1920,1080 matches.
    val oldPlacementMatches =
      oldRenderer.parent === overlayContainer &&
        newRenderer.parent === overlayContainer &&
        oldRenderer.left == newRenderer.left &&
        oldRenderer.top == newRenderer.top &&
        oldRenderer.right == newRenderer.right &&
        oldRenderer.bottom == newRenderer.bottom
    // Ready needs a presented, not-ended new session, matching placement, no pending layout on the
    // container or either renderer, and a valid new surface. Full-screen live adds a further test:
    // the old session has ended, or both surface frames are equal.
    val isReady =
      presentationReady &&
        terminalFailureSessionId.get() != whepSessionId.get() &&
        oldPlacementMatches &&
        !overlayContainer.isLayoutRequested &&
        !newRenderer.isLayoutRequested &&
        !oldRenderer.isLayoutRequested &&
        newRenderer.holder.surface.isValid &&
        (!fullScreenLiveView ||
          oldPlayer.terminalFailureSessionId.get() == oldPlayer.whepSessionId.get() ||
          oldRenderer.holder.surfaceFrame == newRenderer.holder.surfaceFrame)
    val oldPlayerId = oldPlayer.presentationSessionId
    val oldSurface = oldRenderer.holder.surfaceFrame
    val newSurface = newRenderer.holder.surfaceFrame
    // Frame ages are measured in elapsedRealtime. A player that never got a frame has
    // lastVideoFrameAtMs of 0, so its age equals the time since boot; these values are only
    // logged.
    val oldFrameAgeMs = SystemClock.elapsedRealtime() - oldPlayer.lastVideoFrameAtMs
    val newFrameAgeMs = SystemClock.elapsedRealtime() - lastVideoFrameAtMs
    traceRenewal(
      "HANDOFF_CHECK",
      "oldPlayer=$oldPlayerId ready=$isReady presentationReady=$presentationReady sameBounds=$oldPlacementMatches " +
        "layoutPending=${overlayContainer.isLayoutRequested}/${newRenderer.isLayoutRequested}/${oldRenderer.isLayoutRequested} " +
        "oldSurface=$oldSurface newSurface=$newSurface oldFrameAgeMs=$oldFrameAgeMs newFrameAgeMs=$newFrameAgeMs"
    )
    // In full-screen live, both renderers' geometry is logged on every check, and a deferral is
    // noted when the check fails.
    if (fullScreenLiveView) {
      oldPlayer.logPresentationState("LIVE_OLD_RENDERER_STATE")
      logPresentationState("LIVE_REPLACEMENT_RENDERER_STATE")
      if (!isReady) {
        Log.w(TAG, "LIVE_HANDOFF_DEFERRED reason=geometry-or-surface-changed")
      }
    }
    // Readiness, the audio flag and five callbacks go to SmoothWhepHandoff.complete: activate,
    // mute the old player, set the new player's audio, release the old player, and arm a live
    // notice. Its Boolean result is returned to the caller.
    return SmoothWhepHandoff.complete(
      isReady,
      audioEnabled,
      {
        traceRenewal("HANDOFF_ACTIVATE", "oldPlayer=${oldPlayer.presentationSessionId}")
        if (fullScreenLiveView) {
          Log.w(TAG, "LIVE_HANDOFF_READY newSessionId=$presentationSessionId")
          Log.w(
            TAG,
            "LIVE_HANDOFF_SWAP oldSessionId=${oldPlayer.presentationSessionId} newSessionId=$presentationSessionId"
          )
        }
        onReady()
      },
      { oldPlayer.setRemoteAudioEnabled(false) },
      { enabled: Boolean ->
        setRemoteAudioEnabled(enabled)
        if (fullScreenLiveView) {
          Log.w(TAG, "LIVE_AUDIO_HANDOFF enabled=$enabled")
        }
      },
      {
        // The true flag makes releasePlayersOnly mute the old player's remote audio before its
        // peer connection is closed.
        oldPlayer.release(overlayContainer, true, "local_ab_swap")
        traceRenewal("HANDOFF_COMPLETE", "oldPlayer=${oldPlayer.presentationSessionId}")
        if (fullScreenLiveView) {
          Log.w(TAG, "LIVE_OLD_RENDERER_HIDDEN oldSessionId=${oldPlayer.presentationSessionId}")
          Log.w(TAG, "LIVE_OLD_SESSION_RELEASED oldSessionId=${oldPlayer.presentationSessionId}")
        }
      },
      {
        // For full-screen replacements, a one-shot frame listener posts "live" on the next
        // rendered frame. It does so only if this renderer is still current, preservation is still
        // on and the session has not ended.
        if (fullScreenLiveView && preserveExistingPlayback) {
          newRenderer.addFrameListener(
            EglRenderer.FrameListener {
              mainHandler.post {
                if (
                  surfaceViewRenderer === newRenderer &&
                    preserveExistingPlayback &&
                    terminalFailureSessionId.get() != whepSessionId.get()
                ) {
                  notifyLiveState("live")
                }
              }
            },
            0f
          )
        }
      }
    )
  }

  /**
   * Stats arrive on a WebRTC thread. talking is checked again in the callback because talk may
   * stop between the request and the report.
   */
  private fun logTalkRtpStats() {
    val pc = peerConnection ?: return
    if (!talking) return
    try {
      pc.getStats { report ->
        if (!talking) return@getStats
        try {
          emitTalkStatsFromReport(report)
        } catch (e: Exception) {
          Log.w(TALK_TAG, "Stats parse failed", e)
        }
      }
    } catch (e: Exception) {
      Log.w(TALK_TAG, "getStats failed", e)
    }
  }

  private fun logVideoRtpStats() {
    val pc = peerConnection ?: return
    try {
      pc.getStats { report ->
        try {
          emitVideoStatsFromReport(report)
        } catch (e: Exception) {
          Log.w(TAG, "VIDEO_STATS parse failed", e)
        }
      }
    } catch (e: Exception) {
      Log.w(TAG, "VIDEO_STATS getStats failed", e)
    }
  }

  /**
   * Reports that arrive after a newer session began are dropped by the sessionId comparison.
   */
  internal fun logAudioRtpStats(sessionId: Int) {
    val pc = peerConnection ?: return
    try {
      pc.getStats { report ->
        if (sessionId != whepSessionId.get()) return@getStats
        try {
          emitAudioStatsFromReport(report, sessionId)
        } catch (e: Exception) {
          Log.w(AUDIO_TAG, "LIVE_AUDIO_STATS parse failed", e)
        }
      }
    } catch (e: Exception) {
      Log.w(AUDIO_TAG, "LIVE_AUDIO_STATS getStats failed", e)
    }
  }

  /**
   * Only policies that hold the last frame freeze. For example, durationMs 6000 freezes the stream
   * six seconds later, unless another session has started by then.
   */
  internal fun scheduleWhepAutoFreeze(sessionId: Int, durationMs: Long) {
    if (!presentationPolicy.allowLastFrameHold) return
    autoFreezeRunnable?.let { mainHandler.removeCallbacks(it) }
    val runnable =
      Runnable {
        if (sessionId != whepSessionId.get()) return@Runnable
        Log.w(TAG, "EVENT_6_SECOND_LIMIT durationMs=$durationMs")
        freezeWhepOnLastFrame(sessionId, "auto-play limit")
      }
    autoFreezeRunnable = runnable
    mainHandler.postDelayed(runnable, durationMs)
  }

  /**
   * After EVENT_CLIP_AUTO_PLAY_MS, pauses the clip and reports "frozen". The identity check skips
   * the pause if a different ExoPlayer has replaced this one.
   */
  internal fun scheduleHlsAutoFreeze(player: ExoPlayer, onReady: () -> Unit = {}) {
    if (!presentationPolicy.allowLastFrameHold) return
    autoFreezeRunnable?.let { mainHandler.removeCallbacks(it) }
    val runnable =
      Runnable {
        if (exoPlayer !== player) return@Runnable
        player.pause()
        notifyLiveState("frozen")
        onReady()
      }
    autoFreezeRunnable = runnable
    mainHandler.postDelayed(runnable, EVENT_CLIP_AUTO_PLAY_MS)
  }

  /**
   * Runs on the main thread for the matching session. It stops recording under the recorder's lock
   * and shows the last recorded frame. If the recorder was not recording, it returns without
   * archiving or closing the connection.
   */
  private fun freezeWhepOnLastFrame(sessionId: Int, reason: String) {
    if (!presentationPolicy.allowLastFrameHold) return
    mainHandler.post {
      if (sessionId != whepSessionId.get()) return@post
      autoFreezeRunnable?.let { mainHandler.removeCallbacks(it) }
      autoFreezeRunnable = null
      val rec = clipRecorder ?: return@post
      val renderer = surfaceViewRenderer ?: return@post
      synchronized(rec) {
        if (!rec.isRecording) return@post
        rec.stopRecording(reason)
        rec.showLastRecordedFrame(renderer)
      }
      val clipId = eventClipId
      // The clip is archived only for event sessions, since startWhep sets eventClipId just when
      // autoReturnMs is given.
      if (clipId != null) {
        clipRecorder?.archiveToDisk(
          appContext,
          clipId,
          eventClipDeviceId,
          eventCameraName,
          eventSnapshotTargetOffsetMs
        )
      }
      // The peer connection is closed and disposed but the renderer is kept, so the recorded last
      // frame stays on screen.
      peerConnection?.close()
      peerConnection?.dispose()
      peerConnection = null
      Log.w(TAG, "EVENT_STREAM_STOPPED reason=$reason")
      Log.w(TAG, "EVENT_LAST_FRAME_FROZEN submitted=true rendererRetained=true")
      notifyLiveState("frozen")
    }
  }

  /**
   * Stores the flag and applies it to the current remote track if there is one. The return value
   * is the stored flag, not the track's state.
   */
  fun setRemoteAudioEnabled(enabled: Boolean): Boolean {
    remoteAudioEnabled = enabled
    val track = remoteAudioTrack
    track?.setEnabled(enabled)
    whepSessionId.get()
    track?.enabled()
    return remoteAudioEnabled
  }

  /** Starts/stops upstream microphone capture for the current duplex WebRTC session. */
  fun setTalking(active: Boolean): Boolean {
    // Talk needs both a microphone track and a live peer connection. Without them, a warning label
    // is set and false is returned for either request.
    val track = localAudioTrack
    val pc = peerConnection
    if (track == null || pc == null) {
      Log.w(TALK_TAG, "Talk unavailable (no WebRTC audio track)")
      activeMicStatusLabel = "\u26a0 No microphone available"
      return false
    }

    // The stop path turns off the stats loop and the mic track, clears the label and restores the
    // saved audio mode. It returns true whether or not talk was active.
    if (!active) {
      stopTalkStatsLoop()
      setMicrophoneSendEnabled(false)
      talking = false
      activeMicStatusLabel = null
      restoreAudioMode()
      logTalkStopped()
      return true
    }

    if (!microphoneManager.hasUsableMicrophone()) {
      activeMicStatusLabel = "\u26a0 No microphone available"
      return false
    }
    // The preferred input is chosen by MicrophoneManager. If none is detected, its status label is
    // shown and talk does not start.
    val selection = microphoneManager.selectPreferredInput()
    if (!selection.micDetected) {
      activeMicStatusLabel = selection.statusLabel
      return false
    }
    // A failure to apply the preferred device is only logged, and the default input stays in use.
    audioDeviceModule?.let { module ->
      selection.device?.let { device ->
        try {
          module.setPreferredInputDevice(device)
        } catch (error: Exception) {
          Log.w(TALK_TAG, "Preferred mic apply failed", error)
        }
      }
    }

    // With no sender, the mic track cannot reach the peer connection, so talk is refused.
    val sender = audioSender
    if (sender == null) {
      Log.e(TALK_TAG, "Failed to attach audio sender")
      Log.e(TALK_TAG, "reason=audio sender missing on PeerConnection")
      activeMicStatusLabel = "\u26a0 No microphone available"
      return false
    }

    // Called while talking is still false, so on the first start the current mode is saved for
    // restoreAudioMode.
    applyCommunicationAudioMode()
    // The transceiver is forced to SEND_RECV only when the answer accepts upstream audio.
    // Otherwise the block is logged and the track is still enabled.
    if (whepUpstreamAudioAccepted) {
      ensureAudioTransceiverSendRecv()
    } else {
      Log.w(
        TALK_TAG,
        "Talk uplink blocked by negotiated session (remote SDP audio=$whepRemoteAudioDirection)"
      )
    }
    setMicrophoneSendEnabled(true)
    talking = true
    activeMicStatusLabel = selection.statusLabel
    logTalkStarted(pc, sender, track)
    startTalkStatsLoop()
    // A single stats check after one second reports zero-packet problems sooner than the first
    // five-second loop tick.
    mainHandler.postDelayed({ logTalkRtpStats() }, 1_000L)
    return true
  }

  /** Re-applies the preferred microphone while talking and returns the status label. */
  fun refreshPreferredMicrophone(): String? {
    // When not talking, the current label is returned and the input device is left as it is.
    if (!talking) return activeMicStatusLabel
    val selection = microphoneManager.selectPreferredInput()
    if (!selection.micDetected) {
      activeMicStatusLabel = selection.statusLabel
      return activeMicStatusLabel
    }
    val module = audioDeviceModule
    val device = selection.device
    if (module != null && device != null) {
      try {
        module.setPreferredInputDevice(device)
      } catch (error: Exception) {
        Log.w(TALK_TAG, "Preferred mic refresh failed", error)
      }
    }
    activeMicStatusLabel = selection.statusLabel
    return activeMicStatusLabel
  }

  fun setLiveStateListener(listener: ((String) -> Unit)?) {
    liveStateListener = listener
  }

  fun setPerformanceListener(listener: ((Double, Long, Long, Long) -> Unit)?) {
    performanceListener = listener
  }

  /**
   * The session counter is bumped first. In-flight worker stages and posted callbacks then see a
   * stale id and stop, before views and connections are torn down.
   */
  fun release(
    overlayContainer: FrameLayout?,
    retainRenderer: Boolean = false,
    reason: String = "local_release"
  ) {
    traceRenewal("PLAYER_RELEASE", "reason=$reason")
    if (multiViewMode) {
      logMultiViewTermination("local", reason)
    }
    whepSessionId.incrementAndGet()
    // Interrupts the WHEP worker and releases any ICE gathering wait it is blocked in.
    stopPreviousWhepWorker("release")
    stopTalkInternal()
    val sessionUrl: String?
    val token: String?
    synchronized(this) {
      sessionUrl = whepSessionUrl
      token = whepAccessToken
      whepSessionUrl = null
      whepAccessToken = null
    }
    // The DELETE needs both values and runs on its own thread, because release can be called on
    // the main thread and the request is blocking network I/O.
    if (sessionUrl != null && token != null) {
      Thread { deleteWhepSession(sessionUrl, token) }.start()
    }
    // Views must be touched on the main thread, so teardown runs inline there and is posted from
    // other threads.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      releasePlayersOnly(overlayContainer, retainRenderer)
    } else {
      mainHandler.post {
        releasePlayersOnly(overlayContainer, retainRenderer)
      }
    }
  }

  /**
   * Returns every per-session field to its initial value and removes the player and renderer
   * views. It is reached from release, from startHls before a new ExoPlayer is built, and on the
   * main thread.
   */
  private fun releasePlayersOnly(overlayContainer: FrameLayout?, retainRenderer: Boolean = false) {
    presentationReady = false
    val diagnostics = videoHealthDiagnostics
    diagnostics?.stop()
    videoHealthDiagnostics = null
    stopTalkInternal()
    stopTalkStatsLoop()
    stopVideoStatsLoop()
    stopAudioStatsLoop()
    lastDecodedFrameWidth = 0
    lastDecodedFrameHeight = 0
    autoFreezeRunnable?.let { mainHandler.removeCallbacks(it) }
    autoFreezeRunnable = null
    clipRecorder?.release()
    clipRecorder = null
    motionTimeline = null
    eventFrameShown = false
    eventClipId = null
    eventClipDeviceId = null
    eventCameraName = null
    eventSnapshotTargetOffsetMs = EVENT_SNAPSHOT_TARGET_OFFSET_MS
    // The frame is swapped out under the same lock used by updateLatestSnapshotFrame and
    // captureSnapshot, then released outside it.
    val snapshotFrame =
      synchronized(this) {
        val frame = latestSnapshotFrame
        latestSnapshotFrame = null
        frame
      }
    snapshotFrame?.release()
    multiViewMode = false
    multiViewCameraId = null
    multiViewGeneration = 0
    multiViewSessionKind = "initial"
    multiViewSessionStartedAtMs = 0L
    multiViewIceState = "NEW"
    multiViewConnectionState = "NEW"
    multiViewLastBytesReceived = 0L
    lastSnapshotFrameConvertNs = Long.MIN_VALUE
    exoPlayer?.release()
    exoPlayer = null
    val view = playerView
    if (view != null) {
      overlayContainer?.removeView(view)
    }
    playerView = null
    val pc = peerConnection
    // The field is cleared before the close, so stats and watchdog loops that check peerConnection
    // stop at their next tick.
    peerConnection = null
    // With retainRenderer, remote audio is muted before the close. The peer connection is always
    // disposed after the close.
    if (retainRenderer) {
      remoteAudioTrack?.setEnabled(false)
    }
    if (pc != null) {
      traceRenewal("PEER_CLOSE_BEGIN", "peer=${System.identityHashCode(pc)}")
      // close ends the transports, and dispose then frees the native peer connection. The video
      // sink goes with it, as the diagnostic event notes.
      pc.close()
      pc.dispose()
      traceRenewal(
        "TRACK_DETACHED_PEER_CLOSED",
        "peer=${System.identityHashCode(pc)} disposed=true"
      )
      diagnostics?.event(
        "VIDEO_TRACK_SINK_REMOVED",
        "mechanism=peer-dispose explicitRemoveSink=false"
      )
    }
    audioSender = null
    audioTransceiver = null
    remoteAudioTrack = null
    remoteAudioEnabled = REMOTE_AUDIO_ENABLED_ON_START
    whepLocalAudioDirection = "unavailable"
    whepRemoteAudioDirection = "unavailable"
    whepUpstreamAudioAccepted = false
    // The local track and source are disposed only after the peer connection that used them has
    // been disposed.
    localAudioTrack?.dispose()
    localAudioTrack = null
    audioSource?.dispose()
    audioSource = null
    stopVideoStallWatchdog()
    lastVideoFrameAtMs = 0L
    val renderer = surfaceViewRenderer
    if (renderer != null) {
      traceRenewal("RENDERER_RELEASE_BEGIN", "renderer=${System.identityHashCode(renderer)}")
      // The renderer's EGL resources are released before the view is detached from the container.
      renderer.release()
      diagnostics?.event("RENDERER_RELEASED")
      overlayContainer?.removeView(renderer)
      traceRenewal("RENDERER_REMOVED", "renderer=${System.identityHashCode(renderer)}")
    }
    surfaceViewRenderer = null
  }

  /**
   * A recorded WHEP clip replays through its recorder. Otherwise an HLS clip that has shown a
   * frame seeks to 0, plays again and re-arms its auto-freeze.
   */
  fun replay(onReady: () -> Unit = {}) {
    if (!presentationPolicy.allowLastFrameHold) return
    val rec = clipRecorder
    val renderer = surfaceViewRenderer
    if (rec != null && renderer != null) {
      rec.replay(renderer) {
        notifyLiveState("frozen")
        onReady()
      }
      return
    }
    val player = exoPlayer ?: return
    // Direct HLS clips seek to start; do not relaunch WHEP live.
    if (!eventFrameShown) return
    player.seekTo(0)
    player.playWhenReady = true
    scheduleHlsAutoFreeze(player, onReady)
  }

  /** Start a dedicated HLS ExoPlayer (PlayerView). */
  fun startHls(
    overlayContainer: FrameLayout,
    snapshotView: View,
    errorText: TextView,
    liveBadge: TextView,
    playbackUrl: String,
    hlsAutoPlayMs: Long? = null
  ) {
    // Auto-play limited clips need a policy that holds the last frame.
    require(hlsAutoPlayMs == null || presentationPolicy.allowLastFrameHold)
    // A WHEP worker of this player that is still connecting is cancelled, as on release.
    whepSessionId.incrementAndGet()
    // Bumping the session and interrupting the worker make an earlier WHEP attempt of this player
    // give up instead of adding a renderer over the clip.
    stopPreviousWhepWorker("hls")
    eventFrameShown = false
    autoFreezeRunnable?.let { mainHandler.removeCallbacks(it) }
    autoFreezeRunnable = null
    mainHandler.post {
      errorText.text = CONNECTING_TEXT
      errorText.visibility = View.VISIBLE
    }
    try {
      // Clears any earlier player, renderer and session state before the new ExoPlayer is built.
      releasePlayersOnly(overlayContainer, false)
      // The PlayerView has no controller and starts GONE. It becomes visible only when the first
      // frame renders, so the snapshot stays on screen until then.
      val player = ExoPlayer.Builder(appContext).build()
      val view =
        PlayerView(appContext).apply {
          layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
          )
          useController = false
          visibility = View.GONE
          this.player = player
        }
      player.addListener(
        object : Player.Listener {
          override fun onRenderedFirstFrame() {
            // The identity check ignores callbacks from an ExoPlayer that has since been replaced
            // or released.
            if (exoPlayer !== player) return
            eventFrameShown = true
            view.visibility = View.VISIBLE
            snapshotView.visibility = View.GONE
            errorText.visibility = View.GONE
            liveBadge.visibility = View.GONE
            notifyLiveState("live")
            // The freeze delay comes from EVENT_CLIP_AUTO_PLAY_MS; hlsAutoPlayMs only decides
            // whether a freeze is scheduled.
            if (hlsAutoPlayMs != null) {
              scheduleHlsAutoFreeze(player)
            }
          }

          override fun onPlayerError(error: PlaybackException) {
            if (exoPlayer !== player) return
            Log.e(TAG, "HLS playback failed", error)
            errorText.text = UNAVAILABLE_TEXT
            errorText.visibility = View.VISIBLE
            logKeepingSnapshot()
            notifyLiveState("failed")
          }
        }
      )
      player.setMediaItem(MediaItem.fromUri(playbackUrl))
      player.prepare()
      player.playWhenReady = true
      // The view is added and the fields are assigned after prepare, so the listener's identity
      // checks match this player.
      overlayContainer.addView(view)
      exoPlayer = player
      playerView = view
    } catch (e: Exception) {
      // A failure while building or preparing shows the unavailable text on the main thread and
      // reports "failed".
      Log.e(TAG, "ExoPlayer failed", e)
      mainHandler.post {
        errorText.text = UNAVAILABLE_TEXT
        logKeepingSnapshot()
        notifyLiveState("failed")
      }
    }
  }

  /**
   * Start a WHEP/WebRTC session rendered into a SurfaceViewRenderer.
   * One offer/answer per session.
   */
  fun startWhep(
    overlayContainer: FrameLayout,
    snapshotView: View,
    errorText: TextView,
    liveBadge: TextView,
    deviceId: String,
    accessToken: String,
    whepUrl: String,
    autoReturnMs: Long? = null,
    eventId: String? = null,
    cameraName: String? = null,
    eventType: String? = null,
    preserveExistingPlayback: Boolean = false,
    multiViewMode: Boolean = false,
    multiViewGeneration: Int = 0,
    multiViewSessionKind: String = "initial",
    eventTimeline: MotionCaptureTimeline? = null
  ) {
    // Auto-return event streams need a policy that holds the last frame.
    require(autoReturnMs == null || presentationPolicy.allowLastFrameHold)
    // The session mode is recorded first, because mark, traceRenewal and the failure path read
    // these fields.
    this.preserveExistingPlayback = preserveExistingPlayback
    this.multiViewMode = multiViewMode
    this.multiViewCameraId = if (multiViewMode) deviceId else null
    this.multiViewGeneration = if (multiViewMode) multiViewGeneration else 0
    this.multiViewSessionKind = if (multiViewMode) multiViewSessionKind else "initial"
    if (multiViewMode) {
      // Multi-view timing, ICE and connection states, byte counter and failure reason restart with
      // each attempt.
      multiViewSessionStartedAtMs = SystemClock.elapsedRealtime()
      multiViewIceState = "NEW"
      multiViewConnectionState = "NEW"
      multiViewLastBytesReceived = 0L
      multiViewFailureReason = null
    }
    val generationStartedAtMs = SystemClock.elapsedRealtime()

    // Logs replacement milestones with the time elapsed since startWhep.
    fun mark(stage: String) {
      // Logs only for full-screen replacement sessions. Unlisted stages such as "startWhepCalled"
      // map to null and are not logged.
      if (!fullScreenLiveView || !preserveExistingPlayback) return
      val label =
        when (stage) {
          "videoTrack" -> "LIVE_REPLACEMENT_VIDEO_TRACK"
          "firstActuallyRenderedFrame" -> "LIVE_REPLACEMENT_FIRST_RENDERED_FRAME"
          "firstDecodedFrame" -> "LIVE_REPLACEMENT_FIRST_DECODED_FRAME"
          "whepConnected" -> "LIVE_REPLACEMENT_WHEP_CONNECTED"
          else -> null
        }
      if (label != null) {
        Log.w(
          TAG,
          "$label newSessionId=$presentationSessionId elapsedMs=${SystemClock.elapsedRealtime() - generationStartedAtMs}"
        )
      }
    }

    // Cleared at once, so handoffFrom cannot treat a renderer from the earlier session as ready.
    presentationReady = false
    mark("startWhepCalled")
    // A replacement keeps the running stream on screen, so the connecting text is shown only for
    // fresh starts.
    if (!preserveExistingPlayback) {
      mainHandler.post {
        errorText.text = CONNECTING_TEXT
        errorText.visibility = View.VISIBLE
      }
    }
    eventFrameShown = false
    autoFreezeRunnable?.let { mainHandler.removeCallbacks(it) }
    autoFreezeRunnable = null
    // The previous recorder is released. A new one is created only for event streams, which are
    // the sessions that pass autoReturnMs.
    clipRecorder?.release()
    motionTimeline = eventTimeline
    eventTimeline?.mark("previewStart")
    if (autoReturnMs != null) {
      Log.w(TAG, "EVENT_WHEP_START")
    }
    clipRecorder =
      if (autoReturnMs != null) EventClipRecorder(mainHandler, timeline = eventTimeline) else null
    eventClipId = if (autoReturnMs != null) eventId else null
    eventClipDeviceId = if (autoReturnMs != null) deviceId else null
    eventCameraName = if (autoReturnMs != null) cameraName else null
    // Computed for every session, but used only when an event clip is archived.
    eventSnapshotTargetOffsetMs = snapshotTargetOffsetForEventType(eventType)
    // The new id is taken before the old worker is stopped, so the old worker fails both its
    // interrupt check and its id check.
    val sessionId = whepSessionId.incrementAndGet()
    videoHealthDiagnostics = null
    // Clears any earlier end, so hasEnded and the frame gates treat the new session as healthy.
    terminalFailureSessionId.set(-1)
    logMultiViewLifecycleStage(
      "WHEP_START",
      "camera=$deviceId generation=$multiViewGeneration player=$playerInstanceId session=$sessionId"
    )
    stopPreviousWhepWorker("restart")
    val thread =
      Thread {
        // Clears the interrupt flag at thread start, so only an interrupt sent later by
        // stopPreviousWhepWorker cancels this worker.
        Thread.interrupted()
        try {
          ensureWhepSessionActive(sessionId)
          // Stored so release can send the authorized DELETE once a session URL is known.
          whepAccessToken = accessToken
          initializeWebRtc()
          mark("webrtcEngineReady")
          // Full-screen replacements use the renewal renderer subclass, which can be seeded with
          // the old renderer's size.
          val renderer: SurfaceViewRenderer =
            if (fullScreenLiveView && preserveExistingPlayback) {
              LiveViewRenewalRenderer(appContext)
            } else {
              SurfaceViewRenderer(appContext)
            }
          val rendererId = System.identityHashCode(renderer)
          traceRenewal("RENDERER_CREATED", "renderer=$rendererId")
          // This state is shared between the render-thread frame listener and the main-thread
          // checks for this session only.
          val firstRenderedFrame = AtomicInteger(0)
          val stabilityGate = if (preserveExistingPlayback) MultiViewFrameStabilityGate() else null
          val decodedGeometry = AtomicReference<MultiViewDecodedGeometry?>(null)
          val surfaceRevision = AtomicInteger(0)
          var renderedFrameCount = 0
          var firstRenderedFrameAtMs = 0L
          val healthDiagnostics: VideoHealthDiagnostics? = null
          // The worker blocks until the main thread has created, initialised and attached the
          // renderer.
          val latch = CountDownLatch(1)
          mainHandler.post {
            // A plain live view wraps its content with aspect fit. Multi-view and event streams
            // fill the container with aspect fill, which may crop.
            val fitToContent = !multiViewMode && autoReturnMs == null
            renderer.layoutParams =
              FrameLayout.LayoutParams(
                if (fitToContent) FrameLayout.LayoutParams.WRAP_CONTENT else VIDEO_RENDERER_WIDTH,
                if (fitToContent) FrameLayout.LayoutParams.WRAP_CONTENT else VIDEO_RENDERER_HEIGHT
              ).apply {
                gravity = Gravity.CENTER
              }
            if (fitToContent) {
              videoScalingLabel = "SCALE_ASPECT_FIT"
              renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            } else {
              videoScalingLabel = "SCALE_ASPECT_FILL"
              renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            }
            renderer.setEnableHardwareScaler(VIDEO_RENDERER_HARDWARE_SCALER)
            renderer.setMirror(false)
            // A replacement renderer is visible at once so it can draw. A fresh one stays GONE
            // until its first valid frame.
            renderer.visibility = if (preserveExistingPlayback) View.VISIBLE else View.GONE
            // Every surface create, change or destroy bumps surfaceRevision, so a frame captured
            // before the change is not counted as stable.
            renderer.holder.addCallback(
              object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                  surfaceRevision.incrementAndGet()
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                  surfaceRevision.incrementAndGet()
                  traceRenewal("SURFACE_CHANGED", "renderer=$rendererId size=${width}x$height")
                  if (multiViewMode) {
                    logMultiViewLifecycleStage(
                      "SURFACE_CHANGED",
                      "camera=$deviceId generation=$multiViewGeneration renderer=$rendererId gate=${stabilityGate != null}"
                    )
                  }
                }

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                  surfaceRevision.incrementAndGet()
                }
              }
            )
            // A replacement renderer takes the place of the topmost existing one.
            val existingIndex: Int? =
              if (preserveExistingPlayback) {
                (overlayContainer.childCount - 1 downTo 0).firstOrNull {
                  overlayContainer.getChildAt(it) is SurfaceViewRenderer
                }
              } else {
                null
              }
            val existingRenderer =
              existingIndex?.let { overlayContainer.getChildAt(it) as SurfaceViewRenderer }
            // The renewal renderer starts from the old renderer's current width and height instead
            // of measuring from zero.
            if (renderer is LiveViewRenewalRenderer && existingRenderer != null) {
              renderer.seedMeasurement(existingRenderer.width, existingRenderer.height)
              traceRenewal(
                "INITIAL_GEOMETRY",
                "size=${existingRenderer.width}x${existingRenderer.height}"
              )
            }
            // Without a shared EGL context the renderer is not initialised and gets no frame
            // listeners, but it is still attached.
            val eglContext = eglBase?.eglBaseContext
            if (eglContext != null) {
              // Each resolution report stores its geometry with a revision one higher than the
              // last. The first report gets revision 1, and a later change to 1280x720 gets
              // revision 2.
              val onDecodedGeometry: ((Int, Int, Int) -> Unit)? =
                if (stabilityGate != null) {
                  { width: Int, height: Int, rotation: Int ->
                    val revision = (decodedGeometry.get()?.revision ?: 0) + 1
                    decodedGeometry.set(MultiViewDecodedGeometry(width, height, rotation, revision))
                  }
                } else {
                  null
                }
              renderer.init(
                eglContext,
                rendererDiagnostics(renderer, onResolutionChanged = onDecodedGeometry)
              )
              if (eventTimeline != null) {
                renderer.addFrameListener(
                  EglRenderer.FrameListener { eventTimeline.mark("firstRenderedFrame") },
                  0f
                )
              }
              // Only these modes wait for a checked rendered frame before showing the stream; in
              // other sessions this block adds no frame listener.
              if (multiViewMode || preserveExistingPlayback || fullScreenLiveView) {
                val listenerRef = AtomicReference<EglRenderer.FrameListener?>()
                val listener =
                  EglRenderer.FrameListener {
                    // compareAndSet makes only the first frame of this session count as first,
                    // even though the listener is re-armed many times.
                    val firstFrame = firstRenderedFrame.compareAndSet(0, 1)
                    if (firstFrame) {
                      mark("firstActuallyRenderedFrame")
                    }
                    // Geometry and surface revision are read on the render thread when the frame
                    // is drawn. The main thread compares them again later to catch a change in
                    // between.
                    val geometry = decodedGeometry.get()
                    val surfaceRevisionAtFrame = surfaceRevision.get()
                    mainHandler.post {
                      // Frames from a stale session, a renderer no longer current, or a session
                      // already ended are ignored.
                      if (
                        sessionId != whepSessionId.get() ||
                          surfaceViewRenderer !== renderer ||
                          terminalFailureSessionId.get() == sessionId
                      ) {
                        return@post
                      }
                      if (firstFrame) {
                        traceRenewal("FIRST_EGL_FRAME", "renderer=$rendererId")
                        firstRenderedFrameAtMs = SystemClock.elapsedRealtime()
                        logMultiViewLifecycleStage(
                          "FIRST_RENDERED_FRAME",
                          "camera=${multiViewCameraId ?: deviceId} generation=$multiViewGeneration player=$playerInstanceId renderer=$rendererId"
                        )
                      }
                      // With a gate, a frame is usable only if placement equals the old
                      // renderer's, layout is settled, the surface is valid, and no geometry or
                      // surface change happened since the frame. With no old renderer, sameBounds
                      // is false.
                      if (stabilityGate != null) {
                        renderedFrameCount++
                        val surfaceFrame = renderer.holder.surfaceFrame
                        val sameBounds =
                          existingRenderer != null &&
                            existingRenderer.parent === overlayContainer &&
                            renderer.parent === overlayContainer &&
                            renderer.left == existingRenderer.left &&
                            renderer.top == existingRenderer.top &&
                            renderer.right == existingRenderer.right &&
                            renderer.bottom == existingRenderer.bottom
                        val layoutSettled =
                          !renderer.isLayoutRequested &&
                            !overlayContainer.isLayoutRequested &&
                            (existingRenderer == null || !existingRenderer.isLayoutRequested)
                        val usable =
                          sameBounds &&
                            layoutSettled &&
                            renderer.holder.surface?.isValid == true &&
                            geometry == decodedGeometry.get() &&
                            surfaceRevisionAtFrame == surfaceRevision.get()
                        val renderGeometry =
                          geometry?.let {
                            MultiViewRenderGeometry(
                              it,
                              renderer.left,
                              renderer.top,
                              renderer.right,
                              renderer.bottom,
                              surfaceFrame.width(),
                              surfaceFrame.height(),
                              surfaceRevisionAtFrame
                            )
                          }
                        // The gate decides from the frame's geometry and usability whether enough
                        // stable frames have been seen to present.
                        val ready = stabilityGate.onRenderedFrame(renderGeometry, usable)
                        // Logs the first eight frames and the ready frame, so the log does not
                        // grow with every frame.
                        if (renderedFrameCount <= 8 || ready) {
                          traceRenewal(
                            "PRESENTATION_GATE",
                            "renderer=$rendererId ready=$ready stable=${stabilityGate.consecutiveFrames} usable=$usable geometry=$renderGeometry"
                          )
                        }
                        if (!ready) {
                          // Frame listeners fire once; re-arm until the gate is satisfied.
                          listenerRef.get()?.let { renderer.addFrameListener(it, 0f) }
                          return@post
                        }
                      }
                      if (!multiViewMode) {
                        Log.w(TAG, "LIVE_VIEW_REPLACEMENT_FIRST_VALID_FRAME stage=stable_rendered_frame")
                      }
                      // getAndSet(null) stops any further re-arming once the frame has been
                      // accepted.
                      listenerRef.getAndSet(null)?.let { renderer.removeFrameListener(it) }
                      // A full-screen replacement leaves the badge, error and snapshot views to
                      // the handoff. Other sessions reveal the renderer here.
                      if (!fullScreenLiveView || !preserveExistingPlayback) {
                        snapshotView.visibility = View.GONE
                        errorText.visibility = View.GONE
                        renderer.visibility = View.VISIBLE
                        liveBadge.visibility = if (showLiveBadge) View.VISIBLE else View.GONE
                        liveBadge.text = LIVE_BADGE_TEXT
                      }
                      presentationReady = true
                      traceRenewal("PRESENTATION_READY", "renderer=$rendererId")
                      if (fullScreenLiveView) {
                        logPresentationState("LIVE_VIDEO_GEOMETRY")
                      }
                      notifyLiveState("live")
                    }
                  }
                listenerRef.set(listener)
                renderer.addFrameListener(listener, 0f)
              }
            }
            healthDiagnostics?.attach(renderer)
            // Inserting at the old renderer's index places the new one just before it in the child
            // list; otherwise it goes on top.
            if (existingIndex != null) {
              overlayContainer.addView(renderer, existingIndex)
            } else {
              overlayContainer.addView(renderer)
            }
            // A renderer left by an earlier session of this player is released, not overwritten.
            surfaceViewRenderer?.let { it.release(); overlayContainer.removeView(it) }
            surfaceViewRenderer = renderer
            traceRenewal(
              "RENDERER_ATTACHED",
              "renderer=$rendererId index=${overlayContainer.indexOfChild(renderer)} host=${System.identityHashCode(overlayContainer)} visibility=${renderer.visibility}"
            )
            latch.countDown()
          }
          // If the main thread does not finish renderer setup within 2 seconds, the attempt fails
          // through the catch below.
          if (!latch.await(2, TimeUnit.SECONDS)) {
            throw IllegalStateException("SurfaceViewRenderer init timeout")
          }
          ensureWhepSessionActive(sessionId)
          mark("rendererReady")
          val peerConnection =
            createPeerConnection(
              renderer,
              snapshotView,
              liveBadge,
              errorText,
              sessionId,
              autoReturnMs,
              healthDiagnostics
            ) { stage ->
              mark(stage)
            }
              ?: throw IllegalStateException("PeerConnection unavailable")
          // A connection left by an earlier session of this player is closed, not overwritten.
          this.peerConnection?.let { it.close(); it.dispose() }
          this.peerConnection = peerConnection
          traceRenewal(
            "PEER_CREATED",
            "peer=${System.identityHashCode(peerConnection)} renderer=$rendererId"
          )
          // The capacity policy decides whether this session gets a microphone track and
          // send/receive audio transceiver.
          if (MultiViewCapacityPolicy.INSTANCE.shouldAttachAudio(multiViewMode)) {
            attachLocalAudio(peerConnection)
          }
          // Blocks until the local description is set and ICE gathering completes or times out.
          val offerSdp = createOffer(peerConnection, sessionId) { stage -> mark(stage) }
          ensureWhepSessionActive(sessionId)
          mark("offerCreatedAndIceGatherDone")
          // Example: base "B/" with device "42" gives
          // "B/v1/devices/42/media/streaming/whep/sessions"; trimEnd avoids a double slash.
          val sessionUrl = whepUrl.trimEnd('/') + "/v1/devices/" + deviceId + "/media/streaming/whep/sessions"
          eventTimeline?.mark("whepStart")
          mark("whepPostStart")
          traceRenewal("WHEP_REQUEST_START")
          val response = postWhepOffer(sessionUrl, accessToken, offerSdp)
          // The accepted session's URL is stored under the lock release takes it under. When a
          // release has already run, it found no URL, so the worker sends the DELETE itself.
          val accepted = response.statusCode in 200..299
          val stored =
            synchronized(this) {
              val current = accepted && sessionId == whepSessionId.get()
              if (current) whepSessionUrl = response.sessionUrl
              current
            }
          // An accepted session that went stale during the POST is deleted here, because release
          // found no URL to delete.
          if (accepted && !stored) response.sessionUrl?.let { deleteWhepSession(it, accessToken) }
          traceRenewal(
            "WHEP_RESPONSE",
            "status=${response.statusCode} sessionRef=${response.sessionUrl?.hashCode()}"
          )
          mark("whepPostEnd")
          ensureWhepSessionActive(sessionId)
          logMultiViewLifecycleStage(
            "WHEP_RESPONSE",
            "camera=$deviceId generation=$multiViewGeneration player=$playerInstanceId status=${response.statusCode}"
          )
          // A non-2xx status is logged above and then thrown, which sends this attempt into the
          // failure path.
          if (response.statusCode !in 200..299) {
            throw IllegalStateException("WHEP HTTP ${response.statusCode}")
          }
          setRemoteAnswer(peerConnection, response.sdpAnswer)
          mark("remoteDescriptionSet")
          ensureWhepSessionActive(sessionId)
          // Reads the negotiated audio directions to decide whether talk can send upstream.
          evaluateWhepTalkCapability(peerConnection)
        } catch (error: Throwable) {
          // Cancellations end the thread quietly; only real failures reach the UI.
          if (isWhepCancellation(error, sessionId)) {
            return@Thread
          }
          Log.e(TAG, "WHEP live failed", error)
          if (multiViewMode) {
            multiViewFailureReason = "${error.javaClass.simpleName}: ${error.message ?: "unknown"}"
            Log.e(
              TAG,
              "MULTIVIEW_WHEP_FAILED player=$playerInstanceId camera=${multiViewCameraId ?: deviceId} generation=$multiViewGeneration reason=$multiViewFailureReason"
            )
          }
          mainHandler.post {
            if (sessionId != whepSessionId.get()) return@post
            // With no renderer yet, errorText stands in as the view to hide.
            onLiveFailed(snapshotView, surfaceViewRenderer ?: errorText, errorText, liveBadge)
          }
        }
      }
    workerThread = thread
    thread.start()
  }

  private fun initializeWebRtc() {
    ensureSharedEngineInitialized(appContext, "doorbell")
  }

  private fun rendererDiagnostics(
    renderer: SurfaceViewRenderer,
    onFirstFrame: () -> Unit = {},
    onResolutionChanged: ((Int, Int, Int) -> Unit)? = null
  ): RendererCommon.RendererEvents =
    object : RendererCommon.RendererEvents {
      // The geometry log is posted because this callback does not arrive on the main thread.
      override fun onFirstFrameRendered() {
        onFirstFrame()
        mainHandler.post { logVideoGeometry(renderer, "first-frame") }
      }

      // Stored dimensions are in display orientation. For example, 1280x720 at rotation 90 is
      // stored as 720x1280, while the callback receives the raw 1280, 720 and 90.
      override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        val rotated = rotation % 180 != 0
        lastDecodedFrameWidth = if (rotated) videoHeight else videoWidth
        lastDecodedFrameHeight = if (rotated) videoWidth else videoHeight
        onResolutionChanged?.invoke(videoWidth, videoHeight, rotation)
      }
    }

  private fun createPeerConnection(
    renderer: SurfaceViewRenderer,
    snapshotView: View,
    liveBadge: TextView,
    errorText: TextView,
    sessionId: Int = 0,
    autoReturnMs: Long? = null,
    healthDiagnostics: VideoHealthDiagnostics? = null,
    onStage: (String) -> Unit = {}
  ): PeerConnection? {
    // The timeline startWhep stored is passed to the observer for event milestones.
    val timeline = motionTimeline
    // Without a built engine there is no factory; the null return makes the worker throw
    // "PeerConnection unavailable".
    val factory = peerConnectionFactory ?: return null
    val firstDecodedFrame = AtomicInteger(0)
    // One public STUN server is used for server-reflexive candidates.
    val iceServers =
      listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
      )
    val rtcConfig = PeerConnection.RTCConfiguration(iceServers)
    // Unified plan is needed for the addTransceiver calls used here and in attachLocalAudio.
    rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
    val peerConnection =
      factory.createPeerConnection(
        rtcConfig,
        PeerConnectionObserver(
          this, sessionId, healthDiagnostics, autoReturnMs, snapshotView, renderer, errorText,
          liveBadge, onStage, AtomicInteger(0), timeline, firstDecodedFrame
        )
      )
        ?: return null
    // Video is receive-only. Audio gets its own send/receive transceiver in attachLocalAudio, and
    // OfferToReceiveAudio also asks for remote audio.
    peerConnection.addTransceiver(
      MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
      RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
    )
    return peerConnection
  }

  internal fun onPeerConnectionClosedWhileTalking(reason: String) {
    if (!talking) return
    Log.e(TALK_TAG, "PeerConnection closed while talking")
    Log.e(TALK_TAG, "reason=$reason")
  }

  /**
   * Live views end (when [endLiveView] is set); event streams freeze on their last
   * frame once a frame has been shown.
   */
  internal fun onWhepConnectionEnded(
    sessionId: Int,
    autoReturnMs: Long?,
    reason: String,
    snapshotView: View? = null,
    videoView: View? = null,
    errorText: TextView? = null,
    liveBadge: TextView? = null,
    endLiveView: Boolean = false
  ) {
    // Live streams have no autoReturnMs. They end only when endLiveView is set and all four views
    // are given; otherwise the event is ignored.
    if (autoReturnMs == null) {
      if (
        endLiveView &&
          snapshotView != null &&
          videoView != null &&
          errorText != null &&
          liveBadge != null
      ) {
        endStaleLiveView(sessionId, reason, snapshotView, videoView, errorText, liveBadge)
      }
      return
    }
    // Event streams freeze only if a frame was shown; before that, the end has no effect here.
    if (eventFrameShown) {
      freezeWhepOnLastFrame(sessionId, reason)
    }
  }

  /** Shows the failure state for the current session. */
  internal fun onLiveFailed(
    snapshotView: View,
    videoView: View,
    errorText: TextView,
    liveBadge: TextView
  ) {
    // Without last-frame hold, the failure is recorded as this session's end unless an end is
    // already set.
    if (!presentationPolicy.allowLastFrameHold) {
      terminalFailureSessionId.compareAndSet(-1, whepSessionId.get())
    }
    // A replacement only hides its own video view, so the stream it was meant to replace stays on
    // screen.
    if (preserveExistingPlayback) {
      videoView.visibility = View.INVISIBLE
      notifyLiveState("failed")
      return
    }
    // The snapshot comes back only under a policy that holds frames; otherwise the area is left to
    // the error text.
    snapshotView.visibility = if (presentationPolicy.allowLastFrameHold) View.VISIBLE else View.GONE
    videoView.visibility = View.INVISIBLE
    errorText.text = UNAVAILABLE_TEXT
    errorText.visibility = View.VISIBLE
    liveBadge.visibility = View.GONE
    logKeepingSnapshot()
    notifyLiveState("failed")
  }

  private fun createOffer(
    pc: PeerConnection,
    sessionId: Int,
    onLocalDescriptionSet: (String) -> Unit = {}
  ): String {
    // The latch is released by a successful setLocalDescription or by either failure, with the
    // error kept in errorRef.
    val latch = CountDownLatch(1)
    val errorRef = AtomicReference<Exception?>()
    val constraints = MediaConstraints()
    constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
    constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
    pc.createOffer(
      object : SdpObserver {
        // setLocalDescription is chained inside the create callback, so the latch waits for both
        // steps.
        override fun onCreateSuccess(desc: SessionDescription?) {
          pc.setLocalDescription(
            object : SdpObserver {
              override fun onCreateSuccess(desc: SessionDescription?) {}

              override fun onSetSuccess() {
                latch.countDown()
              }

              override fun onCreateFailure(error: String?) {}

              override fun onSetFailure(error: String?) {
                errorRef.set(IllegalStateException("setLocalDescription failed: $error"))
                latch.countDown()
              }
            },
            desc
          )
        }

        override fun onSetSuccess() {}

        override fun onCreateFailure(error: String?) {
          errorRef.set(IllegalStateException("createOffer failed: $error"))
          latch.countDown()
        }

        override fun onSetFailure(error: String?) {}
      },
      constraints
    )
    // Waits up to 10 seconds; a timeout throws because the stage name starts with "createOffer".
    awaitWhepLatch(latch, 10_000, sessionId, "createOffer/setLocalDescription")
    errorRef.get()?.let { throw it }
    ensureWhepSessionActive(sessionId)
    onLocalDescriptionSet("localDescriptionSet")
    waitForIceGatheringComplete(pc, sessionId)
    // The local description is read after gathering, so the offer carries every candidate found so
    // far.
    return pc.localDescription?.description ?: error("SDP offer unavailable")
  }

  /** Waits until a latch is released; only the offer stage fails on timeout. */
  private fun awaitWhepLatch(latch: CountDownLatch, timeoutMs: Long, sessionId: Int, stage: String) {
    // An interrupt while waiting is turned into a cancellation, and the interrupt flag is restored
    // for isWhepCancellation.
    val completed =
      try {
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
      } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        throw WhepCancelledException()
      }
    ensureWhepSessionActive(sessionId)
    // Only offer-stage timeouts fail. An ICE gathering timeout returns normally so the offer goes
    // out with partial candidates.
    if (!completed && stage.startsWith("createOffer")) {
      throw IllegalStateException("$stage timeout")
    }
  }

  private fun ensureWhepSessionActive(sessionId: Int) {
    if (Thread.currentThread().isInterrupted || sessionId != whepSessionId.get()) {
      throw WhepCancelledException()
    }
  }

  /**
   * A stale id, a cancellation or interrupt anywhere in the cause chain, or an interrupted thread
   * all count as cancellation.
   */
  private fun isWhepCancellation(error: Throwable, sessionId: Int): Boolean {
    if (sessionId != whepSessionId.get()) return true
    var cause: Throwable? = error
    while (cause != null) {
      if (cause is WhepCancelledException || cause is InterruptedException) return true
      cause = cause.cause
    }
    return Thread.currentThread().isInterrupted
  }

  internal fun signalIceGatheringComplete() {
    iceGatherCompleteLatch.get()?.countDown()
  }

  /**
   * The WHEP offer is posted with the candidates gathered so far; waits for gathering
   * to complete for at most [ICE_GATHER_TIMEOUT_MS].
   */
  private fun waitForIceGatheringComplete(pc: PeerConnection, sessionId: Int) {
    // If gathering is already complete, no latch is published and no wait happens.
    if (pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
      return
    }
    val latch = CountDownLatch(1)
    iceGatherCompleteLatch.set(latch)
    // A second check after publishing the latch catches gathering that finished between the first
    // check and the set.
    if (pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
      latch.countDown()
    }
    try {
      awaitWhepLatch(latch, ICE_GATHER_TIMEOUT_MS, sessionId, "ICE gathering")
    } finally {
      // The slot is cleared only if it still holds this latch, so a latch published later by
      // another wait is left in place.
      while (
        !iceGatherCompleteLatch.compareAndSet(latch, null) &&
          iceGatherCompleteLatch.get() === latch
      ) { }
    }
    ensureWhepSessionActive(sessionId)
    if (pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
      return
    }
    Log.w(
      TALK_TAG,
      "ICE gathering timeout after ${ICE_GATHER_TIMEOUT_MS}ms; proceeding with candidates gathered so far (state=${pc.iceGatheringState()})"
    )
    // After a timeout, the offer is still posted; the logs record the gathering state at that
    // time.
    if (multiViewMode) {
      Log.w(
        TAG,
        "MULTIVIEW_ICE_GATHER_TIMER_FIRED player=$playerInstanceId camera=${multiViewCameraId ?: "unknown"} generation=$multiViewGeneration timeoutMs=$ICE_GATHER_TIMEOUT_MS state=${pc.iceGatheringState()}"
      )
    }
  }

  private fun stopPreviousWhepWorker(reason: String) {
    // Counting down the pending ICE latch wakes a blocked worker, which then sees its interrupt or
    // stale id.
    iceGatherCompleteLatch.getAndSet(null)?.countDown()
    val previous = workerThread
    workerThread = null
    // The current thread is not interrupted, which covers the case where this runs on the worker
    // itself.
    if (previous != null && previous !== Thread.currentThread()) {
      previous.interrupt()
    }
  }

  private fun attachLocalAudio(pc: PeerConnection) {
    val factory = peerConnectionFactory ?: return
    try {
      // The track and source of an earlier session of this player are disposed, not overwritten.
      localAudioTrack?.dispose()
      audioSource?.dispose()
      // A new source and track are created for each session. The track starts disabled, so no
      // audio is sent until setTalking turns it on.
      val audioSrc = factory.createAudioSource(MediaConstraints())
      val track = factory.createAudioTrack(AUDIO_TRACK_ID, audioSrc)
      track.setEnabled(false)
      audioSource = audioSrc
      localAudioTrack = track
      // The track is added on a SEND_RECV transceiver. Its sender is what setTalking checks before
      // allowing talk.
      val transceiver =
        pc.addTransceiver(
          track,
          RtpTransceiver.RtpTransceiverInit(
            RtpTransceiver.RtpTransceiverDirection.SEND_RECV
          )
        )
      audioTransceiver = transceiver
      audioSender = transceiver?.sender
      if (audioSender == null) {
        Log.e(TALK_TAG, "Failed to attach audio sender")
        Log.e(TALK_TAG, "reason=transceiver sender was null")
        return
      }
      audioSender?.track()
    } catch (e: Exception) {
      // Failures are logged only; the session continues without talk.
      Log.e(TALK_TAG, "Failed to create microphone track")
      Log.e(TALK_TAG, "reason=${e.message ?: e.javaClass.simpleName}")
    }
  }

  private fun applyCommunicationAudioMode() {
    val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // The mode saved here is what restoreAudioMode puts back. While talking, the saved mode stays.
    if (!talking) previousAudioMode = audioManager.mode
    try {
      // Communication mode with the speakerphone on suits the echo-cancelled talk path; failures
      // are logged and talk continues.
      audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
      audioManager.isSpeakerphoneOn = true
    } catch (e: Exception) {
      Log.w(TALK_TAG, "Audio mode apply failed", e)
    }
  }

  private fun restoreAudioMode() {
    val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    try {
      // Puts back the saved mode and turns the speakerphone off. Errors are ignored.
      audioManager.mode = previousAudioMode
      audioManager.isSpeakerphoneOn = false
    } catch (e: Exception) {
    }
  }

  private fun ensureAudioTransceiverSendRecv() {
    val transceiver = audioTransceiver ?: return
    try {
      // setDirection is called only when the direction differs.
      if (transceiver.direction != RtpTransceiver.RtpTransceiverDirection.SEND_RECV) {
        transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
      }
    } catch (e: Exception) {
      Log.w(TALK_TAG, "Unable to set transceiver direction", e)
    }
  }

  private fun setMicrophoneSendEnabled(enabled: Boolean) {
    localAudioTrack?.setEnabled(enabled)
    localAudioTrack?.enabled()
  }

  private fun stopTalkInternal() {
    val wasTalking = talking
    stopTalkStatsLoop()
    setMicrophoneSendEnabled(false)
    talking = false
    activeMicStatusLabel = null
    // Only a player that talked restores the audio mode; another player may be talking.
    if (wasTalking) {
      restoreAudioMode()
      logTalkStopped()
    }
  }

  private fun setRemoteAnswer(
    pc: PeerConnection,
    sdpAnswer: String
  ) {
    val latch = CountDownLatch(1)
    val errorRef = AtomicReference<Exception?>()
    pc.setRemoteDescription(
      object : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) {}

        override fun onSetSuccess() {
          latch.countDown()
        }

        override fun onCreateFailure(error: String?) {}

        override fun onSetFailure(error: String?) {
          errorRef.set(IllegalStateException("setRemoteDescription failed: $error"))
          latch.countDown()
        }
      },
      SessionDescription(SessionDescription.Type.ANSWER, sdpAnswer)
    )
    // The remote description gets 8 seconds. A timeout or set failure throws, and an interrupt
    // becomes a cancellation.
    val completed =
      try {
        latch.await(8, TimeUnit.SECONDS)
      } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        throw WhepCancelledException()
      }
    if (!completed) {
      throw IllegalStateException("setRemoteDescription timeout")
    }
    errorRef.get()?.let { throw it }
  }

  /**
   * True once the current session has ended. For example, an end recorded for session 5 stops
   * counting when release moves the id to 6 or startWhep resets it.
   */
  fun hasEnded(): Boolean =
    terminalFailureSessionId.get() == whepSessionId.get()

  /**
   * A WHEP recorder decides from its own clip; an HLS clip is replayable once it has shown a
   * frame.
   */
  fun hasReplayableClip(): Boolean {
    if (!presentationPolicy.allowLastFrameHold) return false
    val rec = clipRecorder
    if (rec != null) return rec.hasClip()
    return exoPlayer != null && eventFrameShown
  }

  private fun deleteWhepSession(sessionUrl: String, accessToken: String) {
    try {
      // Checks the scheme before the bearer token is attached.
      requireHttps(sessionUrl)
      val conn = (URL(sessionUrl).openConnection() as HttpURLConnection)
      conn.requestMethod = "DELETE"
      conn.connectTimeout = 5_000
      conn.readTimeout = 5_000
      conn.setRequestProperty("Authorization", "Bearer $accessToken")
      // Reading responseCode is what sends the DELETE; any error is logged and not rethrown.
      conn.responseCode
      conn.disconnect()
    } catch (e: Exception) {
      Log.w(TAG, "WHEP session close failed", e)
    }
  }

  private fun postWhepOffer(
    url: String,
    accessToken: String,
    sdpOffer: String
  ): WhepResponse {
    requireHttps(url)
    val conn = (URL(url).openConnection() as HttpURLConnection)
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.connectTimeout = 10_000
    conn.readTimeout = 15_000
    conn.setRequestProperty("Authorization", "Bearer $accessToken")
    conn.setRequestProperty("Content-Type", "application/sdp")
    conn.setRequestProperty("Accept", "application/sdp")
    // The writer is closed before the status is read, which completes the request body.
    OutputStreamWriter(conn.outputStream).use { it.write(sdpOffer) }
    val code = conn.responseCode
    val stream =
      if (code in 200..299) conn.inputStream else conn.errorStream
    val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    // The Location header is kept exactly as received and later used as the DELETE target.
    val location = conn.getHeaderField("Location")
    conn.disconnect()
    return WhepResponse(code, location, body)
  }

  private fun requireHttps(url: String) {
    // A non-HTTPS URL throws IllegalArgumentException. From postWhepOffer that fails the session;
    // in deleteWhepSession it is caught and logged.
    val protocol = URL(url).protocol
    require(protocol.equals("https", ignoreCase = true)) {
      "Refusing to send Ring access token over non-HTTPS URL"
    }
  }

  /**
   * The first talk sample comes after 5 seconds. The loop ends itself once talking turns false.
   */
  private fun startTalkStatsLoop() {
    stopTalkStatsLoop()
    lastTalkBytesSent = 0L
    lastTalkStatsAtMs = 0L
    val runnable =
      object : Runnable {
        override fun run() {
          if (!talking) return
          logTalkRtpStats()
          mainHandler.postDelayed(this, TALK_STATS_INTERVAL_MS)
        }
      }
    talkStatsRunnable = runnable
    mainHandler.postDelayed(runnable, TALK_STATS_INTERVAL_MS)
  }

  private fun stopTalkStatsLoop() {
    talkStatsRunnable?.let { mainHandler.removeCallbacks(it) }
    talkStatsRunnable = null
  }

  internal fun startVideoStatsLoop() {
    stopVideoStatsLoop()
    lastVideoBytesReceived = 0L
    lastVideoStatsAtMs = 0L
    lastVideoFramesDecoded = 0L
    val runnable =
      object : Runnable {
        override fun run() {
          // The loop stops when the peer connection is cleared by release or by a freeze.
          if (peerConnection == null) return
          logVideoRtpStats()
          mainHandler.postDelayed(this, VIDEO_STATS_INTERVAL_MS)
        }
      }
    videoStatsRunnable = runnable
    mainHandler.postDelayed(runnable, VIDEO_STATS_INTERVAL_MS)
  }

  private fun stopVideoStatsLoop() {
    videoStatsRunnable?.let { mainHandler.removeCallbacks(it) }
    videoStatsRunnable = null
  }

  /**
   * Unlike the other loops, the first audio sample runs at once. Later samples stop once the
   * session id changes or the connection is gone.
   */
  internal fun startAudioStatsLoop(sessionId: Int) {
    stopAudioStatsLoop()
    val runnable =
      object : Runnable {
        override fun run() {
          if (sessionId != whepSessionId.get() || peerConnection == null) return
          logAudioRtpStats(sessionId)
          mainHandler.postDelayed(this, AUDIO_STATS_INTERVAL_MS)
        }
      }
    audioStatsRunnable = runnable
    runnable.run()
  }

  private fun stopAudioStatsLoop() {
    audioStatsRunnable?.let { mainHandler.removeCallbacks(it) }
    audioStatsRunnable = null
    audioFirstPacketLogged = false
  }

  /** Ends the live view when no video frame has arrived for [VIDEO_STALL_TIMEOUT_MS]. */
  internal fun startVideoStallWatchdog(
    sessionId: Int,
    snapshotView: View,
    videoView: View,
    errorText: TextView,
    liveBadge: TextView
  ) {
    // A lastVideoFrameAtMs of 0 means no frame yet, and that does not count as a stall. Example: a
    // frame at 10,000 ms and a check at 17,000 ms gives 7,000 ms, which ends the view.
    stopVideoStallWatchdog()
    val runnable =
      object : Runnable {
        override fun run() {
          if (sessionId != whepSessionId.get() || videoStallRunnable !== this) return
          val lastFrameAtMs = lastVideoFrameAtMs
          if (
            lastFrameAtMs != 0L &&
              SystemClock.elapsedRealtime() - lastFrameAtMs >= VIDEO_STALL_TIMEOUT_MS
          ) {
            endStaleLiveView(
              sessionId,
              "no video frames for ${VIDEO_STALL_TIMEOUT_MS}ms",
              snapshotView,
              videoView,
              errorText,
              liveBadge
            )
            return
          }
          mainHandler.postDelayed(this, VIDEO_STALL_CHECK_INTERVAL_MS)
        }
      }
    videoStallRunnable = runnable
    mainHandler.postDelayed(runnable, VIDEO_STALL_CHECK_INTERVAL_MS)
  }

  private fun stopVideoStallWatchdog() {
    videoStallRunnable?.let { mainHandler.removeCallbacks(it) }
    videoStallRunnable = null
  }

  /**
   * Returns the first direction attribute in the first audio section. For example, "m=audio" then
   * "a=recvonly" gives "recvonly". An audio section with none gives "present-no-direction-attr",
   * and no audio section gives "missing".
   */
  private fun audioDirectionFromSdp(sdp: String?): String {
    if (sdp == null || sdp.isBlank()) return "unavailable"
    var inAudioSection = false
    var sawAudioSection = false
    for (rawLine in sdp.lineSequence()) {
      val line = rawLine.trim()
      if (line.startsWith("m=audio")) {
        sawAudioSection = true
        inAudioSection = true
        continue
      }
      if (line.startsWith("m=")) {
        // The next m= line ends the audio section, so attributes of later media sections are
        // ignored.
        if (inAudioSection) break
        continue
      }
      if (inAudioSection && line == "a=sendrecv") return "sendrecv"
      if (inAudioSection && line == "a=sendonly") return "sendonly"
      if (inAudioSection && line == "a=recvonly") return "recvonly"
      if (inAudioSection && line == "a=inactive") return "inactive"
    }
    return if (sawAudioSection) "present-no-direction-attr" else "missing"
  }

  /**
   * Collects the audio m-line plus the direction and mid attributes of the first audio section.
   */
  private fun logSdpAudioSection(label: String, sdp: String?) {
    if (sdp == null || sdp.isBlank()) return
    val audioLines = ArrayList<String>()
    var inAudioSection = false
    for (rawLine in sdp.lineSequence()) {
      val line = rawLine.trim()
      if (line.startsWith("m=audio")) {
        audioLines.add(line)
        inAudioSection = true
        continue
      }
      if (line.startsWith("m=") && inAudioSection) break
      if (
        inAudioSection &&
          (line.startsWith("a=send") ||
            line.startsWith("a=recv") ||
            line.startsWith("a=inactive") ||
            line.startsWith("a=mid"))
      ) {
        audioLines.add(line)
      }
    }
    if (audioLines.isEmpty()) return
    audioLines.joinToString(" | ")
  }

  /**
   * Records local and remote audio directions after the answer. Upstream is accepted when the
   * remote side will receive audio.
   */
  private fun evaluateWhepTalkCapability(pc: PeerConnection) {
    val local = audioDirectionFromSdp(pc.localDescription?.description)
    val remote = audioDirectionFromSdp(pc.remoteDescription?.description)
    whepLocalAudioDirection = local
    whepRemoteAudioDirection = remote
    whepUpstreamAudioAccepted = remote == "recvonly" || remote == "sendrecv"
    audioSender?.track()
    logSdpAudioSection("Local", pc.localDescription?.description)
    logSdpAudioSection("Remote", pc.remoteDescription?.description)
    logTalkCapabilityVerdict("after-answer", null, null)
  }

  private fun diagnoseOutboundAudioPath(pc: PeerConnection) {
    when (audioDirectionFromSdp(pc.remoteDescription?.description)) {
      "sendonly" ->
        Log.w(
          TALK_TAG,
          "Remote SDP is sendonly \u2014 Ring is not accepting mic audio on this session; RTP packets sent will stay 0"
        )
      "inactive" ->
        Log.w(TALK_TAG, "Remote SDP audio is inactive \u2014 outbound mic path blocked")
      "missing" ->
        Log.w(TALK_TAG, "Remote SDP has no audio m-line \u2014 outbound mic path unavailable")
    }
  }

  /** Logs why no RTP audio leaves the device while talking. */
  private fun diagnoseZeroRtpPackets(audioPacketsSent: Long, bytesSent: Long) {
    // Re-reads both descriptions and refreshes the stored directions, so the verdict below uses
    // the current negotiation.
    val pc = peerConnection
    val senderTrack = audioSender?.track()
    val local = audioDirectionFromSdp(pc?.localDescription?.description)
    val remote = audioDirectionFromSdp(pc?.remoteDescription?.description)
    val transceiverDirection = audioTransceiver?.direction?.toString() ?: "null"
    whepLocalAudioDirection = local
    whepRemoteAudioDirection = remote
    whepUpstreamAudioAccepted = remote == "recvonly" || remote == "sendrecv"
    Log.w(TALK_TAG, "RTP packets sent remain zero while talking")
    Log.w(TALK_TAG, "Audio packets sent=$audioPacketsSent")
    Log.w(TALK_TAG, "Bytes sent=$bytesSent")
    Log.w(TALK_TAG, "Audio transceiver direction=$transceiverDirection")
    Log.w(TALK_TAG, "Track enabled=${localAudioTrack?.enabled()}")
    Log.w(TALK_TAG, "Sender track null=${senderTrack == null}")
    Log.w(TALK_TAG, "Local SDP audio direction=$local")
    Log.w(TALK_TAG, "Remote SDP audio direction=$remote")
    // Causes are tested in order: remote refusal, missing sender track, disabled track, blocking
    // transceiver direction, local SDP, and finally ICE or connection state.
    val rootCause =
      when {
        !whepUpstreamAudioAccepted ->
          "Current Ring WHEP session does not support upstream audio (remote SDP audio=$remote)"
        senderTrack == null ->
          "RTP audio is NOT being transmitted \u2014 sender.track() is null (microphone track not attached to PeerConnection sender)"
        localAudioTrack?.enabled() != true || !senderTrack.enabled() ->
          "RTP audio is NOT being transmitted \u2014 audio track is disabled"
        transceiverDirection.contains("RECV_ONLY") || transceiverDirection.contains("INACTIVE") ->
          "RTP audio is NOT being transmitted \u2014 transceiver direction=$transceiverDirection blocks outbound audio"
        local == "recvonly" || local == "inactive" || local == "missing" ->
          "RTP audio is NOT being transmitted \u2014 local SDP audio=$local (offer does not advertise send capability)"
        else ->
          "RTP audio is NOT being transmitted \u2014 SDP allows send ($local/$remote) but packets/bytes remain 0 (ICE=${pc?.iceConnectionState()} PC=${pc?.connectionState()})"
      }
    Log.w(TALK_TAG, "Root cause: $rootCause")
    logTalkCapabilityVerdict("rtp-zero", audioPacketsSent, bytesSent)
  }

  private fun logTalkCapabilityVerdict(
    phase: String,
    audioPacketsSent: Long?,
    bytesSent: Long?
  ) {
    // When the remote side refuses upstream audio, verdict B is logged. Verdict A is logged only
    // when upstream is allowed yet nothing has been sent.
    if (!whepUpstreamAudioAccepted) {
      Log.w(TALK_TAG, "Current Ring WHEP session does not support upstream audio.")
      Log.w(
        TALK_TAG,
        "Verdict=B Ring Partner API / WHEP session limitation (remote SDP audio=$whepRemoteAudioDirection; upstream requires remote recvonly or sendrecv)"
      )
      return
    }
    if (audioPacketsSent == 0L && (bytesSent ?: 0L) == 0L) {
      Log.w(
        TALK_TAG,
        "Verdict=A DoorPop implementation \u2014 remote SDP allows upstream ($whepRemoteAudioDirection) but RTP audio packets sent remain 0"
      )
    }
  }

  private fun logTalkStopped() {}

  private fun logTalkStarted(
    pc: PeerConnection,
    sender: RtpSender,
    audioTrack: AudioTrack
  ) {
    sender.track()?.enabled()
    sender.id()
    audioTrack.id()
    audioTrack.enabled()
    try {
      pc.connectionState()
    } catch (_: Throwable) {}
    diagnoseOutboundAudioPath(pc)
    logTalkCapabilityVerdict("talk-start-detail", null, null)
  }

  /**
   * Stats members may be numbers or strings; anything else gives null, so the previous value is
   * kept.
   */
  private fun memberAsDouble(value: Any?): Double? =
    when (value) {
      is Number -> value.toDouble()
      is String -> value.toDoubleOrNull()
      else -> null
    }

  private fun memberAsLong(value: Any?): Long? =
    when (value) {
      is Number -> value.toLong()
      is String -> value.toLongOrNull()
      else -> null
    }

  private fun emitAudioStatsFromReport(report: RTCStatsReport, sessionId: Int) {
    var packetsReceived: Long? = null
    var jitterBufferDelay: Double? = null
    var jitterBufferEmittedCount: Long? = null

    // Only inbound audio RTP entries count. If several match, the last one read sets the values.
    for (stat in report.statsMap.values) {
      if (stat.type != "inbound-rtp") continue
      val members = stat.members
      val kind = members["kind"]?.toString() ?: members["mediaType"]?.toString()
      if (kind != "audio") continue
      memberAsLong(members["packetsReceived"])?.let { packetsReceived = it }
      memberAsDouble(members["jitterBufferDelay"])?.let { jitterBufferDelay = it }
      memberAsLong(members["jitterBufferEmittedCount"])?.let { jitterBufferEmittedCount = it }
    }
    if (!audioFirstPacketLogged && (packetsReceived ?: 0L) > 0L) {
      audioFirstPacketLogged = true
    }
  }

  private fun emitTalkStatsFromReport(report: RTCStatsReport) {
    var audioPacketsSent: Long? = null
    var bytesSent: Long? = null
    var packetsLost: Long? = null
    var rtt: Double? = null
    for (stat in report.statsMap.values) {
      val type = stat.type
      val members = stat.members
      // Outbound entries give packets and bytes sent; remote-inbound entries give loss and
      // round-trip time.
      if (type != "outbound-rtp" && type != "remote-inbound-rtp") continue
      if (
        members["kind"]?.toString() != "audio" &&
          members["mediaType"]?.toString() != "audio"
      ) {
        continue
      }
      if (type == "outbound-rtp") {
        memberAsLong(members["packetsSent"])?.let { audioPacketsSent = it }
        memberAsLong(members["bytesSent"])?.let { bytesSent = it }
      } else {
        memberAsLong(members["packetsLost"])?.let { packetsLost = it }
        memberAsDouble(members["roundTripTime"])?.let { rtt = it }
      }
    }

    // No outbound audio entry is treated as zero packets and zero bytes for the diagnosis.
    if (audioPacketsSent == null && bytesSent == null) {
      Log.w(TALK_TAG, "Audio sender statistics unavailable (no outbound-rtp audio)")
      diagnoseZeroRtpPackets(0L, 0L)
      return
    }

    val nowMs = System.currentTimeMillis()
    val currentBytes = bytesSent
    if (currentBytes != null) {
      // Rolling bitrate estimate (bits per second) since the previous sample.
      if (lastTalkStatsAtMs > 0L && nowMs > lastTalkStatsAtMs) {
        val deltaBytes = (currentBytes - lastTalkBytesSent).coerceAtLeast(0L)
        val deltaSec = (nowMs - lastTalkStatsAtMs) / 1000.0
        val estimatedBitsPerSecond = if (deltaSec > 0.0) deltaBytes * 8.0 / deltaSec else 0.0
      }
      lastTalkBytesSent = currentBytes
      lastTalkStatsAtMs = nowMs
    }

    val pkts = audioPacketsSent ?: 0L
    val bytes = bytesSent ?: 0L
    // Zero packets and zero bytes run the diagnosis; any traffic logs the capability verdict.
    if (pkts == 0L && bytes == 0L) {
      diagnoseZeroRtpPackets(pkts, bytes)
      return
    }
    logTalkCapabilityVerdict("rtp-stats", pkts, bytes)
  }

  private fun emitVideoStatsFromReport(report: RTCStatsReport) {
    var bytesReceived: Long? = null
    var framesPerSecond: Double? = null
    var framesDecoded: Long? = null
    var framesDropped: Long? = null
    var freezeCount: Long? = null
    var codecId: String? = null

    for (stat in report.statsMap.values) {
      val members = stat.members
      if (stat.type != "inbound-rtp") continue
      val kind = members["kind"]?.toString() ?: members["mediaType"]?.toString()
      if (kind != "video") continue
      (members["framesPerSecond"] as? Number)?.let { framesPerSecond = it.toDouble() }
      memberAsLong(members["bytesReceived"])?.let { bytesReceived = it }
      memberAsLong(members["framesDecoded"])?.let { framesDecoded = it }
      memberAsLong(members["framesDropped"])?.let { framesDropped = it }
      memberAsLong(members["freezeCount"])?.let { freezeCount = it }
      members["codecId"]?.toString()?.let { codecId = it }
    }

    codecId?.let { report.statsMap[it]?.members?.get("mimeType")?.toString() }

    val nowMs = SystemClock.elapsedRealtime()
    var computedFps = -1.0
    val bytes = bytesReceived
    // Fallback frame rate from framesDecoded. Example: 150 more frames over 5,000 ms gives 30 fps.
    // The first sample after a loop start has no baseline and gives -1.
    if (bytes != null && lastVideoStatsAtMs != 0L) {
      val deltaMs = nowMs - lastVideoStatsAtMs
      if (deltaMs > 0L) {
        val decoded = framesDecoded
        computedFps =
          if (decoded != null) (decoded - lastVideoFramesDecoded) * 1000.0 / deltaMs else -1.0
      }
    }
    if (bytes != null) {
      lastVideoBytesReceived = bytes
      lastVideoStatsAtMs = nowMs
      if (multiViewMode) {
        multiViewLastBytesReceived = bytes
      }
    }
    framesDecoded?.let { decoded ->
      lastVideoFramesDecoded = decoded
    }

    // The reported rate is preferred, then the computed one. Missing values are sent as -1 for
    // rate and decoded frames and as 0 for dropped frames and freezes.
    performanceListener?.invoke(
      framesPerSecond ?: if (computedFps >= 0.0) computedFps else -1.0,
      framesDecoded ?: -1L,
      framesDropped ?: 0L,
      freezeCount ?: 0L
    )
  }

  internal fun logVideoGeometry(renderer: SurfaceViewRenderer, label: String) {
    val parent = renderer.parent as? View
    renderer.getLocationOnScreen(IntArray(2))
    val parentLocation = IntArray(2)
    parent?.getLocationOnScreen(parentLocation)
    val surfaceFrame = renderer.holder?.surfaceFrame
    logExpectedDestinationRect(renderer)
  }

  /** Computes where an aspect-fit frame would land inside the renderer. */
  private fun logExpectedDestinationRect(renderer: SurfaceViewRenderer) {
    val viewWidth = renderer.width
    val viewHeight = renderer.height
    val frameWidth = lastDecodedFrameWidth
    val frameHeight = lastDecodedFrameHeight
    // Nothing is computed until both the view and the decoded frame have positive sizes.
    if (viewWidth <= 0 || viewHeight <= 0 || frameWidth <= 0 || frameHeight <= 0) return
    val viewAspect = viewWidth.toFloat() / viewHeight
    val frameAspect = frameWidth.toFloat() / frameHeight
    // Example: a 1920x1080 view and a 640x480 frame. The view is wider, so the destination is
    // 1440x1080 with a 240-pixel horizontal inset.
    val destWidth = if (viewAspect > frameAspect) (viewHeight * frameAspect).toInt() else viewWidth
    val destHeight = if (viewAspect > frameAspect) viewHeight else (viewWidth / frameAspect).toInt()
    val horizontalInset = (viewWidth - destWidth) / 2
    val verticalInset = (viewHeight - destHeight) / 2
  }

  fun logPresentationState(prefix: String) {
    val renderer = surfaceViewRenderer ?: return
    val frame = renderer.holder.surfaceFrame
    val loc = IntArray(2)
    renderer.getLocationOnScreen(loc)
    // Margins are measured against the root view's width, taken as the screen width.
    // coerceAtLeast(1) below avoids dividing by a zero height.
    val screenWidth = renderer.rootView.width
    val screenLeft = loc[0]
    val screenRight = screenLeft + renderer.width
    val viewWidth = renderer.width
    val leftMargin = screenLeft
    val rightMargin = screenWidth - screenLeft - viewWidth
    Log.w(
      TAG,
      "$prefix sessionId=$presentationSessionId " +
        "visible=${renderer.visibility == View.VISIBLE} " +
        "x=${renderer.left} y=${renderer.top} width=${renderer.width} height=${renderer.height} " +
        "surface=${frame.width()}x${frame.height()} " +
        "aspect=${
          renderer.width.toDouble() / renderer.height.coerceAtLeast(1)
        } " +
        "scaling=$videoScalingLabel hardwareScaler=$VIDEO_RENDERER_HARDWARE_SCALER " +
        "screenWidth=$screenWidth videoLeft=$screenLeft videoRight=$screenRight " +
        "videoWidth=$viewWidth leftMargin=$leftMargin rightMargin=$rightMargin"
    )
  }

  internal fun traceRenewal(stage: String, detail: String = "") {
    // Renewal tracing is logged only for full-screen live views.
    if (!fullScreenLiveView) return
    Log.w(
      "LiveRenewalTrace",
      "LIVE_RENEWAL_TRACE wallMs=${System.currentTimeMillis()} monoMs=${SystemClock.elapsedRealtime()} " +
        "player=$playerInstanceId session=${whepSessionId.get()} replacement=$preserveExistingPlayback " +
        "thread=${Thread.currentThread().name} stage=$stage $detail"
    )
  }

  internal fun logMultiViewLifecycleStage(stage: String, detail: String) {
    if (!multiViewMode) return
    val replacement = multiViewSessionKind == "replacement"
  }

  internal fun logMultiViewTermination(origin: String, reason: String) {
    if (multiViewSessionStartedAtMs != 0L) {
      val endedAtMs = SystemClock.elapsedRealtime()
    }
  }

  private fun logKeepingSnapshot() {}

  internal fun notifyLiveState(state: String) {
    traceRenewal("PLAYER_STATE", "state=$state")
    liveStateListener?.invoke(state)
  }

  internal fun endStaleLiveView(
    sessionId: Int,
    reason: String,
    snapshotView: View,
    videoView: View,
    errorText: TextView,
    liveBadge: TextView
  ) {
    // Runs on the main thread once per session. The id check skips stale sessions, and
    // compareAndSet skips a session that has already ended.
    mainHandler.post {
      if (sessionId != whepSessionId.get()) return@post
      if (!terminalFailureSessionId.compareAndSet(-1, sessionId)) return@post
      Log.w(TAG, "LIVE_VIDEO_ENDED reason=$reason")
      if (multiViewMode) {
        multiViewFailureReason = reason
        logMultiViewTermination("remote", reason)
        Log.w(
          TAG,
          "MULTIVIEW_FAILED camera=${multiViewCameraId ?: "unknown"} stage=video_freshness reason=$reason"
        )
      }
      stopVideoStallWatchdog()
      remoteAudioTrack?.setEnabled(false)
      // The connection is closed but not disposed here; releasePlayersOnly later disposes it.
      peerConnection?.close()
      onLiveFailed(snapshotView, videoView, errorText, liveBadge)
    }
  }

  /** Keeps a throttled I420 copy of the latest decoded frame for snapshots. */
  internal fun updateLatestSnapshotFrame(
    frame: VideoFrame,
    minIntervalNs: Long = SNAPSHOT_FRAME_INTERVAL_NS
  ) {
    val timestampNs = frame.timestampNs
    val lastConvertNs = lastSnapshotFrameConvertNs
    // Throttles by frame timestamp. For example, a previous conversion at 1,000,000,000 ns and a
    // new frame at 1,150,000,000 ns are 150 ms apart, below 200 ms, so the frame is skipped.
    if (lastConvertNs != Long.MIN_VALUE && timestampNs - lastConvertNs < minIntervalNs) return
    val buffer =
      try {
        // toI420 produces a separate I420 buffer, so the snapshot does not depend on the decoder's
        // buffer after this frame.
        frame.buffer.toI420()
      } catch (e: Exception) {
        Log.w(TAG, "Snapshot frame conversion failed", e)
        return
      }
        ?: return
    lastSnapshotFrameConvertNs = timestampNs
    val snapshotFrame = VideoFrame(buffer, frame.rotation, timestampNs)
    val previous =
      synchronized(this) {
        val current = latestSnapshotFrame
        latestSnapshotFrame = snapshotFrame
        current
      }
    // The replaced frame is released outside the lock; a capture that retained it keeps its buffer
    // valid until it finishes.
    previous?.release()
  }

  fun captureSnapshot(
    context: Context,
    snapshotLabel: String?,
    onResult: (Boolean, SavedSnapshot?, String?) -> Unit
  ) {
    // Read and retained under the lock that updateLatestSnapshotFrame swaps under, so a concurrent
    // swap or release cannot free the buffer before the worker converts it; the finally block
    // balances the retain.
    val frame = synchronized(this) { latestSnapshotFrame?.also { it.retain() } }
    // With no frame yet, the failure is still reported through the main thread, like every other
    // result.
    if (frame == null) {
      Log.w(TAG, "SNAPSHOT_FAILED reason=no live frame available yet")
      mainHandler.post { onResult(false, null, "No live video frame available yet") }
      return
    }
    // JPEG encoding and the storage write run on a separate thread, and each result is posted back
    // to the main thread.
    val worker =
      Thread(
        {
          try {
            val imageBytes = EventClipArchiver.frameToJpeg(frame)
            if (imageBytes == null) {
              Log.w(TAG, "SNAPSHOT_FAILED reason=frame conversion produced no JPEG bytes")
              mainHandler.post { onResult(false, null, "Failed to convert the current frame") }
              return@Thread
            }
            val saved = SnapshotStorage.save(context, imageBytes, snapshotLabel)
            if (saved == null) {
              Log.w(TAG, "SNAPSHOT_FAILED reason=storage write failed")
              mainHandler.post { onResult(false, null, "Failed to save snapshot to storage") }
              return@Thread
            }
            mainHandler.post { onResult(true, saved, null) }
          } catch (error: Exception) {
            val reason = "${error.javaClass.simpleName}: ${error.message ?: "unknown"}"
            Log.e(TAG, "SNAPSHOT_FAILED reason=$reason", error)
            mainHandler.post { onResult(false, null, reason) }
          } finally {
            frame.release()
          }
        },
        "DoorPopSnapshotCapture"
      )
    worker.start()
  }

  /**
   * Lets the caller switch replacement mode after a session has started; the frame checks and
   * handoff read the flag when they run.
   */
  fun setPreserveExistingPlayback(preserve: Boolean) {
    preserveExistingPlayback = preserve
  }
}
