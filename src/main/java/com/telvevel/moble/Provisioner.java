/*
 * Runs the provisioner side of a provisioning exchange as a state machine that a caller drives one
 * step at a time. The caller asks getNextOperation whether to write or read. It then builds the
 * PDU to send with getOutputMessage, or hands a received one to setInputMessage, and calls
 * completeOperation to advance mState and the mSubState step counter. After the capabilities
 * arrive, the caller must pick a public key and an authentication mode through one of the
 * setExchange_AuthenticationType overloads, which moves the state on and calls Resume.onResume.
 * Confirmation inputs, the shared secret, randoms and salts build up in fields across the steps,
 * so call order matters. The distribution PDU carries the encrypted network key and address, and
 * the completion reply yields the device key.
 */
package com.telvevel.moble;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The static fields (groupId, aDeviceKey, customProvisionData, mStates) belong to the class, so a
 * value set through one instance is seen by every other instance.
 */
class Provisioner {
    /**
     * Keep one group id for all nodes.
     */
    private static int groupId = 0xC000;
    /*
     * Algorithms
     */
    public static final int ALGORITHM_FIPS_P256_EC = 0x00;
    /*
     * Bit field
     */
    public static final int ALGORITHM_FIPS_P256_EC_BIT = 0x01;
    /**
     * Public key type meaning the device key was not given out of band; the public key exchange
     * then adds a step that reads the device's key, and the type goes out in the Start PDU.
     */
    static final int PUBLIC_KEY_NONE = 0x00;
    /**
     * States run from 0 to 6 in protocol order, with 7 as a side state for output OOB; mStates
     * maps each value to its name for the StateChanged listener.
     */
    static final int STATE_INVITATION = 0;
    static final int STATE_CAPABILITIES_SELECTION = 1;
    static final int STATE_PUBLIC_KEY_EXCHANGE = 2;
    static final int STATE_AUTHENTICATION_0 = 3;
    static final int STATE_AUTHENTICATION_1 = 4;
    static final int STATE_DISTRIBUTION = 5;
    static final int STATE_COMPLETED = 6;
    static final int STATE_WAITING_FOR_DATA = 7;
    /**
     * These are also the values of the mSubState step counter, which completeOperation increments
     * from 0. So within a state, 0 is the first step, 1 the second and 2 the third, whatever the
     * names say.
     */
    static final int OPERATION_NONE = 0;
    static final int OPERATION_READ = 1;
    static final int OPERATION_WRITE = 2;
    /**
     * Stored in mAuthMethod and sent as the method byte of the Start PDU; each overload of
     * setExchange_AuthenticationType fixes one of them.
     */
    static final int AUTH_METHOD_NO_OOB = 0x00;
    static final int AUTH_METHOD_STATIC_OOB = 0x01;
    static final int AUTH_METHOD_OUTPUT_OOB = 0x02;
    static final int AUTH_METHOD_INPUT_OOB = 0x03;
    /**
     * Filled once by the static block below; reset and completeOperation look names up here when
     * they notify the state listener.
     */
    static Map<Integer, String> mStates = new HashMap<>();
    static final int AUTH_IN_OOB_ACTION_PUSH = 0x00;
    static final int AUTH_IN_OOB_ACTION_TWIST = 0x01;
    static final int AUTH_IN_OOB_ACTION_ENTER_NUM = 0x02;
    static final int AUTH_IN_OOB_ACTION_ENTER_STRING = 0x03;
    static final int AUTH_OUT_OOB_ACTION_BLINK = 0x00;
    static final int AUTH_OUT_OOB_ACTION_BEEP = 0x01;
    static final int AUTH_OUT_OOB_ACTION_VIBRATE = 0x02;
    static final int AUTH_OUT_OOB_ACTION_DISPLAY_NUM = 0x03;
    static final int AUTH_OUT_OOB_ACTION_DISPLAY_ALPHANUM = 0x04;
    /**
     * Octet sizes of the distribution data fields; only NETWORK_KEY_LENGTH_OCTETS is read, for the
     * network key copy in the constructor and the blob.
     */
    static final int AUTH_STATIC_OOB_USED = 0;
    static final int KEY_INDEX_LENGTH_OCTETS = 2;
    static final int FLAGS_LENGTH_OCTETS = 1;
    static final int IVI_INDEX_LENGTH_OCTETS = 4;
    static final int UNICAST_ADDRESS_LENGTH_OCTETS = 2;
    static final int NETWORK_KEY_LENGTH_OCTETS = 16;

    /**
     * Static, so the instance setter below and the static getter reach the same single value.
     */
    private static byte[] aDeviceKey;

    /**
     * Latest result of generateHashNodeIdk, which also hands it to mPal.
     */
    byte[] hashkey;


    /**
     * Returns the stored array itself, not a copy.
     */
    public static byte[] getaDeviceKey() {
        return aDeviceKey;
    }

    /**
     * Writes the static field through this, so the new value replaces the old one for every
     * instance.
     */
    public void setaDeviceKey(byte[] aDeviceKey) {
        this.aDeviceKey = aDeviceKey;
    }

    /**
     * Fixed 64-byte buffer appended to the distribution data when custom provisioning is on;
     * setCustomProvisionData overwrites it in place.
     */
    private static byte[] customProvisionData = new byte[64];

    static {
        mStates.put(STATE_INVITATION, "STATE_INVITATION");
        mStates.put(STATE_CAPABILITIES_SELECTION, "STATE_CAPABILITIES_SELECTION");
        mStates.put(STATE_PUBLIC_KEY_EXCHANGE, "STATE_PUBLIC_KEY_EXCHANGE");
        mStates.put(STATE_AUTHENTICATION_0, "STATE_AUTHENTICATION_0");
        mStates.put(STATE_AUTHENTICATION_1, "STATE_AUTHENTICATION_1");
        mStates.put(STATE_DISTRIBUTION, "STATE_DISTRIBUTION");
        mStates.put(STATE_COMPLETED, "STATE_COMPLETED");
        mStates.put(STATE_WAITING_FOR_DATA, "STATE_WAITING_FOR_DATA");
    }

    /**
     * Fetched from moblePal.getInstance() as each Provisioner is built; used here only to pass on
     * the hash key.
     */
    private final moblePal mPal = moblePal.getInstance();


    /**
     * The constructor fixes mFlags and mKeyIndex at zero; with mIVindex they fill bytes 16 to 22
     * of the distribution data.
     */
    private final int mFlags;
    private final byte[] mNetworkKey;
    private final short mKeyIndex;
    private final int mIVindex;
    /**
     * Holds this side's key pair. Its public key goes out in the public key PDU and into the
     * confirmation inputs, and it turns the peer's key into mSharedSecret.
     */
    ECDH mSecret = new ECDH();
    /**
     * Set once through setStartingAddress. It must be non-null before the distribution PDU is
     * built, since its value is written at offset 23 and becomes moblePal.mUnicastAddress.
     */
    private mobleAddress mStartingAddress;
    private mobleSettings.onProvisionComplete mAppKeySharedSuccessfullycalback;
    private CapabilitiesCallback mCapabilitiesCB;
    private Resume mNotify;
    private StateChanged stateChangedCallback;
    /**
     * mState holds one of the STATE_ values; mSubState counts the steps taken in the current state
     * and goes back to OPERATION_NONE on every state change.
     */
    private int mState;
    private int mSubState;

