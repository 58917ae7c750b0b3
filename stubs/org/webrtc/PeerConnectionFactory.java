// Stand-in for org.webrtc.PeerConnectionFactory (WebRTC native stack), for running under Robolectric.
package org.webrtc;

import android.content.Context;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.webrtc.audio.JavaAudioDeviceModule;

/** Owns the signalling thread on which its PeerConnections run and call back, as in WebRTC. */
public class PeerConnectionFactory {
    private static volatile boolean initialized;

    private final ScheduledExecutorService signaling;
    private volatile Thread signalingThread;
    private volatile boolean disposed;
    private final List<PeerConnection> connections = new CopyOnWriteArrayList<>();

    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            Builder() {}

            /** The tracer writes nothing here. */
            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        Builder() {}

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {
        signaling = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "webrtc-signaling");
            thread.setDaemon(true);
            signalingThread = thread;
            return thread;
        });
    }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        checkAlive();
        PeerConnection connection = new PeerConnection(this, observer);
        connections.add(connection);
        return connection;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkAlive();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkAlive();
        return new AudioTrack(id);
    }

    /** Closes the connections still open (stopping their media), then stops the signalling thread. */
    public void dispose() {
        connections.forEach(PeerConnection::close);
        disposed = true;
        signaling.shutdownNow();
    }

    private void checkAlive() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }

    /** Runs the task on the signalling thread after delayMs; dropped once the factory is disposed. */
    void post(long delayMs, Runnable task) {
        try {
            signaling.schedule(() -> {
                try {
                    task.run();
                } catch (RuntimeException | Error e) {
                    report(e);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException disposedAlready) {
            // Nothing runs on a disposed factory's thread.
        }
    }

    /** Runs the task on the signalling thread and waits for it (up to 2 s), as WebRTC's blocking calls do. */
    void invoke(Runnable task) {
        Future<?> done = null;
        try {
            done = Thread.currentThread() == signalingThread ? null : signaling.submit(task);
            if (done != null) {
                done.get(2, TimeUnit.SECONDS);
            }
        } catch (RejectedExecutionException disposedAlready) {
            done = null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            report(e.getCause());
        } catch (TimeoutException stillRunning) {
            // Left to finish on the signalling thread.
        }
        if (done == null) {
            task.run();
        }
    }

    /** Runs the task every periodMs on the signalling thread until cancelled; null once disposed. */
    ScheduledFuture<?> every(long periodMs, Runnable task) {
        try {
            return signaling.scheduleAtFixedRate(task, periodMs, periodMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException disposedAlready) {
            return null;
        }
    }

    /** A callback that throws is reported as uncaught, as a crash on WebRTC's thread would be. */
    private static void report(Throwable error) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
    }
}
