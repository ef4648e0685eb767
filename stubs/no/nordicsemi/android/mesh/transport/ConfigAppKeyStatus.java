// Stand-in for the mesh library's Config AppKey Status (not served here): opcode 0x8003, a status byte (0 = success), then the two key indexes.
package no.nordicsemi.android.mesh.transport;

public class ConfigAppKeyStatus extends MeshMessage {
    static final int OPCODE = 0x8003;

    ConfigAppKeyStatus(byte[] parameters) {
        super(OPCODE, parameters);
    }

    public boolean isSuccessful() {
        return parameters.length > 0 && parameters[0] == 0;
    }

    public int getAppKeyIndex() {
        return parameters.length < 4 ? -1 : (parameters[2] >> 4 & 0x0F) | (parameters[3] & 0xFF) << 4;
    }
}
