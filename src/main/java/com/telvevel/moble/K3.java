package com.telvevel.moble;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * k3(N), the 64-bit network ID (Mesh Profile 3.8.2.7): the last 8 bytes of
 * AES-CMAC_T("id64" || 0x01) with T = AES-CMAC_s1("smk3")(N).
 */
final class K3 {
    static byte[] generate(byte[] n) {
        byte[] t = AES_CMAC.generate(S1.generate("smk3".getBytes(StandardCharsets.US_ASCII)), n);
        byte[] cmac = AES_CMAC.generate(t, new byte[]{'i', 'd', '6', '4', 0x01});
        return Arrays.copyOfRange(cmac, 8, 16);
    }
}
