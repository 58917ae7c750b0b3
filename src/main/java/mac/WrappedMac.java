package mac;

import keys.Keyset;
import keys.MacPrimitive;

/** A MAC keyset whose keys' output prefixes were checked, as one MAC primitive. */
public final class WrappedMac implements MacPrimitive {

    private final Keyset keyset;

    WrappedMac(Keyset keyset) {
        this.keyset = keyset;
    }
}
