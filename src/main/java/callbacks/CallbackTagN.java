package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type N.
 */
public interface CallbackTagN extends CallbackMarker {}
