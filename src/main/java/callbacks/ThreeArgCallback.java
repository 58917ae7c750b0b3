/*
 * Callback taking two objects and a Serializable third argument, returning an object.
 */
package callbacks;

import java.io.Serializable;

import core.CallbackMarker;

/**
 * Callback with three parameters.
 */
public interface ThreeArgCallback extends CallbackMarker {
    Object invoke(Object arg1, Object arg2, Serializable arg3);
}
