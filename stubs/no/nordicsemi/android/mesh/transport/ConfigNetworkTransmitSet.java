// Stand-in for the mesh library's Config Network Transmit Set (not served here): opcode 0x8024, count in bits 0-2, interval steps in bits 3-7.
package no.nordicsemi.android.mesh.transport;

public class ConfigNetworkTransmitSet extends MeshMessage {
    public ConfigNetworkTransmitSet(int transmitCount, int intervalSteps) {
        super(0x8024, new byte[]{(byte) ((transmitCount & 0x07) | (intervalSteps & 0x1F) << 3)});
    }
}
