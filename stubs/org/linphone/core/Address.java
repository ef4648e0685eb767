/* Stand-in for Linphone's Address (org.linphone.core): a SIP address, sip:user@host[:port]. */
package org.linphone.core;

public class Address {
    final String username;
    final String host;
    final int port;

    Address(String username, String host, int port) {
        this.username = username;
        this.host = host;
        this.port = port;
    }

    /** "sip:user@host:port", "user@host" or "host:port"; a missing port is SIP's 5060. */
    static Address parse(String text) {
        String uri = text.trim().replaceAll("^<|>$", "").replaceFirst("^sips?:", "");
        int at = uri.indexOf('@');
        String user = at < 0 ? "" : uri.substring(0, at);
        String hostPort = uri.substring(at + 1);
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0) return new Address(user, hostPort, 5060);
        return new Address(user, hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    public String getUsername() {
        return username;
    }

    String asStringUriOnly() {
        // A port is always written, 5060 when the text had none. Linphone's own URI form leaves
        // out a port that was never given.
        return "sip:" + (username.isEmpty() ? "" : username + "@") + host + ":" + port;
    }
}
