package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type U.
 */
public interface CallbackTagU extends CallbackMarker {}
