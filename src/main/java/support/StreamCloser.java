package support;

import java.io.Closeable;

/** Closes a stream after a failure without hiding that failure. */
public final class StreamCloser {

    private StreamCloser() {}

    /** Closes the stream; a failure to close is added to the cause as suppressed. */
    public static void closeWithCause(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
