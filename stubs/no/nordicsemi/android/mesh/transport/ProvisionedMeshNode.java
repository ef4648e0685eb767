// Stand-in for the mesh library's provisioned node (not served here): a node of the network, its addresses and the AppKeys it holds.
package no.nordicsemi.android.mesh.transport;

import java.util.ArrayList;
import java.util.List;

public class ProvisionedMeshNode {
    public final String uuid;
    public final int unicastAddress, elements;
    public final List<Integer> appKeys = new ArrayList<>();

    public ProvisionedMeshNode(String uuid, int unicastAddress, int elements) {
        this.uuid = uuid;
        this.unicastAddress = unicastAddress;
        this.elements = elements;
    }

    public int getUnicastAddress() {
        return unicastAddress;
    }
}
