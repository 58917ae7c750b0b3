package callbacks;

import core.CallbackMarker;

/**
 * Callback with two parameters.
 */
public interface TwoArgCallback extends CallbackMarker {
    /**
     * Both arguments and the result are untyped; callers cast them.
     */
    Object invoke(Object arg1, Object arg2);
}
