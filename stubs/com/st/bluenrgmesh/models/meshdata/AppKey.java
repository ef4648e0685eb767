// Stand-in for the vendor app's mesh data record of an application key: index, name, key (hex).
package com.st.bluenrgmesh.models.meshdata;

public class AppKey {
    private int index;
    private String name;
    private String key;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
