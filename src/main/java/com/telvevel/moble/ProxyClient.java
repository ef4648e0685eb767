/*
 * start stores the context and callback and connects to any target. Connecting leads to service
 * discovery, then onServices enables Data Out notifications by writing its CCCD. onDescriptorWrite
 * marks the link ready, reports it and pumps the queue. Each write completion frees the single
 * write slot and pumps the next segment. Notifications are reassembled by receive, and close
 * resets all link state. Every GATT event runs on the main looper and only for the current
 * BluetoothGatt, so this state is touched from one thread.
 */
package com.telvevel.moble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.UUID;

/**
 * GATT client of a mesh node's Mesh Proxy service (0x1828, Data In 0x2ADD, Data Out 0x2ADE), or,
 * built with the other UUIDs, of its Mesh Provisioning service (0x1827). PDUs go both ways in proxy
 * PDUs (Mesh Profile 6.3.1): a header byte SAR(2) | type(6) (0 network PDU, 1 mesh beacon, 3
 * provisioning PDU), segmented to the 20 bytes a write takes at the default ATT MTU. Writes are
 * queued and sent one at a time; what is queued before the link is up goes when it is. GATT
 * events are handled on the main looper.
 */
final class ProxyClient {
    /**
     * A 23-byte default ATT MTU minus the 3-byte write header leaves 20 bytes per write. One byte
     * is the proxy header, leaving 19 for payload.
     */
    private static final int SEGMENT = 23 - 3;
    private static final int SAR_COMPLETE = 0, SAR_FIRST = 1, SAR_CONTINUATION = 2, SAR_LAST = 3;
    static final int TYPE_NETWORK = 0, TYPE_BEACON = 1, TYPE_PROVISIONING = 3;
    private static final UUID CCCD = uuid(0x2902);

    interface Callback {
        void onNewPacket(byte[] packet);

        void onNewBeacon(byte[] beacon);

        default void onProvisioningPdu(byte[] pdu) {
        }

        /** The link is up with address, or down (null). */
        default void onLink(String address) {
            // Reports the link as up when address is non-null and down when it is null.
            mobleNetwork.getAppCallback().onProxyConnectionEvent(address != null, address);
        }
    }

    private final UUID mService, mDataIn, mDataOut;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<byte[]> mQueue = new ArrayDeque<>();
    private Context mContext;
    private Callback mCallback;
    private String mTarget;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mIn;
    private boolean mReady, mBusy;
    private ByteArrayOutputStream mRx;

    ProxyClient() {
        this(0x1828, 0x2ADD, 0x2ADE);
    }

