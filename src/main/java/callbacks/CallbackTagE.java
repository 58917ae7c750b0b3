package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type E.
 */
public interface CallbackTagE extends CallbackMarker {}
