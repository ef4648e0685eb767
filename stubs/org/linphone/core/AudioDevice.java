/* Stand-in for Linphone's AudioDevice (org.linphone.core): the members the app implements. */
package org.linphone.core;

public interface AudioDevice {
    enum Capabilities { CapabilityRecord, CapabilityPlay }

    enum Type { Microphone, Speaker, Earpiece }

    Capabilities getCapabilities();

    boolean hasCapability(Capabilities capability);

    String getDeviceName();

    String getDriverName();

    String getId();

    Type getType();

    Object getUserData();

    void setUserData(Object obj);

    long getNativePointer();
}
