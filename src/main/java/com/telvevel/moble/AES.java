/*
 * Encrypts one block with a raw AES key; the mesh cipher and MAC code build on it.
 */
package com.telvevel.moble;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * e(key, plaintext): AES-128 on one 16-byte block (Mesh Profile 3.8.2.1).
 */
final class AES {
    static byte[] e(byte[] key, byte[] plaintext) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // Only the first 16 bytes of plaintext are used, with no padding or chaining.
            return cipher.doFinal(plaintext, 0, 16);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
