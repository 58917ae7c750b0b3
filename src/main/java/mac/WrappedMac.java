package mac;

import androidx.lifecycle.p0_2;

import keys.MacPrimitive;

/** A MAC keyset whose keys' output prefixes were checked, as one MAC primitive. */
public final class WrappedMac implements MacPrimitive {

    private final p0_2 keyset;

    WrappedMac(p0_2 keyset) {
        this.keyset = keyset;
    }
}
