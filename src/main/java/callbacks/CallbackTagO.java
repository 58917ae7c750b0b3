package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type O.
 */
public interface CallbackTagO extends CallbackMarker {}
