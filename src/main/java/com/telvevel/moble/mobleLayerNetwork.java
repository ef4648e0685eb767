package com.telvevel.moble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * mobleLayerNetwork is the class that represents the BLE Mesh Network layer.
 * For more information about this layer check the BLE Mesh Profile Specification
 *
 **/
final class mobleLayerNetwork {

    /**
     * Beacon flags and the IV Index are read from received beacons in big-endian order, matching
     * how sendSecureBeacon writes them.
     */
    static final EndiannessWrapper E_WRAPPER = EndiannessWrapperImpl.BE;

    private final mobleAddress mAddress;
    final mobleStatistic mStatistic;

    private callback mClient = null;
    private final moblePal mPal;

    private final String mSeqKey = "seq";
    private final String IVINDEX_KEY = "ivindex";
    private final String IVINDEX_UPDATE_TIME_KEY = "ivindexupdatetime";

    static final int MSG_IVINDEX_UPDATE = 0;

    byte[] mNetworkID;
    byte[] mNetworkKey;
    byte[] mEncryptionKey;
    byte[] mPrivacyKey;
    byte[] mBeaconKey;

    byte[] nodeIdentiy;

    int mNID;

    int mSEQ = 0x000000;
    int mSEQ0 = 0x000000;
    int mIVindex = 1;  // index at startup
    private boolean mIVIUpdate = false;
    private boolean mIVIUpdateLocked = false;

    private long mIVindexUpdateTime; // Time at which the IV Index was last updated. Used when IV Index change is blocked

    /**
     * With ctl 0 the MIC is 4 bytes, so the minimum PDU is 10 + 4 = 14 bytes.
     */
    static final int PDU_MIN_SIZE = 10+getMicSize(0);
    static final int PDU_MAX_SIZE = 29;
    static final int DEFAULT_TTL = 0x008; // default ttl for outgoing packets
    static final int NETWORK_MESSAGE_HEADER_LENGTH = 9;

    // Cache Settings
    private static final int CACHE_SIZE = 16; // in bytes
    private static final int CACHE_START = 0;
    private static final int CACHE_COUNT = 1;
    private static final int CACHED_HEADER_SIZE = 6;
    private byte[] mCache = new byte[98];

    /*
     * MASK to take the low 24 bits of seq for comparing previously
     * received packets.
     */
    static final int MASK = 0xFFFFFF;

    /**
     * 8 * 1024 * 1024 = 0x800000, half of the 24-bit SEQ range. Past it, sendPacket and
     * unlockIVIndex start an IV Index update.
     */
    private static final int SEQ_MARGIN = 8 * 1024 * 1024; // 8M SEQ numbers

    /*
     * Minimum time between two IV Index state changes.
     */
    private static final int IVINDEX_UPDATE_TIME_MIN = 4 * 24*3600*1000; // 96hours

    static final byte SECURE_NETWORK_BEACON_NO_FLAG = 0x00;
    static final byte SECURE_NETWORK_BEACON_FLAG_KEY_REFRESH = 0x01;
    static final byte SECURE_NETWORK_BEACON_FLAG_IV_INDEX_UPDATE = 0x02;

    // Forces update for testing
    void testUpdateIVIndex() {
        // Toggles the update state without the 96-hour and index checks, on the caller's thread.
        // Entering the update state also bumps the index by one.
        IVIndexUpdateEvt evt = new IVIndexUpdateEvt();
        evt.index = mIVindex;
        evt.time = System.currentTimeMillis();
        evt.state = !mIVIUpdate;
        if(evt.state)   evt.index ++;
        processIVIndexUpdate(evt);
    }

    int allocateIndex() {

        // The incremented value is saved before it is returned, so a restart reloads it instead of
        // reusing a SEQ.
        mSEQ++;

        // Keeps the low 13 bits, e.g. mSEQ 0x2005 gives mSEQ0 0x0005.
        mSEQ0 = mSEQ & 0x1FFF;

        mPal.saveInt(mSeqKey, mSEQ);

        return mSEQ;
    }

    void lockIVIndex() {

        mIVIUpdateLocked = true;
    }

