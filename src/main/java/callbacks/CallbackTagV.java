package callbacks;

import core.CallbackMarker;

/**
 * Tag interface for callback type V.
 */
public interface CallbackTagV extends CallbackMarker {}
