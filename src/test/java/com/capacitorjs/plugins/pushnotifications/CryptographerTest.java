/*
 * Checks that Cryptographer's AES string helpers round-trip with one 16-character key, that the
 * ciphertext differs from the plaintext, and that decrypting with another key throws instead of
 * returning text.
 */
package com.capacitorjs.plugins.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;

@RunWith(RobolectricTestRunner.class)
public class CryptographerTest {

    @Test
    public void aesRoundTripNeedsTheSameKey() throws Exception {
        String encrypted = Cryptographer.aesEncryptString("push history", "0123456789abcdef");

        assertNotEquals("push history", encrypted.trim());
        assertEquals("push history", Cryptographer.aesDecryptString(encrypted, "0123456789abcdef"));
        // The wrong key is the right one reversed, with the same length, so the failure comes from
        // the key's content, not its size.
        assertThrows(GeneralSecurityException.class, () -> Cryptographer.aesDecryptString(encrypted, "fedcba9876543210"));
    }
}
