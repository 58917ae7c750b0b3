package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type S.
 */
public interface CallbackTagS extends CallbackMarker {}
