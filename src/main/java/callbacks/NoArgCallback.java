package callbacks;

import core.CallbackMarker;

/**
 * Callback with no parameters.
 */
public interface NoArgCallback extends CallbackMarker {
    /**
     * Takes no arguments; callers cast the returned Object themselves.
     */
    Object invoke();
}
