package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type W.
 */
public interface CallbackTagW extends CallbackMarker {}
