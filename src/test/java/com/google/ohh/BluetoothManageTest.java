/*
 * Drives the Bluetooth command entry of the page bridge with JSON commands under Robolectric, then
 * checks what reaches the shadow adapter and devices and what the app calls back on the page.
 * BleDevice.start returns the bridge, and BleDevice instances advertise, accept connections,
 * record writes and descriptor writes, and push notifications. App.idle runs queued work before
 * each check, and App.calls, App.last and App.args read the recorded page calls by function name.
 * A scan has to run before a device's advertisement can be seen, and connect, send and disconnect
 * build on that scan state.
 */
package com.google.ohh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.google.ohh.component.Browser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Page.class)
public class BluetoothManageTest {
    /**
     * The page receives these exact strings, so the tests compare them as text and key order
     * matters.
     */
    static final String STATUS_TRUE = "{\"cmd\":\"status\",\"connect\":true}", STATUS_FALSE = "{\"cmd\":\"status\",\"connect\":false}";

    @Test
    public void scanWithBluetoothOffAsksToEnableItAndResumes() throws Exception {
        Browser bridge = BleDevice.start();
        shadowOf(BleDevice.adapter()).setEnabled(false);
        bridge.BluetoothManageCmd("{\"cmd\":\"scan\"}");
        App.idle();
        // With the adapter off, the scan command registers no LE scan and instead starts an
        // activity for result asking to enable Bluetooth.
        ShadowActivity.IntentForResult request = shadowOf(MainActivity.context).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(10000, request.requestCode);
        assertTrue(shadowOf(BleDevice.adapter()).getLeScanCallbacks().isEmpty());

        // Turning the adapter on before delivering RESULT_OK lets the pending scan start from the
        // result, leaving exactly one registered LE scan callback.
        shadowOf(BleDevice.adapter()).setEnabled(true);
        shadowOf(MainActivity.context).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(BleDevice.adapter()).getLeScanCallbacks().size());
    }

    @Test
    public void scanReportsEachKindOfRecordAndStopEndsIt() throws Exception {
        Browser bridge = BleDevice.start();
        bridge.BluetoothManageCmd("{\"cmd\":\"scan\"}");
        App.idle();
        // Four records arrive during one scan; the assertions below find the first and second in
        // the manage callback, the second also in the device callback, the third in the beacon
        // callback, and the fourth in none of the three.
        new BleDevice("00:11:22:33:44:01", "Lamp \"1\"").advertise(-40, "02010603031218");
        new BleDevice("00:11:22:33:44:02", "").advertise(-41, "0201061BFF0522AABBCCDDEEFF");
        new BleDevice("00:11:22:33:44:03", "").advertise(-42, "0201061AFF82A0");
        new BleDevice("00:11:22:33:44:04", "SmartDesk").advertise(-43, "0201061BFF0000");
        App.idle();
        List<String> manage = App.calls("AppBluetoothManageScan");
        assertEquals(2, manage.size());
        // The name keeps its embedded quotes after parsing, so the JSON text handed to the page
        // escapes them correctly.
        JSONObject plain = new JSONObject(App.args(manage.get(0)).getString(0));
        assertEquals("02010603031218", plain.getString("hex"));
        assertEquals("Lamp \"1\"", plain.getString("name"));
        assertEquals(-40, plain.getInt("rssi"));
        // The manufacturer record reaches the manage callback rewritten: the six bytes after its
        // first seven are replaced by the device's address 001122334404, while the device callback
        // below gets the bytes exactly as advertised.
        assertEquals("0201061BFF0522001122334404", new JSONObject(App.args(manage.get(1)).getString(0)).getString("hex").substring(0, 26));
        assertEquals("0201061BFF0522AABBCCDDEEFF", new JSONObject(App.last("AppBluetoothDeviceScan")).getString("hex"));
        JSONObject beacon = new JSONObject(App.last("AppBluetoothiBeaconScan"));
        assertEquals("android", beacon.getString("phone"));
        assertEquals("0201061AFF82A0", beacon.getString("hex"));

        // Stop unregisters the scan callback that the scan command registered.
        bridge.BluetoothManageCmd("{\"cmd\":\"stop\"}");
        App.idle();
        assertTrue(shadowOf(BleDevice.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectedDeviceTakesWritesAndNotifiesThePage() throws Exception {
        Browser bridge = BleDevice.start();
        bridge.BluetoothManageCmd("{\"cmd\":\"scan\"}");
        App.idle();
        BleDevice device = new BleDevice("00:11:22:33:44:55", "Lock");
        device.advertise(-50, "0201061BFF0522A1A2A3A4A5A6");
        // The address given is the six bytes carried in the advertisement, not the device's MAC,
        // and the connect still reaches this device.
        bridge.BluetoothManageCmd("{\"cmd\":\"connect\",\"address\":\"A1A2A3A4A5A6\"}");
        App.idle();
        assertEquals(STATUS_TRUE, App.last("AppBluetoothCmd"));
        // get_status reports the current link again as a second page call.
        bridge.BluetoothManageCmd("{\"cmd\":\"get_status\"}");
        App.idle();
        assertEquals(2, App.calls("AppBluetoothCmd").size());
        assertEquals(STATUS_TRUE, App.last("AppBluetoothCmd"));

        bridge.BluetoothManageCmd("{\"cmd\":\"send\",\"data\":\"open\"}");
        // Each send_hex entry is cut to its low byte: 1 stays 1, 255 becomes 0xFF and 256 becomes
        // 0.
        bridge.BluetoothManageCmd("{\"cmd\":\"send_hex\",\"data\":[1,255,256]}");
        App.idle();
        // The two sends arrive as two separate writes, in the order they were issued.
        assertEquals(2, device.writes.size());
        assertArrayEquals("open".getBytes(StandardCharsets.UTF_8), device.writes.get(0));
        assertArrayEquals(new byte[]{1, (byte) 0xFF, 0}, device.writes.get(1));
        List<BluetoothGattCharacteristic> characteristics = device.gatt.getServices().get(0).getCharacteristics();
        assertNull(characteristics.get(0).getValue());  // ff03 is no send characteristic: ff01 after it takes the writes
        assertArrayEquals(new byte[]{1, (byte) 0xFF, 0}, characteristics.get(1).getValue());

        // A notification on the first service is handed to the page as its UTF-8 text, unchanged.
        device.notifyApp(device.gatt.getServices().get(0), "{\"lock\":\"open\"}".getBytes(StandardCharsets.UTF_8));
        App.idle();
        assertEquals("{\"lock\":\"open\"}", App.last("AppBluetoothCmd"));

        // Disconnect reports false to the page and closes the shadow GATT.
        bridge.BluetoothManageCmd("{\"cmd\":\"disconnect\"}");
        App.idle();
        assertEquals(STATUS_FALSE, App.last("AppBluetoothCmd"));
        assertTrue(shadowOf(device.gatt).isClosed());
    }

    @Test
    public void connectEnablesEachNotificationOneWriteAtATime() throws Exception {
        Browser bridge = BleDevice.start();
        bridge.BluetoothManageCmd("{\"cmd\":\"scan\"}");
        App.idle();
        // The anonymous subclass replaces the default services with two, each holding one
        // characteristic, and gives the first characteristic an extra descriptor that is not the
        // CCCD.
        BleDevice device = new BleDevice("00:11:22:33:44:55", "Meter") {
            @Override
            List<BluetoothGattService> services() {
                BluetoothGattService one = service("0000ff00" + MeshNode.BASE, "0000ff02" + MeshNode.BASE);
                one.getCharacteristics().get(0).addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002901" + MeshNode.BASE), 0));
                return Arrays.asList(one, service("0000fe00" + MeshNode.BASE, "0000fe02" + MeshNode.BASE));
            }
        };
        device.advertise(-50, "02010603031218");
        bridge.BluetoothManageCmd("{\"cmd\":\"connect\",\"address\":\"001122334455\"}");
        App.idle();
        // Exactly two descriptor writes, both to the CCCD and both enabling notification, so each
        // characteristic is enabled once and the extra descriptor receives no write.
        assertEquals(2, device.descriptors.size());
        for (BluetoothGattDescriptor written : device.descriptors) {
            assertEquals(BleDevice.CCCD, written.getUuid());
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written.getValue());
        }
    }

    @Test
    public void stopAndSendBeforeAnyScanOrLinkDoNothing() throws Exception {
        Browser bridge = BleDevice.start();
        // With no scan and no link to act on, none of these commands produces an AppBluetoothCmd
        // call.
        bridge.BluetoothManageCmd("{\"cmd\":\"stop\"}");
        bridge.BluetoothManageCmd("{\"cmd\":\"send\",\"data\":\"open\"}");
        bridge.BluetoothManageCmd("{\"cmd\":\"send_hex\",\"data\":[1]}");
        App.idle();
        assertTrue(App.calls("AppBluetoothCmd").isEmpty());
    }

    @Test
    public void connectToAnUnseenAddressScans() throws Exception {
        Browser bridge = BleDevice.start();
        // Connecting to an address that no advertisement has shown yet starts a scan instead.
        bridge.BluetoothManageCmd("{\"cmd\":\"connect\",\"address\":\"A1A2A3A4A5A6\"}");
        App.idle();
        assertEquals(1, shadowOf(BleDevice.adapter()).getLeScanCallbacks().size());
    }

    @Test
    public void autoSendConnectsAndWritesEveryEntry() throws Exception {
        Browser bridge = BleDevice.start();
        bridge.BluetoothManageCmd("{\"cmd\":\"scan\"}");
        App.idle();
        BleDevice device = new BleDevice("00:11:22:33:44:55", "Lock");
        device.advertise(-50, "02010603031218");
        bridge.BluetoothManageCmd("{\"cmd\":\"auto_send\",\"datas\":[{\"address\":\"001122334455\",\"data\":\"a\"},"
                + "{\"address\":\"001122334455\",\"data\":\"b\"}]}");
        // auto_send is not followed by App.idle; BleDevice.await supplies the arguments of the
        // second AppBluetoothCmd call, which is the summary with code 0.
        assertEquals("{\"cmd\":\"auto_send\",\"code\":0}", BleDevice.await("AppBluetoothCmd", 2).getString(0));
        // Both entries name the same address and share a single connection.
        assertEquals(1, device.connects);
        assertArrayEquals(new byte[]{'a'}, device.writes.get(0));
        assertArrayEquals(new byte[]{'b'}, device.writes.get(1));
    }

    @Test
    public void autoSendStopsAtADeviceThatWillNotConnect() throws Exception {
        Browser bridge = BleDevice.start();
        bridge.BluetoothManageCmd("{\"cmd\":\"scan\"}");
        App.idle();
        BleDevice device = new BleDevice("00:11:22:33:44:55", "Lock");
        // Marking the device as not connectable makes the connect attempt fail.
        device.connectable = false;
        device.advertise(-50, "02010603031218");
        bridge.BluetoothManageCmd("{\"cmd\":\"auto_send\",\"datas\":[{\"address\":\"001122334455\",\"data\":\"a\"}]}");
        // On failure the page first gets a disconnected status, then the auto_send summary with
        // code 1, and nothing is written.
        assertEquals(STATUS_FALSE, BleDevice.await("AppBluetoothCmd", 1).getString(0));
        assertEquals("{\"cmd\":\"auto_send\",\"code\":1}", BleDevice.await("AppBluetoothCmd", 2).getString(0));
        assertTrue(device.writes.isEmpty());
    }

    @Test
    public void monitorTellsThePageALostLink() throws Exception {
        BleDevice.start();
        BluetoothDevice device = BleDevice.adapter().getRemoteDevice("00:11:22:33:44:55");
        // An ACL connect broadcast gives the page nothing; only the disconnect that follows
        // reports false.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        App.idle();
        assertTrue(App.calls("AppBluetoothCmd").isEmpty());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        App.idle();
        assertEquals(STATUS_FALSE, App.last("AppBluetoothCmd"));
        // Bluetooth turning off adds one more page call, whose content is not checked.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        App.idle();
        assertEquals(2, App.calls("AppBluetoothCmd").size());
    }
}
