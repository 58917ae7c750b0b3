package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type R.
 */
public interface CallbackTagR extends CallbackMarker {}
