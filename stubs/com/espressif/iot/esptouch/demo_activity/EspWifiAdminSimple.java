/*
 * Stand-in for the Wi-Fi provisioning library's Wi-Fi reader (com.espressif.iot.esptouch): the
 * connected network's SSID and BSSID, read from the phone's WifiManager.
 */
package com.espressif.iot.esptouch.demo_activity;

import android.content.Context;
import android.net.wifi.WifiManager;

public class EspWifiAdminSimple {
    private final WifiManager wifiManager;

    public EspWifiAdminSimple(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The connected SSID without the quotes WifiInfo puts round it. */
    public String getWifiConnectedSsid() {
        return unquote(wifiManager.getConnectionInfo().getSSID());
    }

    /** The SSID as the task sends it: the name without quotes. */
    public String getWifiConnectedSsidAscii(String ssid) {
        return unquote(ssid);
    }

    public String getWifiConnectedBssid() {
        return wifiManager.getConnectionInfo().getBSSID();
    }

    private static String unquote(String ssid) {
        return ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")
                ? ssid.substring(1, ssid.length() - 1) : ssid;
    }
}
