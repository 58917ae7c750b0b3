package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type T.
 */
public interface CallbackTagT extends CallbackMarker {}
