package keys;

import androidx.lifecycle.p0_2;

import java.security.GeneralSecurityException;

/** Checks a keyset and wraps it as one primitive. */
public interface KeysetWrapper {

    Class inputPrimitiveClass();

    Class primitiveClass();

    Object wrap(p0_2 keyset) throws GeneralSecurityException;
}