    /**
     * Concatenation hashed into the confirmation salt. Byte 0 holds the identify duration, bytes 1
     * to 11 the 11-byte capabilities and bytes 12 to 16 the 5-byte Start parameters. This side's
     * public key starts at 17, followed by the device's key: 1 + 11 + 5 + 64 + 64 = 145.
     */
    private byte[] mConfirmationInputs = new byte[145];
    /**
     * Derived in getOutputMessage during AUTHENTICATION_0 and reused in setInputMessage during
     * AUTHENTICATION_1 to check the device's confirmation, so that output step must come first.
     */
    private byte[] mConfirmationKey;
    /**
     * Replaced by the S1.generate result during AUTHENTICATION_0, then reused as the first 16
     * bytes of the provisioning salt input.
     */
    private byte[] mConfirmationSalt = new byte[16];
    private byte[] mProvisioningSalt;
    /**
     * mRandomProvisioner is drawn fresh each time the confirmation PDU is built. mRandomDevice is
     * filled from the device's random PDU. Both feed the provisioning salt.
     */
    private byte[] mRandomProvisioner = new byte[16];
    private byte[] mRandomDevice = new byte[16];
    /**
     * Device confirmation from the AUTHENTICATION_0 read; compared later with the value recomputed
     * from the device's random.
     */
    private byte[] mConfirmationDevice = new byte[16];
    /**
     * Set by the third setExchange_AuthenticationType overload (static or no OOB), by
     * generateRandint (input OOB) or by setOutputOOBData (output OOB). The no-OOB case also gets
     * 16 zero bytes.
     */
    private byte[] mAuthData;
    /**
     * mDeviceKey is derived when the completion PDU is accepted; mSharedSecret comes from either
     * setDevicePublicKey or the received public key PDU.
     */
    private byte[] mDeviceKey;
    private byte[] mSharedSecret;
    /**
     * Low 8 bits of the constructor's duration; for example, 300 (0x12C) is stored as 0x2C.
     */
    private byte mIdentifyDuration;
    /**
     * Start of the two-minute window checked by setInputMessage; reset and every accepted input
     * restart it.
     */
    private long mTimestamp;

    /**
     * Decoded from the capabilities PDU. mAlgorithm, mPublicKeyType, mAuthMethod, mAuthAction and
     * mAuthSize are later overwritten with the choices sent in the Start PDU.
     */
    private int mElementsNumber;
    private int mAlgorithm;
    private int mPublicKeyType;
    private int mStaticKeySupportedType;
    private int mAuthSize;
    private int mInputOobSupportedSize;
    private int mOutputOobSupportedSize;
    private int mInputOobSupportedActions;
    private int mOutputOobSupportedActions;
    private int mAuthMethod;
    private int mAuthAction;


    /**
     * Group id bytes written at offsets 41 and 42 of the custom distribution data; the defaults
     * 0x00 and 0xC0 stand for 0xC000, the same as groupId's default.
     */
    public int testGroupId_LSB = 0x00;
    public int testGroupId_MSB = 0xC0;
    private Boolean usingConfigModel = false;
    /**
     * Decides whether the distribution PDU also carries the application key, group id and custom
     * data. The constructor dereferences it, so it must not be null.
     */
    private CustomProvisioning mcpr;

    /**
     * Each overload of setExchange_AuthenticationType sets at most one of these and clears the
     * other.
     */
    private InputOOBCallback mInputOOBCallback;
    private OutputOOBCallback mOutputOOBCallback;

    /**
     * Checks the callbacks and copies the network key. It records the IV index and identify
     * duration and takes the group id bytes from MPR. It ends with reset, so stateChangedCallback
     * is called with STATE_INVITATION before the constructor returns.
     */
    Provisioner(final byte[] netKey, final int iviIndex, final int duration, CapabilitiesCallback cb, Resume notify,
                StateChanged stateChangedCallback, CustomProvisioning MPR) {
        if (netKey == null) {
            throw new NullPointerException("netKey is a null pointer");
        }
        if (cb == null) {
            throw new NullPointerException("Capabilities callback is a null pointer");
        }
        if (notify == null) {
            throw new NullPointerException("Notification callback is a null pointer");
        }
        if (stateChangedCallback == null) {
            throw new NullPointerException("State changed callback is a null pointer");
        }
        mFlags = 0;
        /*
         * Key Index for Network Key.
         */
        mKeyIndex = 0;
        /*
         * Network Key: this is the same Network Key value that will be sent to the Device during Provisioning.
         */
        mNetworkKey = new byte[NETWORK_KEY_LENGTH_OCTETS];
        // Copies exactly 16 bytes: netKey must hold at least that many, or arraycopy throws, and
        // any extra bytes are ignored.
        System.arraycopy(netKey, 0, mNetworkKey, 0, mNetworkKey.length);
        /*
         * IV Index: this is the same IVIndex for Network Key that will be sent to the Device during Provisioning.
         */
        mIVindex = iviIndex;
        /*
         * Registration of Capabilities and Resume events.
         */
        mCapabilitiesCB = cb;
        mNotify = notify;
        this.stateChangedCallback = stateChangedCallback;
        /*
         * Identify Duration.
         */
        mIdentifyDuration = (byte) (duration & 0xFF);
        // Byte 0 of the confirmation inputs is the same duration byte that the invitation PDU
        // sends.
        mConfirmationInputs[0] = mIdentifyDuration;
        this.mcpr = MPR;

        if (this.mcpr.isCustomProvisioningSupported()) {
            // Shifting left by 24 and then arithmetically right by 24 keeps the low byte,
            // sign-extended. For 0xC001 this gives an LSB of 1 and an MSB of 0xC0; for 0xC0FF the
            // LSB is -1, which the later cast to byte writes as 0xFF.
            testGroupId_LSB = (this.mcpr.getmGroupId() << 24) >> 24;
            testGroupId_MSB = this.mcpr.getmGroupId() >> 8;
        }

        reset();
    }

    /**
     * Puts the machine back at the invitation's first step, restarts the timeout and notifies the
     * listener synchronously; keys, randoms and callbacks are left as they are.
     */
    void reset() {
        mTimestamp = System.currentTimeMillis();
        this.mState = STATE_INVITATION;
        this.stateChangedCallback.onStateChanged(this.mState, mStates.get(this.mState));
        mSubState = OPERATION_NONE;
    }

