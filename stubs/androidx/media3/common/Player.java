// Stand-in for androidx.media3.common.Player (media3), for running under Robolectric.
package androidx.media3.common;

/**
 * Declares only a small subset of media3's Player: its four playback states, three listener
 * callbacks and basic playback controls.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}

        default void onRenderedFirstFrame() {}

        default void onPlayerError(PlaybackException error) {}
    }

    void addListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void prepare();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void pause();

    void seekTo(long positionMs);

    void release();
}
