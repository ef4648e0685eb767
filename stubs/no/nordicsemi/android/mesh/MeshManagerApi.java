// Stand-in for the mesh library's MeshManagerApi (not served here). It keeps one mesh network (created, imported,
// exported as JSON and stored in preferences), frames the provisioning PDUs (Invite, Start, Data) and configuration
// messages it is asked for, and turns a node's answers into the callbacks. It skips the mesh security: no key exchange
// or authentication while provisioning, and the provisioning data and network PDUs go in plain (network PDU: proxy
// header, TTL, SRC, DST, access payload; no NID, SEQ, obfuscation, encryption or MIC); it neither segments nor
// reassembles.
package no.nordicsemi.android.mesh;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import no.nordicsemi.android.mesh.provisionerstates.ProvisioningCapabilities;
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState.States;
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.mesh.transport.ConfigAppKeyStatus;
import no.nordicsemi.android.mesh.transport.MeshMessage;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import org.json.JSONException;

public class MeshManagerApi {
    /** Proxy PDU headers (SAR complete): network PDU and provisioning PDU. */
    static final byte NETWORK = 0x00, PROVISIONING = 0x03;
    /** The configuration statuses this stand-in knows: Composition Data, Default TTL, Network Transmit, AppKey. */
    static final int[] STATUSES = {0x02, 0x800E, 0x8025, 0x8003};

    private final SharedPreferences store;
    private MeshManagerCallbacks callbacks;
    private MeshProvisioningStatusCallbacks provisioningCallbacks;
    private MeshStatusCallbacks statusCallbacks;
    private MeshNetwork network;
    private UnprovisionedMeshNode node;
    private volatile MeshMessage sent;
    private volatile byte[] sentPdu;

    public MeshManagerApi(Context context) {
        store = context.getSharedPreferences("mesh_network", Context.MODE_PRIVATE);
    }

