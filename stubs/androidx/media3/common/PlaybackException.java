// Stand-in for androidx.media3.common.PlaybackException (media3), for running under Robolectric.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
