package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type M.
 */
public interface CallbackTagM extends CallbackMarker {}
