// Stand-in for the mesh library's network key (not served here): an index and 16 key bytes.
package no.nordicsemi.android.mesh;

public class NetworkKey {
    public final int index;
    public final byte[] key;

    NetworkKey(int index, byte[] key) {
        this.index = index;
        this.key = key;
    }
}
