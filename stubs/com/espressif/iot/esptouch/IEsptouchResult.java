/* Stand-in for the Wi-Fi provisioning library's result: one device's answer, or a run's failure. */
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    boolean isSuc();

    boolean isCancelled();

    String getBssid();

    InetAddress getInetAddress();
}
