/*
 * Drives one Bluetooth LE link for a browser front end. Cmd takes a JSON command, passes it
 * through the adapter and permission checks in Check, and then scans, connects, sends or
 * disconnects. The scan callback records each named device in DeviceMap by address and reports it
 * through Browser.Set, and DeviceConnect later looks that address up to call connectGatt with
 * mGattCallback. The GATT callback keeps the static Gatt and isconnect in step with the link,
 * stopping the scan on connect and restarting it on any other state. After service discovery it
 * requests notification for each characteristic, queueing descriptor writes in Descriptors, and
 * incoming values are reported as status strings.
 */
package com.google.ohh.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.util.Log;

import com.google.ohh.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BluetoothDeviceManage {
    /**
     * Raw map from address string to BluetoothDevice, filled by the scan callback and read by
     * DeviceConnect; a later result for the same address replaces the earlier entry, and nothing
     * here removes entries.
     */
    static  Map DeviceMap = new HashMap<>();
    /**
     * Set true only on STATE_CONNECTED, and set false on any other state or by DeviceDisconnect;
     * Scan and Cmd test it together with Gatt being non-null.
     */
    static  boolean isconnect = false;
    /**
     * Client of the last connected link; it is not cleared on disconnect, so callers pair it with
     * isconnect, while Send only checks it for null.
     */
    static BluetoothGatt Gatt;
    /** Descriptor writes in line: the stack takes one GATT operation at a time, the next goes out from onDescriptorWrite. */
    static final List<BluetoothGattDescriptor> Descriptors = Collections.synchronizedList(new ArrayList<>());

    static BluetoothGattCallback mGattCallback = new BluetoothGattCallback()  {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("OhhTest", gatt.getDevice().getAddress()+" Connection State Changed: " + (newState == BluetoothProfile.STATE_CONNECTED ? "Connected" : "Disconnected"));
            // Service discovery starts here; its result arrives in onServicesDiscovered, which
            // sets up notifications.
            if(gatt.discoverServices()){
                Log.d("OhhTest", "true");
            }else{
                Log.d("OhhTest", "false");
            }

            // Any other state, including connecting and
            // disconnecting, takes the else branch, closes the client and restarts scanning.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                isconnect = true;
                // Stored so that Send, Scan and Cmd can reach the link from outside the callback.
                Gatt = gatt;
                Browser.Set("JokyBluetoothStatus", "{\"status\":\"connected\"}");
                // Once a link is up the scan stops, so no more scan results reach the browser
                // while connected.
                Tool.mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
            }else {
                isconnect = false;
                // Closing releases this client, so a new link needs another connectGatt through
                // DeviceConnect.
                gatt.close();
                Browser.Set("JokyBluetoothStatus", "{\"status\":\"disconnected\"}");
                Tool.mBluetoothAdapter.getBluetoothLeScanner().startScan(mLeScanCallback);
            }

            super.onConnectionStateChange(gatt, status, newState);
        }
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d("OhhTest", "onServicesDiscovered = " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("OhhTest", "Gatt.getServices().size() = " + gatt.getServices().size());
                // This first loop only logs service and characteristic UUIDs; the second loop does
                // the work.
                int serviceCount = gatt.getServices().size();
                for (int i = 0; i < serviceCount; i++) {
                    Log.d("OhhTest", "Uuid" + i + ":" + gatt.getServices().get(i).getUuid().toString());
                    int characteristicsCount;
                    characteristicsCount = Gatt.getServices().get(i).getCharacteristics().size();
                    for (int j = 0; j < characteristicsCount; j++) {
                        Log.d("OhhTest", Gatt.getServices().get(i).getCharacteristics().get(j).getUuid().toString());
                    }
                }
                // The queue is emptied before new writes go in, so descriptors left over from an
                // earlier link are not sent on this one.
                Descriptors.clear();
                for (BluetoothGattService gattService : gatt.getServices()) {
                    for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                        // Every characteristic is tried, and enableNotification skips any that is
                        // neither notify nor indicate; its return value is not used here.
                        enableNotification(gatt, gattService.getUuid(), gattCharacteristic.getUuid());
                    }
                }
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The bytes become a String and are sent as the status value, with JSONObject.quote
            // escaping quotes and control characters so the JSON stays valid; for example the
            // bytes of OK give {"status":"OK"}.
            String result = new String(characteristic.getValue());
            Log.d("OhhTest", "onCharacteristicChanged result = " + result);
            Log.d("OhhTest", "onCharacteristicChanged getUuid = " + characteristic.getUuid().toString());
            Log.d("OhhTest", "onCharacteristicChanged length = " + characteristic.getValue().length);
            Browser.Set("JokyBluetoothStatus", "{\"status\":" + JSONObject.quote(result) + "}");

            super.onCharacteristicChanged(gatt, characteristic);
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("OhhTest", "onCharacteristicRead = " + status);
            Log.d("OhhTest", "onCharacteristicRead = " + characteristic.getUuid().toString());
            // Reads are only logged, and the browser is not told; nothing in this class starts a
            // read.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String data = new String(characteristic.getValue());
                Log.d("OhhTest", "onCharacteristicRead = " + characteristic.getValue().length);
                Log.d("OhhTest", "onCharacteristicRead = " + data);
            }
            super.onCharacteristicRead(gatt, characteristic, status);
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("OhhTest", "onCharacteristicWrite = " + status);
            // This reports write|ok only for a write the device took.
            if (status == BluetoothGatt.GATT_SUCCESS) Browser.Set("JokyBluetoothStatus", "{\"status\":\"write|ok\"}");
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Hands over to BluetoothManage.writtenDescriptor with the shared queue; the status is
            // not passed on.
            BluetoothManage.writtenDescriptor(Descriptors, gatt, descriptor);
        }
    };

    @SuppressLint("MissingPermission")
    static ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Devices without a name are dropped, so DeviceConnect can't find them even though the
            // scanner saw them.
            if (result.getDevice().getName() != null) {
                DeviceMap.put(result.getDevice().getAddress(),result.getDevice());
                // Each named result is reported, so repeated advertisements of one device reach
                // the browser many times, each with its current rssi, e.g.
                // {"rssi":-60,"name":"Band","address":...}.
                Browser.Set("JokyBluetoothDeviceManageScan", "{\"rssi\":" + result.getRssi() + ",\"name\":" +  JSONObject.quote(result.getDevice().getName()) + ",\"address\":" +  JSONObject.quote(result.getDevice().getAddress()) + "}");
            }
        }
    };

    /**
     * Searches in two passes, first for the notify bit and then for the indicate bit, so a
     * matching notify characteristic is preferred; returns null when the UUID is absent or has
     * neither bit.
     */
    private static BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGattService gattService, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = null;

        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    && characteristicUuid.equals(gattCharacteristic.getUuid())) {
                characteristic = gattCharacteristic;
                break;
            }
        }
        if (characteristic != null) {
            return characteristic;
        }

        // no notify characteristic with this UUID, fall back to an indicate one
        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    && characteristicUuid.equals(gattCharacteristic.getUuid())) {
                characteristic = gattCharacteristic;
                break;
            }
        }
        return characteristic;
    }

    /**
     * The result only reflects setCharacteristicNotification; the outcome of the descriptor write
     * is not included.
     */
    public static boolean enableNotification(BluetoothGatt mBluetoothGatt,UUID serviceUuid, UUID charUuid) {
        boolean success = false;
        // A service that is not on this link, or a characteristic without notify or indicate,
        // leaves success false and writes nothing.
        BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = findNotifyCharacteristic(service, charUuid);
            if (characteristic != null) {
                success = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                if (success) {
                    // The client configuration descriptor gets the enable value. Notify wins
                    // when both properties are set, and one branch always matches because only
                    // notify or indicate characteristics reach here.
                    for(BluetoothGattDescriptor dp:characteristic.getDescriptors()) {
                        // Only the client configuration descriptor, matched against
                        // BluetoothManage.CCCD, is written; the characteristic's other descriptors
                        // are left alone.
                        if ((dp != null) && BluetoothManage.CCCD.equals(dp.getUuid())) {
                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            }
                            BluetoothManage.writeDescriptor(Descriptors, mBluetoothGatt, dp);
                        }
                    }
                }
            }
        }
        return success;
    }
    /**
     * Needs a stored Gatt with at least three services and a first characteristic in the third;
     * otherwise nothing is sent. The address is not used.
     */
    public static void Send(String address, String data) {
        if (Gatt == null || Gatt.getServices().size() < 3 || Gatt.getServices().get(2).getCharacteristics().isEmpty()) return;
        // writes to the first characteristic of the third service
        BluetoothGattCharacteristic characteristic = Gatt.getServices().get(2).getCharacteristics().get(0);
        // setValue turns the string into bytes; the write type is whatever the characteristic
        // already carries.
        characteristic.setValue(data);
        // writeCharacteristic returns at once, and the outcome arrives later in
        // onCharacteristicWrite.
        Gatt.writeCharacteristic(characteristic);
    }
    /**
     * With a live link Scan disconnects instead of scanning; the disconnected callback that
     * follows closes the client and starts the scan.
     */
    public static void Scan() {
        if (Gatt != null && isconnect) {
            Gatt.disconnect();
            Log.d("OhhTest", "disconnect");
        }else {
            Log.d("OhhTest", "Scan");
            Tool.mBluetoothAdapter.getBluetoothLeScanner().startScan(mLeScanCallback);
        }
    }

    public static boolean Check() {
        // 4097 is the request code onActivityResult handles for turning Bluetooth on; because of
        // &&, the permission check runs only once Bluetooth is reported enabled.
        return Tool.CheckBluetoothEnable(4097) && Tool.CheckBluetoothPermissions(4098);
    }
    public static void Cmd(JSONObject data) {
        String type = data.optString("type");
        // When not connected this starts a scan if Bluetooth is on and falls through to the checks
        // below, none of which match this type.
        if (type.equals("DeviceDisconnect")) {
            if (Gatt != null && isconnect) {
                Gatt.disconnect();
                Gatt.close();
                isconnect = false; // a closed client gets no disconnected callback
                Browser.Set("JokyBluetoothStatus", "{\"status\":\"disconnected\"}");
                Log.d("OhhTest", "Gatt.disconnect()");
                return;
            }
            if (Tool.mBluetoothAdapter != null && Tool.mBluetoothAdapter.isEnabled())
                Tool.mBluetoothAdapter.getBluetoothLeScanner().startScan(mLeScanCallback);
        }


        // Every command except a DeviceDisconnect that found a live link reaches this gate; when
        // it fails, the browser is told disconnected and nothing else runs.
        if (!Check()) {
            Browser.Set("JokyBluetoothStatus", "{\"status\":\"disconnected\"}");
            return;
        }
        if (type.equals("DeviceScan")) {
            Scan();
        }
        if (type.equals("DeviceConnect")) {
            // An existing link is disconnected first; its callback will close that client and
            // restart scanning while the new connect is pending.
            if (Gatt != null && isconnect) {
               Gatt.disconnect();
            }
            String address = data.optString("address");
            // Only addresses seen in a named scan result are found; an unknown address starts a
            // scan so the device can be reported and picked again.
            BluetoothDevice device = (BluetoothDevice) DeviceMap.get(address);
            if (device != null) {
                // With autoConnect true, the connect waits for the device to come in range instead
                // of failing after a timeout.
                device.connectGatt(MainActivity.context, true, mGattCallback);
            } else {
                Tool.mBluetoothAdapter.getBluetoothLeScanner().startScan(mLeScanCallback);
            }
        }
        if (type.equals("DeviceSend")) {
            Send(data.optString("address"),data.optString("data"));
        }

    }
    /**
     * Returns true only for 4097, the request Check raises to turn Bluetooth on, so the caller
     * knows it was handled here; other codes return false. After Bluetooth comes on, Scan runs
     * only if the permission check passes.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4097:
                Log.d("OhhTest", "resultCode：" + resultCode);
                //如果蓝牙没打开，resultCode 为 0；否则为 -1
                if (resultCode == Activity.RESULT_OK) {
                    //开启蓝牙后,检查蓝牙权限
                    if (Tool.CheckBluetoothPermissions(4098)){
                        //打开了蓝牙
                        Scan();
                    }
                } else {
                    Browser.Message("无法搜索设备", "warn", "1500");
                }
                return true;
        }
        return false;
    }

    /**
     * Takes the outcome of the permission request: granted goes straight to Scan, refused shows a
     * warning.
     */
    public static void onRequestPermissionsResult(boolean asPermission) {
        if (asPermission) {
            //返回true，获取到蓝牙权限
            Scan();
        } else {
            Browser.Message("请开启定位权限", "warn", "1500");
        }
    }
    
}
