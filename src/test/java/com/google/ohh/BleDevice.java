package com.google.ohh;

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
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ohh.component.BluetoothManage;
import com.google.ohh.component.Browser;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays a BLE device through Robolectric's Bluetooth shadows: advertises to the app's legacy LE scan, accepts (or
 * refuses) its GATT connections with the services it offers, records what the app writes, answers writes through
 * answer() on its own radio thread, and notifies the app. Like a real stack it takes one descriptor write at a time,
 * answers it later on the main looper and refuses one sent while another is pending.
 */
public class BleDevice {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    final BluetoothDevice device;
    final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    final List<BluetoothGattDescriptor> descriptors = Collections.synchronizedList(new ArrayList<>());
    volatile boolean busy;
    final ExecutorService radio = Executors.newSingleThreadExecutor();
    boolean connectable = true;
    int connects;
    BluetoothGatt gatt;
    BluetoothGattCallback app;

    BleDevice(String address, String name) {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    /** Starts the app with Bluetooth on, the location permissions granted and a fresh BluetoothManage (its instance outlives a test). */
    static Browser start() throws Exception {
        Field instance = BluetoothManage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        return App.start();
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The values of the page's count-th call of name, once it has come (see App.await). */
    static JSONArray await(String name, int count) throws Exception {
        List<String> calls = App.await(name, count);
        if (calls.size() < count) throw new AssertionError("no call " + count + " of " + name);
        return App.args(calls.get(count - 1));
    }

    void advertise(int rssi, String record) {
        byte[] bytes = new byte[record.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(record.substring(2 * i, 2 * i + 2), 16);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, bytes);
        }
    }

    /** A service whose characteristics take writes (uuids before notifyUuid) and notify (notifyUuid, with its CCCD). */
    static BluetoothGattService service(String uuid, String notifyUuid, String... writeUuids) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String write : writeUuids) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(write),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(UUID.fromString(notifyUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        out.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(out);
        return service;
    }

    /** The services the device offers on a new connection. */
    List<BluetoothGattService> services() {
        return Collections.singletonList(service("0000ff00-0000-1000-8000-00805f9b34fb", "0000ff02-0000-1000-8000-00805f9b34fb",
                "0000ff03-0000-1000-8000-00805f9b34fb", "0000ff01-0000-1000-8000-00805f9b34fb"));
    }

    /** The device's answer to a write, or null. */
    byte[] answer(BluetoothGattCharacteristic written, byte[] value) {
        return null;
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (!connectable) {  // the stack's connection timeout
            shadow.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
            return;
        }
        connects++;
        busy = false;
        this.gatt = gatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) { app.onConnectionStateChange(g, status, newState); }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                writes.add(value);
                app.onCharacteristicWrite(g, c, status);
                byte[] answer = answer(c, value);
                if (answer != null) radio.execute(() -> notifyApp(c.getService(), answer));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (busy) return;
                busy = true;
                descriptors.add(d);
                new Handler(Looper.getMainLooper()).post(() -> { busy = false; app.onDescriptorWrite(g, d, status); });
            }
        });
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) shadow.allowCharacteristicNotification(c);
        }
        shadow.notifyConnection(device.getAddress());
    }

    /** Notifies the app from the service's notifying characteristic. */
    void notifyApp(BluetoothGattService service, byte[] value) {
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c);
            }
        }
    }
}
