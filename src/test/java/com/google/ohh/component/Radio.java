package com.google.ohh.component;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Plays the phone's Bluetooth radio and the BLE devices near it over Robolectric's Bluetooth
 * shadows. Like a real stack it answers GATT requests later, on the main looper, and no longer once
 * the app has closed its client; services are discovered only over a live link, and a descriptor
 * write sent while another is pending is refused.
 */
final class Radio {
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Turns the radio on or off and grants or withholds the location permissions. */
    static void set(boolean on, boolean located) {
        shadowOf(adapter()).setEnabled(on);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (located) app.grantPermissions(LOCATION);
        else app.denyPermissions(LOCATION);
    }

    static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
        return c;
    }

    /** A primary service at handle; the shadow keeps services in a hash set, so the hash keeps handle order. */
    static BluetoothGattService service(String uuid, final int handle, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY) {
            @Override
            public int hashCode() { return handle; }
        };
        for (BluetoothGattCharacteristic c : characteristics) s.addCharacteristic(c);
        return s;
    }

    /** A device named name at address; a GATT client that connects to it gets its services and a link. */
    static BluetoothDevice device(String name, final String address, final BluetoothGattService... services) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt server = shadowOf(gatt);
            for (BluetoothGattService s : services) {
                server.addDiscoverableService(s);
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) server.allowCharacteristicNotification(c);
            }
            server.setGattCallback(new Later(server, server.getGattCallback()));
            post(() -> server.notifyConnection(address));
        });
        return device;
    }

    /** The device shows up in every scan that runs now. */
    static void advertise(BluetoothDevice device) {
        ScanResult result = new ScanResult(device, null, -60, 0);
        for (ScanCallback scan : scans()) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    static Set<ScanCallback> scans() {
        return shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /** The app's latest GATT client of the device, or null. */
    static BluetoothGatt link(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** What the app last wrote to the device. */
    static String written(BluetoothDevice device) {
        return new String(shadowOf(link(device)).getLatestWrittenBytes());
    }

    /** The device notifies text on its characteristic uuid. */
    static void notify(BluetoothDevice device, String uuid, String text) {
        BluetoothGatt gatt = link(device);
        for (BluetoothGattService s : gatt.getServices()) {
            BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(uuid));
            if (c == null) continue;
            c.setValue(text);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The descriptors the device took from the app's latest client, in order. */
    static List<BluetoothGattDescriptor> descriptors(BluetoothDevice device) {
        return ((Later) shadowOf(link(device)).getGattCallback()).taken;
    }

    /** Hands the shadow's answers to the app's callback later. */
    static final class Later extends BluetoothGattCallback {
        final ShadowBluetoothGatt server;
        final BluetoothGattCallback app;
        final List<BluetoothGattDescriptor> taken = new ArrayList<>();
        boolean busy;

        Later(ShadowBluetoothGatt server, BluetoothGattCallback app) {
            this.server = server;
            this.app = app;
        }

        void later(Runnable r) {
            post(() -> { if (!server.isClosed()) r.run(); });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            later(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (server.isConnected()) later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            later(() -> app.onCharacteristicChanged(g, c));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (busy) return;
            busy = true;
            taken.add(d);
            later(() -> { busy = false; app.onDescriptorWrite(g, d, status); });
        }
    }
}
