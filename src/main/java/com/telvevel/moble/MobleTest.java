/*
 * Runs the mesh key-derivation helpers (S1, K1, K2, K3, K4, AES-CMAC, AES) on fixed byte inputs
 * and prints inputs and intermediate values through moblePal.trace_b. Nothing is compared against
 * expected values; KeyTest returns 1 whatever the outputs are. Each test is self-contained and
 * shares no state.
 */
package com.telvevel.moble;

import java.util.Arrays;

@SuppressWarnings("unused")
public class MobleTest {

    public static int KeyTest() {

        // Crypto Functions Test

        TestHash();
        TestS1();
        TestK1();
        TestK2();
        TestK3();
        TestK4();

        return 1;
    }

    /**
     * Assembles a 16-byte block from 6 zero bytes, 8 netkey bytes and 2 nkbk bytes (6 + 8 + 2 =
     * 16). It encrypts the block with AES.e under a fixed key, copies bytes 8..15 of the result,
     * then runs K1 with an S1 salt of "nkik" and the info "id128" followed by byte 0x01.
     */
    static void TestHash() {

        byte[] nkik = new byte[]{0x7D, (byte) 0xD7, 0x36, 0x4C, (byte) 0xD8, 0x42, (byte) 0xAD, 0x18, (byte) 0xC1, 0x7C, 0x2B, (byte) 0x82, 0x0C, (byte) 0x84, (byte) 0xC3, (byte) 0xD6};
        byte[] nkbk = new byte[]{0x12, 0x01};
        byte[] netkey = new byte[]{0x6B, (byte) 0x9C, 0x49, (byte) 0xDD, (byte) 0x8D, (byte) 0xF0, (byte) 0xFA, (byte) 0x8D};
        byte[] pad = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] hashin = new byte[16];

        int offset = 0;
        System.arraycopy(pad, 0, hashin, offset, pad.length);
        offset += pad.length;
        System.arraycopy(netkey, 0, hashin, offset, netkey.length);
        offset += netkey.length;
        System.arraycopy(nkbk, 0, hashin, offset, nkbk.length);

