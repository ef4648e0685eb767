package com.telvevel.moble;

/**
 * s1(M) = AES-CMAC with a zero key (Mesh Profile 3.8.2.4).
 */
final class S1 {
    static byte[] generate(byte[] m) {
        return AES_CMAC.generate(new byte[16], m);
    }
}
