/*
 * K2.generate sets the three k2 outputs here: the 7-bit NID, the encryption key and the privacy
 * key. The getters return the same arrays the setters received.
 */
package com.telvevel.moble;

/**
 * The k2 results: NID, encryption key and privacy key.
 */
final class K2CryptoParams {
    private int mNid;
    private byte[] mEnc;
    private byte[] mPrv;

    int getnid() {
        return mNid;
    }

    void setnid(int nid) {
        mNid = nid;
    }

    byte[] getEnc() {
        return mEnc;
    }

    void setEnc(byte[] enc) {
        mEnc = enc;
    }

    byte[] getPrv() {
        return mPrv;
    }

    void setPrv(byte[] prv) {
        mPrv = prv;
    }
}
