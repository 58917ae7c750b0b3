package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type I.
 */
public interface CallbackTagI extends CallbackMarker {}
