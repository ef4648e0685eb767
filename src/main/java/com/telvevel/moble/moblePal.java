/*
 * Connects the mesh stack to the Android Bluetooth platform: it runs a BLE scan, parses each
 * advertising record into Device entries, mesh packets and beacons, drives a proxy client, and
 * keeps stack settings in SharedPreferences. A single lazily created instance owns one scanner and
 * one ProxyClient; start opens the preferences, starts the scanner with the stack's callback and
 * then the proxy, and stop undoes this in reverse order. Packets and secure network beacons reach
 * the same callback, with the sending device when they come from the radio scan and with null when
 * they come from the proxy. The scanner's device collection is shared by record parsing,
 * enumerateDevices and proxy selection, and getTimeOut sets both how long enumeration waits after
 * a scan starts and how recent a report must be to count.
 */
package com.telvevel.moble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Platform layer: BLE scanning, proxy connection and stack settings storage.
 */
final class moblePal {

    /**
     * Debug switches; each is a compile-time false constant and none of them is read inside this
     * class.
     */
    static final boolean DEBUG = false;
    static final boolean DEBUG_LAYER = false;
    static final boolean KEY_DEBUG = false;
    static final boolean TEST_HASH = false;
    private static final String TAG = "MoBLELibrary";

    // BLUETOOTH SIG - ADVERTISING DATA
    static final int BEARER_ADV_HEADER_LENGTH = 2;
    /**
     * Size of a legacy BLE advertising payload, the same 31 bytes that MAX_ADVSCAN holds.
     */
    static final int PDU_MAX_SIZE = 31;
    /**
     * Smallest mesh advertising segment accepted, counted with its length byte: the network layer
     * minimum plus the two bearer header bytes; processIncomingReport compares segmentLength + 1
     * against it.
     */
    static final int PDU_MIN_SIZE = mobleLayerNetwork.PDU_MIN_SIZE + BEARER_ADV_HEADER_LENGTH;

    // MOBLE Proxy
    static final int MOBLE_PROXY_NODE_IDENTITY = 0x01;
    static final int MOBLE_PROXY_NETWORK_ID = 0x0;
    static final int MOBLE_BEACON_PROXY_UUID = 0x1828;
    static final int MOBLE_BEACON_PB_GATT_UUID = 0x1827;
    /**
     * Static and public, so every caller sees the same value, which getIvIndex reports.
     */
    public static int IV_INDEX = 1;
    static  byte[] ApplicationKey = new byte[16];
    static final byte UNPROVISIONED_BEACON = 0x00;
    static final byte SECURE_NETWORK_BEACON = 0x01;
    static final byte AD_TYPE_MESH = 0x2A;
    static final byte AD_TYPE_BEACON = 0x2B;
    static final byte AD_TYPE_SERVICE_UUID_LIST = 0x03;
    static final byte AD_TYPE_SERVICE_DATA = 0x16;
    static final int MAX_ADVSCAN = 31; // USED to know the maximum size of a packet (with adtype + length encoded)
    /**
     * Unicast address placed in the last two bytes of the node identity payload; while it is null
     * those bytes stay zero.
     */
    static mobleAddress mUnicastAddress;
    /**
     * prevStatus and newStatus are handed to the app's inRange callback; this class only ever sets
     * them to true, when a new unconfigured device appears.
     */
    static boolean provisionOngoing = false;
    public static boolean prevStatus = false;
    public static boolean newStatus =  false;
    private static moblePal mInstance = null;

    // Device models that need HSM enabled by default.
    private final static Set<String> mBuggyModels =
            new HashSet<>(
                    Arrays.asList(
                            "Nexus 4",
                            "Nexus 7"));
    /**
     * Set by start only after the scanner has started, and cleared by stop; startProxy hands it to
     * the proxy client.
     */
    private Context mContext;

    /**
     * When set, trace_b appends to this file instead of writing to logcat.
     */
    private static File fileName;
    private static final String mPrefFileKey = "com.telvevel.moble.stacksettings";
    private SharedPreferences mPreferences = null;
    /**
     * 16-byte key used to rebuild node identity hashes; set only through setNodeIdentityKey.
     */
    private byte[] mNodeIdentity;
    /**
     * 8-byte network ID compared with Network ID proxy adverts; while null, no such advert
     * matches.
     */
    private byte[] mNetworkID;
    private byte[] mHashNode;
    private Boolean testing = false;
    /**
     * Holds the result of the latest node identity computation; each Node Identity advert
     * overwrites it.
     */
    byte[] encryptedPayload = new byte[8];

    /**
     * The default comes from the model list, so HSM starts enabled only on listed models.
     */
    private moblePal() {
        mHsmEnabled = isHsmDefaultEnabled();
    }

