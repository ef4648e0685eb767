/*
 * Plays the SIP server on a loopback UDP socket and checks the SIP text the phone sends, together
 * with the page calls App records: JokyPhoneIncoming, JokyPhoneConnected and AppGoBack. start
 * passes the domain and the server's port to the SipPhone start command. Each receive records the
 * sender's address, and send replies to that address. So a test must receive at least once before
 * it sends. setUp binds the socket and starts the app, and tearDown stops the phone and then
 * closes the socket after every test, including failed ones.
 */
package com.google.ohh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.ohh.component.Browser;
import com.google.ohh.component.SipPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** The test plays the SIP server and, behind it, the remote party. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Page.class)
public class SipPhoneTest {
    private DatagramSocket server;
    /**
     * The phone's address as seen on its latest packet; send needs it to be set.
     */
    private SocketAddress phone;
    private Browser bridge;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port. The 3-second timeout turns a missing packet into a
        // SocketTimeoutException rather than a hang.
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        server.setSoTimeout(3000);
        bridge = App.start();
    }

    @After
    public void tearDown() {
        bridge.SipPhoneCmd("{\"cmd\":\"stop\"}");
        App.idle();
        server.close();
    }

    /**
     * The domain goes in ip_addr. ip_port is always this server's port, sent as a string.
     */
    private void start(String domain) {
        bridge.SipPhoneCmd("{\"cmd\":\"start\",\"usernum\":\"10001\",\"password\":\"pw\",\"ip_addr\":\"" + domain
                + "\",\"ip_port\":\"" + server.getLocalPort() + "\"}");
        App.idle();
    }

    private String receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        server.receive(packet);
        phone = packet.getSocketAddress();
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    private void send(String message) throws Exception {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        server.send(new DatagramPacket(data, data.length, phone));
    }

    /**
     * Takes the text after the first "Call-ID: " up to the next CRLF; for example "Call-ID:
     * c1\r\n" gives "c1".
     */
    private static String callId(String message) {
        return message.split("Call-ID: ", 2)[1].split("\r\n", 2)[0];
    }

    @Test
    public void startRegistersOnceAndRestartReusesTheCore() throws Exception {
        start("127.0.0.1");
        // The REGISTER's From header carries the user, the domain and the server port.
        assertTrue(receive().contains("From: <sip:10001@127.0.0.1:" + server.getLocalPort() + ">"));
        // Kept so the test can check that restarting reuses this same Core object.
        Core core = SipPhone.linphoneCore;
        start("127.0.0.1");
        // A short timeout where timing out is the pass: any packet inside 300 ms means the second
        // start registered again.
        server.setSoTimeout(300);
        try {
            receive();
            throw new AssertionError("a second start registered again");
        } catch (SocketTimeoutException expected) {
        }
        server.setSoTimeout(3000);
        // After a stop, the next start must register again while keeping the Core it already has.
        bridge.SipPhoneCmd("{\"cmd\":\"stop\"}");
        start("127.0.0.1");
        assertTrue(receive().startsWith("REGISTER "));
        assertSame(core, SipPhone.linphoneCore);
    }

    @Test
    public void domainWithPortKeepsIt() throws Exception {
        // A second socket whose port is written into the domain itself; the REGISTER must reach
        // this socket rather than the server's ip_port.
        DatagramSocket other = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        other.setSoTimeout(3000);
        start("127.0.0.1:" + other.getLocalPort());
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        other.receive(packet);
        String register = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        assertTrue(register.contains("From: <sip:10001@127.0.0.1:" + other.getLocalPort() + ">"));
        other.close();
    }

    @Test
    public void incomingCallAnsweredThenEnded() throws Exception {
        start("127.0.0.1");
        receive();
        // A minimal INVITE. The user part of its From URI, alice, is what JokyPhoneIncoming
        // receives.
        send("INVITE sip:10001@127.0.0.1 SIP/2.0\r\nCall-ID: c1\r\nFrom: <sip:alice@127.0.0.1:5070>\r\n\r\n");
        assertEquals("alice", App.args(App.await("JokyPhoneIncoming", 1).get(0)).getString(0));

        bridge.SipPhoneCmd("{\"cmd\":\"answer\"}");
        App.idle();
        String ok = receive();
        // The 200 OK must answer the same dialog, which is checked through the matching Call-ID.
        assertTrue(ok.startsWith("SIP/2.0 200 OK") && callId(ok).equals("c1"));
        // JokyPhoneConnected receives the caller's whole From address, angle brackets included.
        assertEquals("<sip:alice@127.0.0.1:5070>", App.args(App.await("JokyPhoneConnected", 1).get(0)).getString(0));

        bridge.SipPhoneCmd("{\"cmd\":\"end\"}");
        App.idle();
        // Ending the call sends BYE to the caller's URI taken from the INVITE's From header, port
        // 5070 included.
        assertTrue(receive().startsWith("BYE sip:alice@127.0.0.1:5070"));
        assertEquals(1, App.await("AppGoBack", 1).size());
    }

    @Test
    public void rejectDeclinesTheCaller() throws Exception {
        start("127.0.0.1");
        receive();
        send("INVITE sip:10001@127.0.0.1 SIP/2.0\r\nCall-ID: c2\r\nFrom: <sip:bob@127.0.0.1>\r\n\r\n");
        App.await("JokyPhoneIncoming", 1);
        bridge.SipPhoneCmd("{\"cmd\":\"reject\"}");
        App.idle();
        // Rejecting an incoming call answers it with 603 Decline, and then the page goes back.
        assertTrue(receive().startsWith("SIP/2.0 603 Decline"));
        assertEquals(1, App.await("AppGoBack", 1).size());
    }

    @Test
    public void outgoingCallThatErrorsGoesBack() throws Exception {
        start("127.0.0.1");
        receive();
        bridge.SipPhoneCmd("{\"cmd\":\"call\",\"call\":\"carol\"}");
        App.idle();
        String invite = receive();
        // The outgoing INVITE addresses the callee by name at the server's domain and port.
        assertTrue(invite.startsWith("INVITE sip:carol@127.0.0.1:" + server.getLocalPort() + " SIP/2.0"));
        // A 486 answer that carries the INVITE's own Call-ID ends the call, and the page goes
        // back.
        send("SIP/2.0 486 Busy Here\r\nCall-ID: " + callId(invite) + "\r\n\r\n");
        assertEquals(1, App.await("AppGoBack", 1).size());
    }

    @Test
    public void callPausedByRemoteGoesBack() throws Exception {
        start("127.0.0.1");
        receive();
        send("INVITE sip:10001@127.0.0.1 SIP/2.0\r\nCall-ID: c3\r\nFrom: <sip:dave@127.0.0.1>\r\n\r\n");
        App.await("JokyPhoneIncoming", 1);
        bridge.SipPhoneCmd("{\"cmd\":\"answer\"}");
        App.idle();
        receive();
        // A re-INVITE on the same Call-ID whose SDP is sendonly puts the call on hold from the
        // remote side, which the app also treats as a reason to go back.
        send("INVITE sip:10001@127.0.0.1 SIP/2.0\r\nCall-ID: c3\r\nFrom: <sip:dave@127.0.0.1>\r\n\r\nv=0\r\na=sendonly\r\n");
        assertEquals(1, App.await("AppGoBack", 1).size());
    }
}
