/*
 * Stand-in for the Wi-Fi provisioning library's task (com.espressif.iot.esptouch). Sends nothing off
 * this machine: instead of broadcasting the network's credentials it sends them, every half second,
 * to a device on the loopback port devicePort (a test plays the device), as length-prefixed fields
 * (one length byte each): SSID, BSSID (6 bytes), password. A device answers with its BSSID (6 bytes)
 * and IPv4 address (4 bytes). No encoding of the credentials into packet lengths, no encryption.
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    /** Loopback UDP port of the device (setting). */
    public static int devicePort = 50000;
    /** How long a run waits for devices, in ms (setting). */
    public static int timeoutMillis = 60000;

    private final byte[] request;
    private IEsptouchListener listener;
    private DatagramSocket socket;
    private boolean interrupted;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
        request = pack(bytes(apSsid), bssidBytes(apBssid), bytes(apPassword));
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void interrupt() {
        interrupted = true;
        if (socket != null) socket.close();
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (DatagramSocket s = new DatagramSocket(0, loopback)) {
            synchronized (this) {
                if (interrupted) s.close();
                socket = s;
            }
            InetSocketAddress device = new InetSocketAddress(loopback, devicePort);
            long end = System.currentTimeMillis() + timeoutMillis;
            byte[] buf = new byte[64];
            long left;
            while ((left = end - System.currentTimeMillis()) > 0 && results.size() < expectTaskResultCount) {
                s.send(new DatagramPacket(request, request.length, device));
                s.setSoTimeout((int) Math.min(left, 500));
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (answer.getLength() < 10) continue;
                Result result = new Result(true, false, bssid(buf), InetAddress.getByAddress(Arrays.copyOfRange(buf, 6, 10)));
                boolean known = false;
                for (IEsptouchResult r : results) known |= r.getBssid().equals(result.bssid);
                if (known) continue;
                results.add(result);
                if (listener != null) listener.onEsptouchResultAdded(result);
            }
        } catch (IOException e) {
            // closed by interrupt(), or the socket failed: the run ends with what it found
        }
        synchronized (this) {
            if (interrupted || results.isEmpty()) {
                return Collections.<IEsptouchResult>singletonList(new Result(false, interrupted, null, null));
            }
        }
        return results;
    }

    private static byte[] bytes(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] bssidBytes(String bssid) {
        if (bssid == null) return new byte[0];
        String[] parts = bssid.split(":");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = (byte) Integer.parseInt(parts[i], 16);
        return out;
    }

    private static String bssid(byte[] b) {
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x", b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    private static byte[] pack(byte[]... fields) {
        int size = 0;
        for (byte[] f : fields) size += 1 + f.length;
        byte[] out = new byte[size];
        int at = 0;
        for (byte[] f : fields) {
            out[at++] = (byte) f.length;
            System.arraycopy(f, 0, out, at, f.length);
            at += f.length;
        }
        return out;
    }

    private static class Result implements IEsptouchResult {
        final boolean suc, cancelled;
        final String bssid;
        final InetAddress address;

        Result(boolean suc, boolean cancelled, String bssid, InetAddress address) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
            this.address = address;
        }

        public boolean isSuc() { return suc; }

        public boolean isCancelled() { return cancelled; }

        public String getBssid() { return bssid; }

        public InetAddress getInetAddress() { return address; }
    }
}