    public int getIvIndex(){
        return IV_INDEX;
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    static moblePal getInstance() {
        if (mInstance == null) {
            mInstance = new moblePal();
        }
        return mInstance;
    }
    /**
     * scanner is an inner class, so its parsing code reads this instance's network ID, node
     * identity key and proxy client directly.
     */
    final scanner mScanner = new scanner();
    final ProxyClient mProxy = new ProxyClient();

    /**
     * Relies on mContext, which start assigns just before calling this.
     */
    mobleStatus startProxy() {
        return mProxy.start(mContext, new ProxyCallback(this));
    }

    /**
     * Holds its owner weakly so the proxy client keeping this callback does not keep moblePal
     * alive; once the owner is collected both callbacks drop their data.
     */
    private static final class ProxyCallback implements ProxyClient.Callback {

        private final WeakReference<moblePal> mOuter;

        ProxyCallback(moblePal outer) {
            mOuter = new WeakReference<>(outer);
        }

        @Override
        public void onNewPacket(byte[] packet) {
            final moblePal outer = mOuter.get();
            if (outer == null) return;
            if (outer.mScanner.mClient!=null) {
                // Proxy traffic has no BluetoothDevice, so null is passed as the source; packets
                // are dropped when no client is registered, as after the scanner stops.
                outer.mScanner.mClient.newPacket(null, new moblePacket(packet));
            }
        }

        @Override
        public void onNewBeacon(byte[] beacon) {
            // Same weak-reference guard as onNewPacket.
            final moblePal outer = mOuter.get();
            if (outer == null) return;
            if (outer.mScanner.mClient!=null) {
                // Only secure network beacons, identified by their first byte, are forwarded, and
                // they are passed after that type byte, as the scanner passes them.
                if( beacon[0] == SECURE_NETWORK_BEACON) outer.mScanner.mClient.newSecureNetworkBeacon(null, Arrays.copyOfRange(beacon, 1, beacon.length));
            }
        }
    }

    /**
     * Order matters: preferences are opened first, so load and save calls work even if a later
     * step fails; the adapter must be on; the scanner must start; only then is the context stored
     * and the proxy started.
     */
    mobleStatus start(callback client, Context context) {
        mPreferences = context.getSharedPreferences(mPrefFileKey, Context.MODE_PRIVATE);

        // Any adapter state other than STATE_ON, including turning on, returns FAIL before
        // scanning is attempted.
        if (BluetoothAdapter.getDefaultAdapter().getState()
                != BluetoothAdapter.STATE_ON)
            return mobleStatus.FAIL;

        // A FALSE result from the scanner (already running) is not treated as failure, so a second
        // start goes on to startProxy.
        if (mScanner.start(client).failed()) return mobleStatus.FAIL;
        mContext = context;
        return startProxy();
    }

    /**
     * Both makes the address the proxy target and registers it as a known proxy server; the result
     * is SUCCESS whatever the proxy client does.
     */
    mobleStatus setCustomProxy(String address) {
        mProxy.setTargetAddress(address);
        mProxy.addProxyServer(address);
        return mobleStatus.SUCCESS;
    }

    mobleStatus stopProxy() {
        return mProxy.stop();
    }

    /**
     * Stops the proxy before the scanner; if stopping the proxy fails this returns FAIL and the
     * scanner keeps running.
     */
    mobleStatus stop() {
        mContext = null;
        if (stopProxy().failed()) return mobleStatus.FAIL;
        return mScanner.stop();
    }

    /**
     * A null or non-8-byte argument is ignored and the previous ID kept; the copy keeps later
     * changes to the caller's array from affecting matching.
     */
    void setNetworkId(byte[] networkId) {
        if(networkId != null && networkId.length ==8){
            mNetworkID = networkId.clone();
        }
    }

    /**
     * Same rule as setNetworkId: only an 8-byte array is stored, as a copy.
     */
    void setHashKey(byte[] hash){
        if(hash != null && hash.length ==8){
            mHashNode = hash.clone();
        }
    }

    /**
     * Only a 16-byte key is stored, as a copy; other lengths leave the old key in place.
     */
    void setNodeIdentityKey(byte[] nodeIdentityKey){
        if(nodeIdentityKey != null && nodeIdentityKey.length ==16){
            mNodeIdentity = nodeIdentityKey.clone();
        }
    }

    /**
     * Passing null switches trace_b back to logcat output.
     */
    static void setFileName(File log){
        fileName = log;
    }

    /**
     * Logs at verbose level, prefixed with the class and method names read from frame 3 of the
     * current thread's stack trace.
     */
    static void trace_w(String msg){
        Log.v(TAG,Thread.currentThread().getStackTrace()[3].getClassName()+"::"+Thread.currentThread().getStackTrace()[3].getMethodName()+": "+msg);
    }

    /**
     * Does not log; the message goes only to the app callback's onError.
     */
    static void trace_e(String msg){
        mobleNetwork.getAppCallback().onError(msg);
    }

    /**
     * With a log file set, the message gets the caller prefix and a millisecond timestamp and is
     * appended as one line, opening and closing the file on each call; I/O errors are printed and
     * not rethrown.
     */
    static void trace_b(String msg){
        if(fileName != null) {
            msg=Thread.currentThread().getStackTrace()[3].getClassName() + "::" + Thread.currentThread().getStackTrace()[3].getMethodName() + ": " + msg;
            // A new formatter per call, so no SimpleDateFormat instance is shared between threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            msg = sdf.format(new Date()) + ":" + msg;
            try {
                if (fileName != null) {
                    try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileName, true))) {
                        bw.append(msg);
                        bw.newLine();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }else{
            // Without a log file the line goes to logcat with the caller prefix but no timestamp.
            Log.v(TAG,Thread.currentThread().getStackTrace()[3].getClassName()+"::"+Thread.currentThread().getStackTrace()[3].getMethodName()+": "+msg);
        }
    }

    /**
     * Two lowercase hex digits per byte, high nibble first; the & 0xf keeps sign extension out, so
     * byte -91 (0xA5) gives 0xa then 5, "a5". An empty array gives "".
     */
    static String array2string(byte[] bArray) {
        final char[] mIntToHexString = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuffer toOut = new StringBuffer();
        for (int i = 0; i < bArray.length; i++) {
            toOut.append(mIntToHexString[(bArray[i] >> 4) & 0xf]);
            toOut.append(mIntToHexString[(bArray[i] >> 0) & 0xf]);
        }
        return toOut.toString();
    }

    /**
     * Inverse of array2string: "0a1f" gives {0x0a, 0x1f}, an odd length such as "abc" returns
     * null, and a non-hex pair makes Integer.parseInt throw NumberFormatException.
     */
    static byte[] arrayFromString(String btString){
        if( ( 1 & btString.length() ) != 0) return null; // only even size allows conversion

        byte[] outArray = new byte[ btString.length() / 2 ];
        for(int i=0;i < outArray.length; i++){
            int j=2*i;
            outArray[i] = (byte)Integer.parseInt(btString.substring(j, j + 2), 16);
        }
        return outArray;
    }

    /**
     * Hands the payload to the proxy client and reports SUCCESS without checking the outcome.
     */
    mobleStatus sendBeacon(byte[] payload){
        mProxy.sendBeacon(payload);
        return mobleStatus.SUCCESS;
    }

    /**
     * Sends a PDU towards the network.
     * @param pdu PDU to be sent.
     * @return {@link mobleStatus#SUCCESS}.
     */
    mobleStatus sendPacket(moblePacket pdu) {
        mProxy.sendPacket(pdu.mContent);
        return mobleStatus.SUCCESS;
    }

    /** Runs enumerations; its idle threads end after a minute. */
    private final ExecutorService mEnumerator = Executors.newCachedThreadPool();

    /**
     * Enumerate devices
     * @return enumerated devices
     */
    Future<DeviceCollection> enumerateDevices() {
        // The task runs on the pool, so the caller can block on the Future or poll it while the
        // scan keeps collecting devices.
        return mEnumerator.submit(
                new Callable<DeviceCollection>() {
                    @Override
                    public DeviceCollection call() {
                        // Waits until scanner.start sets mStarted and notifies the lock; an
                        // interrupt ends the wait early and enumeration goes on with whatever has
                        // been collected.
                        synchronized (mScanner.mStartedLock) {
                            while (!mScanner.mStarted) {
                                try {
                                    mScanner.mStartedLock.wait();
                                } catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                    break;
                                }
                            }
                        }
                        // Remaining time of the minimum scan window; e.g. scan started at t=1000
                        // ms with a 1500 ms timeout, called at t=2000 ms, sleeps 500 ms; a
                        // negative value means no sleep.
                        long d = (mScanner.mStartedTimestamp + getTimeOut()) -
                                System.currentTimeMillis();
                        // If the minimum scan time has not passed,
                        // then sleep until it does.
                        if (d > 0) {
                            try {
                                Thread.sleep(d);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Mark the current proxy device as recently reported.
                        String proxyAddress = mProxy.getProxyAddress();
                        if (proxyAddress != null) {
                            Device device = mScanner.mDevices.getDevice(proxyAddress);
                            if (device != null) {
                                device.updateLastReport();
                            }
                        }
                        // Returns a copy so the caller's collection is not changed by later scan
                        // reports.
                        return mScanner.mDevices.copy();
                    }
                }
        );
    }

    /**
     * Devices not in the collection yield defaultVal, letting the caller choose the answer for
     * unseen addresses.
     */
    Boolean isConfigured(String address, Boolean defaultVal) {
        Device device = mScanner.mDevices.getDevice(address);
        if (device == null) return defaultVal;
        return device.isConfigured();
    }

    /**
     * Callback used to report network data.
     */
    interface callback {
        /**
         * Reports a received secure network beacon.
         * @param src An {@link BluetoothDevice} the beacon came from, or null.
         * @param beacon Beacon content. Only access for reading.
         * @return {@link mobleStatus} value.
         */
        mobleStatus newSecureNetworkBeacon(BluetoothDevice src, byte[] beacon);

        /**
         * New PDU handling function.
         * @param src An {@link BluetoothDevice} that carries {@link moblePacket} source data.
         * @param pdu {@link moblePacket} content. Only access for reading.
         * @return {@link mobleStatus} value.
         */
        mobleStatus newPacket(BluetoothDevice src, moblePacket pdu);
    }




    // ---------------------
    // Device Scan Support
    // ---------------------

    /**
     * Enumeration of APIs to control scanner logic.
     */
    interface scanControl {
        mobleStatus start();
        mobleStatus stop();
    }

    /**
     * An implementation of {@link scanControl} for fully
     * compliant systems.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static final class scanner21 extends ScanCallback implements scanControl {

        /**
         * Weak reference, so a registered platform scan callback does not keep the scanner alive;
         * every callback checks it first.
         */
        private final WeakReference<scanner> wThat;

        scanner21(scanner that) {
            wThat = new WeakReference<>(that);
        }

        @Override
        public mobleStatus start() {
            if (wThat.get() == null) return mobleStatus.FAIL;

            // Low latency mode and an empty filter list, so every nearby advertiser is reported
            // and parsing decides what is mesh traffic.
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(
                        new ArrayList<ScanFilter>(), builder.build(), this);
                return mobleStatus.SUCCESS;
            }

            // FALSE (adapter off) differs from FAIL (scanner gone); scanner.start treats only a
            // failed() result as an error.
            return mobleStatus.FALSE;
        }

        @Override
        public mobleStatus stop() {
            if (wThat.get() == null) return mobleStatus.FAIL;
            // Stopping with the adapter off is skipped but still reports SUCCESS.
            if (BluetoothAdapter.getDefaultAdapter().getState()
                    == BluetoothAdapter.STATE_ON) {
                BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(
                        this);
            }
            return mobleStatus.SUCCESS;
        }

         @Override
        public void onScanResult(int callbackType, ScanResult result){
            final scanner that = wThat.get();
            if (that == null) return;
            // Passes the raw advertising bytes of the scan record, so both scanner variants feed
            // the same parser.
            that.processIncomingReport(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
        }

        @Override
        public void onScanFailed (int errorCode){
            if (wThat.get() == null) return;
        }
    }

    /**
     * An implementation of {@link scanControl} for pre-Lollipop systems.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static final class scanner18
            implements scanControl, android.bluetooth.BluetoothAdapter.LeScanCallback {

        private final WeakReference<scanner> wThat;

        scanner18(scanner that) {
            wThat = new WeakReference<>(that);
        }

        @Override
        public mobleStatus start() {
            // The platform's boolean result maps directly to FAIL or SUCCESS.
            if (!BluetoothAdapter.getDefaultAdapter().startLeScan(this))
                return mobleStatus.FAIL;
            return mobleStatus.SUCCESS;
        }

        @Override
        public mobleStatus stop() {

            // Same adapter-state guard as scanner21.stop; SUCCESS is returned either way.
            if (BluetoothAdapter.getDefaultAdapter().getState()
                    == BluetoothAdapter.STATE_ON)
                BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
            return mobleStatus.SUCCESS;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int RSSI, byte[] scanRecord) {

            final scanner that = wThat.get();
            if (that == null) return;
            that.processIncomingReport(device, scanRecord, RSSI);
        }
    }

    /**
     * Performs Scanner Management.
     */
    final class scanner {

        /**
         * This is the list of {@link Device} that have been recently
         * received from the radio.
         */
        DeviceCollection mDevices;

        /**
         * Volatile so enumeration threads see changes made by start and stop; writes also happen
         * under mStartedLock so waiters are notified.
         */
        volatile boolean mStarted = false;
        /**
         * Monitor that enumerateDevices waits on until the scan has started.
         */
        final Object mStartedLock = new Object();

        private final scanControl mControl;

        /**
         * Start time of the current scan window, used by enumerateDevices to compute how long to
         * sleep.
         */
        long mStartedTimestamp;

        /**
         * Receives parsed packets and beacons; set by start, cleared by stop, and read once into a
         * local before each use.
         */
        callback mClient = null;

        scanner() {
            // The API level picks the platform scan interface: the newer BluetoothLeScanner from
            // Lollipop on, the older adapter LE scan otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mControl = new scanner21(this);
            } else {
                mControl = new scanner18(this);
            }
            mDevices = new DeviceCollection();
        }

        /**
         * Clears all known devices and, while scanning, restarts the window so the next
         * enumeration again waits a full timeout.
         */
        void reset() {
            if (mStarted) {
                mStartedTimestamp = System.currentTimeMillis();
            }
            mDevices.clearDevices();
        }

        /**
         * Starts scanner
         * @return SUCCESS, FAIL or FALSE
         */
        mobleStatus start(callback client) {
            // A second start returns FALSE and keeps the original client.
            if (mStarted) return mobleStatus.FALSE;
            // The client is set before the platform scan starts so reports arriving at once can be
            // delivered.
            mClient = client;
            if (mControl.start().failed()) return mobleStatus.FAIL;
            // Set under the lock with notifyAll so enumeration tasks blocked in wait wake up.
            synchronized (mStartedLock) {
                mStarted = true;
                mStartedLock.notifyAll();
            }
            mStartedTimestamp = System.currentTimeMillis();
            return mobleStatus.SUCCESS;
        }

        /**
         * Stops scanner
         * @return SUCCESS, FAIL or FALSE
         */
        mobleStatus stop() {
            // Stopping an idle scanner returns FALSE without touching anything.
            if (!mStarted) return mobleStatus.FALSE;
            // Cleared first so reports that still arrive are no longer forwarded; if the platform
            // stop fails, mStarted stays true.
            mClient = null;
            if (mControl.stop().failed()) return mobleStatus.FAIL;
            synchronized (mStartedLock) {
                mStarted = false;
                mStartedLock.notifyAll();
            }
            return mobleStatus.SUCCESS;
        }

        /**
         * Walks the record as a sequence of length, AD type, data segments, updating one Device
         * per source address and forwarding mesh PDUs and secure network beacons; afterwards it
         * tells the app whether the device is in range or newly appeared.
         */
        void processIncomingReport(BluetoothDevice remoteDevice, byte[] record, int rssi) {
            Device device =
                    mDevices.getDevice(remoteDevice.getAddress());

            boolean isNewDevice = false;

            if (device == null) {
                // Device not seen before
                isNewDevice = true;
                // A new Device is not added yet; only segments that prove it is a mesh node or
                // proxy add it to mDevices.
                device = new Device(remoteDevice.getAddress());
                device.setMesh(false);
            }
            // In any case, record the RSSI value and report it.
            device.setmRssi(rssi);
            // Every report, mesh or not, updates the RSSI and notifies the app.
            mobleNetwork.getAppCallback().onDeviceRssiChanged(device.getAddress(),rssi);
            // New means the previous report is older than one timeout, e.g. over 1500 ms ago
            // without HSM; this runs before any segment refreshes the report time.
            device.setNew(device.isLastReportOlder(System.currentTimeMillis() - getInstance().getTimeOut()));

            int i = 0;
            while (i < record.length) {
                // At least, a length OCTET is present!
                int segmentLength = record[i];
                i++;
                // A byte from 0x80 upward reads as negative, and a length running past the record
                // end means truncation; both stop parsing.
                if (segmentLength < 0 || i + segmentLength > record.length) break;
                // A zero length byte, as in trailing padding, has no type; the loop then moves on
                // one byte.
                if (segmentLength >= 1) {
                    // Determine the AD-Segment Type.
                    int adType = (record[i]);

                    switch (adType) {
                        case AD_TYPE_MESH:
                            // Length plus its length byte must fit between PDU_MIN_SIZE and 31;
                            // e.g. a 0x14 segment counts 21.
                            if( (segmentLength+1) >= PDU_MIN_SIZE && (segmentLength+1) <= MAX_ADVSCAN) { // Check valid packet size
                                // The PDU excludes the type byte: a 0x14 segment copies the 19
                                // bytes from i + 1 to i + 19.
                                moblePacket packet = new moblePacket(Arrays.copyOfRange(record, i + 1, i + segmentLength));

                                mobleStatus status = mobleStatus.FAIL;
                                // Read once so a concurrent stop clearing mClient cannot change it
                                // between the check and the call.
                                callback client = mClient;
                                if (client != null) {
                                    status = client.newPacket(remoteDevice, packet);
                                } // Check into the network Layer if packet can be managed (IVI,SEQ,NID)

                                device.setMesh(true);

                                // The client's status decides membership: a new source joins as
                                // configured only on SUCCESS.
                                if (isNewDevice) {
                                    if (status == mobleStatus.SUCCESS) {
                                        device.updateLastReport();
                                        device.setConfigured(true);
                                        mDevices.addDevice(device);
                                    }
                                } else {
                                    // A known but unconfigured device becomes configured on
                                    // SUCCESS and is removed from the collection otherwise.
                                    if (!device.isConfigured()) {
                                        if (status == mobleStatus.SUCCESS) {
                                            device.updateLastReport();
                                            device.setConfigured(true);
                                        } else {
                                            mDevices.removeDevice(device.getAddress());
                                        }
                                    } else {
                                        if (status == mobleStatus.SUCCESS) {
                                            device.updateLastReport();
                                        }
                                    }
                                }
                            }
                            break;

                        case AD_TYPE_BEACON:
                            // Beacon segments start as non-mesh; only a well-formed beacon type
                            // below sets mesh back to true.
                            device.setMesh(false); // by default if announced get the 0 value, the false will be overwrite
                            if (segmentLength < 2) break;
                            // record[i + 1] is the beacon type byte right after the AD type.
                            switch (record[i + 1]) {
                                case UNPROVISIONED_BEACON:
                                    // Accepted lengths are 0x13, 0x14 and 0x18; only 0x18 also
                                    // carries a 4-byte URI hash. The 16-byte device UUID follows
                                    // the AD type and beacon type bytes, then the OOB information.
                                    if ((segmentLength == 0x18 || segmentLength == 0x13 || segmentLength == 0x14) && record.length > i + 19) {
                                        device.setMesh(true); // by default if announced get the 0 value, the false will be overwrite
                                        device.setUuid(Arrays.copyOfRange(record, i + 2, i + 18));
                                        // Get OOB
                                        device.setOOBInformation((0xFF & record[i + 18]) << 8 | (0xFF & record[i + 19]));
                                        // Get URI
                                        if (segmentLength == 0x18 && record.length > i + 23) {
                                            // The URI hash is read only for the 0x18 length, as
                                            // four bytes combined high byte first.
                                            device.setURIHash(
                                                    (0xFF & record[i + 20]) << 24 | (0xFF & record[i + 21]) << 16 |
                                                            (0xFF & record[i + 22]) << 8 | (0xFF & record[i + 23]));
                                        }
                                        // Unprovisioned beacons mark the device unconfigured, so
                                        // getDevice never offers it as a proxy.
                                        device.setConfigured(false);
                                        device.updateLastReport();
                                        if (isNewDevice) {
                                            mDevices.addDevice(device);
                                        } else {
                                            if (device.isConfigured()) {
                                                device.setConfigured(false);
                                            }
                                        }
                                    }
                                    break;
                                case SECURE_NETWORK_BEACON:
                                    // 0x14 + 0x03 = 23 bytes: AD type, beacon type and 21 beacon
                                    // bytes.
                                    if (segmentLength == (0x14 + 0x03)) {
                                        byte[] beacon = new byte[0x15];
                                        // Copies the 21 bytes after the beacon type, the same
                                        // framing ProxyCallback.onNewBeacon uses.
                                        System.arraycopy(record, i + 2, beacon, 0, beacon.length);
                                        callback client = mClient;
                                        if (client != null) client.newSecureNetworkBeacon(remoteDevice, beacon);
                                        // Unlike packets, a beacon marks the device configured and
                                        // refreshed without waiting for the client's verdict.
                                        device.setConfigured(true);
                                        device.setMesh(true);
                                        device.updateLastReport();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case AD_TYPE_SERVICE_DATA: //Service Data
                            // 0x15 = 21 bytes: AD type, two service UUID bytes, 16-byte device
                            // UUID and 2-byte OOB information.
                            if (segmentLength == (0x14 + 1)) {
                                // 0x27 then 0x18 are the low and high bytes of
                                // MOBLE_BEACON_PB_GATT_UUID.
                                if ((0xFF & record[i + 1]) == 0x27 && (0xFF & record[i + 2]) == 0x18 && record.length > 22) {// Mesh Provisioning Service
                                    device.setUuid(Arrays.copyOfRange(record, i + 3, i + 19));

                                    device.setMesh(true); // by default if announced get the 0 value, the false will be overwrite

                                    device.updateLastReport();

                                    // OOB information is read from the two bytes after the UUID,
                                    // high byte first.
                                    device.setOOBInformation((0xFF & record[i + 19]) << 8 | (0xFF & record[i + 20]));
                                    if (isNewDevice) {
                                        device.setConfigured(false);
                                        mDevices.addDevice(device);
                                    } else {
                                        if (device.isConfigured()) {
                                            device.setConfigured(false);
                                        }

                                    }
                                }
                            } else if (segmentLength == 0x0C || segmentLength == 0x14) { // Mesh Proxy Service data

                                // 0x0C bytes carry AD type, service UUID, identification type and
                                // 8 bytes; 0x14 adds 8 more bytes used by Node Identity.
                                byte networkId[];
                                byte rand[];
                                byte pad[] = new byte[6];
                                byte hash[] = new byte[8];
                                byte payload[] = new byte[16];

                                // 0x28 then 0x18 are the low and high bytes of
                                // MOBLE_BEACON_PROXY_UUID; the next byte picks Network ID or Node
                                // Identity.
                                if ((0xFF & record[i + 1]) == 0x28 && (0xFF & record[i + 2]) == 0x18 && (0xFF & record[i + 3]) == MOBLE_PROXY_NETWORK_ID) { // Network ID
                                    // Advertised network ID: the 8 bytes after the identification
                                    // type byte.
                                    networkId = Arrays.copyOfRange(record, i + 4, i + 12); // Advertised network ID
                                    // Stores the 16 bytes from the identification type byte onward
                                    // as the device's UUID.
                                    device.setUuid(Arrays.copyOfRange(record, i + 3, i + 19));
                                    device.addProxyNetwork(networkId);
                                    device.setMesh(true); // by default if announced get the 0 value, the false will be overwrite
                                    if(isNewDevice){
                                        // Arrays.equals is false while mNetworkID is null, so no
                                        // proxy is accepted before setNetworkId has stored an ID.
                                        if( Arrays.equals(mNetworkID,networkId)){
                                            device.updateLastReport();
                                            device.setConfigured(true);
                                            mDevices.addDevice(device);
                                            // A matching network ID makes the device a proxy
                                            // candidate for the proxy client.
                                            mProxy.addProxyServer(device.getAddress());
                                            trace_b(">>> UUID  00x14 >>  : "+device.getUuid() + " Addr : "+device.getAddress()+" RSSI : "+device.getmRssi());
                                        }
                                    }else{
                                        // Known configured devices only refresh on a match; a
                                        // mismatch leaves them in the collection untouched.
                                        if (device.isConfigured()) {
                                            if( Arrays.equals(mNetworkID,networkId)){
                                                device.updateLastReport();
                                                mProxy.addProxyServer(device.getAddress());
                                            }

                                        }else{
                                            // A known unconfigured device that advertises a
                                            // different network is removed; on a match it is
                                            // promoted to a configured proxy.
                                            if( !Arrays.equals(mNetworkID,networkId)){
                                                mDevices.removeDevice(device.getAddress());
                                            }else{
                                                device.updateLastReport();
                                                device.setConfigured(true);
                                                mProxy.addProxyServer(device.getAddress());
                                            }
                                        }
                                    }
                                }else if((0xFF & record[i + 1]) == 0x28 && (0xFF & record[i + 2]) == 0x18 && (0xFF & record[i + 3]) == MOBLE_PROXY_NODE_IDENTITY) { //Node Identity
                                    // Advertised hash and random are each 8 bytes, so this form
                                    // relies on the 0x14 length.
                                    byte nodeHash[] = Arrays.copyOfRange(record, i + 4, i + 12); // Advertised hash
                                    rand =  Arrays.copyOfRange(record, i + 12, i + 20); // Random
                                    // Payload: zero padding, random, unicast address
                                    System.arraycopy(pad,0,payload,0,pad.length);
                                    System.arraycopy(rand,0,payload,pad.length,rand.length);
                                    // 6 padding bytes plus 8 random bytes give offset 14, leaving
                                    // the final two of the 16 bytes for the unicast address.
                                    int offset = pad.length+rand.length;
                                    if (testing){
                                        EndiannessWrapperImpl.BE.putShort(payload,offset,moblePal.mUnicastAddress.mValue);
                                        mNodeIdentity[0] = (byte)0x00;
                                        mNodeIdentity[1] = (byte)0x00;
                                        mNodeIdentity[2] = (byte)0x00;
                                        mNodeIdentity[3] = (byte)0x00;
                                        mNodeIdentity[4] = (byte)0x00;
                                        mNodeIdentity[5] = (byte)0x00;
                                        mNodeIdentity[6] = (byte)0x00;
                                        mNodeIdentity[7] = (byte)0x00;
                                        mNodeIdentity[8] = (byte)0x00;
                                        mNodeIdentity[9] = (byte)0x00;
                                        mNodeIdentity[10] = (byte)0x00;
                                        mNodeIdentity[11] = (byte)0x00;
                                        mNodeIdentity[12] = (byte)0x00;
                                        mNodeIdentity[13] = (byte)0x00;
                                        mNodeIdentity[14] = (byte)0x00;
                                        mNodeIdentity[15] = (byte)0x00;
                                    }else{
                                        if(moblePal.mUnicastAddress!=null){
                                            EndiannessWrapperImpl.BE.putShort(payload,offset,moblePal.mUnicastAddress.mValue);
                                        }
                                    }
                                    // The computed 16 bytes come from AES.e with the stored node
                                    // identity key and this payload; the next step keeps bytes 8
                                    // to 15 for comparison.
                                    encryptedPayload = AES.e(mNodeIdentity, payload);
                                    // Need copy the last 8 bytes
                                    System.arraycopy(encryptedPayload,8,hash,0,8);

                                    // Membership rules match the Network ID case, with the
                                    // recomputed hash in place of the network ID.
                                    device.setMesh(true); // by default if announced get the 0 value, the false will be overwrite
                                    if(isNewDevice){
                                        if( Arrays.equals(hash, nodeHash)){
                                            device.updateLastReport();
                                            device.setConfigured(true);
                                            mDevices.addDevice(device);
                                            mProxy.addProxyServer(device.getAddress());
                                        }
                                    }else{
                                        if (device.isConfigured()) {
                                            if( Arrays.equals(hash, nodeHash)){
                                                device.updateLastReport();
                                                mProxy.addProxyServer(device.getAddress());
                                            }
                                        }else{
                                            // An unconfigured known device whose hash differs is
                                            // removed; a match makes it a configured proxy.
                                            if( !Arrays.equals(hash, nodeHash)){
                                                mDevices.removeDevice(device.getAddress());
                                            }else{
                                                device.updateLastReport();
                                                device.setConfigured(true);
                                                mProxy.addProxyServer(device.getAddress());
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case AD_TYPE_SERVICE_UUID_LIST: // 03 - List of 16-bit Service UUIDs
                            // 0x03 bytes: the AD type and exactly one 16-bit service UUID, low
                            // byte first; longer lists are ignored.
                            if (segmentLength == 0x03) {
                                if ((0xFF & record[i + 1]) == 0x27 && (0xFF & record[i + 2]) == 0x18) { // Check if PB GATT Service is provided
                                    device.setGattProvisioningSupported(true);
                                } else if ((0xFF & record[i + 1]) == 0x28 && (0xFF & record[i + 2]) == 0x18) {
                                    device.setProxySupported(true);// Check if PROXY Service is provided
                                }
                            }
                            break;
                    }

                }
                // i sits on the type byte, so adding segmentLength lands on the next length byte;
                // e.g. length 0x03 at index 0 puts the type at 1 and the next length at 4.
                i = i + segmentLength;
            }

            // Looked up again because parsing may have added or removed the device.
            Device stored = mDevices.getDevice(device.getAddress());
            if(stored != null) {
                // Known configured devices just refresh the app's in-range view with the current
                // flags.
                if(!stored.isNew() && stored.isConfigured()) mobleNetwork.getAppCallback().inRange(prevStatus,newStatus);  //Send something to update the view
                // A new and unconfigured stored device, such as a fresh unprovisioned beacon,
                // raises both flags and is announced to the app.
                if(stored.isNew() && !stored.isConfigured()) {
                    prevStatus = true;
                    newStatus = true;
                    mobleNetwork.getAppCallback().onDeviceAppeared(remoteDevice.getAddress()); //Send something to update the view
                    mobleNetwork.getAppCallback().inRange(prevStatus,newStatus); //Send something to update the view
                }
            }else{
                // Reports not kept in the collection still trigger an in-range update with the
                // current flags.
                mobleNetwork.getAppCallback().inRange(prevStatus,newStatus); //Send something to update the view
            }

        }

        /**
         * Picks a proxy address: only configured devices reported within one timeout qualify, the
         * first with no connection attempt wins, and otherwise the one whose last attempt is
         * oldest; returns null when none qualify.
         */
        String getDevice() {

            long now = System.currentTimeMillis();

            ArrayList<String> mAddr = new ArrayList<>();

            for (Device scannedDevice :
                    mDevices.getDevices(7, null)) {
                // Unconfigured devices and those silent for longer than the timeout are skipped.
                if (!scannedDevice.isConfigured() ||
                        scannedDevice.isLastReportOlder(now - getTimeOut()))
                    continue;
                mAddr.add(scannedDevice.getAddress());
            }
            // Now, find proxy that has not a connectivity attempt recent.
            String candidate = null;
            for (String address : mAddr) {
                Device device =
                        mDevices.getDevice(address);
                // Addresses are re-read from the collection, so a device removed meanwhile is
                // skipped.
                if (device != null && !device.hasLastConnection()) {
                    // We have an address of a proxy server that has not been tested yet.
                    return address;
                } else if (device != null) {
                    Device best = candidate == null ? null : mDevices.getDevice(candidate);
                    // Keeps the device whose last connection attempt is older than the current
                    // candidate's.
                    if (best == null || device.isLastConnectionOlder(best)) {
                        candidate = address;
                    }
                }
            }
            // Fall back to the proxy with the oldest connection attempt
            return candidate;
        }
    }

    /**
     * Chooses between the two scan timeouts in getTimeOut; set from the model list, then by
     * setHsmEnabled.
     */
    private boolean mHsmEnabled;

    /**
     * Exact match of Build.MODEL against the listed model names.
     */
    private static boolean isModelBuggy() {
        return mBuggyModels.contains(Build.MODEL);
    }

    /**
     * The setting matters only from Lollipop on, the same condition getTimeOut checks.
     */
    static boolean isHsmSettingAvailable() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    static boolean isHsmDefaultEnabled() {
        return isModelBuggy();
    }

    boolean isHsmEnabled() {
        return mHsmEnabled;
    }

    void setHsmEnabled(boolean enabled) {
        mHsmEnabled = enabled;
    }

    /**
     * HSM on a Lollipop or newer system gives 5500 * 2 = 11000 ms; every other case gives 1500 ms.
     */
    long getTimeOut() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
                mHsmEnabled) {
            return 5500 * 2;
        }
        return 1500;
    }

    /**
     * Only changes the proxy target; unlike setCustomProxy it does not register the address as a
     * proxy server.
     */
    void setTargetAddress(String address) {
        mProxy.setTargetAddress(address);
    }

    /**
     * mPreferences is assigned only in start, so this and the other load and save methods need
     * start to have run; commit writes synchronously and its result is ignored.
     */
    void saveInt(String key, int value){
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    long loadLong(String key, long defaultValue){
        return mPreferences.getLong(key,defaultValue);
    }

    void saveLong(String key, long value){
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    int loadInt(String key, int defaultValue){
        return mPreferences.getInt(key,defaultValue);
    }

    /**
     * Clears every key in the stack settings file, not only sequence entries.
     */
    void clearSeqList(){
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.clear();
        edit.commit();
    }
}
