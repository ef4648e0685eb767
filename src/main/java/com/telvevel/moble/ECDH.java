/*
 * Performs elliptic-curve Diffie-Hellman on the prime-field curve fixed by the static parameters.
 * Each instance generates its own key pair at construction. It exports the private scalar and
 * public point as fixed-width big-endian arrays, and derives a shared secret from a peer's raw
 * X||Y key. Every fixed-width field is sized from the bit length of the curve order: 256 bits, so
 * 32 bytes. getAligned trims or pads BigInteger byte arrays to that width.
 */
package com.telvevel.moble;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;

final class ECDH {

    /**
     * Curve over the prime field q with coefficients a and b; shared by all instances and used
     * both for key generation and for rebuilding peer keys.
     */
    private static EllipticCurve mCurve = new EllipticCurve(
            new ECFieldFp(new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16)), // q
            new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16), // a
            new BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16)); // b

    /**
     * Generator point, order n and cofactor 1 complete the domain parameters.
     */
    private static ECParameterSpec mECSpec = new ECParameterSpec(mCurve,
            new ECPoint(new BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16), // x
                    new BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16)), // y
            new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16), // n
            1);

    private final KeyPair mPair;


    /**
     * Checked provider errors become RuntimeException, so a failed key setup shows up at
     * construction and never as a half-built object.
     */
    ECDH() {


        KeyPairGenerator keyGen = null;

        try {
            keyGen = KeyPairGenerator.getInstance("EC");
            keyGen.initialize(mECSpec, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }

        // Obtaining the keys
        mPair = keyGen.generateKeyPair();
        if (mPair == null) throw new RuntimeException("Unable to generate pair of keys");
    }

    /**
     * BigInteger.toByteArray can be one byte longer because of a leading sign byte, or shorter
     * when high bytes are zero. Longer input keeps its last needLen bytes, so 33 bytes lose the
     * leading 0x00. Shorter input is right-aligned behind zeros, so 31 bytes get one zero in
     * front.
     */
    byte[] getAligned(byte[] src, int needLen) {

        byte[] output = new byte[needLen];

        if (needLen <= src.length) {
            System.arraycopy(src, src.length - needLen, output, 0, needLen);
        } else {
            System.arraycopy(src, 0, output, needLen - src.length, src.length);
        }

        return output;
    }

    byte[] getPrivateKeyData() {
        int needLen = mECSpec.getOrder().bitLength() / 8;
        return getAligned(((ECPrivateKey) mPair.getPrivate()).getS().toByteArray(), needLen);
    }

    /**
     * The result is 64 bytes: X at offset 0 and Y at offset 32, each right-aligned to 32 bytes.
     */
    byte[] getPublicKeyData() {

        // Public key notation: Q = (x,y)
        ECPoint pub = ((ECPublicKey) mPair.getPublic()).getW();
        byte[] x = pub.getAffineX().toByteArray();
        byte[] y = pub.getAffineY().toByteArray();

        int eccOrlen = mECSpec.getOrder().bitLength() / 8;

        byte[] publicKey = new byte[eccOrlen * 2];

        EndiannessWrapperImpl.BE.putBigInt32(publicKey, 0, getAligned(x, eccOrlen));
        EndiannessWrapperImpl.BE.putBigInt32(publicKey, eccOrlen, getAligned(y, eccOrlen));

        return publicKey;

    }

    /**
     * peerKey must hold at least 64 bytes in the X||Y layout that getPublicKeyData produces. A bad
     * point surfaces as InvalidKeySpecException or InvalidKeyException to the caller.
     */
    byte[] getSharedSecretData(byte[] peerKey) throws InvalidKeySpecException, InvalidKeyException {

        try {

            int eccOrlen = mECSpec.getOrder().bitLength() / 8;
            int align = eccOrlen;

            // One extra leading zero byte makes BigInteger read the coordinate as positive even
            // when its top bit is set.
            byte[] x = new byte[align + 1];

            System.arraycopy(peerKey, 0, x, 1, eccOrlen);

            byte[] y = new byte[align + 1];

            System.arraycopy(peerKey, eccOrlen, y, 1, eccOrlen);

            BigInteger peerX = new BigInteger(x);
            BigInteger peerY = new BigInteger(y);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(new ECPoint(peerX, peerY), mECSpec);
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(mPair.getPrivate());
            ka.doPhase(publicKey, true);

            // Read shared secret
            byte[] sharedSecret = new byte[eccOrlen];

            // The agreement output is aligned to 32 bytes before being written at offset 0.
            EndiannessWrapperImpl.BE.putBigInt32(sharedSecret, 0, getAligned(ka.generateSecret(), eccOrlen));

            return sharedSecret;

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

    }

}
