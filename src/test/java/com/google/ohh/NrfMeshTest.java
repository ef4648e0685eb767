/*
 * Drives the NrfMesh bridge against a simulated MeshNode under Robolectric. network() starts the
 * app, scans, lets the node advertise and reads back the new network JSON that the app passes to
 * AppBluemeshAdd. pair() sends that JSON back with the node's address and a fixed UUID. The tests
 * then read the outcome from the page calls App records: AppBluemesh carries the final result,
 * AppMeshMessage the progress texts and AppBluemeshSave the network snapshots. Every test calls
 * network() first, because it sets both the bridge and node fields that the other helpers and
 * assertions use.
 */
package com.google.ohh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.ohh.component.Browser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Page.class)
public class NrfMeshTest {
    /**
     * Sent with pair and expected back as the UUID of the saved node.
     */
    static final String UUID = "8b4b5a6c-1d2e-4f30-9a1b-2c3d4e5f6a7b";
    Browser bridge;
    MeshNode node;

    /** Starts the app, sees the unprovisioned node in a scan and asks NrfMesh for a new network. */
    String network() throws Exception {
        bridge = BleDevice.start();
        node = new MeshNode("00:11:22:33:44:55");
        // The scan is started and idled before the node advertises, so the advertisement arrives
        // while a scan is running.
        bridge.BluetoothManageCmd("{\"cmd\":\"scan\"}");
        App.idle();
        node.advertise(-50, "0201060303271815162718");
        bridge.NrfMeshCmd("{\"cmd\":\"get_info\"}");
        App.idle();
        // The first argument of the first AppBluemeshAdd call is the network as a JSON string;
        // pair later sends this same string back.
        return App.args(App.calls("AppBluemeshAdd").get(0)).getString(0);
    }

    /**
     * The address is the node's MAC written as twelve hex digits without colons, matching the
     * MeshNode built in network().
     */
    void pair(String network) throws Exception {
        bridge.NrfMeshCmd(new JSONObject().put("cmd", "pair").put("MeshNetwork", network).put("address", "001122334455")
                .put("uuid", UUID).toString());
    }

    /**
     * Collects the message field of each AppMeshMessage call's first argument, in call order, so
     * tests can compare the whole progress sequence.
     */
    static List<String> messages() throws Exception {
        List<String> messages = new ArrayList<>();
        for (String call : App.calls("AppMeshMessage")) messages.add(new JSONObject(App.args(call).getString(0)).getString("message"));
        return messages;
    }

    @Test
    public void getInfoExportsANewNetwork() throws Exception {
        JSONObject network = new JSONObject(network());
        // Both keys must be 32 uppercase hex digits, which is 16 bytes each.
        assertTrue(network.getJSONArray("netKeys").getJSONObject(0).getString("key").matches("[0-9A-F]{32}"));
        assertTrue(network.getJSONArray("appKeys").getJSONObject(0).getString("key").matches("[0-9A-F]{32}"));
        assertEquals(1, network.getJSONArray("provisioners").length());
        assertEquals(0, network.getJSONArray("nodes").length());
    }

    @Test
    public void pairProvisionsAndConfiguresTheNode() throws Exception {
        String network = network();
        pair(network);
        // The outcome is the first argument of the AppBluemesh call; code 0 marks success.
        JSONObject done = new JSONObject(BleDevice.await("AppBluemesh", 1).getString(0));
        assertEquals(0, done.getInt("code"));
        assertEquals("2", done.getString("mesh_addr"));
        // MeshNode reads its unicast address from bytes 25 and 26 of the provisioning data, so 2
        // here shows that the address the app reported as mesh_addr is the one it provisioned.
        assertEquals(2, node.address);
        // MeshNode offers the provisioning service before it is provisioned and the proxy service
        // after, so the app connects once to provision and once more to configure.
        assertEquals(2, node.connects);
        assertEquals(Arrays.asList("设备已连接", "正在配对设备", "配置信息1", "配置信息2", "设备连接中", "设备已连接"), messages());
        // The first save holds the network unchanged, while the third save lists the new node
        // bound to app key index 0.
        assertEquals(network, App.args(App.calls("AppBluemeshSave").get(0)).getString(0));
        JSONArray nodes = new JSONObject(App.args(App.calls("AppBluemeshSave").get(2)).getString(0)).getJSONArray("nodes");
        assertEquals(UUID, nodes.getJSONObject(0).getString("UUID"));
        assertEquals(0, nodes.getJSONObject(0).getJSONArray("appKeys").getInt(0));
        assertEquals(7, node.writes.size());  // invite, start, data; composition data, default TTL, network transmit, AppKey
    }

    @Test
    public void refusedProvisioningReportsCode10000() throws Exception {
        String network = network();
        // With refuse set, MeshNode answers the provisioning data with Failed instead of Complete,
        // and the app reports this as code 10000.
        node.refuse = true;
        pair(network);
        JSONObject failed = new JSONObject(BleDevice.await("AppBluemesh", 1).getString(0));
        assertEquals(10000, failed.getInt("code"));
        assertEquals("PROVISIONING_FAILED", failed.getString("msg"));
    }

    @Test
    public void stopDropsTheLinkAndLaterPdus() throws Exception {
        String network = network();
        node.hold = true;
        pair(network);
        // Idles the main looper every 20 ms for up to 10 seconds until the node has queued an
        // answer, since hold makes MeshNode keep answers instead of notifying.
        for (long end = System.currentTimeMillis() + 10000; node.held.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) App.idle();
        assertEquals(1, node.held.size());  // the invite went out; its answer waits
        // Stop goes out while the invite's answer is still held, so the release below delivers
        // that answer only after the link is dropped.
        bridge.NrfMeshCmd("{\"cmd\":\"stop\"}");
        App.idle();
        node.release();
        // The sleep and the extra idle give any late handling of the released answer time to show
        // up before the assertions.
        Thread.sleep(500);
        App.idle();
        assertEquals(Arrays.asList("设备已连接", "正在配对设备", "配置信息1", "设备连接中"), messages());  // no capabilities
        // Only the first connection happened, because provisioning never went past the invite.
        assertEquals(1, node.connects);
        assertTrue(App.calls("AppBluemesh").isEmpty());
    }
}
