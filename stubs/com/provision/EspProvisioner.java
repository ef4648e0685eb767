/*
 * Stand-in for the Wi-Fi provisioning library's provisioner (com.provision). Sends nothing off this
 * machine: a run sends the request, every half second, to a device on the loopback port devicePort
 * (a test plays the device) as length-prefixed fields (one length byte each): SSID, BSSID,
 * password, reserved data. A device answers with its BSSID (6 bytes) and IPv4 address (4 bytes);
 * each new device is reported with onResponse. A run ends when stopProvisioning() is called or
 * timeoutMillis has passed, with onStop.
 */
package com.provision;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class EspProvisioner {
    /** Loopback UDP port of the device (setting). */
    public static int devicePort = 50001;
    /** How long a run lasts, in ms (setting). */
    public static int timeoutMillis = 60000;

    private Thread worker;
    private DatagramSocket socket;

    public EspProvisioner(Context context) {
    }

    public synchronized boolean isProvisioning() {
        return worker != null && worker.isAlive();
    }

    public synchronized void startProvisioning(final EspProvisioningRequest request, final EspProvisioningListener listener) {
        final DatagramSocket s;
        try {
            s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            listener.onError(e);
            return;
        }
        socket = s;
        worker = new Thread(() -> provision(s, request, listener), "provisioning");
        worker.start();
    }

    /** Ends the run and waits until it has reported onStop. */
    public void stopProvisioning() {
        Thread w;
        synchronized (this) {
            w = worker;
            if (socket != null) socket.close();
        }
        if (w == null) return;
        try {
            w.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void provision(DatagramSocket s, EspProvisioningRequest request, EspProvisioningListener listener) {
        listener.onStart();
        byte[] packet = pack(request.ssid, request.bssid, request.password, request.reservedData);
        InetSocketAddress device = new InetSocketAddress(InetAddress.getLoopbackAddress(), devicePort);
        Set<String> answered = new HashSet<>();
        long end = System.currentTimeMillis() + timeoutMillis;
        byte[] buf = new byte[64];
        try {
            long left;
            while ((left = end - System.currentTimeMillis()) > 0) {
                s.send(new DatagramPacket(packet, packet.length, device));
                s.setSoTimeout((int) Math.min(left, 500));
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (answer.getLength() < 10) continue;
                String bssid = String.format("%02x:%02x:%02x:%02x:%02x:%02x", buf[0], buf[1], buf[2], buf[3], buf[4], buf[5]);
                if (answered.add(bssid)) {
                    listener.onResponse(new EspProvisioningResult(bssid, InetAddress.getByAddress(Arrays.copyOfRange(buf, 6, 10))));
                }
            }
        } catch (IOException e) {
            if (!s.isClosed()) listener.onError(e); // closed: stopProvisioning()
        } finally {
            s.close();
            listener.onStop();
        }
    }

    private static byte[] pack(byte[]... fields) {
        int size = 0;
        for (byte[] f : fields) size += 1 + (f == null ? 0 : f.length);
        byte[] out = new byte[size];
        int at = 0;
        for (byte[] f : fields) {
            int n = f == null ? 0 : f.length;
            out[at++] = (byte) n;
            if (n > 0) System.arraycopy(f, 0, out, at, n);
            at += n;
        }
        return out;
    }
}
