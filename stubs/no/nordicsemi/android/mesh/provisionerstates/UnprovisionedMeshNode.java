// Stand-in for the mesh library's unprovisioned node (not served here): the device being provisioned.
package no.nordicsemi.android.mesh.provisionerstates;

import java.util.UUID;

public class UnprovisionedMeshNode {
    public final UUID uuid;
    public int unicastAddress, ttl = 5;
    ProvisioningCapabilities capabilities;

    public UnprovisionedMeshNode(UUID uuid) {
        this.uuid = uuid;
    }

    /** Keeps the capabilities a node answered with (params: the PDU after its type byte). */
    public void setCapabilities(byte[] params) {
        capabilities = new ProvisioningCapabilities(params);
    }

    public int getUnicastAddress() {
        return unicastAddress;
    }

    public String getNodeName() {
        return uuid.toString();
    }

    public ProvisioningCapabilities getProvisioningCapabilities() {
        return capabilities;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }
}
