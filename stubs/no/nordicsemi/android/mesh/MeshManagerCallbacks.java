// Stand-in for the mesh library's network callbacks (not served here): the members NrfMesh implements.
package no.nordicsemi.android.mesh;

import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;

public interface MeshManagerCallbacks {
    void onNetworkLoaded(MeshNetwork meshNetwork);

    void onNetworkUpdated(MeshNetwork meshNetwork);

    void onNetworkLoadFailed(String error);

    void onNetworkImported(MeshNetwork meshNetwork);

    void onNetworkImportFailed(String error);

    /** A provisioning PDU (proxy PDU type 3) to write to the node's Provisioning Data In. */
    void sendProvisioningPdu(UnprovisionedMeshNode meshNode, byte[] pdu);

    /** A network PDU (proxy PDU type 0) to write to the node's Proxy Data In. */
    void onMeshPduCreated(byte[] pdu);

    int getMtu();
}
