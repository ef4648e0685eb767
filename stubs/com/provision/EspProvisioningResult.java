/* Stand-in for the Wi-Fi provisioning library's (com.provision) result: a device's answer. */
package com.provision;

import java.net.InetAddress;

public class EspProvisioningResult {
    public final String bssid;
    public final InetAddress address;

    EspProvisioningResult(String bssid, InetAddress address) {
        this.bssid = bssid;
        this.address = address;
    }
}
