// Stand-in for the mesh library's Config AppKey Add (not served here): opcode 0x00, the two 12-bit key indexes packed in 3 bytes, then the AppKey.
package no.nordicsemi.android.mesh.transport;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.NetworkKey;

public class ConfigAppKeyAdd extends MeshMessage {
    public ConfigAppKeyAdd(NetworkKey networkKey, ApplicationKey appKey) {
        super(0x00, params(networkKey.index, appKey));
    }

    private static byte[] params(int net, ApplicationKey appKey) {
        byte[] p = new byte[3 + appKey.key.length];
        p[0] = (byte) net;
        p[1] = (byte) ((net >> 8 & 0x0F) | (appKey.index & 0x0F) << 4);
        p[2] = (byte) (appKey.index >> 4);
        System.arraycopy(appKey.key, 0, p, 3, appKey.key.length);
        return p;
    }
}
