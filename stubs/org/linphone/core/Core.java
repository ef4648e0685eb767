/*
 * Stand-in for Linphone's Core (org.linphone.core), which is not served here. A plain SIP user agent:
 * it registers the account with its proxy and sends and takes SIP requests and answers as UDP
 * datagrams through that proxy (REGISTER, INVITE, 200 OK, 603 Decline, BYE; a re-INVITE with
 * a=sendonly pauses the call), and reports call states to its listeners on the main thread. It
 * skips digest authentication, SDP negotiation, retransmissions and all media (no audio flows).
 */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Core {
    private final Factory factory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private DatagramSocket socket;
    private Address identity;
    private Address proxy;

    Core(Factory factory) {
        this.factory = factory;
    }

    public void start() {
        try {
            // Binds a UDP socket on the loopback address at a free port, whereas Linphone opens
            // the SIP transports set in its configuration.
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final DatagramSocket listening = socket;
        Thread receiver = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[4096];
                while (!listening.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        listening.receive(packet);
                    } catch (IOException e) {
                        return;
                    }
                    receive(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                }
            }
        }, "sip-core");
        receiver.setDaemon(true);
        receiver.start();
        globalState(GlobalState.On, "Started");
    }

    public void stop() {
        if (socket != null) socket.close();
        calls.clear();
        globalState(GlobalState.Off, "Stopped");
    }

    public void clearProxyConfig() {
        proxy = null;
        identity = null;
    }

    /**
     * The XML-RPC URL is ignored: Linphone's account creator would use it to reach an account
     * server, while this creator only sets the proxy and sends REGISTER.
     */
    public AccountCreator createAccountCreator(String xmlrpcUrl) {
        return new AccountCreator(this);
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    /** A full SIP address as it is, a bare user name at the account's domain. */
    public Address interpretUrl(String url) {
        if (url.contains("@") || proxy == null) return Address.parse(url);
        return new Address(url, proxy.host, proxy.port);
    }

    /**
     * The call is ignored and empty parameters come back, whereas Linphone starts them from the
     * given call's current settings.
     */
    public CallParams createCallParams(Call call) {
        return new CallParams();
    }

    /**
     * The parameters are dropped, whereas Linphone applies them to the new call.
     */
    public Call inviteAddressWithParams(Address address, CallParams params) {
        return inviteAddress(address);
    }

    public Call inviteAddress(Address address) {
        Call call = new Call(this, address, UUID.randomUUID().toString(), Call.State.OutgoingInit);
        calls.put(call.callId, call);
        send("INVITE " + address.asStringUriOnly() + " SIP/2.0", call);
        changed(call, Call.State.OutgoingProgress, "Outgoing call in progress");
        return call;
    }

    void register(Address account) {
        identity = account;
        proxy = new Address("", account.host, account.port);
        send("REGISTER sip:" + account.host + ":" + account.port + " SIP/2.0", null);
    }

    void send(String firstLine, Call call) {
        if (proxy == null || socket == null || socket.isClosed()) return;
        String message = firstLine + "\r\nCall-ID: " + (call == null ? UUID.randomUUID() : call.callId)
                + "\r\nFrom: <" + identity.asStringUriOnly() + ">"
                + (call == null ? "" : "\r\nTo: " + call.getRemoteContact()) + "\r\n\r\n";
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(proxy.host, proxy.port)));
        } catch (IOException e) {
            factory.log("SIP send failed: " + e);
        }
        factory.log("SIP sent: " + firstLine);
    }

    private void receive(String message) {
        factory.log("SIP received: " + message.split("\r\n", 2)[0]);
        String[] lines = message.split("\r\n");
        String callId = "", from = "";
        for (String line : lines) {
            if (line.startsWith("Call-ID:")) callId = line.substring(8).trim();
            else if (line.startsWith("From:")) from = line.substring(5).trim();
        }
        Call call = calls.get(callId);
        if (lines[0].startsWith("INVITE ")) {
            if (call != null && message.contains("a=sendonly")) {
                changed(call, Call.State.PausedByRemote, "Call paused by remote");
            } else if (call == null) {
                call = new Call(this, Address.parse(from), callId, Call.State.IncomingReceived);
                calls.put(callId, call);
                changed(call, Call.State.IncomingReceived, "Incoming call");
            }
        } else if (call == null) {
            return;
        } else if (lines[0].startsWith("BYE ")) {
            changed(call, Call.State.End, "Call ended by remote");
        } else if (lines[0].startsWith("SIP/2.0 ") && call.state == Call.State.OutgoingProgress) {
            int code = Integer.parseInt(lines[0].substring(8, 11));
            if (code >= 200 && code < 300) changed(call, Call.State.Connected, "Connected");
            else if (code >= 300) changed(call, Call.State.Error, lines[0].substring(12));
        }
    }

    void changed(final Call call, final Call.State state, final String message) {
        call.state = state;
        if (state == Call.State.End || state == Call.State.Error) calls.remove(call.callId);
        handler.post(new Runnable() {
            public void run() {
                for (CoreListenerStub listener : listeners) listener.onCallStateChanged(Core.this, call, state, message);
            }
        });
    }

    private void globalState(final GlobalState state, final String message) {
        handler.post(new Runnable() {
            public void run() {
                for (CoreListenerStub listener : listeners) listener.onGlobalStateChanged(Core.this, state, message);
            }
        });
    }
}
