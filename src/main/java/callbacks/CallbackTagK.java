package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type K.
 */
public interface CallbackTagK extends CallbackMarker {}
