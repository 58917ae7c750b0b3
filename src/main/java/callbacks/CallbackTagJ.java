package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type J.
 */
public interface CallbackTagJ extends CallbackMarker {}
