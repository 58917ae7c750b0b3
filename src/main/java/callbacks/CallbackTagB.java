package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type B.
 */
public interface CallbackTagB extends CallbackMarker {}
