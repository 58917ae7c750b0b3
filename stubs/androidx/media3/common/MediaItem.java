// Stand-in for androidx.media3.common.MediaItem (media3), for running under Robolectric.
package androidx.media3.common;

public final class MediaItem {
    /** The media URL the stand-in player fetches. */
    public final String uri;

    private MediaItem(String uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(uri);
    }
}