    public void setMeshManagerCallbacks(MeshManagerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setProvisioningStatusCallbacks(MeshProvisioningStatusCallbacks callbacks) {
        provisioningCallbacks = callbacks;
    }

    public void setMeshStatusCallbacks(MeshStatusCallbacks callbacks) {
        statusCallbacks = callbacks;
    }

    /** Loads the stored network; with none stored, a new one. */
    public void loadMeshNetwork() {
        String json = store.getString("network", null);
        try {
            network = json == null ? MeshNetwork.create() : MeshNetwork.fromJson(json);
        } catch (JSONException e) {
            callbacks.onNetworkLoadFailed(e.getMessage());
            return;
        }
        if (json == null) save();
        callbacks.onNetworkLoaded(network);
    }

    /** Replaces the network by a new one (fresh keys, one provisioner, no nodes). */
    public void createMeshNetwork() {
        network = MeshNetwork.create();
        save();
        callbacks.onNetworkUpdated(network);
    }

    public void importMeshNetworkJson(String json) {
        try {
            network = MeshNetwork.fromJson(json);
        } catch (JSONException e) {
            callbacks.onNetworkImportFailed(e.getMessage());
            return;
        }
        save();
        callbacks.onNetworkImported(network);
    }

    public String exportMeshNetwork() {
        try {
            return network.toJson();
        } catch (JSONException e) {
            return null;
        }
    }

    public MeshNetwork getMeshNetwork() {
        return network;
    }

    private void save() {
        store.edit().putString("network", exportMeshNetwork()).apply();
    }

    /** Invites the device with this UUID (attention 5 s) to be provisioned. */
    public void identifyNode(UUID uuid) {
        node = new UnprovisionedMeshNode(uuid);
        byte[] invite = {PROVISIONING, 0x00, 5};
        provisioningCallbacks.onProvisioningStateChanged(node, States.PROVISIONING_INVITE, invite);
        callbacks.sendProvisioningPdu(node, invite);
    }

    /** Gives the node the network's assigned address: Start (no OOB), then the provisioning data. */
    public void startProvisioning(UnprovisionedMeshNode node) {
        node.unicastAddress = network.assignedUnicastAddress;
        if (node.unicastAddress <= 0) {
            provisioningCallbacks.onProvisioningFailed(node, States.PROVISIONING_FAILED, null);
            return;
        }
        callbacks.sendProvisioningPdu(node, new byte[]{PROVISIONING, 0x02, 0, 0, 0, 0, 0});
        NetworkKey key = network.netKeys.get(0);
        ByteBuffer data = ByteBuffer.allocate(27).put(PROVISIONING).put((byte) 0x07).put(key.key).putShort((short) key.index)
                .put((byte) 0).putInt(network.ivIndex).putShort((short) node.unicastAddress);
        callbacks.sendProvisioningPdu(node, data.array());
    }

    /** Frames a configuration message from the selected provisioner to dst as a network PDU. */
    public void createMeshPdu(int dst, MeshMessage message) {
        message.src = network.getSelectedProvisioner().unicastAddress;
        message.dst = dst;
        byte[] access = message.accessPayload();
        int ttl = message.messageTtl >= 0 ? message.messageTtl : network.globalTtl;
        byte[] pdu = ByteBuffer.allocate(6 + access.length).put(NETWORK).put((byte) ttl).putShort((short) message.src)
                .putShort((short) dst).put(access).array();
        sent = message;
        sentPdu = pdu;
        callbacks.onMeshPduCreated(pdu);
    }

    /** A PDU was written to the node: the message it carried is processed. */
    public void handleWriteCallbacks(int mtu, byte[] pdu) {
        MeshMessage message = sent;
        if (message != null && Arrays.equals(pdu, sentPdu)) {
            sent = null;
            statusCallbacks.onMeshMessageProcessed(message.dst, message);
        }
    }

    /** A PDU the node notified. */
    public void handleNotifications(int mtu, byte[] pdu) {
        if (pdu == null || pdu.length < 2) return;
        if (pdu[0] == PROVISIONING && node != null) {
            provisioningPdu(pdu);
        } else if (pdu[0] == NETWORK && pdu.length > 6) {
            networkPdu(pdu);
        }
    }

    private void provisioningPdu(byte[] pdu) {
        UnprovisionedMeshNode node = this.node;
        if (pdu[1] == 0x01 && pdu.length > 2) {
            node.setCapabilities(Arrays.copyOfRange(pdu, 2, pdu.length));
            provisioningCallbacks.onProvisioningStateChanged(node, States.PROVISIONING_CAPABILITIES, pdu);
        } else if (pdu[1] == 0x08 || pdu[1] == 0x09) {
            this.node = null;
            ProvisioningCapabilities capabilities = node.getProvisioningCapabilities();
            ProvisionedMeshNode done = new ProvisionedMeshNode(node.uuid.toString(), node.unicastAddress,
                    capabilities == null ? 1 : capabilities.getNumberOfElements());
            if (pdu[1] == 0x09) {
                provisioningCallbacks.onProvisioningCompleted(done, States.PROVISIONING_FAILED, pdu);
                return;
            }
            network.nodes.add(done);
            save();
            callbacks.onNetworkUpdated(network);
            provisioningCallbacks.onProvisioningCompleted(done, States.PROVISIONING_COMPLETE, pdu);
        }
    }

    private void networkPdu(byte[] pdu) {
        ByteBuffer in = ByteBuffer.wrap(pdu, 2, 4);
        int src = in.getShort() & 0xFFFF, dst = in.getShort() & 0xFFFF;
        byte[] access = Arrays.copyOfRange(pdu, 6, pdu.length);
        MeshMessage message = MeshMessage.parse(access);
        message.src = src;
        message.dst = dst;
        boolean known = false;
        for (int opCode : STATUSES) known |= opCode == message.getOpCode();
        if (!known) {
            statusCallbacks.onUnknownPduReceived(src, access);
            return;
        }
        ProvisionedMeshNode node = network.getNode(src);
        if (node != null && message instanceof ConfigAppKeyStatus && ((ConfigAppKeyStatus) message).isSuccessful()) {
            int appKey = ((ConfigAppKeyStatus) message).getAppKeyIndex();
            if (!node.appKeys.contains(appKey)) {
                node.appKeys.add(appKey);
                save();
                callbacks.onNetworkUpdated(network);
            }
        }
        statusCallbacks.onMeshMessageReceived(src, message);
    }
}
