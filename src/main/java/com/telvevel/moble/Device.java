/*
 * Tracks what is known about one scanned Bluetooth device, keyed by the MAC address given at
 * construction. Scan results set the mesh, new, proxy, provisioning, UUID and OOB fields through
 * package-private setters. Public getters turn unset Boolean flags into false. Last-report and
 * last-connection times are stored as epoch milliseconds and compared against other times by the
 * isLast...Older methods. Once the device is marked configured (and is mesh), getUuid returns null
 * and getOOBInformation returns 0.
 */
package com.telvevel.moble;

import java.util.ArrayList;
import java.util.Arrays;

public class Device {

    private byte[] mUuid;
    private ArrayList<byte[]> mProxiedNetworkList;
    private int mOOBInformation;
    private int mURIHash;

    /**
     * Null means the flag was never set; the getters read null as false.
     */
    private Boolean mMesh = null;
    private Boolean mNew = null;
    private int mRssi;

    @SuppressWarnings("FieldCanBeLocal")
    private Boolean mGattProvisioningSupported;

    @SuppressWarnings("FieldCanBeLocal")
    private Boolean mProxySupported;

    private Boolean mConfigured = null;

    private Long mLastReport = null;
    private Long mLastConnection = null;
    private String mAddress = null;


    /**
     * The MAC is the device's identity, so a null address is refused at once rather than stored.
     */
    Device(String mac) {
        if (mac == null) {
            throw new NullPointerException("MAC address is a null pointer");
        }

        mAddress = mac;
    }

    public byte[] getmUuid() {
        return mUuid;
    }

    public boolean isMesh() {
        if (mMesh == null) return false;
        else return mMesh;
    }

    void setMesh(boolean mesh) {
        mMesh = mesh;
    }

    void setConfigured(boolean configured) {
        mConfigured = configured;
    }

    void setNew(boolean newDevice) {
        mNew = newDevice;
    }

    boolean isNew() {
        if (mNew == null) return false;
        else return mNew;
    }

    /**
     * Only a 16-byte UUID is taken, and it is copied so later changes to the caller's array don't
     * leak in; null or any other length is silently ignored and the previous UUID stays.
     */
    void setUuid(byte[] uuid) {
        if ((uuid != null) && (uuid.length == 16))
            mUuid = Arrays.copyOf(uuid, 16);
    }

    void setGattProvisioningSupported(boolean supported) {
        mGattProvisioningSupported = supported;
    }

    /**
     * The network list is created the first time proxy support is set true; setting it false later
     * keeps the existing list and its entries.
     */
    void setProxySupported(boolean supported) {
        mProxySupported = supported;
        if (mProxySupported && (mProxiedNetworkList == null)) {
            mProxiedNetworkList = new ArrayList<byte[]>();
        }
    }

    /**
     * The ID is dropped unless it is exactly 16 bytes and setProxySupported(true) has created the
     * list. Duplicates are found by content, not reference, so the same ID arriving in a new array
     * is still skipped; the caller's array itself is stored.
     */
    void addProxyNetwork(byte[] nid) {
        if ((nid != null) && (nid.length == 16)) {
            if (mProxiedNetworkList != null) {
                for (byte[] known : mProxiedNetworkList) if (Arrays.equals(known, nid)) return;
                mProxiedNetworkList.add(nid);
            }
        }
    }

    public int getmRssi() {
        return mRssi;
    }

    public void setmRssi(int mRssi) {
        this.mRssi = mRssi;
    }

    /**
     * The configured flag only counts for mesh devices, so a non-mesh device is never reported
     * configured.
     */
    public boolean isConfigured() {
        if (!isMesh()) return false;
        if (mConfigured == null) return false;
        else return mConfigured;
    }

    /**
     * A device never reported counts as older. Otherwise the result is true only when the stored
     * time is strictly earlier; stored 1000 gives false for update 1000 and true for 1001.
     */
    boolean isLastReportOlder(long update) {
        if (mLastReport == null) {
            return true;
        } else {
            return (mLastReport >= update) ? false : true;
        }
    }

    /**
     * Returns false when the other device has never connected; otherwise compares this device's
     * last connection with the other's, and this device with no connection counts as older.
     */
    boolean isLastConnectionOlder(Device d) {

        if (d.mLastConnection == null) {
            return false;
        }

        return isLastConnectionOlder(d.mLastConnection.longValue());
    }

    boolean hasLastConnection() {
        return (mLastConnection == null) ? false : true;
    }

    boolean isLastConnectionOlder(long update) {
        if (mLastConnection == null) {
            return true;
        } else {
            return (mLastConnection >= update) ? false : true;
        }
    }

    void updateLastReport() {
        mLastReport = Long.valueOf(System.currentTimeMillis());
    }

    void updateLastConnection() {
        mLastConnection = Long.valueOf(System.currentTimeMillis());
    }

    public String getAddress() {
        return mAddress;
    }

    void setOOBInformation(int oobi) {
        mOOBInformation = oobi;
    }

    void setURIHash(int hash) {
        mURIHash = hash;
    }

    /**
     * A configured device reports no OOB information (0), whatever was stored.
     */
    public int getOOBInformation() {
        if (mConfigured != null && mConfigured) return 0;
        return mOOBInformation;
    }

    public boolean isSupportGattProvisioning() {
        if (mGattProvisioningSupported == null) return false;
        return mGattProvisioningSupported;
    }

    /**
     * Hides the UUID once the device is configured; isConfigured also requires the mesh flag.
     */
    public byte[] getUuid() {
        if (isConfigured()) return null;
        return mUuid;
    }
}