    void unlockIVIndex() {
        mIVIUpdateLocked = false;

        // Drops every queued MSG_IVINDEX_UPDATE, including the delayed return to normal posted by
        // updateIVIndex, before rescheduling.
        mHandler.removeMessages(MSG_IVINDEX_UPDATE);

        if(mIVIUpdate) {            // IV Index Update
            IVIndexUpdateEvt evt = new IVIndexUpdateEvt();
            evt.state = false;
            evt.time = System.currentTimeMillis();
            evt.index = mIVindex;
            Message msg = Message.obtain();
            msg.what = MSG_IVINDEX_UPDATE;
            msg.obj = evt;

            // Counts from the last state change, so once 96 hours have passed the delay is zero or
            // negative and the event is sent at once.
            long delay = mIVindexUpdateTime + IVINDEX_UPDATE_TIME_MIN - System.currentTimeMillis();

            if(delay > 0)
                mHandler.sendMessageDelayed(msg, delay);
            else
                mHandler.sendMessage(msg);

        } else {
            if(SEQ_MARGIN < mSEQ)
                updateIVIndex(mIVindex + 1, true);
        }
    }

    // Handler to avoid concurrent modification of mIVindex, mIVIUpdate and mIVindexUpdateTime
    private static class MyHandler extends Handler {
        private final WeakReference<mobleLayerNetwork> mNetwork;

        MyHandler(mobleLayerNetwork network) {
            // Every queued IV Index event runs on the main thread, so the three IV fields only
            // change there.
            super(Looper.getMainLooper());

            // Held weakly because a message can sit queued for 96 hours. If the layer is
            // collected, the event is dropped.
            mNetwork = new WeakReference<mobleLayerNetwork>(network);
        }

        @Override
        public void handleMessage(Message msg) {
            mobleLayerNetwork network = mNetwork.get();

            if(network == null)  return;

            switch (msg.what) {
                case MSG_IVINDEX_UPDATE:
                    IVIndexUpdateEvt evt = (IVIndexUpdateEvt)msg.obj;
                    // The change takes effect now, which the 96-hour guard counts from.
                    evt.time = System.currentTimeMillis();
                    network.processIVIndexUpdate(evt);
                    break;
            }
        }
    }

    MyHandler mHandler = new MyHandler(this);

    /*
     * Returns true if update is accepted or has been accepted already
     */
    boolean updateIVIndex(int index, boolean state) {
        // A repeated state is rejected, and so is a start while the IV Index is locked.
        if(state == mIVIUpdate || (state && mIVIUpdateLocked)) {
            return false;
        }

        // If a Secure Network beacon is heard from an another node involved in the IV Index Update procedure,
        // the node shall accept the IV Index Update procedure if at least 96 hours have passed since the
        // previous procedure of IV Index updating was completed.
        if(state && (System.currentTimeMillis() - mIVindexUpdateTime < IVINDEX_UPDATE_TIME_MIN)) {
            // Inside the 96-hour window a request to enter the update state is reported as
            // accepted but changes nothing.
            return true;
        }

        // We can't update to previous ivIndex
        if(mIVindex >= index)
            return false;

        // Enter the update state now, return to the normal state after IVINDEX_UPDATE_TIME_MIN
        if(state) {
            // Entering applies the new index and the update flag right away.
            IVIndexUpdateEvt evt = new IVIndexUpdateEvt();
            evt.state = state;
            evt.time = System.currentTimeMillis();
            evt.index = index;
            Message msg = Message.obtain();
            msg.what = MSG_IVINDEX_UPDATE;
            msg.obj = evt;
            mHandler.sendMessage(msg);
        }

        // Both entering and leaving schedule the return to normal 96 hours later. When leaving,
        // nothing changes before then.
        IVIndexUpdateEvt evt = new IVIndexUpdateEvt();
        evt.state = false;
        evt.time = System.currentTimeMillis();
        evt.index = index;
        final Message msg = Message.obtain();
        msg.what = MSG_IVINDEX_UPDATE;
        msg.obj = evt;

        mHandler.sendMessageDelayed(msg, IVINDEX_UPDATE_TIME_MIN);

        return true;
    }

    boolean getUpdateMode() {
        return mIVIUpdate;
    }

