package keys;

/** One keyset entry: its key and the identifier (output prefix) the keyset gives it. */
public final class KeysetEntry {

    public final CryptoKey key;
    public final byte[] identifier;

    public KeysetEntry(CryptoKey key, byte[] identifier) {
        this.key = key;
        this.identifier = identifier;
    }
}
