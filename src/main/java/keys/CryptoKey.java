package keys;

/** A key held in a keyset. */
public interface CryptoKey {}