    /*
     * Applies an IV Index Update event, saves the new values and
     * sends a Secure Network Beacon with the resulting state.
     */
     void processIVIndexUpdate(IVIndexUpdateEvt evt) {
          // The fields are changed and saved together, so the next start reloads a consistent IV
          // state.
          mIVIUpdate = evt.state;
          mIVindexUpdateTime = evt.time;
          mIVindex = evt.index;
          mPal.saveInt(IVINDEX_KEY, mIVindex);
          mPal.saveLong(IVINDEX_UPDATE_TIME_KEY, mIVindexUpdateTime);
          if(!mIVIUpdate) {
            // Back in normal state SEQ restarts: the next allocateIndex returns 0.
            mSEQ = -1;
          mPal.saveInt(mSeqKey, mSEQ);
        }
          sendSecureBeacon(mNetworkID, mBeaconKey, mIVindex, mIVIUpdate ? SECURE_NETWORK_BEACON_FLAG_IV_INDEX_UPDATE : SECURE_NETWORK_BEACON_NO_FLAG);
     }

    mobleLayerNetwork(mobleAddress address, byte[] netKey) {

        /**
         * Generate Security credentials for Network Layer
         */
        generateSecurityCredentials(netKey);

        // Credentials are generated first so that mNetworkID and nodeIdentiy exist when passed to
        // the PAL.
        mPal = moblePal.getInstance();
        mPal.setNetworkId(mNetworkID);
        mPal.setNodeIdentityKey(nodeIdentiy);
        mAddress = address;
        // tell the statistic module that the SEQ is 24 bit and SEQ comparer from low to high
        mStatistic = new mobleStatistic(MASK, new mobleStatistic.Comparison() {
            @Override
            public boolean isNew(int newValue, int oldValue) {
                // Only a strictly greater masked SEQ counts as new, so a repeated SEQ is treated
                // as old.
                return newValue > oldValue;
            }
        });
    }

    /**
     * This method is responsible to generate security credentials for the Network layer and
     * push it PAL layer.
     * These security credentials are used for both generation and processing of messages
     * @param netKey network Key of the mesh node
     */
    void generateSecurityCredentials(byte[] netKey) {

        // Any length other than 16 is rejected before a derived key changes.
        if(netKey.length != 16)
            throw  new IllegalArgumentException("NetKey shall be 16-octet length");

        // The key is copied, so later changes to the caller's array do not affect the derived
        // keys.
        mNetworkKey = netKey.clone();
        mNetworkKey = netKey.clone();
        // k2 with P = 0x00 gives NID, encryption key and privacy key. k3 gives the network ID.
        K2CryptoParams k2CryptoParams = K2.generate(mNetworkKey, new byte[]{0x00});
        mNetworkID = K3.generate(mNetworkKey);
        mNID = k2CryptoParams.getnid();
        mEncryptionKey = k2CryptoParams.getEnc();
        mPrivacyKey = k2CryptoParams.getPrv();

        byte[] nkbk = S1.generate("nkbk".getBytes());
        byte[] P = ("id128" + (char)0x01).getBytes();
        // Beacon key = k1(NetKey, s1("nkbk"), "id128" || 0x01).
        mBeaconKey = K1.generate(mNetworkKey, nkbk, P);
        if(mPrivacyKey != null
                && mEncryptionKey != null
                && mBeaconKey != null) {
        }
        else {
            // The identity key below is not part of this null check.
            throw new RuntimeException("Unable to generate security credentials");
        }

        /**
         * generated Node Identity Key
         * here NodeIdentityKey = K1(N, SALT, P); where N is the network Key
         * IdentityKey = K1(N, nkik, id128 || 01);
         */
        byte[] nkik = S1.generate("nkik".getBytes());
        P = ("id128" + (char)0x01).getBytes();
        nodeIdentiy = K1.generate(mNetworkKey, nkik, P);
    }

    /**
     * Regenerates the security credentials for the Network layer and pushes these credentials
     * to PAL Layer for further usage
     * @param netKey updated network key
     */
    void updateNetKey(byte[] netKey) {
        generateSecurityCredentials(netKey);
        mPal.setNetworkId(mNetworkID);
        mPal.setNodeIdentityKey(nodeIdentiy);
    }

