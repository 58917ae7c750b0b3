/*
 * Checks a keyset before wrapping it as a MAC primitive: every entry whose key is a MacKey must
 * have an output prefix equal to the bytes of the entry's identifier, and the first mismatch
 * throws GeneralSecurityException naming the key parameters and both prefixes. Entries with other
 * key types are not checked. When all match, the keyset is wrapped in a WrappedMac.
 */
package mac;

import bytes.ImmutableBytes;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.logging.Logger;

import keys.CryptoKey;
import keys.Keyset;
import keys.KeysetEntry;
import keys.KeysetWrapper;
import keys.MacPrimitive;

/** Validates MAC keys before wrapping a keyset. */
public final class MacKeyValidator implements KeysetWrapper {

    public static final byte[] SINGLE_ZERO_BYTE = new byte[] {0};
    public static final Logger LOGGER = Logger.getLogger(MacKeyValidator.class.getName());
    public static final MacKeyValidator INSTANCE = new MacKeyValidator();

    /**
     * Input and output primitive classes are both MacPrimitive, so the wrapper keeps the primitive
     * type.
     */
    @Override
    public Class inputPrimitiveClass() {
        return MacPrimitive.class;
    }

    @Override
    public Class primitiveClass() {
        return MacPrimitive.class;
    }

    /** Checks that every MAC key's output prefix matches its entry, then wraps the set. */
    @Override
    public Object wrap(Keyset keyset) throws GeneralSecurityException {
        // Iterates every prefix group, so a MAC key is checked wherever it sits.
        for (List<KeysetEntry> keyList : keyset.entriesByPrefix.values()) {
            for (KeysetEntry entry : keyList) {
                CryptoKey key = entry.key;
                if (key instanceof MacKey) {
                    MacKey macKey = (MacKey) key;
                    ImmutableBytes expectedPrefix = ImmutableBytes.of(entry.identifier);
                    if (!expectedPrefix.equals(macKey.getOutputPrefix())) {
                        throw new GeneralSecurityException("Mac Key with parameters "
                                + macKey.getParameters()
                                + " has wrong output prefix ("
                                + macKey.getOutputPrefix()
                                + ") instead of ("
                                + expectedPrefix
                                + ")");
                    }
                }
            }
        }
        return new WrappedMac(keyset);
    }
}
