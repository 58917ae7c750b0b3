package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type G.
 */
public interface CallbackTagG extends CallbackMarker {}
