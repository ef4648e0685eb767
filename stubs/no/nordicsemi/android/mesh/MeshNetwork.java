// Stand-in for the mesh library's mesh network (not served here): its keys, provisioners and nodes, and the
// plain JSON form in which MeshManagerApi exports, imports and stores it.
package no.nordicsemi.android.mesh;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeshNetwork {
    final String meshUUID;
    final List<NetworkKey> netKeys = new ArrayList<>();
    final List<ApplicationKey> appKeys = new ArrayList<>();
    final List<Provisioner> provisioners = new ArrayList<>();
    final List<ProvisionedMeshNode> nodes = new ArrayList<>();
    int ivIndex, globalTtl = 5, assignedUnicastAddress;

    MeshNetwork(String meshUUID) {
        this.meshUUID = meshUUID;
    }

    /** A new network: random NetKey and AppKey at index 0, one provisioner at address 1 handing out 1..0x7FFF. */
    static MeshNetwork create() {
        MeshNetwork network = new MeshNetwork(UUID.randomUUID().toString());
        network.netKeys.add(new NetworkKey(0, randomKey()));
        network.appKeys.add(new ApplicationKey(0, 0, randomKey()));
        network.provisioners.add(new Provisioner("Provisioner", UUID.randomUUID().toString(), 1, 1, 0x7FFF));
        return network;
    }

    public List<NetworkKey> getNetKeys() {
        return netKeys;
    }

    public List<ApplicationKey> getAppKeys() {
        return appKeys;
    }

    /** The application key with that key index, or null. */
    public ApplicationKey getAppKey(int index) {
        for (ApplicationKey key : appKeys) if (key.index == index) return key;
        return null;
    }

    public List<Provisioner> getProvisioners() {
        return provisioners;
    }

    public boolean isProvisionerSelected() {
        return getSelectedProvisioner() != null;
    }

    public Provisioner getSelectedProvisioner() {
        for (Provisioner provisioner : provisioners) if (provisioner.lastSelected) return provisioner;
        return null;
    }

    public void selectProvisioner(Provisioner selected) {
        for (Provisioner provisioner : provisioners) provisioner.lastSelected = provisioner == selected;
    }

    /** The lowest address of the provisioner's range that starts count free addresses (no node or provisioner on them), or -1. */
    public int nextAvailableUnicastAddress(int count, Provisioner provisioner) {
        next:
        for (int address = provisioner.lowAddress; address + count - 1 <= provisioner.highAddress; address++) {
            for (ProvisionedMeshNode node : nodes) {
                if (address < node.unicastAddress + node.elements && node.unicastAddress < address + count) continue next;
            }
            for (Provisioner other : provisioners) {
                if (other.unicastAddress >= address && other.unicastAddress < address + count) continue next;
            }
            return address;
        }
        return -1;
    }

    public void setGlobalTtl(int ttl) {
        globalTtl = ttl;
    }

    /** The address the next provisioned node gets. */
    public void assignUnicastAddress(int address) {
        assignedUnicastAddress = address;
    }

    public List<ProvisionedMeshNode> getNodes() {
        return nodes;
    }

    /** The node one of whose element addresses this is, or null. */
    public ProvisionedMeshNode getNode(int address) {
        for (ProvisionedMeshNode node : nodes) {
            if (address >= node.unicastAddress && address < node.unicastAddress + node.elements) return node;
        }
        return null;
    }

    /**
     * Keys go out as hex, while addresses and address ranges go out as plain numbers, with one
     * flat lowAddress/highAddress pair per provisioner. The library instead exports the Mesh
     * Configuration Database layout, with hex address strings, allocated range arrays and more
     * top-level fields.
     */
    String toJson() throws JSONException {
        JSONArray netKeys = new JSONArray(), appKeys = new JSONArray(), provisioners = new JSONArray(), nodes = new JSONArray();
        for (NetworkKey key : this.netKeys) netKeys.put(new JSONObject().put("index", key.index).put("key", hex(key.key)));
        for (ApplicationKey key : this.appKeys) {
            appKeys.put(new JSONObject().put("index", key.index).put("boundNetKey", key.boundNetKeyIndex).put("key", hex(key.key)));
        }
        for (Provisioner p : this.provisioners) {
            provisioners.put(new JSONObject().put("provisionerName", p.name).put("UUID", p.uuid).put("unicastAddress", p.unicastAddress)
                    .put("lowAddress", p.lowAddress).put("highAddress", p.highAddress).put("lastSelected", p.lastSelected));
        }
        for (ProvisionedMeshNode node : this.nodes) {
            nodes.put(new JSONObject().put("UUID", node.uuid).put("unicastAddress", node.unicastAddress)
                    .put("elements", node.elements).put("appKeys", new JSONArray(node.appKeys)));
        }
        return new JSONObject().put("meshUUID", meshUUID).put("ivIndex", ivIndex).put("globalTtl", globalTtl).put("netKeys", netKeys)
                .put("appKeys", appKeys).put("provisioners", provisioners).put("nodes", nodes).toString();
    }

    /**
     * Reads only the layout that toJson writes. A provisioner entry from the library's own export
     * has no flat lowAddress key, so it ends in a JSONException here.
     */
    static MeshNetwork fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        MeshNetwork network = new MeshNetwork(o.getString("meshUUID"));
        network.ivIndex = o.optInt("ivIndex");
        network.globalTtl = o.optInt("globalTtl", 5);
        JSONArray a = o.getJSONArray("netKeys");
        for (int i = 0; i < a.length(); i++) {
            network.netKeys.add(new NetworkKey(a.getJSONObject(i).getInt("index"), bytes(a.getJSONObject(i).getString("key"))));
        }
        a = o.getJSONArray("appKeys");
        for (int i = 0; i < a.length(); i++) {
            JSONObject k = a.getJSONObject(i);
            network.appKeys.add(new ApplicationKey(k.getInt("index"), k.getInt("boundNetKey"), bytes(k.getString("key"))));
        }
        a = o.getJSONArray("provisioners");
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.getJSONObject(i);
            Provisioner provisioner = new Provisioner(p.getString("provisionerName"), p.getString("UUID"), p.getInt("unicastAddress"),
                    p.getInt("lowAddress"), p.getInt("highAddress"));
            provisioner.lastSelected = p.optBoolean("lastSelected");
            network.provisioners.add(provisioner);
        }
        a = o.optJSONArray("nodes");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject n = a.getJSONObject(i);
            ProvisionedMeshNode node = new ProvisionedMeshNode(n.getString("UUID"), n.getInt("unicastAddress"), n.getInt("elements"));
            JSONArray keys = n.getJSONArray("appKeys");
            for (int j = 0; j < keys.length(); j++) node.appKeys.add(keys.getInt(j));
            network.nodes.add(node);
        }
        return network;
    }

    static byte[] randomKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02X", b));
        return s.toString();
    }

    static byte[] bytes(String hex) throws JSONException {
        if (!hex.matches("([0-9A-Fa-f]{2})+")) throw new JSONException("not a hex key: " + hex);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
