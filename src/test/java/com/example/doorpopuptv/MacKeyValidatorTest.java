/*
 * Checks that MacKeyValidator.wrap returns a MacPrimitive when each MAC entry's key prefix equals
 * that entry's identifier, and throws GeneralSecurityException naming both values when one
 * differs. Entries holding a non-MAC key are left out of the check.
 */
package com.example.doorpopuptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bytes.ImmutableBytes;

import java.security.GeneralSecurityException;

import keys.CryptoKey;
import keys.Keyset;
import keys.KeysetEntry;
import keys.MacPrimitive;
import mac.MacKey;
import mac.MacKeyValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A MAC keyset wraps only when every MAC key carries its entry's output prefix. */
@RunWith(RobolectricTestRunner.class)
public class MacKeyValidatorTest {
    private static final byte[] FIRST = {1, 0, 0, 0, 1};
    private static final byte[] SECOND = {1, 0, 0, 0, 2};

    private static KeysetEntry mac(byte[] prefix, byte[] identifier) {
        // Passing the same array as prefix and identifier makes a matching entry; different arrays
        // make a mismatch.
        return new KeysetEntry(new MacKey("HMAC-SHA256", ImmutableBytes.of(prefix)), identifier);
    }

    @Test
    public void wrapsMatchingPrefixesAndRefusesAMismatchNamingBoth() throws Exception {
        CryptoKey notMac = new CryptoKey() {};
        byte[] other = {9, 9};
        // The non-MAC entry with its two-byte identifier does not stop the wrap.
        Keyset matching = new Keyset(mac(FIRST, FIRST), mac(SECOND, SECOND), new KeysetEntry(notMac, other));
        assertTrue(MacKeyValidator.INSTANCE.wrap(matching) instanceof MacPrimitive);

        // The second entry has key prefix FIRST under identifier SECOND; the message gives the
        // key's prefix first and the identifier after, each written byte by byte.
        Keyset mismatched = new Keyset(mac(FIRST, FIRST), mac(FIRST, SECOND));
        GeneralSecurityException refused = assertThrows(GeneralSecurityException.class,
                () -> MacKeyValidator.INSTANCE.wrap(mismatched));
        assertEquals("Mac Key with parameters HMAC-SHA256 has wrong output prefix (0100000001)"
                + " instead of (0100000002)", refused.getMessage());
    }
}
