package keys;

import java.security.GeneralSecurityException;

/** Checks a keyset and wraps it as one primitive. */
public interface KeysetWrapper {

    Class inputPrimitiveClass();

    Class primitiveClass();

    Object wrap(Keyset keyset) throws GeneralSecurityException;
}
