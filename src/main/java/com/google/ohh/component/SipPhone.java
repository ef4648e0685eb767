/*
 * Runs a SIP phone on a linphone Core that is driven by JSON commands through cmd, and reports
 * call events through Browser.Set and toasts. All state is static. start creates the core once,
 * starts it and logs in with the account it is given, and stop halts the core. call and answer
 * need the core from start, and answer, end and reject act on currentCall, which the listener from
 * login records for incoming and connected calls.
 */
package com.google.ohh.component;

import android.content.Context;
import android.widget.Toast;

import com.google.ohh.MainActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.AccountCreator;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.GlobalState;

public class SipPhone {
    /**
     * Becomes true after loadSipLibs, so the core is created once per process.
     */
    public static Boolean init = false;
    public static Factory factory = null;
    public static Core linphoneCore = null;
    public static AuthInfo user = null;
    public static Call currentCall = null;
    static CoreListenerStub coreListener = null;
    /**
     * Default account values; start replaces all four before login uses them.
     */
    static String username = "10001";
    static String password = "YOUR_SIP_PASSWORD";
    static String domain = "203.0.113.10";
    static String port = "45060";
    /**
     * True while the core is started and logged in; start checks it so that a running core is not
     * logged in twice.
     */
    public static boolean status=false;
    public static void loadSipLibs(Context context) {
        factory = Factory.instance();
        factory.setDebugMode(true, "OhhTest");
        // The two null arguments mean no config file and no factory config file are read.
        linphoneCore = factory.createCore(null, null, context);
    }
    public static void login() {
        // Appends the port only when the domain has no colon. For example, host "h" with port "p"
        // becomes "h:p", and a domain that already has a port keeps its own.
        if(!domain.contains(":")){
            domain = domain + ":" + port;
        }

        // A start after a stop logs in again on the same core: the old listener goes first.
        if (coreListener != null) linphoneCore.removeListener(coreListener);
        coreListener = new CoreListenerStub() {
            @Override
            public void onGlobalStateChanged(Core core, GlobalState state, String message) {
                LogManage.Print("onGlobalStateChanged");
            }
            @Override
            public void onCallStateChanged(
                    Core core,
                    Call call,
                    Call.State state,
                    String message) {
                LogManage.Print("onCallStateChanged:"+message);
                // Every call state change shows its message as a toast, besides the cases below.
                Toast.makeText(MainActivity.context, message, Toast.LENGTH_SHORT).show();
                if (state == Call.State.IncomingReceived) {
                    // Stored so that answer and reject have a call to act on.
                    currentCall = call;
                    Toast.makeText(MainActivity.context, "Incoming call received, answering it automatically", Toast.LENGTH_LONG).show();
                    // Sends only the caller's user part of the remote address.
                    Browser.Set("JokyPhoneIncoming", currentCall.getRemoteAddress().getUsername());
                } else if (state == Call.State.Connected) {
                    Browser.Set("JokyPhoneConnected", call.getRemoteContact());
                    currentCall = call;
                } else if (state == Call.State.End) {
                    // End, Error and PausedByRemote all send AppGoBack with an empty payload.
                    Browser.Set("AppGoBack", "");
                } else if (state == Call.State.Error) {
                    Browser.Set("AppGoBack","");
                } else if (state == Call.State.PausedByRemote) {
                    Browser.Set("AppGoBack","");
                }

            }
        };
        // Removes accounts from earlier logins, so that a start after a stop doesn't leave two
        // registrations.
        linphoneCore.clearProxyConfig();
        AccountCreator accountCreator = linphoneCore.createAccountCreator("");
        accountCreator.setLanguage(Locale.getDefault().getLanguage());
        accountCreator.reset();
        accountCreator.setUsername(username);
        accountCreator.setDomain(domain);
        accountCreator.setPassword(password);
        // Builds the account from the username, domain and password set above and adds it to the
        // core.
        accountCreator.createProxyConfig();
        // Added after the account is built; the old listener was removed first, so only one
        // listener reacts to each event.
        linphoneCore.addListener(coreListener);
        AudioDevice myDevice = new AudioDevice() {
            @Override
            public Capabilities getCapabilities() {
                return null;
            }

            @Override
            public boolean hasCapability(Capabilities capability) {
                return false;
            }

            @Override
            public String getDeviceName() {
                return null;
            }

            @Override
            public String getDriverName() {
                return null;
            }

            @Override
            public String getId() {
                return null;
            }

            @Override
            public Type getType() {
                return null;
            }

            @Override
            public String toString() {
                return null;
            }

            @Override
            public Object getUserData() {
                return null;
            }

            @Override
            public void setUserData(Object obj) {

            }

            @Override
            public long getNativePointer() {
                return 0;
            }
        };
    }
    public static void cmd(JSONObject json) throws JSONException {
        String cmd = json.getString("cmd");
        if (cmd.equals("start")){
            // getString throws when a field is missing, and fields read before it are already
            // changed.
            username = json.getString("usernum");
            password = json.getString("password");
            domain = json.getString("ip_addr");
            port = json.getString("ip_port");
            LogManage.Print("sip start");
            if(!init){
                loadSipLibs(MainActivity.context);
                LogManage.Print("loadSipLibs");
                init = true;
            }
            // A second start while running changes the stored account but doesn't log in with it
            // until after a stop.
            if(!status){
                linphoneCore.start();
                login();
                status=true;
            }
        }else if(cmd.equals("stop")) {
            LogManage.Print("sip stop");
            if(init){
                if(status){
                    // init stays true, so the next start reuses this core and runs login again.
                    linphoneCore.stop();
                    status=false;
                }
            }
        }else if(cmd.equals("end")) {
            currentCall.terminate();
        }else if(cmd.equals("call")) {
            String callTo=json.getString("call");
            // interpretUrl turns a number or SIP URI into an address on the logged-in domain.
            Address address = linphoneCore.interpretUrl(callTo);
            // A null call gives default parameters for a new outgoing call; when none can be made,
            // the plain invite is used.
            CallParams param = linphoneCore.createCallParams(null);
            if (param != null) {
                linphoneCore.inviteAddressWithParams(address, param);
            } else {
                linphoneCore.inviteAddress(address);
            }
        }else if(cmd.equals("answer")) {
            // Parameters derived from the incoming call, so the answer matches what was offered.
            CallParams params = linphoneCore.createCallParams(currentCall);
            currentCall.acceptWithParams(params);
        }else if(cmd.equals("reject")) {
            currentCall.terminate();
        }
    }
}
