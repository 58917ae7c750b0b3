package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type F.
 */
public interface CallbackTagF extends CallbackMarker {}
