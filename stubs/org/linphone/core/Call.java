/* Stand-in for Linphone's Call (org.linphone.core): one call and its state, driven by the stand-in Core. */
package org.linphone.core;

public class Call {
    public enum State {
        IncomingReceived, OutgoingInit, OutgoingProgress, Connected, PausedByRemote, Error, End
    }

    final Core core;
    final Address remote;
    final String callId;
    volatile State state;

    Call(Core core, Address remote, String callId, State state) {
        this.core = core;
        this.remote = remote;
        this.callId = callId;
        this.state = state;
    }

    public Address getRemoteAddress() {
        return remote;
    }

    public String getRemoteContact() {
        return "<" + remote.asStringUriOnly() + ">";
    }

    /** Accepts an incoming call: answers the caller 200 OK. */
    public void acceptWithParams(CallParams params) {
        core.send("SIP/2.0 200 OK", this);
        core.changed(this, State.Connected, "Connected");
    }

    /** Declines a call still ringing, hangs up any other. */
    public void terminate() {
        core.send(state == State.IncomingReceived ? "SIP/2.0 603 Decline" : "BYE " + remote.asStringUriOnly() + " SIP/2.0", this);
        core.changed(this, State.End, "Call terminated");
    }
}
