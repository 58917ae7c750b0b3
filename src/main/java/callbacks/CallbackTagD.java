package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type D.
 */
public interface CallbackTagD extends CallbackMarker {}
