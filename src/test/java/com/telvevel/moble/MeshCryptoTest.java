/*
 * Checks the mesh key-derivation and AES-CCM code against published sample values. The first test
 * runs the library's own KeyTest, compares its logged values with the Mesh Profile samples, and
 * then derives k2 and k3 directly from the sample NetKey. The second test encrypts RFC 3610 packet
 * vector 1 and compares the ciphertext and MIC.
 */
package com.telvevel.moble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import com.google.ohh.App;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Page.class) // the sandbox of the app's tests: the native stand-in loads into one class loader
public class MeshCryptoTest {
    /** The Mesh Profile 1.0.1 sample data (8.1): s1, k1, k2, k3, k4. */
    @Test
    public void keyTestTracesTheSpecificationsSampleValues() {
        // Logs from earlier tests would otherwise be searched as well.
        ShadowLog.clear();
        // KeyTest reports success with 1.
        assertEquals(1, MobleTest.KeyTest());
        List<String> traced = new ArrayList<>();
        // The first space-delimited token of each message is dropped so the rest can be compared
        // exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MoBLELibrary")) traced.add(item.msg.replaceFirst("^[^ ]* ", ""));
        String[] expected = {
                "Test Salt=>b73cefbd641ef2ea598c2b6efb62f79c",
                "Test K1 T=>c764bea25cf9738b08956ea3c712d5af",
                "Test K1 K1=>f6ed15a8934afbe7d83e8dcb57fcf5d7",
                "Test K2 s1(smk2)=>4f90480c1871bfbffd16971f4d8d10b1",
                "Test K2 T1-> NID=>127",
                "Test K2 T2/Encryption Key=>9f589181a0f50de73c8070c7a6d27f46",
                "Test K2 T3/Privacy Key  : 4c715bd4a64b938f99b453351653124f",
                "Test K3 Network ID ff046958233db014",
                "Test : K4 AID 56"};
        for (String line : expected) assertTrue(line, traced.contains(line));
        // The network layer derives the same k2 and k3 values from that NetKey.
        byte[] netKey = moblePal.arrayFromString("f7a2a44f8e8a8029064f173ddc1e2b00");
        // P is the single byte 0, as in the sample's master credentials.
        K2CryptoParams k2 = K2.generate(netKey, new byte[]{0});
        // 0x7f is the 127 that KeyTest logged as the NID.
        assertEquals(0x7f, k2.getnid());
        assertEquals("9f589181a0f50de73c8070c7a6d27f46", moblePal.array2string(k2.getEnc()));
        assertEquals("4c715bd4a64b938f99b453351653124f", moblePal.array2string(k2.getPrv()));
        assertEquals("ff046958233db014", moblePal.array2string(K3.generate(netKey)));
    }

    /** AES-CCM as provisioning data uses it, against RFC 3610 packet vector 1 (8-byte MIC). */
    @Test
    public void ccmMatchesRfc3610() {
        // The arguments are key, 13-byte nonce, 8-byte header and 23-byte payload; 8 is the MIC
        // length in bytes.
        byte[][] out = AES_CCM.encrypt(moblePal.arrayFromString("c0c1c2c3c4c5c6c7c8c9cacbcccdcecf"),
                moblePal.arrayFromString("00000003020100a0a1a2a3a4a5"), moblePal.arrayFromString("0001020304050607"),
                moblePal.arrayFromString("08090a0b0c0d0e0f101112131415161718191a1b1c1d1e"), 8);
        // out[0] is the ciphertext, the same length as the payload.
        assertEquals("588c979a61c663d2f066d0c2c0f989806d5f6b61dac384", moblePal.array2string(out[0]));
        // out[1] is the 8-byte MIC.
        assertEquals("17e8d12cfdf926e0", moblePal.array2string(out[1]));
    }
}
