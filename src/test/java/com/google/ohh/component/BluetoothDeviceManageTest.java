/*
 * Drives BluetoothDeviceManageCmd with JSON commands of a given type against devices built with
 * Radio, and reads back the JokyBluetoothStatus statuses, the scan reports and the permission or
 * enable requests. The default device has three services. Its second service holds a notify
 * characteristic, and its third service, LAST, has WRITE as its first characteristic. connect
 * scans, lets the device advertise and then connects to it by address. The tests cover scanning,
 * connection and notification setup, switching devices, sending, disconnecting with Bluetooth off,
 * and the Bluetooth-enable and location prompts.
 */
package com.google.ohh.component;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.pm.PackageManager;

import com.google.ohh.App;
import com.google.ohh.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Page.class)
public class BluetoothDeviceManageTest {
    /**
     * NOTIFY sits in the device's second service. WRITE is the first characteristic of LAST, the
     * third service.
     */
    static final String NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb", WRITE = "0000ffe1-0000-1000-8000-00805f9b34fb";
    static final String LAST = "0000ffe0-0000-1000-8000-00805f9b34fb";
    Browser bridge;
    BluetoothDevice device;

    @Before
    public void start() {
        // The link state is static, so it is cleared before the app starts and each test begins
        // unconnected with an empty device map.
        BluetoothDeviceManage.Gatt = null;
        BluetoothDeviceManage.isconnect = false;
        BluetoothDeviceManage.DeviceMap.clear();
        bridge = App.start();
        Radio.set(true, true);
        // Each service is given an index of 1, 2 or 3. The third service holds WRITE and then
        // ffe2, so WRITE is its first characteristic.
        device = Radio.device("Light", "AA:BB:CC:DD:EE:01",
                Radio.service("00001800-0000-1000-8000-00805f9b34fb", 1, Radio.characteristic("00002a00-0000-1000-8000-00805f9b34fb", PROPERTY_WRITE)),
                Radio.service("0000fff0-0000-1000-8000-00805f9b34fb", 2, Radio.characteristic(NOTIFY, PROPERTY_NOTIFY)),
                Radio.service(LAST, 3, Radio.characteristic(WRITE, PROPERTY_WRITE), Radio.characteristic("0000ffe2-0000-1000-8000-00805f9b34fb", PROPERTY_WRITE)));
    }

    /**
     * more must be empty or begin with a comma, since it is appended inside the JSON object after
     * type.
     */
    void cmd(String type, String more) {
        bridge.BluetoothDeviceManageCmd("{\"type\":\"" + type + "\"" + more + "}");
        App.idle();
    }

    static List<String> statuses() throws Exception {
        List<String> found = new ArrayList<>();
        for (String call : App.calls("JokyBluetoothStatus")) found.add(new JSONObject(App.args(call).getString(0)).getString("status"));
        return found;
    }

    /**
     * The scan has to run before the device advertises, or the address passed to DeviceConnect is
     * not known.
     */
    void connect() {
        cmd("DeviceScan", "");
        Radio.advertise(device);
        cmd("DeviceConnect", ",\"address\":\"AA:BB:CC:DD:EE:01\"");
    }

    @Test
    public void scanListsNamedDevices() throws Exception {
        cmd("DeviceScan", "");
        // The device at address 09 is advertised without a name and must not be listed, so only
        // Light is reported, with an RSSI of -60.
        Radio.advertise(Radio.adapter().getRemoteDevice("AA:BB:CC:DD:EE:09"));
        Radio.advertise(device);
        App.idle();
        List<String> found = App.calls("JokyBluetoothDeviceManageScan");
        assertEquals(1, found.size());
        JSONObject seen = new JSONObject(App.args(found.get(0)).getString(0));
        assertEquals("Light", seen.getString("name"));
        assertEquals("AA:BB:CC:DD:EE:01", seen.getString("address"));
        assertEquals(-60, seen.getInt("rssi"));
    }

    @Test
    public void connectReportsTheLinkAndTheDevicesNotifications() throws Exception {
        connect();
        assertEquals(List.of("connected"), statuses());
        // Connecting stops the scan.
        assertTrue(Radio.scans().isEmpty());
        // A notification's text, quotes included, is passed through unchanged as the next status.
        Radio.notify(device, NOTIFY, "on \"1\"");
        App.idle();
        assertEquals("on \"1\"", statuses().get(1));
    }

