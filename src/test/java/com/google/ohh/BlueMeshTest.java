/*
 * Robolectric tests that send BlueMesh JSON commands through the page bridge and check the
 * javascript: calls the page receives, with a MeshNode playing the mesh device at the other end.
 * setUp clears BlueMesh's static network and connection flag, turns Bluetooth on, grants location
 * and starts the app, so each test begins without a network. Commands go through cmd, which idles
 * the main looper so posted work has run before the asserts. Tests that need timeouts advance the
 * looper's clock with idleFor. The tests cover scanning, provisioning and configuration, IV Index
 * beacons, vendor data, and the Bluetooth and permission prompts.
 */
package com.google.ohh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.ohh.component.BlueMesh;
import com.google.ohh.component.Browser;
import com.telvevel.moble.MeshNode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Page.class)
public class BlueMeshTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * A 16-byte device UUID as 32 hex digits, placed inside the advertising records of the scan
     * test.
     */
    private static final String UUID = "00112233445566778899aabbccddeeff";
    /**
     * DeviceInit takes these keys in the pairing test, which then expects the node to hold the
     * same 32 hex digits.
     */
    private static final String NET_KEY = "7dbdd94e3b0443e80dc8724fb2b00e33", APP_KEY = "6351a8f2f6682d87a87fec9357e0a69f";
    private Browser bridge;
    private MeshNode node;

    @Before
    public void setUp() {
        // These statics outlive a test, so each test clears them before starting the app.
        BlueMesh.network = null;
        BlueMesh.connect_status = false;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        bridge = App.start();
        // The pair tests expect the result's mac to be the devcie_type followed by four hex
        // digits: 0005 for this node and 0006 for the other.
        node = new MeshNode("C0:FF:EE:00:00:05");
    }

    /**
     * Idling after the command runs what the bridge posted to the main looper, so the page calls
     * are recorded by the time the caller asserts.
     */
    private void cmd(String json) {
        bridge.BlueMeshCmd(json);
        App.idle();
    }

    /**
     * The page's latest call of that function carries a JSON object as its first value.
     */
    private static JSONObject last(String page) throws Exception {
        return new JSONObject(App.last(page));
    }

    private void pair() {
        cmd("{\"type\":\"DevicePairGo\",\"address\":\"" + node.mac + "\",\"devcie_type\":\"00M2\",\"index\":5}");
    }

    /**
     * data is four header bytes in hex, then a digit choosing the payload form, then the payload.
     * For example, 0005abcd10102 gives 00 05 AB CD and, after the 1, the hex 0102 as bytes 01 02;
     * a 0 takes the rest as text.
     */
    private void send(String data) {
        cmd("{\"type\":\"DeviceSendData\",\"key\":\"k\",\"index\":\"5\",\"result\":\"on\",\"data\":\"" + data + "\"}");
    }

    @Test
    public void deviceInitMakesANetworkAndScansUntilStopped() throws Exception {
        // With no keys given, DeviceInit makes a network and reports its AppKey and NetworkKey as
        // 32 lowercase hex digits each.
        cmd("{\"type\":\"DeviceInit\",\"scan\":true}");
        JSONObject keys = last("JokyNewMeshData");
        assertTrue(keys.getString("AppKey").matches("[0-9a-f]{32}"));
        assertTrue(keys.getString("NetworkKey").matches("[0-9a-f]{32}"));

        node.advertise(-50);
        App.idle();
        // The report carries the node's UUID, its mac and the RSSI as a string.
        JSONObject device = last("JokyUpdateMeshDevice");
        assertEquals("0123456789abcdef0123456789abcdef", device.getString("UUID"));
        assertEquals(node.mac, device.getString("address"));
        assertEquals("-50", device.getString("rssi"));
        assertEquals("true", App.last("JokyConnectStatus"));

        // A beacon with a URI hash after the flags, then PB-GATT service data after the flags and the
        // service list: each reports the device and its OOB information.
        MeshNode other = new MeshNode("C0:FF:EE:00:00:06");
        // The length byte 0x18 covers 24 bytes: AD type 2b, beacon type 00, the 16-byte UUID, OOB
        // information 1234 and the 4-byte hash, that is 1 + 1 + 16 + 2 + 4.
        other.advertise(-60, "020106182b00" + UUID + "1234cafebabe");
        App.idle();
        assertEquals(other.mac, last("JokyUpdateMeshDevice").getString("address"));
        assertEquals(UUID, last("JokyUpdateMeshDevice").getString("UUID"));
        assertEquals(0x1234, BlueMesh.network.enumerateDevices().get().getDevice(other.mac).getOOBInformation());
        // After the flags come a service list 0303 holding 2718, then 0x15 = 21 bytes of service
        // data: AD type 16, the service 2718, the 16-byte UUID and OOB 5678, that is 1 + 2 + 16 +
        // 2.
        other.advertise(-60, "0201060303271815162718" + UUID + "5678");
        App.idle();
        assertEquals(0x5678, BlueMesh.network.enumerateDevices().get().getDevice(other.mac).getOOBInformation());

        cmd("{\"type\":\"DeviceStop\"}");
        // After DeviceStop, a further advertisement adds no report.
        int reported = App.calls("JokyUpdateMeshDevice").size();
        node.advertise(-40);
        App.idle();
        assertEquals(reported, App.calls("JokyUpdateMeshDevice").size());

        int status = App.calls("JokyConnectStatus").size();
        // A second DeviceInit reports the status again but keeps the network, so no new keys are
        // reported.
        cmd("{\"type\":\"DeviceInit\"}");
        assertEquals(status + 1, App.calls("JokyConnectStatus").size());
        assertEquals(1, App.calls("JokyNewMeshData").size());
    }

    @Test
    public void pairGoProvisionsAndConfiguresTheNodeOfTheGivenNetwork() throws Exception {
        // The data value is itself JSON: after the command's own parsing it reads
        // {\"NetworkKey\":\"...\",\"AppKey\":\"...\"}, with a backslash still before each quote.
        cmd("{\"type\":\"DeviceInit\",\"init\":true,\"data\":\"{\\\\\\\"NetworkKey\\\\\\\":\\\\\\\"" + NET_KEY
                + "\\\\\\\",\\\\\\\"AppKey\\\\\\\":\\\\\\\"" + APP_KEY + "\\\\\\\"}\"}");
        // Keys given this way are not reported back as new mesh data.
        assertTrue(App.calls("JokyNewMeshData").isEmpty());
        node.algorithms = 3; // FIPS P-256 and one more
        pair();
        // Success ends with progress 100, result true and the mac, and a progress 90 report comes
        // earlier.
        assertEquals("{\"progress\":100,\"result\":true,\"mac\":\"00M20005\"}", last("JokyPairResult").toString());
        assertTrue(App.calls("JokyPairResult").toString().contains("{\\\"progress\\\":90}"));
        assertEquals(NET_KEY, com.google.ohh.component.Tool.array2string(node.netKey));
        assertEquals(APP_KEY, com.google.ohh.component.Tool.array2string(node.appKey));
        // The node's unicast address is the index from the command.
        assertEquals(5, node.address);
    }

    @Test
    public void provisioningRefusesAWrongConfirmation() {
        node.badConfirmation = true;
        cmd("{\"type\":\"DeviceInit\"}");
        pair();
        // With a wrong confirmation the node never receives the network key, and no pair report
        // mentions 75.
        assertNull(node.netKey);
        assertFalse(App.calls("JokyPairResult").toString().contains("75"));
    }

    @Test
    public void pairGoFailsWhenTheNodeDoesNotAnswerCompositionData() throws Exception {
        node.answerComposition = false;
        cmd("{\"type\":\"DeviceInit\"}");
        pair();
        // Provisioning itself succeeds here and only the configuration step waits; 6 s of looper
        // time lets it give up with result false and no mac.
        assertTrue(node.netKey != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("{\"progress\":100,\"result\":false}", last("JokyPairResult").toString());
    }

    @Test
    public void pairGoFailsWhenTheNodeRefusesThePublication() throws Exception {
        node.publicationStatus = 0x10;
        cmd("{\"type\":\"DeviceInit\"}");
        pair();
        // A publication status of 0x10 from the node fails the pairing with no timeout needed.
        assertEquals("{\"progress\":100,\"result\":false}", last("JokyPairResult").toString());
    }

    @Test
    public void ivIndexUpdateFollowsTheNodesBeaconAndEndsWithItsNetwork() throws Exception {
        // The last IV Index update ended 97 hours ago.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.telvevel.moble.stacksettings", Context.MODE_PRIVATE).edit()
                .putLong("ivindexupdatetime", System.currentTimeMillis() - Duration.ofHours(97).toMillis()).commit();
        // The stored time is written before this DeviceInit, so the stack starts with its last IV
        // Index update 97 hours back.
        cmd("{\"type\":\"DeviceInit\"}");
        pair();
        // The node's beacon over the proxy link starts an update: the app beacons the new IV Index.
        node.sendBeacon(2, 2);
        App.idle();
        // The first beacon the node got from the app equals the one the node itself builds for (2,
        // 2).
        assertArrayEquals(node.beacon(2, 2), node.beacons.get(0));
        // A network replaced during the update sends nothing more.
        BlueMesh.network = null;
        // With the static cleared, this DeviceInit builds a fresh network, which the other node
        // joins at index 6.
        cmd("{\"type\":\"DeviceInit\"}");
        MeshNode other = new MeshNode("C0:FF:EE:00:00:06");
        cmd("{\"type\":\"DevicePairGo\",\"address\":\"" + other.mac + "\",\"devcie_type\":\"00M2\",\"index\":6}");
        assertEquals("{\"progress\":100,\"result\":true,\"mac\":\"00M20006\"}", last("JokyPairResult").toString());
        // Advancing 96 hours runs every timer due in that span, and the other node still gets no
        // beacon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(96));
        assertTrue(other.beacons.isEmpty());
    }

    @Test
    public void sendDataReachesTheNodeAndReportsItsAnswer() throws Exception {
        cmd("{\"type\":\"DeviceInit\"}");
        pair();
        send("0005abcd10102");
        assertArrayEquals(new byte[]{0, 5, (byte) 0xAB, (byte) 0xCD, 1, 2}, node.vendorData);
        // The answer's message is the command's result text, on.
        assertEquals("{\"message\":\"on\",\"result\":true}", last("JokySendResult").toString());
    }

    @Test
    public void sendDataFramesAndFailures() throws Exception {
        cmd("{\"type\":\"DeviceInit\"}");
        pair();
        // Text payload: its bytes after the 4 header bytes.
        send("0005abcd0hi");
        assertArrayEquals(new byte[]{0, 5, (byte) 0xAB, (byte) 0xCD, 'h', 'i'}, node.vendorData);
        node.vendorStatus = 5;
        send("0005abcd101");
        // A nonzero vendor status is reported as a failure with the fixed failure message.
        assertEquals("{\"message\":\"设备控制失败\",\"result\":false}", last("JokySendResult").toString());
        send("00");
        // A frame shorter than the header still gets a report, the same failure, making three
        // reports in all.
        assertEquals(3, App.calls("JokySendResult").size());
        assertEquals("{\"message\":\"设备控制失败\",\"result\":false}", last("JokySendResult").toString());
        // An answer from another node is dropped, and so is the timeout that follows.
        node.answerFrom = 6;
        node.vendorStatus = 0;
        send("0005abcd101");
        // Six seconds of looper time lets any send timeout fire, yet the count stays at the three
        // earlier reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(3, App.calls("JokySendResult").size());
    }

    @Test
    public void deviceInitAsksForBluetoothAndPermissions() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, DeviceInit asks for Bluetooth with request code 3, and cancelling
        // it sends the page back.
        cmd("{\"type\":\"DeviceInit\"}");
        ShadowActivity activity = shadowOf(MainActivity.context);
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        activity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, App.calls("JokyGoBack").size());

        // The adapter is still off when this DeviceInit asks again; it is turned on before the
        // result arrives, so the next step is the permission request with code 5.
        cmd("{\"type\":\"DeviceInit\"}");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(5, activity.getLastRequestedPermission().requestCode);
        // Denied permissions send the page back again and create no network.
        MainActivity.context.onRequestPermissionsResult(5, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        App.idle();
        assertEquals(2, App.calls("JokyGoBack").size());
        assertTrue(App.calls("JokyNewMeshData").isEmpty());

        // Granting them afterwards goes on to create the network, which is reported once.
        MainActivity.context.onRequestPermissionsResult(5, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        App.idle();
        assertEquals(1, App.calls("JokyNewMeshData").size());
    }
}