    ProxyClient(int service, int dataIn, int dataOut) {
        mService = uuid(service);
        mDataIn = uuid(dataIn);
        mDataOut = uuid(dataOut);
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    mobleStatus start(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
        connect(mTarget);
        return mobleStatus.SUCCESS;
    }

    /** Drops the link, the target and what is queued. */
    mobleStatus stop() {
        close();
        mContext = null;
        mTarget = null;
        mQueue.clear();
        return mobleStatus.SUCCESS;
    }

    /** The node to link with; a link with another node is dropped for it. */
    void setTargetAddress(String address) {
        mTarget = address;
        // Only a link with another node is closed. The connect that follows does nothing while a
        // GATT to the same node exists or before start.
        if (mGatt != null && !mGatt.getDevice().getAddress().equals(address)) close();
        connect(address);
    }

    /** A proxy node heard on the air: linked with when there is no link and no other target. */
    void addProxyServer(String address) {
        // connect does nothing while a GATT exists, so a heard proxy is used only when no target
        // is set.
        connect(mTarget != null ? mTarget : address);
    }

    String getProxyAddress() {
        // Null until the CCCD write completes, even while a GATT connection exists.
        return mReady ? mGatt.getDevice().getAddress() : null;
    }

    void sendPacket(byte[] pdu) {
        send(TYPE_NETWORK, pdu);
    }

    void sendBeacon(byte[] beacon) {
        send(TYPE_BEACON, beacon);
    }

    void send(int type, byte[] pdu) {
        int room = SEGMENT - 1;
        // at == 0 makes an empty PDU still yield one COMPLETE segment holding just the header. A
        // 45-byte PDU gives 19 bytes FIRST at 0, 19 CONTINUATION at 19, and 7 LAST at 38, since 38
        // + 7 is not below 45.
        for (int at = 0; at == 0 || at < pdu.length; at += room) {
            int n = Math.min(room, pdu.length - at);
            int sar = pdu.length <= room ? SAR_COMPLETE : at == 0 ? SAR_FIRST : at + n < pdu.length ? SAR_CONTINUATION : SAR_LAST;
            byte[] segment = new byte[n + 1];
            // SAR goes in the top two bits and the type in the low six.
            segment[0] = (byte) (sar << 6 | type);
            System.arraycopy(pdu, at, segment, 1, n);
            mQueue.add(segment);
        }
        pump();
    }

    private void connect(String address) {
        // Only one GATT exists at a time; without a context (before start or after stop) nothing
        // connects.
        if (address == null || mContext == null || mGatt != null) return;
        mGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
    }

    private void close() {
        // mGatt is cleared before disconnecting so that onMain drops any late events from the old
        // connection.
        BluetoothGatt gatt = mGatt;
        boolean wasReady = mReady;
        mGatt = null;
        mReady = mBusy = false;
        mRx = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        // wasReady makes onLink(null) follow only a link that had been reported up.
        if (wasReady && mCallback != null) mCallback.onLink(null);
    }

    @SuppressWarnings("deprecation")
    private void pump() {
        // Keeps one write in flight and holds segments until the link is ready.
        if (!mReady || mBusy || mQueue.isEmpty()) return;
        mBusy = true;
        mIn.setValue(mQueue.poll());
        mIn.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // When the write is refused, the slot is freed so the next send or write completion pumps
        // again.
        if (!mGatt.writeCharacteristic(mIn)) mBusy = false;
    }

    private void receive(byte[] value) {
        if (value == null || value.length == 0) return;
        int sar = (value[0] & 0xFF) >> 6;
        // COMPLETE or FIRST starts a fresh buffer and discards any unfinished one.
        if (sar == SAR_COMPLETE || sar == SAR_FIRST) mRx = new ByteArrayOutputStream();
        // A CONTINUATION or LAST with no FIRST before it is dropped.
        if (mRx == null) return;
        mRx.write(value, 1, value.length - 1);
        if (sar != SAR_COMPLETE && sar != SAR_LAST) return;
        byte[] pdu = mRx.toByteArray();
        mRx = null;
        // The type is the low six bits of the last segment's header; unknown types are dropped.
        switch (value[0] & 0x3F) {
            case TYPE_NETWORK:
                mCallback.onNewPacket(pdu);
                break;
            case TYPE_BEACON:
                mCallback.onNewBeacon(pdu);
                break;
            case TYPE_PROVISIONING:
                mCallback.onProvisioningPdu(pdu);
                break;
        }
    }

    @SuppressWarnings("deprecation")
    private void onServices(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(mService);
        BluetoothGattCharacteristic out = service == null ? null : service.getCharacteristic(mDataOut);
        mIn = service == null ? null : service.getCharacteristic(mDataIn);
        // If the service, either characteristic or the CCCD is missing, the link is closed instead
        // of left half-open.
        if (mIn == null || out == null || out.getDescriptor(CCCD) == null) {
            close();
            return;
        }
        gatt.setCharacteristicNotification(out, true);
        BluetoothGattDescriptor cccd = out.getDescriptor(CCCD);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The link becomes ready only when onDescriptorWrite reports that this CCCD write has
        // completed.
        gatt.writeDescriptor(cccd);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        /** Runs r on the main looper if gatt is still the current link. */
        private void onMain(final BluetoothGatt gatt, final Runnable r) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Compares against mGatt, so events from a closed or replaced connection are
                    // ignored.
                    if (gatt == mGatt) r.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    // Any state other than connected closes the link.
                    if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
                    else close();
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    onServices(gatt);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    // Ready before onLink, so getProxyAddress answers inside the callback; pump
                    // then sends what was queued.
                    mReady = true;
                    mCallback.onLink(gatt.getDevice().getAddress());
                    pump();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    // The completion frees the write slot for the next queued segment.
                    mBusy = false;
                    pump();
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read on the callback's own thread, and that array is what the main
            // looper gets.
            final byte[] value = characteristic.getValue();
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    receive(value);
                }
            });
        }
    };
}