    @Test
    public void connectEnablesEachNotificationOneWriteAtATime() throws Exception {
        // The first notify characteristic gets an extra 2901 descriptor. Exactly two writes must
        // follow, both to the CCCD with the enable value, and none to the extra descriptor.
        BluetoothGattCharacteristic first = Radio.characteristic(NOTIFY, PROPERTY_NOTIFY);
        first.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), 0));
        device = Radio.device("Meter", "AA:BB:CC:DD:EE:01", Radio.service("0000fff0-0000-1000-8000-00805f9b34fb", 1, first),
                Radio.service("0000fee0-0000-1000-8000-00805f9b34fb", 2, Radio.characteristic("0000fee1-0000-1000-8000-00805f9b34fb", PROPERTY_NOTIFY)));
        connect();
        List<BluetoothGattDescriptor> taken = Radio.descriptors(device);
        assertEquals(2, taken.size());
        for (BluetoothGattDescriptor written : taken) {
            assertEquals(Radio.CCCD, written.getUuid());
            assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written.getValue());
        }
    }

    @Test
    public void connectingAnotherDeviceClosesTheFirstLink() throws Exception {
        BluetoothDevice other = Radio.device("Fan", "AA:BB:CC:DD:EE:07", Radio.service(LAST, 1, Radio.characteristic(WRITE, PROPERTY_WRITE)));
        cmd("DeviceScan", "");
        Radio.advertise(other);
        connect();
        cmd("DeviceConnect", ",\"address\":\"AA:BB:CC:DD:EE:07\"");
        // Connecting to a second address closes the first link and reports disconnected before the
        // new connected.
        assertTrue(shadowOf(Radio.link(device)).isClosed());
        assertEquals(List.of("connected", "disconnected", "connected"), statuses());
    }

    @Test
    public void sendWithoutALinkOrAThirdServiceSendsNothing() throws Exception {
        // Sending before any link exists reports nothing.
        cmd("DeviceSend", ",\"address\":\"AA:BB:CC:DD:EE:01\",\"data\":\"ab12\"");
        // This device has only one service, so there is no third service to write to and the send
        // after connecting leaves WRITE's value null.
        device = Radio.device("Plug", "AA:BB:CC:DD:EE:01", Radio.service(LAST, 1, Radio.characteristic(WRITE, PROPERTY_WRITE)));
        connect();
        cmd("DeviceSend", ",\"address\":\"AA:BB:CC:DD:EE:01\",\"data\":\"ab12\"");
        assertEquals(List.of("connected"), statuses());
        assertEquals(null, Radio.link(device).getService(UUID.fromString(LAST)).getCharacteristic(UUID.fromString(WRITE)).getValue());
    }

    @Test
    public void sendWritesTheFirstCharacteristicOfTheThirdService() throws Exception {
        connect();
        cmd("DeviceSend", ",\"address\":\"AA:BB:CC:DD:EE:01\",\"data\":\"ab12\"");
        // The data is written as the bytes of the string "ab12", not decoded from hex, and the
        // write reports "write|ok".
        assertEquals("ab12", Radio.written(device));
        assertEquals("ab12", new String(Radio.link(device).getService(UUID.fromString(LAST)).getCharacteristic(UUID.fromString(WRITE)).getValue()));
        assertEquals("write|ok", statuses().get(1));
    }

    @Test
    public void disconnectWorksWithBluetoothOffAndScanningResumesAfter() throws Exception {
        // With Bluetooth off and no link, a disconnect still reports disconnected and starts no
        // scan.
        Radio.set(false, false);
        cmd("DeviceDisconnect", "");
        assertTrue(Radio.scans().isEmpty());
        Radio.set(true, true);
        connect();
        Radio.set(false, false);
        cmd("DeviceDisconnect", "");
        // A disconnect with Bluetooth off still disconnects and closes the existing link.
        assertFalse(shadowOf(Radio.link(device)).isConnected());
        assertTrue(shadowOf(Radio.link(device)).isClosed());
        assertEquals(List.of("disconnected", "connected", "disconnected"), statuses());
        Radio.set(true, true);
        cmd("DeviceScan", "");
        // Once Bluetooth is back on, a new DeviceScan starts exactly one scan.
        assertEquals(1, Radio.scans().size());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() throws Exception {
        Radio.set(false, false);
        cmd("DeviceScan", "");
        assertEquals(List.of("disconnected"), statuses());
        ShadowActivity activity = shadowOf(MainActivity.context);
        ShadowActivity.IntentForResult ask = activity.getNextStartedActivityForResult();
        // The Bluetooth enable request uses request code 4097. Cancelling it reports a message and
        // no scan.
        assertEquals(4097, ask.requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        activity.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        App.idle();
        assertEquals("无法搜索设备", App.args(App.calls("JokyMessage").get(0)).getString(0));

        cmd("DeviceScan", "");
        // The next scan asks again. This time the enable succeeds while location is still missing,
        // so the location request under 4098 follows.
        Radio.set(true, false);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        App.idle();
        assertEquals(4098, activity.getLastRequestedPermission().requestCode);
    }

    @Test
    public void locationPermissionIsAskedFor() throws Exception {
        Radio.set(true, false);
        cmd("DeviceScan", "");
        // Location permission is requested under code 4098. Denying both permissions reports a
        // message and starts no scan.
        assertEquals(4098, shadowOf(MainActivity.context).getLastRequestedPermission().requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        MainActivity.context.onRequestPermissionsResult(4098, Radio.LOCATION, denied);
        App.idle();
        assertEquals("请开启定位权限", App.args(App.calls("JokyMessage").get(0)).getString(0));
        assertTrue(Radio.scans().isEmpty());

        Radio.set(true, true);
        // new int[2] is all zeros, which equals PERMISSION_GRANTED, so granting both permissions
        // starts the scan.
        MainActivity.context.onRequestPermissionsResult(4098, Radio.LOCATION, new int[2]);
        App.idle();
        assertEquals(1, Radio.scans().size());
    }
}
