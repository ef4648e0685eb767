/*
 * Sets up Robolectric shadows for tests: grantLocation grants both location permissions, and
 * connect installs a WifiInfo plus an active, connected Wi-Fi network. Device binds a loopback UDP
 * socket whose port tests hand to the provisioning task under test. It splits each request into
 * length-prefixed fields and replies to the sender with ten bytes: a BSSID followed by an IPv4
 * address.
 */
package com.google.ohh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Plays the phone's Wi-Fi (Robolectric's Wi-Fi and connectivity shadows) and a device on loopback UDP. */
final class Wifi {
    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Joins the phone to ssid (bssid) on frequency MHz. */
    static void connect(String ssid, String bssid, int frequency) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setFrequency(frequency);
        // A network id and the COMPLETED state are set as well as the names, so code that reads
        // them sees a joined network rather than defaults.
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager()).setConnectionInfo(info);
        // The active network is also reported as connected Wi-Fi, separately from the WifiManager
        // connection info.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** A device waiting on a loopback UDP port for the phone's request. */
    static class Device implements AutoCloseable {
        final DatagramSocket socket;
        DatagramPacket last;

        Device() throws Exception {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            // The 5-second timeout makes receive throw SocketTimeoutException instead of blocking
            // forever.
            socket.setSoTimeout(5000);
        }

        int port() {
            return socket.getLocalPort();
        }

        /** The next request's length-prefixed fields. */
        List<byte[]> receive() throws Exception {
            byte[] buf = new byte[512];
            // Kept in last so that answer can reply to this packet's sender.
            last = new DatagramPacket(buf, buf.length);
            socket.receive(last);
            List<byte[]> fields = new ArrayList<>();
            // Each field is one length byte followed by that many bytes. For example "Home"
            // occupies 4,'H','o','m','e', and the next field starts five bytes later.
            for (int at = 0; at < last.getLength(); at += 1 + buf[at]) {
                fields.add(Arrays.copyOfRange(buf, at + 1, at + 1 + buf[at]));
            }
            return fields;
        }

        /** Answers the last request with this device's BSSID and IPv4 address. */
        void answer(byte[] bssid, byte[] ip) throws Exception {
            // Ten bytes: the BSSID in bytes 0 to 5 and the IPv4 address in bytes 6 to 9. answer
            // needs a prior receive, because it replies to the address in last.
            byte[] body = new byte[10];
            System.arraycopy(bssid, 0, body, 0, 6);
            System.arraycopy(ip, 0, body, 6, 4);
            socket.send(new DatagramPacket(body, body.length, last.getSocketAddress()));
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
