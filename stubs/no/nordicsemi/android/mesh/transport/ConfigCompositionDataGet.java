// Stand-in for the mesh library's Config Composition Data Get (not served here): opcode 0x8008, page 0.
package no.nordicsemi.android.mesh.transport;

public class ConfigCompositionDataGet extends MeshMessage {
    public ConfigCompositionDataGet() {
        super(0x8008, new byte[]{0});
    }
}