    /*
     * INVITATION
     *      OPERATION_WRITE (write invitation message)
     *      OPERATION_READ (wait for capabilities message)
     *
     * PUBLIC_KEY
     *      OPERATION_WRITE (write public key)
     *      OPERATION_READ (read public key)
     *
     * AUTHENTICATION_0
     *
     * AUTHENTICATION_1
     *
     * DISTRIBUTION
     *      OPERATION_WRITE (send encrypted network key)
     *      OPERATION_READ  (wait for the complete message)
     */

    int getNextOperation() {
        // Answers only from mState and mSubState and never changes them; the caller performs the
        // operation and then calls completeOperation.
        switch (mState) {
            case STATE_INVITATION:
            case STATE_DISTRIBUTION:
            case STATE_AUTHENTICATION_1:
                // Step 0 writes and step 1 reads; for example, the invitation is written and then
                // the capabilities are read.
                return mSubState <= OPERATION_NONE ? OPERATION_WRITE : OPERATION_READ;

            case STATE_CAPABILITIES_SELECTION:
                // The machine waits here for setExchange_AuthenticationType, so there is nothing
                // to write or read.
                return OPERATION_NONE;

            case STATE_PUBLIC_KEY_EXCHANGE:
                // Steps 0 and 1 are writes (the Start PDU, then this side's public key). Step 2
                // reads the device's key and is reached only when mPublicKeyType is
                // PUBLIC_KEY_NONE.
                return mSubState <= OPERATION_READ ? OPERATION_WRITE : OPERATION_READ;

            case STATE_AUTHENTICATION_0:
                switch (mAuthMethod) {
                    // Input OOB starts with a read. Step 0 reads the empty type 4 PDU, step 1
                    // writes the confirmation and step 2 reads the device's confirmation.
                    case AUTH_METHOD_INPUT_OOB:
                        switch (mSubState) {
                            case OPERATION_NONE:
                                return OPERATION_READ;

                            case OPERATION_WRITE:
                                return OPERATION_READ;

                            case OPERATION_READ:
                                return OPERATION_WRITE;

                            default:
                                return OPERATION_NONE;

                        }

                    default:
                        // The other methods write the confirmation at step 0 and read the device's
                        // confirmation at step 1.
                        return mSubState <= OPERATION_NONE ? OPERATION_WRITE : OPERATION_READ;
                }

            default:
                // Covers COMPLETED and WAITING_FOR_DATA. While output OOB data is awaited, the
                // caller gets OPERATION_NONE until setOutputOOBData moves the state on.
                return OPERATION_NONE;
        }
    }

    void completeOperation() {
        // Saved so that the listener hears only real state changes, not sub-step increments.
        final int previousState = mState;
        switch (mState) {
            case STATE_INVITATION:
                /*
                 * INVITATION -> CAPABILITIES_SELECTION: after sending invitation message.
                 */
                if (mSubState < OPERATION_READ) {
                    // For example, step 0 (invitation written) becomes step 1, and completing step
                    // 1 (capabilities read) leaves the state.
                    ++mSubState;
                } else {
                    mState = STATE_CAPABILITIES_SELECTION;
                    mSubState = OPERATION_NONE;
                }
                break;

            case STATE_CAPABILITIES_SELECTION:
                /*
                 * CAPABILITIES_SELECTION -> PUBLIC_KEY: after receiving capabilities message.
                 */
                mState = STATE_PUBLIC_KEY_EXCHANGE;
                // Reached from setExchange_AuthenticationType, which calls completeOperation
                // itself once the choices are stored.
                mSubState = OPERATION_NONE;
                break;

            case STATE_PUBLIC_KEY_EXCHANGE:
                /*
                 * PUBLIC_KEY -> AUTHENTICATION_0: after sending our public key and receiving the other one.
                 */
                if (mSubState < ((mPublicKeyType == PUBLIC_KEY_NONE) ? OPERATION_WRITE : OPERATION_READ)) {
                    // With an out-of-band key the limit is 1, so there are two steps (Start and
                    // public key written). PUBLIC_KEY_NONE raises the limit to 2, adding the read
                    // of the device's key.
                    ++mSubState;
                } else {
                    switch (mAuthMethod) {
                        case AUTH_METHOD_NO_OOB:
                        case AUTH_METHOD_STATIC_OOB:
                        default:
                            /*
                             * No Auth data needed: go to AUTH_0.
                             */
                            mState = STATE_AUTHENTICATION_0;
                            mSubState = OPERATION_NONE;
                            break;

                        case AUTH_METHOD_OUTPUT_OOB:
                            // Output OOB pauses in WAITING_FOR_DATA until setOutputOOBData
                            // completes it into AUTHENTICATION_0.
                            mState = STATE_WAITING_FOR_DATA;
                            if (mOutputOOBCallback != null) {
                                mOutputOOBCallback.onDataWait(this);
                            } else {
                                /*
                                 * Without callback, the Test is performed using EMPTY STRING.
                                 */
                                setOutputOOBData(new byte[0]);
                            }
                            // When setOutputOOBData runs inside this call, it has already moved
                            // the state to AUTHENTICATION_0, so this sub-state reset applies to
                            // that state.
                            mSubState = OPERATION_NONE;
                            break;

                        case AUTH_METHOD_INPUT_OOB:
                            // generateRandint also stores the number in mAuthData, so the value
                            // handed to the callback is the one the confirmation uses; without a
                            // callback the number is still used but no one is told.
                            final int ran = generateRandint();
                            if (mInputOOBCallback != null) {
                                mInputOOBCallback.onNumberGenerated(ran, this);
                            }
                            mState = STATE_AUTHENTICATION_0;
                            mSubState = OPERATION_NONE;
                            break;
                    }

                }
                break;

            case STATE_AUTHENTICATION_0:
                /*
                 * AUTH_0 -> AUTH_1: after sending our confirmation value and receiving the other one.
                 */
                if (mSubState < ((mAuthMethod == AUTH_METHOD_INPUT_OOB) ?
                        (OPERATION_READ + OPERATION_READ) : OPERATION_READ)) {
                    // Input OOB takes three steps here (limit 2), the other methods two.
                    ++mSubState;
                } else {
                    mState = STATE_AUTHENTICATION_1;
                    mSubState = OPERATION_NONE;
                }
                break;

            case STATE_AUTHENTICATION_1:
                /*
                 * AUTH_1 -> DISTRIBUTION: after sending our random number and receiving the other one.
                 */
                if (mSubState < OPERATION_READ) {
                    ++mSubState;
                } else {
                    mState = STATE_DISTRIBUTION;
                    mSubState = OPERATION_NONE;
                }
                break;

            case STATE_DISTRIBUTION:
                /*
                 * DISTRIBUTION -> COMPLETED: after sending the key and receiving the complete.
                 */
                if (mSubState < OPERATION_READ) {
                    ++mSubState;
                } else {
                    // From COMPLETED, further calls change nothing and isCompleted returns true.
                    mState = STATE_COMPLETED;
                    mSubState = OPERATION_NONE;
                }
                break;

            case STATE_WAITING_FOR_DATA:
                // Entered only through setOutputOOBData once the auth value is stored.
                mState = STATE_AUTHENTICATION_0;
                mSubState = OPERATION_NONE;
                break;

            case STATE_COMPLETED:
            default:
                /*
                 * Nothing to do: you are done.
                 */
                break;
        }
        // Compares with the saved state so that sub-step increments send no notification.
        if (mState != previousState) {
            this.stateChangedCallback.onStateChanged(mState, mStates.get(mState));
        }
    }

