// Stand-in for the mesh library's provisioning capabilities (not served here): read from a node's Capabilities PDU.
package no.nordicsemi.android.mesh.provisionerstates;

public class ProvisioningCapabilities {
    private final byte numberOfElements;

    /** params: the Capabilities PDU after its type byte; the first is the node's element count. */
    ProvisioningCapabilities(byte[] params) {
        numberOfElements = params[0];
    }

    public byte getNumberOfElements() {
        return numberOfElements;
    }
}