        byte[] salt = S1.generate("nkik".getBytes());
        byte[] key = new byte[]{(byte) 0xE3, 0x10, 0x54, 0x09, 0x67, (byte) 0xC4, (byte) 0x81, 0x52, (byte) 0xD2, (byte) 0xE9, 0x0A, (byte) 0xFC, 0x50, 0x2C, 0x43, 0x18};
        byte[] encrypted = AES.e(key, hashin);
        byte[] HashNetkey = new byte[8];
        System.arraycopy(encrypted, HashNetkey.length, HashNetkey, 0, HashNetkey.length);
        K1.generate(nkik, salt, ("id128" + Character.valueOf((char) 0b00000001).toString()).getBytes());

    }

    static void TestS1() {

        String input = "test";
        byte[] result = S1.generate(input.getBytes());
        moblePal.trace_b("Test Salt=>" + moblePal.array2string(result));
    }

    /**
     * K1 is computed as two CMAC steps: T = CMAC(salt, N), then CMAC(T, P), with each value
     * traced.
     */
    static void TestK1() {

        byte[] txtN = new byte[]{0x32, 0x16, (byte) 0xD1, 0x50, (byte) 0x98, (byte) 0x84, (byte) 0xB5, 0x33, 0x24, (byte) 0x85, 0x41, 0x79, 0x2B, (byte) 0x87, 0x7F, (byte) 0x98};
        byte[] txtSalt = new byte[]{0x2B, (byte) 0xA1, 0x4F, (byte) 0xFA, 0x0D, (byte) 0xF8, 0x4A, 0x28, 0x31, (byte) 0x93, (byte) 0x8D, 0x57, (byte) 0xD2, 0x76, (byte) 0xCA, (byte) 0xB4};
        byte[] txtT = AES_CMAC.generate(txtSalt, txtN);

        byte[] txtP = new byte[]{0x5A, 0x09, (byte) 0xD6, 0x07, (byte) 0x97, (byte) 0xEE, (byte) 0xB4, 0x47, (byte) 0x8A, (byte) 0xAD, (byte) 0xA5, (byte) 0x9D, (byte) 0xB3, 0x35, 0x2A, 0x0D};
        moblePal.trace_b("Test K1 N=>" + moblePal.array2string(txtN));
        moblePal.trace_b("Test K1 SALT=>" + moblePal.array2string(txtSalt));
        moblePal.trace_b("Test K1 P=>" + moblePal.array2string(txtP));
        moblePal.trace_b("Test K1 T=>" + moblePal.array2string(txtT));
        moblePal.trace_b("Test K1 K1=>" + moblePal.array2string(AES_CMAC.generate(txtT, txtP)));

    }

    /**
     * K2 derives T = CMAC(s1("smk2"), N), then chains T1 = CMAC(T, P||0x01), T2 = CMAC(T,
     * T1||P||0x02) and T3 = CMAC(T, T2||P||0x03).
     */
    static void TestK2() {
        byte[] N = new byte[]{(byte) 0xF7, (byte) 0xA2, (byte) 0xA4, 0x4F, (byte) 0x8E, (byte) 0x8A, (byte) 0x80, 0x29, 0x06, 0x4F, 0x17, 0x3D, (byte) 0xDC, 0x1E, 0x2B, 0x00};

        moblePal.trace_b("Test K2 N=>" + moblePal.array2string(N));

        K2CryptoParams kp = new K2CryptoParams();

        byte[] paramSalt = S1.generate("smk2".getBytes());
        byte[] CMAC_Salt = AES_CMAC.generate(paramSalt, N);

        byte[] P = new byte[]{0x00};
        moblePal.trace_b("Test K2 P=>" + moblePal.array2string(P));
        moblePal.trace_b("Test K2 s1(smk2)=>" + moblePal.array2string(paramSalt));
        moblePal.trace_b("Test K2 T=>" + moblePal.array2string(CMAC_Salt));
        // T0 is traced as empty because the chain starts with no previous block.
        moblePal.trace_b("Test K2 T0=>");

        byte[] inP = new byte[P.length + 1];
        System.arraycopy(P, 0, inP, 0, P.length);
        inP[inP.length - 1] = 0x01;
        byte[] T1 = AES_CMAC.generate(CMAC_Salt, inP);

        moblePal.trace_b("Test K2 T1=>" + moblePal.array2string(T1));

        inP = new byte[T1.length + P.length + 1];
        System.arraycopy(T1, 0, inP, 0, T1.length);
        System.arraycopy(P, 0, inP, T1.length, P.length);
        inP[inP.length - 1] = 0x02;

        byte[] T2 = AES_CMAC.generate(CMAC_Salt, inP);

        moblePal.trace_b("Test K2 T2=>" + moblePal.array2string(T2));
        kp.setEnc(T2);

        // The T2 input buffer is reused: its first 16 bytes are overwritten with T2 while P stays
        // in place, and only the counter byte changes to 0x03.
        System.arraycopy(T2, 0, inP, 0, T2.length);
        inP[inP.length - 1] = 0x03;

        byte[] T3 = AES_CMAC.generate(CMAC_Salt, inP);

        moblePal.trace_b("Test K2 T3  : " + moblePal.array2string(T3));
        kp.setPrv(T3);
        // The NID is the low 7 bits of T1's last byte, so always 0..127.
        kp.setnid(T1[T1.length - 1] & 0x7F);
        moblePal.trace_b("Test K2 T1-> NID=>" + kp.getnid());
        moblePal.trace_b("Test K2 T2/Encryption Key=>" + moblePal.array2string(T2));
        moblePal.trace_b("Test K2 T3/Privacy Key  : " + moblePal.array2string(T3));

    }

    /**
     * K3 takes T = CMAC(SALT, N), then CMAC(T, "id64"||0x01), and keeps the last 8 bytes (8..15)
     * as the network ID.
     */
    static void TestK3() {
        byte[] N = new byte[]{(byte) 0xF7, (byte) 0xA2, (byte) 0xA4, 0x4F, (byte) 0x8E, (byte) 0x8A, (byte) 0x80, 0x29, 0x06, 0x4F, 0x17, 0x3D, (byte) 0xDC, 0x1E, 0x2B, 0x00};
        byte[] SALT = new byte[]{0x00, 0x36, 0x44, 0x35, 0x03, (byte) 0xF1, (byte) 0x95, (byte) 0xCC, (byte) 0x8A, 0x71, 0x6E, 0x13, 0x62, (byte) 0x91, (byte) 0xC3, 0x02};
        moblePal.trace_b("Test K3 N =>" + moblePal.array2string(N));
        moblePal.trace_b("Test K3 SALT =>" + moblePal.array2string(SALT));

        byte[] T = AES_CMAC.generate(SALT, N);
        moblePal.trace_b("Test K3 T =>" + moblePal.array2string(T));

        String P = "id64" + Character.valueOf((char) 0b00000001).toString();
        byte[] CMAC = AES_CMAC.generate(T, P.getBytes());

        moblePal.trace_b("Test K3 CMAC(id64|0x01) =>" + moblePal.array2string(CMAC));
        moblePal.trace_b("Test K3 Network ID " + moblePal.array2string(Arrays.copyOfRange(CMAC, 8, 16)));
    }

    static void TestK4() {

        byte[] N = new byte[]{0x32, 0x16, (byte) 0xD1, 0x50, (byte) 0x98, (byte) 0x84, (byte) 0xB5, 0x33, 0x24, (byte) 0x85, 0x41, 0x79, 0x2B, (byte) 0x87, 0x7F, (byte) 0x98};
        byte[] SALT = new byte[]{0x0E, (byte) 0x9A, (byte) 0xC1, (byte) 0xB7, (byte) 0xCE, (byte) 0xFA, 0x66, (byte) 0x87, 0x4C, (byte) 0x97, (byte) 0xEE, 0x54, (byte) 0xAC, 0x5F, 0x49, (byte) 0xBE};
        moblePal.trace_b("Test K4 N =>" + moblePal.array2string(N));
        moblePal.trace_b("Test K4 SALT =>" + moblePal.array2string(SALT));

        byte[] T = AES_CMAC.generate(SALT, N);
        moblePal.trace_b("Test K4 T =>" + moblePal.array2string(T));

        // The info string is "id6" followed by byte 0x01; the resulting CMAC is traced in full
        // before the AID is taken.
        String P = "id6" + Character.valueOf((char) 0b00000001).toString();
        byte[] CMAC = AES_CMAC.generate(T, P.getBytes());

        moblePal.trace_b("Test K4 CMAC(id5|0x01) =>" + moblePal.array2string(CMAC));
        // The AID is the low 6 bits of the last byte (k4 is mod 2^6), always 0..63, so the byte
        // cast never prints a negative value.
        moblePal.trace_b("Test : K4 AID " + (byte) (CMAC[CMAC.length - 1] & 0x3f));
    }

}
