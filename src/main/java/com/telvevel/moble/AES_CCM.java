package com.telvevel.moble;

/**
 * AES-CCM (RFC 3610) with a 13-byte nonce, as the mesh uses it (Mesh Profile 3.8.2.3).
 */
final class AES_CCM {
    /**
     * @return {ciphertext, mic}; the MIC is micSize bytes (4 or 8).
     */
    static byte[][] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] plaintext, int micSize) {
        // CBC-MAC over B0, the length-prefixed additional data and the plaintext, each zero-padded.
        byte[] b0 = block(nonce, (aad.length > 0 ? 0x40 : 0) | (((micSize - 2) / 2) << 3) | 1, plaintext.length);
        byte[] x = AES.e(key, b0);
        if (aad.length > 0) {
            byte[] a = new byte[2 + aad.length];
            a[0] = (byte) (aad.length >> 8);
            a[1] = (byte) aad.length;
            System.arraycopy(aad, 0, a, 2, aad.length);
            x = mac(key, x, a);
        }
        x = mac(key, x, plaintext);
        // CTR: block i >= 1 encrypts the data, block 0 the MIC.
        byte[] ciphertext = new byte[plaintext.length];
        for (int i = 0; i < plaintext.length; i += 16) {
            byte[] s = AES.e(key, block(nonce, 1, i / 16 + 1));
            for (int j = i; j < Math.min(i + 16, plaintext.length); j++) ciphertext[j] = (byte) (plaintext[j] ^ s[j - i]);
        }
        byte[] s0 = AES.e(key, block(nonce, 1, 0));
        byte[] mic = new byte[micSize];
        for (int j = 0; j < micSize; j++) mic[j] = (byte) (x[j] ^ s0[j]);
        return new byte[][]{ciphertext, mic};
    }

    /** flags || nonce || a 2-byte counter or length. */
    private static byte[] block(byte[] nonce, int flags, int counter) {
        byte[] b = new byte[16];
        b[0] = (byte) flags;
        System.arraycopy(nonce, 0, b, 1, 13);
        b[14] = (byte) (counter >> 8);
        b[15] = (byte) counter;
        return b;
    }

    private static byte[] mac(byte[] key, byte[] x, byte[] data) {
        for (int i = 0; i < data.length; i += 16) {
            for (int j = i; j < Math.min(i + 16, data.length); j++) x[j - i] ^= data[j];
            x = AES.e(key, x);
        }
        return x;
    }
}
