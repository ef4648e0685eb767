// Stand-in for the vendor app's mesh data record of a node, with the fields the app fills.
package com.st.bluenrgmesh.models.meshdata;

public class Nodes {
    private final int id;
    private String UUID;
    private String address;
    private String rssi;
    private boolean checked;

    public Nodes(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String uuid) {
        UUID = uuid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