    /**
     * Derives an identity key from mNetworkKey through S1 and K1 with the labels shown, encrypts a
     * 16-byte block with it and keeps the last 8 bytes of the result. The block holds 6 zero
     * bytes, 8 random bytes, then moblePal.mUnicastAddress big-endian at offsets 14 and 15, so
     * that static field must already hold the node's address.
     */
    public void generateHashNodeIdk() {
        byte[] nkik = S1.generate("nkik".getBytes());
        // Appends the character with code 1, giving "id128" followed by byte 0x01 once encoded
        // with the platform default charset.
        String information = "id128" + Character.valueOf((char) 1).toString();
        byte[] identityKey = K1.generate(mNetworkKey, nkik, information.getBytes());
        byte[] pad = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] payload = new byte[16];
        byte[] rand = new byte[8];
        // New random bytes on each call, so the hash differs between calls even for the same
        // address.
        SecureRandom R = new SecureRandom();
        R.nextBytes(rand);
        System.arraycopy(pad, 0, payload, 0, pad.length);
        System.arraycopy(rand, 0, payload, pad.length, rand.length);
        EndiannessWrapperImpl.BE.putShort(payload, pad.length + rand.length, moblePal.mUnicastAddress.mValue);
        byte[] encrypt_data = AES.e(identityKey, payload);
        hashkey = new byte[8];
        // Offset 8 selects the second half of the 16-byte result.
        System.arraycopy(encrypt_data, 8, hashkey, 0, 8);
        mPal.setHashKey(hashkey);
    }

    /**
     * Builds the PDU for the current write step, or returns null when nothing is to be sent. The
     * type bytes are 0 for invitation, 2 for Start, 3 for public key, 5 for confirmation, 6 for
     * random and 7 for data. Several branches also store values that later steps need.
     */
    ProvisionMessage getOutputMessage() {
        switch (mState) {
            case STATE_INVITATION:
                if (mSubState == OPERATION_NONE) {
                    // The invitation content is just the one identify duration byte.
                    return new ProvisionMessage((byte) 0, new byte[]{mIdentifyDuration});
                }
                // else: OPERATION_READ
                return null;

            case STATE_PUBLIC_KEY_EXCHANGE:
                switch (mSubState) {
                    case OPERATION_NONE: {
                        // Start parameters in order: algorithm, public key type, method, action
                        // and size, as chosen through setExchange_AuthenticationType.
                        final byte[] params = {(byte) mAlgorithm, (byte) mPublicKeyType, (byte) mAuthMethod, (byte) mAuthAction, (byte) mAuthSize};
                        final ProvisionMessage msg = new ProvisionMessage((byte) 2, params);
                        // Stores those 5 bytes at confirmation input offsets 12 to 16, so this PDU
                        // must be built before the confirmation salt.
                        System.arraycopy(msg.getContent(), 0, mConfirmationInputs, 12, msg.getContentLength());
                        return msg;
                    }

                    // Case value 1 here is the second step, a write that sends this side's public
                    // key.
                    case OPERATION_READ:
                        return new ProvisionMessage((byte) 3, mSecret.getPublicKeyData());

                }

                return null;

            case STATE_AUTHENTICATION_0:
                /*
                 * Compute Provisioner's confirmation value.
                 */
                mConfirmationSalt = S1.generate(mConfirmationInputs);
                mConfirmationKey = K1.generate(mSharedSecret, mConfirmationSalt, "prck");
                // Each call draws a new provisioner random; AUTHENTICATION_1 sends whichever
                // random the latest call produced.
                final SecureRandom sr = new SecureRandom();
                sr.nextBytes(mRandomProvisioner);
                /*
                 * Return the output message.
                 */
                final byte[] confirmationMessage = new byte[32];
                System.arraycopy(mRandomProvisioner, 0, confirmationMessage, 0, 16);
                if (mAuthData != null) {
                    // mAuthData must be at most 16 bytes to fit at offsets 16..31. When it is null
                    // those bytes stay zero. Static OOB and input OOB store 16 bytes, and output
                    // OOB whatever setOutputOOBData received.
                    System.arraycopy(mAuthData, 0, confirmationMessage, 16, mAuthData.length);
                }
                // AES_CMAC.generate under the confirmation key, over the random at bytes 0 to 15
                // and the auth value at bytes 16 to 31.
                final byte[] confirmationValue = AES_CMAC.generate(mConfirmationKey, confirmationMessage);
                return new ProvisionMessage((byte) 5, confirmationValue);

            case STATE_AUTHENTICATION_1:
                if (mSubState == OPERATION_NONE) {
                    // Sends the random used in the confirmation so that the device can check it.
                    return new ProvisionMessage((byte) 6, mRandomProvisioner);
                }
                // else: OPERATION_READ
                return null;

            case STATE_DISTRIBUTION:
                if (mSubState == OPERATION_NONE) {
                    // S is 48 bytes: with a 16-byte salt, the confirmation salt sits at 0, the
                    // provisioner random at 16 and the device random at 32.
                    final byte[] S = new byte[48];
                    System.arraycopy(mConfirmationSalt, 0, S, 0, mConfirmationSalt.length);
                    System.arraycopy(mRandomProvisioner, 0, S, mConfirmationSalt.length, mRandomProvisioner.length);
                    System.arraycopy(mRandomDevice, 0, S, mConfirmationSalt.length + mRandomProvisioner.length, mRandomDevice.length);
                    /*
                     * Compute Provisioning Salt.
                     */

                    mProvisioningSalt = S1.generate(S);
                    /*
                     * Compute Session Key and NOnce.
                     */
                    final byte[] sessionKey = K1.generate(mSharedSecret, mProvisioningSalt, "prsk");
                    // Same secret and salt as the session key but with the label "prsn"; the nonce
                    // is cut from this result.
                    final byte[] sessionBlob = K1.generate(mSharedSecret, mProvisioningSalt, "prsn");
                    final byte[] sesionNonce = new byte[13];
                    // Bytes 3 to 15 of the derived value become the 13-byte nonce.
                    System.arraycopy(sessionBlob, 3, sesionNonce, 0, sesionNonce.length);
                    /*
                     * Start constuction of encrypted blob.
                     */
                    byte[] encryptedBlob;
                    // The standard layout is 25 bytes: network key at 0 to 15, key index at 16 and
                    // 17, flags at 18, IV index at 19 to 22 and unicast address at 23 and 24.
                    if (!mcpr.isCustomProvisioningSupported()) {
                        encryptedBlob = new byte[25];
                    } else {
                        // The 25 base bytes, plus the application key, plus 2 group id bytes, plus 64
                        // bytes of custom data at 43.
                        encryptedBlob = new byte[getCustomProvisionData().length + 25 + moblePal.ApplicationKey.length + 2];
                    }

                    System.arraycopy(mNetworkKey, 0, encryptedBlob, 0, NETWORK_KEY_LENGTH_OCTETS);
                    EndiannessWrapperImpl.BE.putShort(encryptedBlob, 16, mKeyIndex);
                    EndiannessWrapperImpl.BE.putByte(encryptedBlob, 18, (byte) mFlags);
                    EndiannessWrapperImpl.BE.putInt(encryptedBlob, 19, mIVindex);
                    EndiannessWrapperImpl.BE.putShort(encryptedBlob, 23, mStartingAddress.mValue);

                    /*
                     * Put AppKey and group id.
                     */
                    if (mcpr.isCustomProvisioningSupported()) {
                        EndiannessWrapperImpl.BE.putArray(encryptedBlob, 25, moblePal.ApplicationKey);
                        // The group id goes low byte first at 41 and high byte at 42, unlike the
                        // big-endian fields before it.
                        EndiannessWrapperImpl.BE.putByte(encryptedBlob, 41, (byte) testGroupId_LSB);
                        EndiannessWrapperImpl.BE.putByte(encryptedBlob, 42, (byte) testGroupId_MSB);
                        // Fills offset 43 onward. A 16-byte application key (implied by offset 41
                        // following 25) gives a blob of 25 + 16 + 2 + 64 = 107 bytes.
                        EndiannessWrapperImpl.BE.putArray(encryptedBlob, 43, getCustomProvisionData());

                        if (usingConfigModel) {
                            // Sends the application key to the new node's address through the
                            // configuration client; its reply triggers a subscription of that
                            // address to groupId. Nothing here waits for either reply.
                            mobleNetwork.getConfigurationModelClient()
                                    .addAppKey(new ApplicationParameters.Address(mStartingAddress.mValue),
                                            new ApplicationParameters.KeyPair(0, 0),
                                            new ApplicationParameters.Key(moblePal.ApplicationKey), new ConfigurationModelClient.AppKeyStatusCallback() {
                                                @Override
                                                public void onAppKeyStatus(boolean success, ApplicationParameters.Status status, ApplicationParameters.KeyPair keyPair) {
                                                    // With no completion callback registered, the
                                                    // subscription request is not sent.
                                                    if (mAppKeySharedSuccessfullycalback == null)
                                                        return;

                                                    // Masks with 0xFFFF to pass 16-bit address values.
                                                    mobleNetwork.getConfigurationModelClient().addSubscription(new ApplicationParameters.Address(mStartingAddress.mValue & 0xFFFF),
                                                            new ApplicationParameters.Address(mStartingAddress.mValue & 0xFFFF),
                                                            new ApplicationParameters.Address(groupId & 0xFFFF), ApplicationParameters.ModelID.CONFIGURATION_SERVER, new ConfigurationModelClient.ConfigModelSubscriptionStatusCallback() {
                                                        @Override
                                                        public void onModelSubscriptionStatus(boolean success, ApplicationParameters.Status status, ApplicationParameters.Address element, ApplicationParameters.Address address, ApplicationParameters.GenericModelID
                                                                model) {
                                                            moblePal.trace_b("Subscribed Successfully");
                                                        }
                                                    });
                                                }
                                            });
                        }

                    }

                    // Must come before generateHashNodeIdk, which reads moblePal.mUnicastAddress.
                    moblePal.mUnicastAddress = mStartingAddress;
                    generateHashNodeIdk();


                    /*
                     * Encrypt the blob.
                     */
                    final byte[][] data = AES_CCM.encrypt(sessionKey, sesionNonce, new byte[0], encryptedBlob, 8);
                    /*
                     * Place result into the encryptedBlob buffer.
                     */
                    encryptedBlob = new byte[data[0].length + data[1].length];
                    // Joins the two arrays returned by AES_CCM.encrypt, first then second, into
                    // the PDU content; the call used empty additional data and the argument 8.
                    System.arraycopy(data[0], 0, encryptedBlob, 0, data[0].length);
                    System.arraycopy(data[1], 0, encryptedBlob, data[0].length, data[1].length);

                    return new ProvisionMessage((byte) 7, encryptedBlob);
                } else {
                    // Step 1 of distribution reads the completion PDU, so there is nothing to
                    // send.
                    return null;

                }
            default:
                return null;
        }
    }

    /**
     * Returns 1 on a wrong type, 2 on a wrong content length and -16 when both match; -16 is the
     * success code throughout setInputMessage.
     */
    byte checkIncomingMessage(final ProvisionMessage msg, final byte msgType, final int msgLength) {
        /*
         * PDU message type
         */
        if (msg.getType() != msgType) {
            return 1;
        }
        /*
         * Message length
         */
        if (msg.getContentLength() != msgLength) {
            return 2;
        }

        return -16;
    }

    /**
     * Checks and absorbs one received PDU for the current state, returning -16 on success or an
     * error code. It returns -6 after two minutes without progress, the device's own code for a
     * type 9 PDU, 1 or 2 from checkIncomingMessage, -17 without the algorithm bit, -18 on a key
     * failure, and 2 on a confirmation mismatch. It never changes mState; the caller still calls
     * completeOperation.
     */
    byte setInputMessage(final ProvisionMessage msg) {
        //check if 2 min elapsed
        if ((System.currentTimeMillis() - mTimestamp) >= 2 * 60 * 1000) {
            // The 120000 ms run from the last accepted input or reset, so a reply 121000 ms after
            // that returns -6 before its type is even checked.
            return -6;
        }

        byte res = -16, err;

        /*
         * Provisioning Failed PDU: return the reported error code.
         */
        if (msg.getType() == 9) {
            // A type 9 PDU must carry exactly one code byte, otherwise 2 is returned; it is
            // handled in every state.
            if (msg.getContentLength() == 1) {
                return msg.getContent()[0];
            } else {
                return 2;
            }
        } else {

            final byte[] incomingData = msg.getContent();
            switch (mState) {
                case STATE_INVITATION:
                    // Capabilities content is 11 bytes: elements 1, algorithms 2, public key type
                    // 1, static OOB 1, output size 1, output actions 2, input size 1, input
                    // actions 2.
                    err = checkIncomingMessage(msg, (byte) 1, 1 + 2 + 1 + 1 + 1 + 2 + 1 + 2);
                    if (err != -16) {
                        res = err;
                    }
                    if (err == -16) {
                        /*
                         * Read Capabilities data.
                         */

                        mElementsNumber = 0xFF & incomingData[0];
                        // Big-endian 16-bit value masked to 0 to 65535; the bytes 0x00 0x01 give
                        // 1, which has the FIPS P256 bit set.
                        mAlgorithm = 0xFFFF & EndiannessWrapperImpl.BE.getShort(incomingData, 1);
                        mPublicKeyType = 0xFF & incomingData[3];
                        mStaticKeySupportedType = 0xFF & incomingData[4];
                        mOutputOobSupportedSize = 0xFF & incomingData[5];
                        mOutputOobSupportedActions = 0xFFFF & EndiannessWrapperImpl.BE.getShort(incomingData, 6);
                        mInputOobSupportedSize = 0xFF & incomingData[8];
                        mInputOobSupportedActions = 0xFFFF & EndiannessWrapperImpl.BE.getShort(incomingData, 9);
                        /*
                         * Check the capabilities.
                         * Current version supports the FIPS P256 algorithm ONLY.
                         */
                        if ((mAlgorithm & ALGORITHM_FIPS_P256_EC_BIT) == 0) {
                            res = -17;
                        } else {
                            // Only accepted capabilities enter the confirmation inputs, at bytes 1
                            // to 11.
                            System.arraycopy(incomingData, 0, mConfirmationInputs, 1, incomingData.length);
                            // The callback is expected to answer through
                            // setExchange_AuthenticationType, which moves on to the public key
                            // exchange.
                            mCapabilitiesCB.onCapabilitiesMSG((byte) mElementsNumber, mAlgorithm, (byte)
                                    mPublicKeyType, (byte) mOutputOobSupportedSize, mOutputOobSupportedActions,
                                    (byte) mInputOobSupportedSize, mInputOobSupportedActions, (byte)
                                            mStaticKeySupportedType, this);
                        }
                    }
                    break;

                case STATE_CAPABILITIES_SELECTION:
                    /*
                     * Nothing to do. Probably reset is required.
                     */
                    break;

                case STATE_PUBLIC_KEY_EXCHANGE:
                    // Passing the message's own length leaves only the type to be checked here;
                    // the length picks the branch below.
                    err = checkIncomingMessage(msg, (byte) 3, msg.getContentLength());
                    if (err != -16) {
                        res = err;
                    }
                    /*
                     * Verify length of incoming public key.
                     * If (64) read the public key as it is.
                     * If (other) skip the first two bytes and read the next 64.
                     * Then compute the secrets.
                     */
                    if (err == -16) {
                        // A 64-byte key is split into 32-byte X and Y halves, each read through
                        // getBigInt32, then rejoined before the shared secret is computed.
                        if (msg.getContentLength() == 64) {
                            try {
                                final byte[] peerKeyData = new byte[incomingData.length];
                                final byte[] xPeerKey = EndiannessWrapperImpl.BE.getBigInt32(incomingData, 0);
                                final byte[] yPeerKey = EndiannessWrapperImpl.BE.getBigInt32(incomingData, (incomingData.length / 2));
                                System.arraycopy(xPeerKey, 0, peerKeyData, 0, xPeerKey.length);
                                System.arraycopy(yPeerKey, 0, peerKeyData, xPeerKey.length, yPeerKey.length);
                                mSharedSecret = mSecret.getSharedSecretData(peerKeyData);
                                if ((mSharedSecret == null) || (mSharedSecret.length == 0)) {
                                    res = -18;
                                }

                            } catch (final GeneralSecurityException e) {
                                res = -18;
                            }
                            if (res == -16) {
                                // The keys are copied into the confirmation inputs only on
                                // success, so a failure leaves bytes 17 onward unchanged.
                                System.arraycopy(mSecret.getPublicKeyData(), 0, mConfirmationInputs, 17, mSecret.getPublicKeyData().length);
                                System.arraycopy(incomingData, 0, mConfirmationInputs, 17 + mSecret.getPublicKeyData().length, incomingData.length);
                            }
                        } else {
                            // Any other length skips the first two bytes and uses the next 64;
                            // content under 66 bytes throws inside the try and gives -18.
                            final byte[] incomingDataUncompresed = new byte[64];
                            try {
                                System.arraycopy(incomingData, 2, incomingDataUncompresed, 0, 64);
                                final byte[] peerKeyData = new byte[incomingData.length - 2];
                                final byte[] xPeerKey = EndiannessWrapperImpl.BE.getBigInt32(incomingDataUncompresed, 0);
                                final byte[] yPeerKey = EndiannessWrapperImpl.BE.getBigInt32(incomingDataUncompresed, (incomingDataUncompresed.length / 2));
                                System.arraycopy(xPeerKey, 0, peerKeyData, 0, xPeerKey.length);
                                System.arraycopy(yPeerKey, 0, peerKeyData, xPeerKey.length, yPeerKey.length);
                                mSharedSecret = mSecret.getSharedSecretData(peerKeyData);
                                if ((mSharedSecret == null) || (mSharedSecret.length == 0)) {
                                    res = -18;
                                }

                            } catch (final Exception e) {
                                res = -18;
                            }
                            if (res == -16) {
                                System.arraycopy(mSecret.getPublicKeyData(), 0, mConfirmationInputs, 17, mSecret.getPublicKeyData().length);
                                System.arraycopy(incomingDataUncompresed, 0, mConfirmationInputs, 17 + mSecret.getPublicKeyData().length, incomingDataUncompresed.length);
                            }
                        }
                    }
                    break;

                case STATE_AUTHENTICATION_0:

                    switch (mAuthMethod) {
                        case AUTH_METHOD_INPUT_OOB:
                            switch (mSubState) {
                                case OPERATION_NONE:
                                    // At step 0, input OOB expects the type 4 PDU with empty
                                    // content.
                                    err = checkIncomingMessage(msg, (byte) 4, 0);
                                    if (err != -16) {
                                        res = err;
                                    }
                                    break;

                                case OPERATION_WRITE:
                                    // Step 2 (OPERATION_WRITE is 2) carries the 16-byte device
                                    // confirmation.
                                    err = checkIncomingMessage(msg, (byte) 5, 16);
                                    if (err != -16) {
                                        res = err;
                                    }
                                    if (err == -16) {
                                        System.arraycopy(incomingData, 0, mConfirmationDevice, 0, incomingData.length);
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;

                        default:
                            err = checkIncomingMessage(msg, (byte) 5, 16);
                            if (err != -16) {
                                res = err;
                            }
                            if (err == -16) {
                                System.arraycopy(incomingData, 0, mConfirmationDevice, 0, incomingData.length);
                            }
                            break;
                    }
                    break;

                case STATE_AUTHENTICATION_1: {
                    err = checkIncomingMessage(msg, (byte) 6, 16);
                    if (err != -16) {
                        res = err;
                    }
                    if (err == -16) {
                        /*
                         * Check confirmation materials.
                         */
                        final byte[] confirmationMessage = new byte[32];
                        // Rebuilds the device's confirmation message from its random at 0 to 15
                        // and the same auth value at 16 to 31, under the key computed when this
                        // side's confirmation was built.
                        System.arraycopy(incomingData, 0, confirmationMessage, 0, 16);
                        /*
                         * Input are 16 bytes. Save it for confirmation check.
                         */
                        System.arraycopy(incomingData, 0, mRandomDevice, 0, 16);
                        if (mAuthData != null) {
                            System.arraycopy(mAuthData, 0, confirmationMessage, 16, mAuthData.length);
                        }
                        final byte[] confirmationValue = AES_CMAC.generate(mConfirmationKey, confirmationMessage);
                        // A mismatch returns 2, though the device random is already stored in
                        // mRandomDevice.
                        if (!Arrays.equals(mConfirmationDevice, confirmationValue)) {
                            res = 2;
                        }
                    }
                }

                break;

                case STATE_DISTRIBUTION: {
                    // The completion PDU has type 8 and no content.
                    err = checkIncomingMessage(msg, (byte) 8, 0);
                    if (err != -16) {
                        res = err;
                    }
                    /*
                     * Generate the DevKey for the communication with the other side.
                     */
                    if (err == -16) {
                        // Needs mProvisioningSalt from building the distribution PDU, so that
                        // output must come first; the key is also stored through
                        // mobleNetwork.setaDeviceKey.
                        mDeviceKey = K1.generate(mSharedSecret, mProvisioningSalt, "prdk");
                        mobleNetwork.setaDeviceKey(mDeviceKey);
                    }
                }
                break;

                default:
                    /*
                     * Nothing to check in the other states.
                     */
                    break;
            }
        }
        /*
         * If everything is fine reset the timestamp
         */
        if (res == -16) {
            // Only accepted input restarts the timer; building output does not.
            mTimestamp = System.currentTimeMillis();
        }
        return res;
    }

    boolean isCompleted() {
        return mState == STATE_COMPLETED;
    }

    byte[] getDeviceKey() {
        // Returns a copy. It is valid only after the completion PDU is accepted, since mDeviceKey
        // is null before that and reading its length throws.
        return Arrays.copyOf(mDeviceKey, mDeviceKey.length);
    }

    mobleAddress getAddress() {
        return mStartingAddress;
    }

    boolean setStartingAddress(final mobleAddress address) {
        // Only the first address is kept; later calls return false and leave it in place.
        if (mStartingAddress == null) {
            mStartingAddress = address;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Chooses output OOB, with the auth value arriving later through setOutputOOBData. It also
     * fixes the Start parameters, takes a 64-byte device key now if given, moves from capabilities
     * selection to public key exchange and wakes the caller with onResume.
     */
    void setExchange_AuthenticationType(final byte[] publicKeyData, int authenticationType, int authenticationAction,
                                        OutputOOBCallback cb) {
        /*
         * Only Algorithm supported so far.
         */
        mAlgorithm = ALGORITHM_FIPS_P256_EC;
        // A 64-byte key counts as known out of band: the type becomes 1 and the shared secret is
        // computed at once, so the exchange never reads the device's key.
        if ((publicKeyData != null) && (publicKeyData.length == 64)) {
            mPublicKeyType = 1;
            setDevicePublicKey(publicKeyData);
        } else {
            mPublicKeyType = PUBLIC_KEY_NONE;
        }

        /*
         * Register listeners & set parameters.
         */
        mOutputOOBCallback = cb;
        mInputOOBCallback = null;
        mAuthMethod = AUTH_METHOD_OUTPUT_OOB;
        mAuthAction = authenticationAction;
        // The value passed as authenticationType becomes the size byte of the Start PDU.
        mAuthSize = authenticationType;

        // Expected in STATE_CAPABILITIES_SELECTION, where one completeOperation call moves to
        // STATE_PUBLIC_KEY_EXCHANGE; onResume then lets the waiting caller fetch the Start PDU.
        completeOperation();

        mNotify.onResume();
    }

    /**
     * Chooses input OOB. The number is drawn and passed to the InputOOBCallback when the public
     * key exchange ends; the rest matches the output OOB overload.
     */
    void setExchange_AuthenticationType(final byte[] publicKeyData, int authenticationType, final int
            authenticationAction, final InputOOBCallback cb) {
        /*
         * Only Algorithm supported so far.
         */
        mAlgorithm = ALGORITHM_FIPS_P256_EC;
        if ((publicKeyData != null) && (publicKeyData.length == 64)) {
            mPublicKeyType = 1;
            setDevicePublicKey(publicKeyData);
        } else {
            mPublicKeyType = PUBLIC_KEY_NONE;
        }
        /*
         * Register listeners & set parameters.
         */
        mInputOOBCallback = cb;
        mOutputOOBCallback = null;
        mAuthMethod = AUTH_METHOD_INPUT_OOB;
        mAuthAction = authenticationAction;
        mAuthSize = authenticationType;

        completeOperation();

        mNotify.onResume();
    }

    /**
     * Chooses static OOB when authData is given and no OOB when it is null; either way mAuthData
     * ends up 16 bytes long.
     */
    void setExchange_AuthenticationType(final byte[] publicKeyData, byte[] authData) {
        /*
         * Only Algorithm supported so far.
         */
        mAlgorithm = ALGORITHM_FIPS_P256_EC;
        if ((publicKeyData != null) && (publicKeyData.length == 64)) {
            mPublicKeyType = 1;
            setDevicePublicKey(publicKeyData);
        } else {
            mPublicKeyType = PUBLIC_KEY_NONE;
        }
        /*
         * Register listeners & set parameters.
         */
        mOutputOOBCallback = null;
        mInputOOBCallback = null;

        mAuthData = new byte[16];
        if (authData != null) {
            if (authData.length > 16) {
                return;
            }
            // Shorter data is zero-padded to 16 bytes, so 4 bytes leave 12 trailing zeros.
            // Start carries auth size 0 for static OOB.
            System.arraycopy(authData, 0, mAuthData, 0, authData.length);
            mAuthMethod = AUTH_METHOD_STATIC_OOB;
            mAuthAction = 0;
            mAuthSize = 0;

        } else {
            // No OOB keeps the 16 zero bytes allocated above as the auth value.
            mAuthMethod = AUTH_METHOD_NO_OOB;
            mAuthAction = 0;
            mAuthSize = 0;

        }
        completeOperation();
        mNotify.onResume();
    }

    private int generateRandint() {
        mAuthData = new byte[16]; // leading zeros must be included
        final byte[] rand = new byte[1];
        SecureRandom R = new SecureRandom();
        R.nextBytes(rand);
        // For example, a random byte of 0xFB is 251, and 251 % 8 = 3, giving 4.
        final int ran = ((rand[0] & 0xFF) % 8) + 1; // keep it within 1...8
        // The auth value is the number big-endian, so it goes in the last byte and the other 15
        // stay zero. For example, ran = 5 gives confirmation bytes 16..30 zero and byte 31 = 5.
        mAuthData[15] = (byte) ran;
        return ran;

    }

    void setOutputOOBData(byte[] data) {
        // Copies the data, accepting any length including zero. It is expected in
        // STATE_WAITING_FOR_DATA, where completeOperation moves to AUTHENTICATION_0.
        mAuthData = new byte[data.length];
        System.arraycopy(data, 0, mAuthData, 0, data.length);
        completeOperation();
    }

    String getProvisonerState() {
        // Uses the same names as mStates and returns "INVALID_STATE" for any other value.
        String provisonerState = "INVALID_STATE";
        switch (ProvisionerState()) {
            case STATE_INVITATION:
                provisonerState = "STATE_INVITATION";
                break;
            case STATE_CAPABILITIES_SELECTION:
                provisonerState = "STATE_CAPABILITIES_SELECTION";
                break;
            case STATE_PUBLIC_KEY_EXCHANGE:
                provisonerState = "STATE_PUBLIC_KEY_EXCHANGE";
                break;
            case STATE_AUTHENTICATION_0:
                provisonerState = "STATE_AUTHENTICATION_0";
                break;
            case STATE_AUTHENTICATION_1:
                provisonerState = "STATE_AUTHENTICATION_1";
                break;
            case STATE_DISTRIBUTION:
                provisonerState = "STATE_DISTRIBUTION";
                break;
            case STATE_COMPLETED:
                provisonerState = "STATE_COMPLETED";
                break;
            case STATE_WAITING_FOR_DATA:
                provisonerState = "STATE_WAITING_FOR_DATA";
                break;
            default:
                break;
        }

        return provisonerState;
    }

    public int ProvisionerState() {

        return mState;
    }


    void setDevicePublicKey(final byte[] pubValue) {
        try {

            // On failure the run is cancelled: there is no shared secret to go on with.
            mSharedSecret = mSecret.getSharedSecretData(pubValue);

        } catch (GeneralSecurityException e) {
            mNotify.onCancel();
            return;
        }
        if ((mSharedSecret == null) || (mSharedSecret.length == 0)) {
            mNotify.onCancel();
            return;
        }
         /*
         * Inputs for Device Confirmation Build: Provisioner || Device.
         */
        System.arraycopy(mSecret.getPublicKeyData(), 0, mConfirmationInputs, 17, mSecret.getPublicKeyData().length);
        // The device key follows this side's key, so with 64-byte keys it fills bytes 81 to 144.
        System.arraycopy(pubValue, 0, mConfirmationInputs, 17 + mSecret.getPublicKeyData().length, pubValue.length);
    }

    static byte[] getCustomProvisionData() {
        // Returns the shared buffer itself, so changes made through it reach later distribution
        // PDUs.
        return customProvisionData;
    }

    static void setCustomProvisionData(byte[] Data) {
        // Data must hold at least 64 bytes; only the first 64 are copied.
        System.arraycopy(Data, 0, customProvisionData, 0, 64);
    }

    static int getGroupId() {
        // Read when the new node is subscribed after its application key is accepted; the group id
        // bytes in the distribution data come from mcpr instead.
        return groupId;
    }

    static void setGroupId(int grpId) {
        // Static, so the new value applies to subscriptions started from any instance.
        groupId = grpId;
    }

    String getProvisonerStateSubState(int subState) {
        // Maps step values to names; 3 maps to "STATE_AUTHENTICATION_0" and any other value to
        // "INVALID_SUB_STATE".
        String provisonerSubState = "INVALID_SUB_STATE";
        switch (subState) {
            case OPERATION_NONE:
                provisonerSubState = "OPERATION_NONE";
                break;
            case OPERATION_READ:
                provisonerSubState = "OPERATION_READ";
                break;
            case OPERATION_WRITE:
                provisonerSubState = "OPERATION_WRITE";
                break;
            case STATE_AUTHENTICATION_0:
                provisonerSubState = "STATE_AUTHENTICATION_0";
                break;
            default:
                provisonerSubState = "INVALID_SUB_STATE";
        }
        return provisonerSubState;
    }

    /**
     * Receives each state value with its name from mStates, called synchronously from reset and
     * completeOperation.
     */
    interface StateChanged {
        void onStateChanged(int state, String strState);
    }

    /*
     * Callbacks.
     */
    interface CapabilitiesCallback {
        /**
         * Called by Provisioning state machine to Propagate the Device Capabilities after
         * reading the capabilities message.
         *
         * @param elementsNumber      number of elements.
         * @param algorithms          bit array of supported algorithms.
         * @param publicKey           type of currently used public key.
         * @param outputOobSize       maximum size of Output OOB Auth Value.
         * @param outputOobActions    bitmask of device behaviour when Output OOB is used.
         * @param inputOobSize        maximum size of Input OOB Auth Value.
         * @param inputOobActions     bitmask of device behaviour when Input OOB is used.
         * @param staticOobAvailable  whether Static OOB data is available.
         * @param provisionPerformer reference to the Provisioner.
         */
        public void onCapabilitiesMSG(final byte elementsNumber, final int algorithms, final byte
                publicKey, final byte outputOobSize, final int outputOobActions, byte inputOobSize, int
                                              inputOobActions, byte staticOobAvailable, Provisioner provisionPerformer);
    }

    interface Resume {
        /**
         * Callback defined in Provisioning state machine. It should be implemented in the caller class and
         * provide a way to wake up the waiting thread when the state machine requests the Output message.
         */
        public void onResume();

        /**
         * Called when the out-of-band device key yields no shared secret.
         */
        public void onCancel();
    }

    /**
     * onNumberGenerated is called from completeOperation when the public key exchange ends, with a
     * number from 1 to 8 that is also the auth value.
     */
    interface InputOOBCallback {
        /**
         * Called by the Provisioner when Input OOB combination is used. The implementation shall
         * prompt of force the proper information to the user only once at the time indicated by the
         * provisionPerformer.
         *
         * @param number             number to be input by the user
         * @param provisionPerformer reference to the Provisioner.
         */
        public void onNumberGenerated(int number, Provisioner provisionPerformer);
    }

    /**
     * onDataWait is called on entering STATE_WAITING_FOR_DATA; getNextOperation returns
     * OPERATION_NONE until setOutputOOBData is called.
     */
    interface OutputOOBCallback {
        /**
         * Called by the Provisioner when Output OOB combination is used. The implementation shall
         * call the "setOutputOOBData(byte[])" on the provisionPerformer once the data is acquired.
         *
         * @param provisionPerformer reference to the Provisioner.
         */
        public void onDataWait(Provisioner provisionPerformer);
    }

}
