package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type H.
 */
public interface CallbackTagH extends CallbackMarker {}