    interface callback {

        /**
         * This method is called whenever a packet is received from the network.
         *
         * @param packet the received packet
         */
        public void newPacket(moblePacket packet);
    }

    /**
     * Start listening to new incoming packets
     *
     * @param client
     * @return the status returned by the PAL layer on start.
     *
     */
    mobleStatus start(callback client, Context context) {

        // Client and saved state are loaded only when the PAL starts successfully.
        mobleStatus status = mPal.start(mCallback, context);
        if (status.succeeded()) {
            mClient = client;
            mSEQ = mPal.loadInt(mSeqKey, 0);
            // With no saved time, "now" is used, so a fresh node waits 96 hours before entering an
            // IV Index update.
            mIVindexUpdateTime = mPal.loadLong(IVINDEX_UPDATE_TIME_KEY, System.currentTimeMillis());
            mIVindex = mPal.getIvIndex();

            // Only the start and count bytes of the cache are reset.
            mCache[CACHE_START] = 0; mCache[CACHE_COUNT] = 0;
        }
        return status;
    }

    mobleStatus stop() {
        mobleStatus status = mPal.stop();
        // The client and the queued IV Index events are cleared whatever status the PAL returns.
        mClient = null;
        mHandler.removeMessages(MSG_IVINDEX_UPDATE);
        return status;
    }

    private moblePal.callback mCallback = new NewPacketWrapper(this);
    private static final class NewPacketWrapper implements moblePal.callback {
        private final WeakReference<mobleLayerNetwork> network;

        NewPacketWrapper(mobleLayerNetwork network) {
            this.network = new WeakReference<>(network);
        }

        @Override
        public mobleStatus newPacket(BluetoothDevice device, moblePacket packet) {
            mobleLayerNetwork mobleLayerNetwork = network.get();
            // Once the layer is collected, packets are refused with FAIL.
            if (mobleLayerNetwork == null) return mobleStatus.FAIL;

            return mobleNative.a(mobleLayerNetwork, device, packet);
        }

        @Override
        public mobleStatus newSecureNetworkBeacon(BluetoothDevice device, byte[] pdu) {
            // 21 = 1 flags + 8 network ID + 4 IV Index + 8 authentication bytes.
            if (pdu == null || pdu.length < 1 + 8 + 4 + 8)
                return mobleStatus.FALSE;

            byte[] mNetworkIDForCompare = new byte[8];
            byte[] mNetworkIDFromSDUForCompare = new byte[8];

            try {
                System.arraycopy(network.get().mNetworkID, network.get().mNetworkID.length - 8, mNetworkIDForCompare, 0, 8);
            }
            catch (Exception e){
            }

            System.arraycopy(pdu, 1, mNetworkIDFromSDUForCompare, 0, 8);

            if (!Arrays.equals(mNetworkIDForCompare, mNetworkIDFromSDUForCompare))
                return mobleStatus.FALSE;

            /*
             * Validate the Authentication value of the beacon.
             */
            byte[] beaconKeySaltParam = new byte[1+8+4];
            beaconKeySaltParam[0] = pdu[0];
            try {
                System.arraycopy(network.get().mNetworkID, 0, beaconKeySaltParam, 1, 8);
            }
            catch (Exception e){
                moblePal.trace_b(">>Exception_2 mobleLayerNetwork class : in newSecureNetworkBeacon for mNetworkID Line : 276");
            }
            System.arraycopy(pdu, 9, beaconKeySaltParam, 9,4);
            byte[] cmac =AES_CMAC.generate(network.get().mBeaconKey, beaconKeySaltParam);
            for (int i = 0; i < 8; i++) {
                // The authentication value is the first 8 bytes of the 16-byte CMAC, compared with
                // pdu[13..20].
                if (cmac[i] != pdu[13 + i])
                    return mobleStatus.FALSE;
            }

            mobleLayerNetwork n = network.get();
            boolean ivUpdate =
                    (E_WRAPPER.getByte(pdu,0) & SECURE_NETWORK_BEACON_FLAG_IV_INDEX_UPDATE) ==
                            SECURE_NETWORK_BEACON_FLAG_IV_INDEX_UPDATE;
            // The IV Index sits at offset 9 after the flags and the network ID.
            int ivIndex = E_WRAPPER.getInt(pdu,9);
            if (n != null) {
                moblePal.trace_b("mobleLayerNetwork_IVIindex disabled: IVIindex disabled....");
                n.updateIVIndex(ivIndex, ivUpdate);
            }

            // SUCCESS only means the beacon was authenticated. updateIVIndex may still decline the
            // change.
            return mobleStatus.SUCCESS;
        }

    };

