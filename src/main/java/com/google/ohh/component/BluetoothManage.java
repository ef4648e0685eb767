/*
 * Drives Bluetooth LE for the app: it scans, connects over GATT, turns on notifications and writes
 * data, taking JSON commands through cmd and reporting through Browser.Set. A scan fills the
 * shared device map from onLeScan. connect2 looks an address up there and opens a GATT link, or
 * starts a new scan when the address is missing. The callback object then discovers services and
 * offers the link to MainActivity.mNrfMesh; if that returns false, it enables notify or indicate
 * on each characteristic through a queue of descriptor writes. The callbacks set the link state in
 * mGatt, isConnected and the static connectting flag, which cmd, the send methods and the
 * auto_send thread read.
 */
package com.google.ohh.component;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.ohh.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothManage {
    /**
     * Set on the first getInstance call and returned by every later one.
     */
    private static BluetoothManage instance;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothManager mBluetoothManager;
    /**
     * Holds the GATT object from the latest connection state change, connected or not; it stays
     * null only until the first such callback.
     */
    BluetoothGatt mGatt = null;
    /**
     * Maps a colon-free address, or an address read from the advertisement, to the scanned device
     * so that connect2 can find it later. The map is static, so all instances share it, and Scan()
     * clears it. Scan callbacks, commands and the auto_send thread use it at once.
     */
    static Map mDeviceMap = new ConcurrentHashMap();
    /**
     * Standard client characteristic configuration descriptor UUID; enableNotification writes the
     * enable value to descriptors with this UUID.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Descriptor writes in line: the stack takes one GATT operation at a time, the next goes out from onDescriptorWrite. */
    static final List<BluetoothGattDescriptor> mDescriptors = Collections.synchronizedList(new ArrayList<>());
    /**
     * connect2 sets this before connectGatt, and any connection state change clears it. A second
     * connect2 in between returns without connecting. Being static, it is shared by all instances.
     */
    static boolean connectting = false;
    /**
     * Uppercase digits indexed by nibble value, used by bytesToHex.
     */
    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Turns each byte into two hex digits, high nibble first, so the output is twice the input
     * length and an empty array gives an empty string. Example: byte 0xA5 masks to 165, 165 >>> 4
     * is 10 giving 'A', and 165 & 0x0F is 5 giving '5'.
     */
    public static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for(int j = 0; j < bytes.length; j++)
        {
            // The mask undoes sign extension: the byte -91 becomes 165 instead of a negative array
            // index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
    BluetoothDevice ble_device = null;
    String connect_addr = "";
    /**
     * Set true only after services are discovered and bleConnectStatus(true, ...) returns false,
     * and set false on any state other than connected. The auto_send thread polls it.
     */
    boolean isConnected = false;
    private Context context;
    public BluetoothManage(Context ctx)
    {
        // The application context is kept because the object lives on in a static field, where an
        // Activity would be held past its life.
        context = ctx.getApplicationContext();
        // Each construction registers a new broadcast receiver.
        Init();
    }
    /**
     * Only the first call creates the instance; later calls return it and ignore their context
     * argument.
     */
    public static BluetoothManage getInstance(Context context)    {
        if (instance == null)    {
            synchronized (BluetoothManage.class)    {
                instance = new BluetoothManage(context);
            }
        }
        return instance;
    }
    /**
     * Stores each device in mDeviceMap and reports it to Browser.Set. The channel and the map key
     * depend on the device name and on bytes 5 and 6 of the advertisement.
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            String hexString = bytesToHex(scanRecord);   // 将蓝牙数据的byte型数组转换为HexString
            // Hex characters 10 to 13 are bytes 5 and 6 of the scan record; a record shorter than
            // 7 bytes makes substring throw.
            String bufType = hexString.substring(10,14);
            String btAddr = device.getAddress().replaceAll(":", "");
            // Every device is first filed under its address with the colons removed, so a
            // 17-character address becomes a 12-character key.
            mDeviceMap.put(btAddr, device);
            String name = device.getName() != null ? device.getName() : "";
            // For this name, instead of its own advertisement, a hex string is reported that is
            // built from fixed head, fill and tail parts with the device address in the middle.
            if(name.equals("SmartDesk")){
                btAddr = device.getAddress().replaceAll(":", "");
                mDeviceMap.put(btAddr, device);
                String hexBTAddr = btAddr+"41303030303030383030303030303030";
                String advHead="0201061BFF0522";
                String advTail="AACC00000000000000000000000000000000000000000000000000000000000000";
                Browser.Set("AppBluetoothManageScan", "{\"rssi\":"+rssi+",\"hex\":\""+advHead+hexBTAddr+advTail+"\"}");
            }else if(bufType.equals("0522")){
                // Hex characters 14 to 25 are bytes 7 to 12, so such a device can also be found by
                // the six bytes it advertises, not only by its own address.
                btAddr = hexString.substring(14,26);
                mDeviceMap.put(btAddr, device);
                Browser.Set("AppBluetoothDeviceScan", "{\"rssi\":"+rssi+",\"hex\":\""+hexString+"\"}");
            }else if(bufType.equals("8275")){
                btAddr = hexString.substring(14,26);
                mDeviceMap.put(btAddr, device);
                Browser.Set("AppBluetoothManageScan", "{\"rssi\":"+rssi+",\"hex\":\""+hexString+"\"}");
            }else if(bufType.equals("82A0")){
                // Only the colon-free address key from above is stored for this type; the report
                // adds a phone field.
                Browser.Set("AppBluetoothiBeaconScan", "{\"phone\":\"android\", \"rssi\":"+rssi + ",\"hex\":\"" + hexString + "\"}");
            }else{  // 都属于广播蓝牙数据
                //推送消息
                btAddr = device.getAddress().replaceAll(":", "");
                mDeviceMap.put(btAddr, device);
                // JSONObject.quote escapes quotes and backslashes in the name, so the payload
                // stays valid JSON whatever the device calls itself.
                Browser.Set("AppBluetoothManageScan", "{\"rssi\":"+rssi+",\"hex\":\""+hexString+"\",\"name\":"+JSONObject.quote(name)+",\"type\":0}");
            }
        }
    };
    ScanCallback mScanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            String name = result.getDevice().getName();
            super.onScanResult(callbackType, result);
        }
    };
    /**
     * Passed to connectGatt in connect2; the stack calls these methods off the main thread, one
     * GATT event at a time.
     */
    BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            LogManage.Print("status:" + status + " newState:" + newState);
            // Any state change, including a failed attempt, ends the pending connect so that
            // connect2 can try again.
            connectting = false;
            mGatt = gatt;
            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
                Browser.Set("AppBluetoothCmd", "{\"cmd\":\"status\",\"connect\":true}");
                // Service discovery leads to onServicesDiscovered, where notifications are set up
                // and isConnected is set.
                mGatt.discoverServices();
            }
            else
            {
                // Closing releases this client; with autoConnect false nothing reconnects by
                // itself, and a new link needs connect2 again.
                mGatt.close();
                Browser.Set("AppBluetoothCmd", "{\"cmd\":\"status\",\"connect\":false}");
                MainActivity.mNrfMesh.bleConnectStatus(false, gatt);
                isConnected = false;
            }
            super.onConnectionStateChange(gatt, status, newState);
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Log.d("OhhTest", "onCharacteristicRead result = " + status);
            super.onCharacteristicRead(gatt, characteristic, status);
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Decoded with the platform default charset and passed unchanged as the
            // AppBluetoothCmd payload; the mesh object gets the raw bytes instead.
            String result = new String(characteristic.getValue());
            Log.d("OhhTest", "onCharacteristicChanged result = " + result);
            Browser.Set("AppBluetoothCmd", result);
            MainActivity.mNrfMesh.onDataReceived(514, characteristic.getValue());
            super.onCharacteristicChanged(gatt, characteristic);
        }
        @Override
        public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Log.d("OhhTest", "onCharacteristicWrite = " + status);
            // Passes the written value on whatever the status, so the mesh side learns of every
            // completed write.
            MainActivity.mNrfMesh.onDataSent(514, characteristic.getValue());
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // Status is not checked, so a failed write also advances the queue to the next
            // descriptor.
            writtenDescriptor(mDescriptors, gatt, descriptor);
        }
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            // What the link allows, granted or not, sizes the mesh library's PDUs.
            MainActivity.mNrfMesh.mtu = mtu;
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            Log.d("OhhTest", "onServicesDiscovered = " + status );
            // On failure nothing is set up and isConnected stays false, so an auto_send waiting on
            // this link times out.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // Writes left from an earlier link would keep the queue size above zero and stop
                // writeDescriptor from sending anything on this one.
                mDescriptors.clear();
                // When the mesh object returns true it has taken the link, and descriptors, MTU
                // and isConnected are left as they are.
                if (!MainActivity.mNrfMesh.bleConnectStatus(true, gatt)) {
                    for (BluetoothGattService service : gatt.getServices()) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            // Called for every characteristic; enableNotification leaves out those
                            // without notify or indicate.
                            enableNotification(gatt, service.getUuid(), characteristic.getUuid());
                        }
                    }
                    try {
                        // The 500 ms pause blocks the GATT callback thread so the first descriptor
                        // write above can go out before requestMtu; the rest follow from
                        // onDescriptorWrite. The Android stack runs one GATT operation at a time.
                        Thread.sleep(500);
                        gatt.requestMtu(514);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Set even when no descriptor was written, because enabling is attempted but
                    // not required.
                    isConnected = true;
                }
            }
        }

    };
    /**
     * Drops any current link, then restarts the LE scan. When the adapter reports discovery, the
     * scan is first stopped, with a two-second wait on the caller's thread.
     */
    public void ScanBluetooth()
    {
        LogManage.Print("ScanBluetooth");
        if(isConnected)
        {
            disconnect();
        }
        if(mBluetoothAdapter.isDiscovering()){
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * Looks for the UUID among notify characteristics first and then among indicate ones, so a
     * characteristic with both properties is found in the first pass. The two passes differ only
     * when several characteristics share a UUID; null means neither pass matched.
     */
    private static BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGattService service,
                                                                        UUID characteristicUUID) {
        BluetoothGattCharacteristic characteristic = null;
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        for (BluetoothGattCharacteristic ch : characteristics) {
            if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                    && characteristicUUID.equals(ch.getUuid())) {
                characteristic = ch;
                break;
            }
        }
        if (characteristic != null)
            return characteristic;
        for (BluetoothGattCharacteristic ch : characteristics) {
            if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0
                    && characteristicUUID.equals(ch.getUuid())) {
                characteristic = ch;
                break;
            }
        }
        return characteristic;
    }
    /**
     * Enable Notify or Indicate for a characteristic
     *
     * @param gatt
     * @param serviceUUID
     * @param characteristicUUID
     */
    public static boolean enableNotification(final BluetoothGatt gatt, UUID serviceUUID,
                                             UUID characteristicUUID) {
        // Returns true once notification is set locally, even when no configuration descriptor is
        // found and nothing is written. Returns false when the service or a notify or indicate
        // characteristic is missing, or the local set fails.
        boolean success = false;
        BluetoothGattService btService = gatt.getService(serviceUUID);
        if (btService != null) {
            BluetoothGattCharacteristic characteristic = findNotifyCharacteristic(btService,
                    characteristicUUID);
            if (characteristic != null) {
                if (gatt.setCharacteristicNotification(characteristic, true)) {
                    List<BluetoothGattDescriptor> list = characteristic
                            .getDescriptors();
                    // Writes the enable value to the client configuration descriptor, choosing
                    // the notify value over indicate when both are supported.
                    for (BluetoothGattDescriptor descriptor : list) {
                        if (descriptor != null && CCCD.equals(descriptor.getUuid())) {
                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                Log.d("OhhTest", "enableNotification1:" + characteristic.getUuid());
                                descriptor
                                        .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                writeDescriptor(mDescriptors, gatt, descriptor);
                            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                Log.d("OhhTest", "enableNotification2:" + characteristic.getUuid());
                                descriptor
                                        .setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                writeDescriptor(mDescriptors, gatt, descriptor);
                            }
                        }
                    }
                    success = true;
                }
            }
        }
        return success;
    }
    /** Puts the write in line; it goes out now when nothing is ahead of it. */
    static void writeDescriptor(List<BluetoothGattDescriptor> line, BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        line.add(descriptor);
        // A size of 1 means nothing was ahead. For example, three calls in a row send the first
        // write now, and the other two go from onDescriptorWrite one after another.
        if (line.size() == 1) gatt.writeDescriptor(descriptor);
    }
    /** The device took the write at the head of the line; the next one goes out. */
    static void writtenDescriptor(List<BluetoothGattDescriptor> line, BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        // Drops the acknowledged descriptor and writes the new head, so the queue drains one
        // callback at a time; an empty queue ends the chain.
        line.remove(descriptor);
        if (!line.isEmpty()) gatt.writeDescriptor(line.get(0));
    }
    /**
     * Does nothing until Scan has fetched the adapter.
     */
    public void StopScan()
    {
        if(mBluetoothAdapter != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }
    /**
     * Fetches the adapter on every call. When the adapter is missing or off, it asks the user to
     * enable Bluetooth with request code 10000, and onActivityResult then scans. Otherwise it
     * scans right away, in both cases only if permissions hold.
     */
    public void Scan()
    {
        // Devices seen before this scan can't be connected until a new scan reports them again.
        mDeviceMap.clear();
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if(mBluetoothAdapter == null || !(mBluetoothAdapter.isEnabled()))
        {
            // Posted to the main handler because Scan can run on the auto_send thread, through
            // connect2, and the activity must be started from the main thread.
            MainActivity.MainHandler.post(
                    new Runnable() {
                        public void run() {
                            if(MainActivity.CheckBluetoothPermissions())
                            {
                                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                MainActivity.context.startActivityForResult(intent, 10000);
                            }
                        }
                    });
        }
        else
        {
            if(MainActivity.CheckBluetoothPermissions())
            {
                ScanBluetooth();
            }
        }
    }
    /**
     * A missing address gives an empty string from optString, which is never a map key, so a scan
     * starts instead.
     */
    void connect(JSONObject json)
    {
        String address = json.optString("address");
        LogManage.Print("address:"+address);
        connect2(address);
    }
    /**
     * The address must be a key in the form the scan callback stores: the address without colons,
     * or the 12 hex characters taken from the advertisement.
     */
    public void connect2(String address)
    {
        LogManage.Print("address:"+address);
        BluetoothDevice device = (BluetoothDevice) mDeviceMap.get(address);
        if (device == null) {
            Scan();
        } else {
            LogManage.Print("connectting:"+connectting);
            if(connectting)
            {
                // An earlier attempt is still waiting for onConnectionStateChange, so this call is
                // dropped rather than queued.
                return;
            }
            connectting = true;
            LogManage.Print("connect2:" + address);
            // autoConnect false makes a direct attempt; TRANSPORT_LE forces LE on dual-mode
            // devices. The returned object is not kept, because mGatt is set from the callback.
            device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
    }
    /**
     * Only asks the stack to drop the link; onConnectionStateChange then closes it and reports the
     * status.
     */
    void disconnect()
    {
        if(mGatt!=null)
            mGatt.disconnect();
    }
    /**
     * Sends nothing before a first connection. Writes once, to the first characteristic matching
     * one of the four UUIDs in service order. With no match, nothing is sent and nothing is
     * reported.
     */
    public void send_string(String data)
    {
        LogManage.Print(data);
        if(mGatt == null) return;
        BluetoothGattCharacteristic characteristic;
        int count = mGatt.getServices().size();
        for (int i = 0; i < count; i++) {
            int count2 = mGatt.getServices().get(i).getCharacteristics().size();
            for (int j = 0; j < count2; j++) {
                String uuid = mGatt.getServices().get(i).getCharacteristics().get(j).getUuid().toString();
                Log.d("OhhTest",uuid);
                if(uuid.equals("0000ae3b-0000-1000-8000-00805f9b34fb") || uuid.equals("0000ff01-0000-1000-8000-00805f9b34fb") || uuid.equals("bf83f3f1-399a-414d-9035-ce64ceb3ff67") || uuid.equals("0000ae21-0000-1000-8000-00805f9b34fb")) {
                    characteristic = mGatt.getServices().get(i).getCharacteristics().get(j);
                    characteristic.setValue(data);
                    // The write result is not checked; completion arrives in
                    // onCharacteristicWrite, which passes the value to the mesh object.
                    mGatt.writeCharacteristic(characteristic);
                    Log.d("OhhTest","send data");
                    return;
                }
            }
        }
    }
    /**
     * Uses the same characteristic lookup as send_string but writes the raw bytes. It has the same
     * silent return when there is no link or no match.
     */
    public void send_hex(byte[] data)
    {
        if(mGatt == null) return;
        BluetoothGattCharacteristic characteristic;
        int count = mGatt.getServices().size();
        for (int i = 0; i < count; i++) {
            int count2 = mGatt.getServices().get(i).getCharacteristics().size();
            for (int j = 0; j < count2; j++) {
                String uuid = mGatt.getServices().get(i).getCharacteristics().get(j).getUuid().toString();
                Log.d("OhhTest",uuid);
                if(uuid.equals("0000ae3b-0000-1000-8000-00805f9b34fb") || uuid.equals("0000ff01-0000-1000-8000-00805f9b34fb") || uuid.equals("bf83f3f1-399a-414d-9035-ce64ceb3ff67") || uuid.equals("0000ae21-0000-1000-8000-00805f9b34fb")) {
                    characteristic = mGatt.getServices().get(i).getCharacteristics().get(j);
                    characteristic.setValue(data);
                    mGatt.writeCharacteristic(characteristic);
                    return;
                }
            }
        }
    }
    /**
     * Dispatches on the cmd field; a missing or unknown command matches no branch and does
     * nothing.
     */
    public void cmd(final JSONObject json)
    {
        String cmd = json.optString("cmd");
        if(cmd.equals("scan"))
        {
            connect_addr = "";
            Scan();
        }
        else if(cmd.equals("stop"))
        {
            connect_addr = "";
            if(mBluetoothAdapter != null)
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        else if(cmd.equals("disconnect"))
        {
            connect_addr = "";
            disconnect();
        }
        else if(cmd.equals("connect"))
        {
            connect(json);
        }
        else if(cmd.equals("send"))
        {
            send_string(json.optString("data"));
        }
        else if(cmd.equals("send_hex"))
        {
            JSONArray array;
            try {
                array = json.getJSONArray("data");
                byte[] byte_data = new byte[array.length()];
                for(int i=0;i<array.length();i++)
                {
                    // The cast keeps the low 8 bits: 255 and -1 both become 0xFF, and 256 becomes
                    // 0.
                    byte_data[i]=(byte)array.getInt(i);
                }
                send_hex(byte_data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(cmd.equals("auto_send"))
        {
            // Runs on its own thread because it sleeps. Reports code 1 and stops at the first
            // entry that fails to connect or lacks its address or data, and code 0 after every
            // entry has been sent.
            new Thread(new Runnable()
            {
                public void run()
                {
                    JSONArray array;
                    try {
                        array = json.getJSONArray("datas");
                        for(int i=0;i<array.length();i++)
                        {
                            String address = array.getJSONObject(i).getString("address");
                            String data = array.getJSONObject(i).getString("data");
                            LogManage.Print("address2:"+address);
                            // Connects only when no link is up, so while any device is connected
                            // the entry's address is not used.
                            if(!isConnected)
                            {
                                connect2(address);
                                // wait up to about 10 seconds for the connection
                                int count = 0;
                                while(true)
                                {
                                    if(isConnected)
                                    {
                                        break;
                                    }
                                    Thread.sleep(100);
                                    // 100 checks 100 ms apart make the roughly ten-second limit.
                                    if(++count >= 100)
                                    {
                                        break;
                                    }
                                }
                                LogManage.Print("isConnected:"+isConnected);
                                // Extra pause after the wait, whether or not the link came up.
                                Thread.sleep(500);
                            }
                            if(!isConnected)
                            {
                                Browser.Set("AppBluetoothCmd", "{\"cmd\":\"auto_send\",\"code\":1}");
                                return;
                            }
                            // Half a second before each write, so n entries take at least n times
                            // 0.5 s.
                            Thread.sleep(500);
                            LogManage.Print("data:"+data);

                            // send_string reports nothing when no matching characteristic exists,
                            // and the loop goes on to the next entry.
                            send_string(data);
                        }
                        Browser.Set("AppBluetoothCmd", "{\"cmd\":\"auto_send\",\"code\":0}");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Browser.Set("AppBluetoothCmd", "{\"cmd\":\"auto_send\",\"code\":1}");
                    } catch (InterruptedException e1) {
                        // An interrupted thread ends without sending any auto_send code.
                        e1.printStackTrace();
                    }
                }
            }).start();
        }else if(cmd.equals("get_status"))
        {
            // Reports isConnected, which is true only after service discovery, not just after the
            // link comes up.
            if(isConnected)
            {
                Browser.Set("AppBluetoothCmd", "{\"cmd\":\"status\",\"connect\":true}");
            }
            else
            {
                Browser.Set("AppBluetoothCmd", "{\"cmd\":\"status\",\"connect\":false}");
            }
        }
    }

    /**
     * Handles only the enable request from Scan: it scans when permissions hold, whatever
     * resultCode says. It returns true so the caller knows the result was consumed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode==10000)
        {
            if(MainActivity.CheckBluetoothPermissions())
            {
                ScanBluetooth();
            }
            return true;
        }
        return false;
    }
    public void Init()
    {
        // The receiver hears adapter on and off changes and ACL link connects and disconnects,
        // apart from the GATT callbacks.
        BluetoothMonitorReceiver mReceiver = new BluetoothMonitorReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        context.registerReceiver(mReceiver, mFilter);
    }
}
