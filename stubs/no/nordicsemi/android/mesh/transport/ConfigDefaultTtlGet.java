// Stand-in for the mesh library's Config Default TTL Get (not served here): opcode 0x800C.
package no.nordicsemi.android.mesh.transport;

public class ConfigDefaultTtlGet extends MeshMessage {
    public ConfigDefaultTtlGet() {
        super(0x800C, new byte[0]);
    }
}
