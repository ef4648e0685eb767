// Stand-in for the mesh library's mesh message (not served here): an opcode and its parameters, between two addresses.
package no.nordicsemi.android.mesh.transport;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class MeshMessage {
    final int opCode;
    final byte[] parameters;
    public int src, dst, messageTtl = -1;

    MeshMessage(int opCode, byte[] parameters) {
        this.opCode = opCode;
        this.parameters = parameters;
    }

    public int getOpCode() {
        return opCode;
    }

    public int getSrc() {
        return src;
    }

    public void setMessageTtl(int ttl) {
        messageTtl = ttl;
    }

    /** The access payload: the opcode in 1, 2 or 3 bytes (Mesh Profile 3.7.3.1), then the parameters. */
    public byte[] accessPayload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = opCode < 0x7F ? 1 : opCode <= 0xFFFF ? 2 : 3;
        for (int i = size - 1; i >= 0; i--) out.write(opCode >> (8 * i));
        out.write(parameters, 0, parameters.length);
        return out.toByteArray();
    }

    /** Reads a received access payload; an AppKey Status becomes a ConfigAppKeyStatus. */
    public static MeshMessage parse(byte[] access) {
        int first = access[0] & 0xFF;
        int size = first < 0x80 ? 1 : first < 0xC0 ? 2 : 3;
        int opCode = 0;
        for (int i = 0; i < size; i++) opCode = opCode << 8 | (access[i] & 0xFF);
        byte[] parameters = Arrays.copyOfRange(access, size, access.length);
        return opCode == ConfigAppKeyStatus.OPCODE ? new ConfigAppKeyStatus(parameters) : new MeshMessage(opCode, parameters);
    }
}
