package com.espressif.iot.esptouch;

/** Stand-in for the Wi-Fi provisioning library's listener: told of each device that answered. */
public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
