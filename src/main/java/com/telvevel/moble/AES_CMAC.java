package com.telvevel.moble;

/**
 * AES-CMAC (RFC 4493), the MAC under every mesh key derivation (Mesh Profile 3.8.2.2).
 */
final class AES_CMAC {
    static byte[] generate(byte[] key, byte[] message) {
        byte[] k1 = shift(AES.e(key, new byte[16]));
        byte[] k2 = shift(k1);
        int blocks = Math.max(1, (message.length + 15) / 16);
        boolean complete = message.length > 0 && message.length % 16 == 0;
        byte[] x = new byte[16];
        for (int b = 0; b < blocks; b++) {
            int start = b * 16;
            for (int i = 0; i < 16; i++) {
                int j = start + i;
                byte m = j < message.length ? message[j] : (byte) (j == message.length ? 0x80 : 0);
                if (b == blocks - 1) m ^= complete ? k1[i] : k2[i];
                x[i] ^= m;
            }
            x = AES.e(key, x);
        }
        return x;
    }

    /** Doubling in GF(2^128): shift left one bit, xor Rb (0x87) when the top bit falls out. */
    private static byte[] shift(byte[] in) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) ((in[i] << 1) | (i < 15 ? (in[i + 1] & 0xFF) >>> 7 : 0));
        }
        if ((in[0] & 0x80) != 0) out[15] ^= 0x87;
        return out;
    }
}
