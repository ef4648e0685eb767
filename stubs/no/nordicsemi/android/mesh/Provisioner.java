// Stand-in for the mesh library's provisioner (not served here): its own unicast address and the range it hands out.
package no.nordicsemi.android.mesh;

public class Provisioner {
    public final String name, uuid;
    public final int unicastAddress, lowAddress, highAddress;
    boolean lastSelected;

    Provisioner(String name, String uuid, int unicastAddress, int lowAddress, int highAddress) {
        this.name = name;
        this.uuid = uuid;
        this.unicastAddress = unicastAddress;
        this.lowAddress = lowAddress;
        this.highAddress = highAddress;
    }

    public void setLastSelected(boolean lastSelected) {
        this.lastSelected = lastSelected;
    }
}
