/* Stand-in for Linphone's CoreListenerStub (org.linphone.core): the core's events, all no-ops here. */
package org.linphone.core;

public class CoreListenerStub {
    public void onGlobalStateChanged(Core core, GlobalState state, String message) {
    }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }
}
