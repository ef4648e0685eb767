package com.telvevel.moble;

import java.nio.charset.StandardCharsets;

/**
 * k1(N, SALT, P) = AES-CMAC_T(P) with T = AES-CMAC_SALT(N) (Mesh Profile 3.8.2.5).
 */
final class K1 {
    static byte[] generate(byte[] n, byte[] salt, byte[] p) {
        return AES_CMAC.generate(AES_CMAC.generate(salt, n), p);
    }

    static byte[] generate(byte[] n, byte[] salt, String p) {
        return generate(n, salt, p.getBytes(StandardCharsets.US_ASCII));
    }
}
