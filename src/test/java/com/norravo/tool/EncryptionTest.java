/*
 * Checks that Encryption's AES and RSA helpers turn a message back into the same text, and what
 * they give for empty input or a wrong key.
 */
package com.norravo.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {
    @Test
    public void aesRoundTripGivesTheTextBack() {
        String key = "0123456789abcdef";
        byte[] encrypted = Encryption.encryptAES("meeting 42", key);
        assertEquals("meeting 42", new String(Encryption.decryptAES(encrypted, key), StandardCharsets.UTF_8));
        // Empty plaintext, empty ciphertext and decryption with a different 16-character key each
        // give null rather than throwing.
        assertNull(Encryption.encryptAES("", key));
        assertNull(Encryption.decryptAES(new byte[0], key));
        assertNull(Encryption.decryptAES(encrypted, "fedcba9876543210"));
    }

    @Test
    public void rsaRoundTripGivesTheTextBack() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        byte[] encrypted = Encryption.encryptRSA("secret", pair.getPublic().getEncoded());
        // encryptRSA takes the raw encoded public key, but decryptRSA takes Base64 text for both
        // the ciphertext and the private key, so both are encoded without line breaks.
        String privateKey = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP);
        assertEquals("secret", Encryption.decryptRSA(Base64.encodeToString(encrypted, Base64.NO_WRAP), privateKey));
        assertNull(Encryption.encryptRSA("", pair.getPublic().getEncoded()));
        // The two RSA methods differ on empty input: encryption gives null, decryption gives an
        // empty string.
        assertEquals("", Encryption.decryptRSA("", privateKey));
    }
}
