package com.telvevel.moble;

import java.nio.charset.StandardCharsets;

/**
 * k2(N, P), the network key material derivation (Mesh Profile 3.8.2.6): T = AES-CMAC_s1("smk2")(N),
 * T1..T3 = AES-CMAC_T(T(n-1) || P || n); NID = low 7 bits of T1, encryption key T2, privacy key T3.
 */
final class K2 {
    static K2CryptoParams generate(byte[] n, byte[] p) {
        byte[] t = AES_CMAC.generate(S1.generate("smk2".getBytes(StandardCharsets.US_ASCII)), n);
        byte[][] out = new byte[4][];
        out[0] = new byte[0];
        for (int i = 1; i <= 3; i++) {
            byte[] in = new byte[out[i - 1].length + p.length + 1];
            System.arraycopy(out[i - 1], 0, in, 0, out[i - 1].length);
            System.arraycopy(p, 0, in, out[i - 1].length, p.length);
            in[in.length - 1] = (byte) i;
            out[i] = AES_CMAC.generate(t, in);
        }
        K2CryptoParams params = new K2CryptoParams();
        params.setnid(out[1][15] & 0x7F);
        params.setEnc(out[2]);
        params.setPrv(out[3]);
        return params;
    }
}
