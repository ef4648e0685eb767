// Stand-in for the mesh library's application key (not served here): an index, the network key it is bound to, 16 key bytes.
package no.nordicsemi.android.mesh;

public class ApplicationKey {
    public final int index, boundNetKeyIndex;
    public final byte[] key;

    ApplicationKey(int index, int boundNetKeyIndex, byte[] key) {
        this.index = index;
        this.boundNetKeyIndex = boundNetKeyIndex;
        this.key = key;
    }
}
