// Stand-in for androidx.media3.exoplayer.ExoPlayer (media3), for running under Robolectric: decoding
// needs the device's codecs, so the player only fetches the media URL for real. A reachable, non-empty
// 2xx answer (and, for an HLS playlist, its first media URI) gives STATE_READY and a first rendered
// frame; anything else gives onPlayerError and STATE_IDLE. Callbacks run on the building thread's looper.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface ExoPlayer extends Player {

    final class Builder {
        public Builder(Context context) {}

        public ExoPlayer build() {
            Looper looper = Looper.myLooper();
            return new FetchingPlayer(new Handler(looper != null ? looper : Looper.getMainLooper()));
        }
    }

    /** The stand-in player behind {@link Builder#build()}. */
    final class FetchingPlayer implements ExoPlayer {
        private final Handler handler;
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();
        private MediaItem mediaItem;
        private volatile boolean playWhenReady;
        private volatile boolean released;
        private int preparation;

        FetchingPlayer(Handler handler) {
            this.handler = handler;
        }

        @Override public void addListener(Listener listener) { listeners.add(listener); }

        @Override public void setMediaItem(MediaItem mediaItem) { this.mediaItem = mediaItem; }

        @Override public void setPlayWhenReady(boolean playWhenReady) { this.playWhenReady = playWhenReady; }

        @Override public boolean getPlayWhenReady() { return playWhenReady; }

        /** Keeps the rendered frame; only playback stops. */
        @Override public void pause() { playWhenReady = false; }

        /** The fetched media stays loaded, so a seek changes nothing that listeners see. */
        @Override public void seekTo(long positionMs) {}

        @Override public void release() {
            released = true;
            listeners.clear();
        }

        @Override public void prepare() {
            if (released || mediaItem == null) return;
            final int id = ++preparation;
            final String url = mediaItem.uri;
            handler.post(() -> { if (current(id)) for (Listener l : listeners) l.onPlaybackStateChanged(STATE_BUFFERING); });
            new Thread(() -> {
                Exception failure = null;
                try {
                    String body = fetch(new URL(url));
                    if (url.contains(".m3u8")) {
                        for (String line : body.split("\\r?\\n")) {
                            if (!line.isBlank() && !line.startsWith("#")) {
                                fetch(new URL(new URL(url), line.trim()));
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    failure = e;
                }
                final Exception error = failure;
                handler.post(() -> {
                    if (!current(id)) return;
                    if (error == null) {
                        for (Listener l : listeners) l.onPlaybackStateChanged(STATE_READY);
                        for (Listener l : listeners) l.onRenderedFirstFrame();
                    } else {
                        PlaybackException exception = new PlaybackException("Source error: " + error.getMessage(), error);
                        for (Listener l : listeners) l.onPlayerError(exception);
                        for (Listener l : listeners) l.onPlaybackStateChanged(STATE_IDLE);
                    }
                });
            }, "ExoPlayerStandIn-fetch").start();
        }

        private boolean current(int id) {
            return !released && id == preparation;
        }

        /** GETs the URL and returns its body; throws unless the answer is 2xx and non-empty. */
        private static String fetch(URL url) throws Exception {
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(5_000);
            conn.setReadTimeout(5_000);
            try {
                if (conn instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) conn).getResponseCode();
                    if (code < 200 || code > 299) throw new java.io.IOException("HTTP " + code + " for " + url);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    in.transferTo(out);
                }
                if (out.size() == 0) throw new java.io.IOException("Empty answer for " + url);
                return out.toString(StandardCharsets.UTF_8);
            } finally {
                if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
            }
        }
    }
}