    mobleStatus sendSecureBeacon(byte[] networkID, byte[] beaconKey, int ivIndex, byte flags) {

        List<Byte> beaconPDU = new ArrayList<Byte>();
        // Layout: 0x01, flags, 8-byte network ID, 4-byte IV Index, 8-byte authentication value, 22
        // bytes in all.
        beaconPDU.add(moblePal.SECURE_NETWORK_BEACON);
        beaconPDU.add(flags);
        /* generate Authentication Value as per the processing for a received Secure Network Beacon
         */
        byte[] mNetworkIDForCmac =  new byte[8];
        System.arraycopy(networkID, networkID.length-8, mNetworkIDForCmac, 0, 8);
        for (byte b :
                mNetworkIDForCmac) {
            beaconPDU.add(b);
        }

        // Big-endian, e.g. ivIndex 0x00000102 gives 00 00 01 02.
        beaconPDU.add((byte) (ivIndex >> 24));
        beaconPDU.add((byte) (ivIndex >> 16));
        beaconPDU.add((byte) (ivIndex >> 8));
        beaconPDU.add((byte) (ivIndex >> 0));

        // flags || network ID || IV Index, 13 bytes, as newSecureNetworkBeacon checks them.
        byte[] beaconKeySaltPram =  new byte[13];
        beaconKeySaltPram[0] = beaconPDU.get(1);

        System.arraycopy(mNetworkIDForCmac, 0, beaconKeySaltPram, 1, 8);
        beaconKeySaltPram[9] = beaconPDU.get(beaconPDU.size()-4);
        beaconKeySaltPram[10] = beaconPDU.get(beaconPDU.size()-3);
        beaconKeySaltPram[11] = beaconPDU.get(beaconPDU.size()-2);
        beaconKeySaltPram[12] = beaconPDU.get(beaconPDU.size()-1);

        byte[] cmac =AES_CMAC.generate(beaconKey, beaconKeySaltPram);
        byte[] truncatedBeaconKey = new byte[8];
        System.arraycopy(cmac, 0, truncatedBeaconKey, 0, 8);
        beaconPDU.addAll(Arrays.asList(truncatedBeaconKey[0], truncatedBeaconKey[1],
                truncatedBeaconKey[2], truncatedBeaconKey[3],
                truncatedBeaconKey[4], truncatedBeaconKey[5],
                truncatedBeaconKey[6], truncatedBeaconKey[7]));


        byte[] beaconPDUByteArray =  new byte[beaconPDU.size()];
        for (int i = 0; i < beaconPDU.size(); i++) {
            beaconPDUByteArray[i] = beaconPDU.get(i);
        }


        return mPal.sendBeacon(beaconPDUByteArray);
    }

    void clearSeqList() {
      mPal.clearSeqList();
    }

    static class IVIndexUpdateEvt {
        boolean state;
        int index;
        long time;
    };

    int getIVIndex() {
        return mIVindex;
    }

    mobleStatus sendPacket(moblePacket packet) {

        // A missing TTL defaults to DEFAULT_TTL (8). The FRND flag is always cleared.
        if(packet.TTL == null) packet.TTL = DEFAULT_TTL;
        packet.FRND = 0;

        mobleNative.b(this, packet);

        // Start an IV Index update once the SEQ margin is exceeded
        if(SEQ_MARGIN < mSEQ)
            updateIVIndex(mIVindex + 1, true);

        // SUCCESS is returned whatever the native send did.
        return mobleStatus.SUCCESS;
    }

    static int getMicSize(int ctl) {
        // ctl 0 gives a 4-byte MIC, ctl 1 an 8-byte MIC.
        return 4*(ctl+1);
    }

}
