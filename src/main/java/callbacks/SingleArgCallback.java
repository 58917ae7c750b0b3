package callbacks;

import core.CallbackMarker;

/**
 * Callback with one parameter.
 */
public interface SingleArgCallback extends CallbackMarker {
    /**
     * The single argument and the result are untyped; callers cast both.
     */
    Object invoke(Object arg1);
}
