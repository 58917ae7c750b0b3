package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type C.
 */
public interface CallbackTagC extends CallbackMarker {}
