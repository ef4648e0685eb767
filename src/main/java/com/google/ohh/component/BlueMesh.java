/*
 * Drives a Bluetooth mesh network from JSON commands given to Cmd, and reports back by setting
 * named values such as JokyConnectStatus, JokyPairResult and JokySendResult through Browser.Set.
 * DeviceInit must run first: it creates the single static network, from stored keys or with new
 * ones, and StartNetwork registers the callbacks before starting it. Pairing is a chain of
 * asynchronous callbacks: provision, composition data, app key, model binding, group subscription
 * and publication, each starting the next and raising the progress value. Sending writes a framed
 * byte array to one node and keeps that node's address so mGroupReadCallback can match the reply.
 * All state lives in static fields shared by these steps, so one pairing and one send are tracked
 * at a time.
 */
package com.google.ohh.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.ohh.MainActivity;
import com.google.ohh.UserApplication;
import com.telvevel.moble.ApplicationParameters;
import com.telvevel.moble.ConfigurationModelClient;
import com.telvevel.moble.CustomProvisioning;
import com.telvevel.moble.Device;
import com.telvevel.moble.DeviceCollection;
import com.telvevel.moble.mobleAddress;
import com.telvevel.moble.mobleNetwork;
import com.telvevel.moble.mobleSettings;
import com.st.bluenrgmesh.defaultAppCallback;
import com.st.bluenrgmesh.models.meshdata.AppKey;
import com.st.bluenrgmesh.models.meshdata.Nodes;
import com.st.bluenrgmesh.parser.ParseManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class BlueMesh {

    /**
     * Created once by DeviceInit; Cmd's DevicePairGo and DeviceSendData branches and the callbacks
     * dereference it, so they assume DeviceInit already ran.
     */
    public static mobleNetwork network = null;
    /**
     * Built by StartNetwork with index 0 and the AppKey hex from meshJson; the pairing chain sends
     * this key to the node and binds it.
     */
    public static AppKey newAppKey;
    public static mobleSettings mSettings;

    /**
     * Address of the node awaiting a reply to SendEvent, or 0 when none; mGroupReadCallback
     * compares each response against it and then resets it.
     */
    public static int SendIndexAddress = 0;
    /**
     * Unicast address given to the node being paired; the provisioning, composition, key, bind,
     * subscription and publication steps all target it.
     */
    public static int PairIndexAddress = 0;
    /**
     * Prefix of the mac value in the final pairing result, replaced by each DevicePairGo command.
     */
    public static String PairDeviceType = "00M2";
    /**
     * While true, each RSSI change forwards the device to onScanningDevice; DeviceInit sets it
     * from the command, while DevicePairGo and DeviceStop clear it.
     */
    public static boolean scan_flag = false;
    /**
     * Last command passed to Cmd, kept so DeviceInit can be re-run once the Bluetooth enable or
     * permission request returns.
     */
    public static JSONObject cmdJson;
    public static JSONObject meshJson;
    public static String vue_key = "";
    public static String vue_index = "";
    /**
     * Message text from the last send command, echoed in JokySendResult when the node answers with
     * success.
     */
    public static String vue_result = "";
    /**
     * Written by both the proxy and range callbacks; DeviceInit reports it when the network
     * already exists.
     */
    public static boolean connect_status = false;

    public static defaultAppCallback mProxyConnectionEventCallback = new defaultAppCallback() {
        // Uses only whether address is null; the success flag is ignored.
        @Override
        public void onProxyConnectionEvent(boolean success, String address) {
            if(address!=null) {
                Log.d("OhhTest", "Proxy Mac = " + address);
                connect_status = true;
            }else
            {
                Log.d("OhhTest", "Proxy Mac = false");
                connect_status = false;
            }
        }
    };

    /**
     * Last range state seen, starting false, so only changes are announced and an initial
     * out-of-range report stays silent.
     */
    static boolean blmnewStatus = false;

    public static defaultAppCallback onNetworkStatusChanged = new defaultAppCallback() {
        @Override
        public void inRange(boolean oldStatus, boolean newStatus) {
            super.inRange(oldStatus, newStatus);
            if(blmnewStatus!=newStatus) {
                if (newStatus) {
                    Log.d("OhhTest","蓝牙Mesh连接成功\"");
                    Browser.Message("蓝牙Mesh连接成功","success","1500");
                    Browser.Set("JokyConnectStatus","true");
                    connect_status = true;
                } else {
                    Log.d("OhhTest","蓝牙Mesh断开连接");
                    Browser.Message("蓝牙Mesh断开连接","warn","1500");
                    Browser.Set("JokyConnectStatus","false");
                    connect_status = false;
                }
                blmnewStatus = newStatus;
            }
        }
    };

    /**
     * Vendor model that the pairing chain binds to the app key, subscribes to group 0xC000 and
     * sets publication for.
     */
    public static final ApplicationParameters.VendorModelID QM_VENDOR_SERVER = new ApplicationParameters.VendorModelID(48, 1, "QM_VENDOR_SERVER");

    public final static defaultAppCallback mGroupReadCallback = new defaultAppCallback() {
        @Override
        public void onResponse(mobleAddress peer, Object tag, byte status, byte[] data) {
            Log.i("OhhTest", "onResponse: peer:"+peer + " status:"+status);
            // A reply from any address other than the pending one clears SendIndexAddress and
            // returns without a result, so a later reply from the expected node is no longer
            // matched.
            if (SendIndexAddress != peer.mValue){
                SendIndexAddress = 0;
                return;
            }
            // Only STATUS_SUCCESS and STATUS_FAIL_TIMEOUT post JokySendResult. Any other status
            // clears the pending address without telling the page.
            if (status == STATUS_SUCCESS) {
                // Example: vue_result "on" gives {"message":"on","result":true}; the text is
                // inserted as is.
                Browser.Set("JokySendResult",("{\"message\":\"" + vue_result + "\",\"result\":true}"));
            } else if (status == STATUS_FAIL_TIMEOUT) {
                Browser.Set("JokySendResult",("{\"message\":\"设备控制失败\",\"result\":false}"));
            }
            SendIndexAddress = 0;
        }

        @Override
        public void onUpdateRemoteData(mobleAddress peer, Object tag, short property_id, byte count, byte[] data) {
            super.onUpdateRemoteData(peer, tag, property_id, count, data);
            Log.d("OhhTest","onUpdateRemoteData: peer="+peer + " count="+count);
        }
    };

    public static defaultAppCallback mWriteLocalCallback =new defaultAppCallback() {
        @Override
        public void onWriteLocalData(mobleAddress source, mobleAddress destination, Object tag, short property_id, byte count, byte[] data) {
            Log.d("OhhTest"," VendorWrite Async CallBack source  : "
                    + source.toString());
            Log.d("OhhTest"," VendorWrite Async CallBack destination  : "
                    + destination.toString());
            Log.d("OhhTest"," VendorWrite Async CallBack data : "
                    + Tool.array2string(data));
        }
    };

    public static defaultAppCallback onDeviceRssiChangedCallback = new defaultAppCallback() {
        @Override
        public void onDeviceRssiChanged(String devAddress, int rssi) {
            super.onDeviceRssiChanged(devAddress, rssi);
            // Only non-empty addresses are looked up, and only while scan_flag is set; every RSSI
            // change repeats the lookup, so one device can be reported many times.
            if(devAddress!=null && !devAddress.isEmpty() && scan_flag){
                onScanningDevice(devAddress);
            }
        }
    };

    public static final mobleSettings.capabilitiesListener mCapabilitiesLstnr = new mobleSettings.capabilitiesListener() {
        @Override
        public void onCapabilitiesReceived(mobleSettings.Identifier identifier, Byte capabilities) {
            Log.d("OhhTest", "mCapabilitiesLstnr = " + capabilities);
            // Marks the device identified as soon as its capabilities arrive, with no user step.
            identifier.setIdentified(true);
        }
    };

    public static final mobleSettings.provisionerStateChanged mProvisionerStateChanged = new mobleSettings.provisionerStateChanged() {
        @Override
        public void onStateChanged(int states, String message) {
            Log.d("OhhTest", "mProvisionerStateChanged");
            Log.d("OhhTest", ">>Provisioning States :: "+(states+1));
            // Progress is (states+1)*10, so state 0 gives 10 and state 4 gives 50; the later steps
            // use fixed values from 75 upward.
            Browser.Set("JokyPairResult",("{\"progress\":"+(String.valueOf((states+1)*10))+"}"));
        }
    };

    public static final mobleSettings.onProvisionComplete mProvisionCallback = new mobleSettings.onProvisionComplete() {
        @Override
        public void onCompleted(byte reason) {
            Log.d("OhhTest", "mProvisionCallback");
            // Only reason 0xF0 continues the chain; any other reason just traces and sets no
            // failure result.
            if (reason == ((byte) 0xF0)) {
                UserApplication.trace("ConnectionCallBack Provisioning Completed Callback recieved ....");
                // The composition request is made from MainActivity.MainHandler rather than from
                // this callback's thread.
                MainActivity.MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UserApplication.trace("MainActivity.mainHandler.post(new Runnable() { ....");
                        Browser.Set("JokyPairResult",("{\"progress\":75}"));
                        // Asks for page 0 of the node's composition data; its callback then sends
                        // the app key.
                        BlueMesh.network.getConfigurationModelClient().getDeviceCompositionData(new ApplicationParameters.Address(PairIndexAddress),
                                ApplicationParameters.Page.PAGE0, deviceCompositionDataStatus_callback);
                    }
                });
            } else {
                UserApplication.trace("Provisioning unsuccessful,Please reset the device !");
            }
        }
    };

    static ConfigurationModelClient.DeviceCompositionDataStatusCallback deviceCompositionDataStatus_callback = new ConfigurationModelClient.DeviceCompositionDataStatusCallback() {
        @Override
        public void onDeviceCompositionDataStatus(boolean timeout, final ApplicationParameters.DeviceCompositionData deviceCompositionData) {
            // A timeout ends pairing with result false; otherwise the app key at newAppKey's index
            // is sent, paired with net key index 0.
            if (timeout) {
                UserApplication.trace("DeviceCompositionData Timeout");
                Browser.Set("JokyPairResult",("{\"progress\":100,\"result\":false}"));
            } else {
                UserApplication.trace("DeviceCompositionData success");
                Browser.Set("JokyPairResult",("{\"progress\":80}"));
                UserApplication.trace("network.getConfigurationModelClient().addAppKey");
                // The key is stored as hex in newAppKey and converted to bytes here.
                network.getConfigurationModelClient().addAppKey(new ApplicationParameters.Address(PairIndexAddress),
                        new ApplicationParameters.KeyPair(0, newAppKey.getIndex()),
                        new ApplicationParameters.Key(Tool.hexStringToByteArray(newAppKey.getKey())),
                        new ConfigurationModelClient.AppKeyStatusCallback() {

                            @Override
                            public void onAppKeyStatus(boolean timeout, ApplicationParameters.Status status,
                                                       ApplicationParameters.KeyPair keyPair) {

                                if (!timeout) {
                                    // SUCCESS and a key the node already holds move on to
                                    // binding. The other outcomes only trace, so the page never
                                    // gets a final JokyPairResult for them.
                                    if (status == ApplicationParameters.Status.SUCCESS) {
                                        UserApplication.trace("App key shared Sucessfully.");
                                        startBindThread();
                                        Browser.Set("JokyPairResult",("{\"progress\":85}"));
                                    } else if (status == ApplicationParameters.Status.KEY_INDEX_ALREADY_STORED) {
                                        UserApplication.trace("Key Index Already Stored.");
                                        startBindThread();
                                        Browser.Set("JokyPairResult",("{\"progress\":85}"));
                                    } else {
                                        UserApplication.trace("Key Index fail");
                                    }
                                } else {
                                    UserApplication.trace("Failed to share app key.");
                                }
                            }
                        });
            }
        }
    };

    public static final ConfigurationModelClient.ConfigModelSubscriptionStatusCallback mSubListener = new ConfigurationModelClient.ConfigModelSubscriptionStatusCallback() {
        @Override
        public void onModelSubscriptionStatus(boolean timeout, ApplicationParameters.Status status, ApplicationParameters.Address address, ApplicationParameters.Address subscription,
                                              ApplicationParameters.GenericModelID modelId) {

            // A timeout only traces; no new subscription request is made here, so no final
            // JokyPairResult follows.
            if (timeout) {
                UserApplication.trace("doRestProvision=> subs timeout retry");
                UserApplication.trace("Retrying to subscribe group");
            } else {
                if (status == ApplicationParameters.Status.SUCCESS) {
                    Browser.Set("JokyPairResult",("{\"progress\":95}"));
                    UserApplication.trace("doRestProvision=> subs success for address " + address);
                    // After subscription succeeds, publication for the same element is set to
                    // group 0xC000 (49152), and mPublicationListener gives the final result.
                    network.getSettings().setPublicationAddress(UserApplication.context, 0, QM_VENDOR_SERVER,
                            mobleAddress.deviceAddress(PairIndexAddress), mobleAddress.deviceAddress(PairIndexAddress), Integer.parseInt("C000", 16), mPublicationListener);
                } else {
                    UserApplication.trace("doRestProvision=>subs fail");
                }
            }
        }
    };

    public static ConfigurationModelClient.ConfigModelPublicationStatusCallback mPublicationListener = new ConfigurationModelClient.ConfigModelPublicationStatusCallback() {
        @Override
        public void onModelPublicationStatus(boolean timeout, ApplicationParameters.Status status, ApplicationParameters.Address elementAddress, ApplicationParameters.Address subscription,
                                             ApplicationParameters.KeyIndex keyIndex, ApplicationParameters.TTL ttl, ApplicationParameters.Time interval, ApplicationParameters.GenericModelID modelId) {
            // A timeout only traces and leaves no final result; a failure status ends pairing with
            // result false.
            if (timeout) {
                UserApplication.trace("doRestProvision=> Publication timeout retry");
            } else if (status != ApplicationParameters.Status.SUCCESS) {
                UserApplication.trace("doRestProvision=> Publication fail");
                Browser.Set("JokyPairResult",("{\"progress\":100,\"result\":false}"));
            } else {
                UserApplication.trace("doRestProvision=> Publication success for address " + elementAddress);
                // The mac is PairDeviceType plus the address as at least four decimal digits: type
                // 00M2 and address 5 give 00M20005, while addresses above 9999 give more digits.
                Browser.Set("JokyPairResult",("{\"progress\":100,\"result\":true,\"mac\":\""+PairDeviceType+String.format("%04d",PairIndexAddress)+"\"}"));
            }
        }
    };

    /**
     * Checks type against each branch in turn, so an unknown type does nothing; getString throws
     * JSONException when type is missing.
     */
    public static void Cmd(JSONObject JsonCmd) throws JSONException {
        // Stored before any check so the enable and permission callbacks can replay it.
        cmdJson = JsonCmd;
        final String type = JsonCmd.getString("type");
        // The checks run left to right and stop at the first false, so permissions are checked
        // only once Bluetooth is on; onActivityResult and onRequestPermissionsResult re-run
        // DeviceInit with cmdJson when those requests return.
        if(type.equals("DeviceInit")&&
                Tool.CheckBluetoothEnable(3)&&
                Tool.CheckBluetoothPermissions(5)
        ){
            DeviceInit(JsonCmd);
        }
        if(type.equals("DevicePairGo")){
            scan_flag = false;
            // Reads the keys address, devcie_type (spelled so) and index; a missing key throws
            // before provisioning starts.
            String mac = JsonCmd.getString("address");
            PairDeviceType = JsonCmd.getString("devcie_type");
            PairIndexAddress = JsonCmd.getInt("index");
            // Stops scanning first, then provisions the device at mac under PairIndexAddress;
            // progress and completion arrive in mProvisionerStateChanged and mProvisionCallback.
            network.getSettings().provision(UserApplication.context, mac, mobleAddress.deviceAddress(PairIndexAddress), 10, mProvisionCallback, mCapabilitiesLstnr, mProvisionerStateChanged, 2000, new CustomProvisioning(false));
        }
        if(type.equals("DeviceSendData")){
            SendEvent(JsonCmd);
        }
        if(type.equals("DeviceStop")){
            scan_flag = false;
        }
    }

    /**
     * Handles only request code 3, the code passed to Tool.CheckBluetoothEnable in Cmd, returning
     * true for it and false for any other code.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3:
                Log.d("OhhTest", "resultCode：" + resultCode);
                // If Bluetooth was enabled, the permission check runs next and DeviceInit replays
                // cmdJson; a refusal or a parse error calls JokyGoBack in the web view.
                if (resultCode == Activity.RESULT_OK) {
                    if (Tool.CheckBluetoothPermissions(5)) {
                        try {
                            DeviceInit(cmdJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MainActivity.WebViewMain.loadUrl("javascript:JokyGoBack()");
                        }
                    }
                } else {
                    MainActivity.WebViewMain.loadUrl("javascript:JokyGoBack()");
                }
                return true;
        }return false;
    }

    /**
     * Granted permissions replay cmdJson; denied ones show a location-permission warning and call
     * JokyGoBack.
     */
    public static void onRequestPermissionsResult(boolean isAllGranted) {
        if (isAllGranted) {
            try {
                DeviceInit(cmdJson);
            } catch (JSONException e) {
                e.printStackTrace();
                MainActivity.WebViewMain.loadUrl("javascript:JokyGoBack()");
            }
        } else {
            Browser.Message("请开启定位权限","warn","1500");
            MainActivity.WebViewMain.loadUrl("javascript:JokyGoBack()");
        }
    }

    public static void DeviceInit(JSONObject cmd) throws JSONException {
        Log.d("OhhTest", "DevicePair");
        // Set on every call, even when the network exists, so a repeat DeviceInit can start or
        // stop scanning while only re-reporting JokyConnectStatus.
        scan_flag = cmd.optBoolean("scan");
        if(network!=null){
            Browser.Set("JokyConnectStatus", (connect_status?"true":"false"));
            return;
        }
        // With init true, data holds stored keys as JSON text, and backslashes are stripped first
        // so escaped quotes parse; otherwise a network with library-generated keys is created and
        // those keys are sent as JokyNewMeshData.
        if(cmd.optBoolean("init")){
            String data = cmd.getString("data");
            data = data.replace("\\", "");
            meshJson = new JSONObject(data);
            // The local device itself takes address 1.
            network = mobleNetwork.createNetwork(mobleAddress.deviceAddress(1),meshJson.getString("NetworkKey"),meshJson.getString("AppKey"));
            StartNetwork();
            Log.d("OhhTest", "createNetwork1");
        }else{
            network = mobleNetwork.createNetwork(mobleAddress.deviceAddress(1));
            meshJson = new JSONObject();
            meshJson.put("AppKey", Tool.array2string(mobleNetwork.getaAppKey()));
            meshJson.put("NetworkKey", Tool.array2string(mobleNetwork.getaNetworkKey()));
            Browser.Set("JokyNewMeshData", meshJson.toString());
            StartNetwork();
        }
    }

    /**
     * Requires network and meshJson from DeviceInit; all five callbacks are registered before
     * start, so events from the start onward reach them.
     */
    public static void StartNetwork() throws JSONException {
        mSettings = network.getSettings();
        newAppKey = new AppKey();
        newAppKey.setIndex(0);
        newAppKey.setName("Joky Key");
        newAppKey.setKey((meshJson.getString("AppKey")));
        network.advise(mProxyConnectionEventCallback);
        network.advise(onNetworkStatusChanged);
        network.advise(mGroupReadCallback);
        network.advise(mWriteLocalCallback);
        network.advise(onDeviceRssiChangedCallback);
        Log.d("OhhTest", "App Key : "+newAppKey.getKey());
        network.start(UserApplication.context);
    }

    public static void onScanningDevice(String devAddress){
        Device device = null;
        try{
            // Waits synchronously on enumerateDevices, blocking the RSSI callback's thread; any
            // failure leaves device null and nothing is reported.
            Future<DeviceCollection> nodefuture = BlueMesh.network.enumerateDevices();
            try {
                device = nodefuture.get().getDevice(devAddress);
            } catch (InterruptedException e) {
                UserApplication.trace("Interrupted exception");
            } catch (ExecutionException e) {
                UserApplication.trace("Execution exception");
            }
        }catch (Exception e){
            device = null;
        }
        if (null!=device) {
            // Only devices with a UUID shorter than 30 bytes are reported, as a JSON node with
            // address, RSSI and unchecked state under JokyUpdateMeshDevice.
            if(device.getUuid()!=null
                    &&!device.getUuid().toString().isEmpty()
                    &&!device.getUuid().equals("")
                    &&device.getUuid().length<30) {
                Nodes node = new Nodes(0);
                node.setUUID("" + Tool.array2string(device.getUuid()));
                node.setAddress(device.getAddress().toString());
                node.setRssi(String.valueOf(device.getmRssi()));
                node.setChecked(false);
                String json = ParseManager.getInstance().toJSON(node);
                Log.d("OhhTest", "node:"+json);
                Browser.Set("JokyUpdateMeshDevice", json);
            }
        }
    }

    /**
     * Creates no thread: it sends one bind request for newAppKey's index on the element at
     * PairIndexAddress, and its callback continues the chain only on SUCCESS.
     */
    private static void startBindThread() {
        final int appKeyIndex = newAppKey.getIndex();
        BlueMesh.network.getConfigurationModelClient().bindModelApp(new ApplicationParameters.Address(PairIndexAddress),
                new ApplicationParameters.Address(PairIndexAddress),
                new ApplicationParameters.KeyIndex(appKeyIndex), QM_VENDOR_SERVER,
                new ConfigurationModelClient.ModelAppStatusCallback() {

                    @Override
                    public void onModelAppStatus(boolean timeout, ApplicationParameters.Status status, ApplicationParameters.Address elementAddress,
                                                 ApplicationParameters.KeyIndex keyIndex, ApplicationParameters.GenericModelID modelId) {
                        // Every failure status and a timeout only trace, so the page keeps
                        // progress 85 with no final result.
                        if (!timeout) {
                            if (status == ApplicationParameters.Status.SUCCESS) {
                                UserApplication.trace(" Model Binding Successfull for Key : " + appKeyIndex);
                                Browser.Set("JokyPairResult",("{\"progress\":90}"));
                                // Subscribes the element's QM_VENDOR_SERVER to group 0xC000
                                // (49152); mSubListener takes the next step.
                                BlueMesh.network.getConfigurationModelClient().addSubscription(new ApplicationParameters.Address(PairIndexAddress), new ApplicationParameters.Address(PairIndexAddress), new ApplicationParameters.Address(Integer.parseInt("C000", 16)), QM_VENDOR_SERVER, mSubListener);
                            } else if (status == ApplicationParameters.Status.INSUFFICIENT_RESOURCES) {
                                UserApplication.trace(">>>  Binding Failed (INSUFFICIENT_RESOURCES) : " + "INVALID_APP_KEY_INDEX " + "xxxx" + " keyIndex : " + appKeyIndex);
                            } else if (status == ApplicationParameters.Status.INVALID_APP_KEY_INDEX) {
                                UserApplication.trace(">>>  Binding Failed (INVALID_APP_KEY_INDEX) : " + "INVALID_APP_KEY_INDEX " + "xxxx" + " keyIndex : " + appKeyIndex);
                            } else if (status == ApplicationParameters.Status.CANNOT_BIND) {
                                UserApplication.trace(">>>  Binding Failed (Included Already Bind Case) : " + "INVALID_APP_KEY_INDEX " + "xxxx" + " keyIndex : " + appKeyIndex);
                            } else {
                                UserApplication.trace("Model Binding Fail for Key : " + appKeyIndex);
                            }
                        } else {
                            UserApplication.trace("Model Binding Fail for Key : " + appKeyIndex);
                        }
                    }
                });
    }

    public static void SendEvent(final JSONObject json){
        // The Handler binds to the calling thread's Looper, so the caller must have one, and the
        // send runs after the current message is handled.
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                String data;
                try {
                    // A missing key, index, result or data field gives a failure result, and
                    // nothing is sent.
                    vue_key = json.getString("key");
                    vue_index = json.getString("index");
                    vue_result = json.getString("result");
                    data = json.getString("data");
                } catch (JSONException e) {
                    Log.d("OhhTest", "SendClickEventxxxxxxxxxxx22");
                    Log.d("OhhTest", e.toString());
                    Browser.Set("JokySendResult",("{\"message\":\"" + "设备控制失败" + "\",\"result\":false}"));
                    return;
                }
                try {
                    // data is hex: four digits of node address, four of a two-byte value, one flag
                    // digit, then the payload; only the first nine characters are uppercased.
                    data = data.substring(0,9).toUpperCase() + data.substring(9);
                    Log.d("OhhTest", "data:" + data);
                    byte[] index_byte = Tool.hexString2Bytes(data.substring(0,4));
                    // Builds the address big-endian from the two bytes: 0x00 and 0x0A give 10.
                    SendIndexAddress = (index_byte[0] & 0xFF);
                    SendIndexAddress = (SendIndexAddress<<8);
                    SendIndexAddress = (SendIndexAddress|(index_byte[1] & 0xFF));
                    byte[] vl_byte = Tool.hexString2Bytes(data.substring(4,8));
                    byte[] send_byte;
                    byte[] payload;
                    // Flag 1 means a hex payload, e.g. 000A01021ABCD gives (13-1)/2 = 6 bytes,
                    // four header bytes plus AB CD; any other flag sends the rest as text bytes,
                    // e.g. 000A01020hi gives 4+2 = 6.
                    if(data.substring(8,9).contains("1")){
                        send_byte = new byte[(data.length()-1)/2];
                        payload = Tool.hexString2Bytes(data.substring(9));
                    }else{
                        payload = data.substring(9).getBytes();
                        send_byte = new byte[4 + payload.length];
                    }
                    // Header is the address bytes then the value bytes, followed by the payload
                    // copied from index 4.
                    send_byte[0] = index_byte[0];
                    send_byte[1] = index_byte[1];
                    send_byte[2] = vl_byte[0];
                    send_byte[3] = vl_byte[1];
                    for(int i=0;i<payload.length;i++){
                        send_byte[i+4] = payload[i];
                    }
                    // The reply is matched in mGroupReadCallback through SendIndexAddress; a data
                    // string shorter than nine characters throws before this and reports failure.
                    BlueMesh.network.getApplication().setRemoteData(mobleAddress.deviceAddress(SendIndexAddress), 3, (byte)1, send_byte, true);
                } catch (Exception ex) {
                    Log.d("OhhTest", "SendClickEventxxxxxxxxxxx");
                    Log.d("OhhTest", ex.toString());
                    Browser.Set("JokySendResult",("{\"message\":\"" + "设备控制失败" + "\",\"result\":false}"));
                }
                Log.d("OhhTest", "SendClickEvent");
            }
        };
        handler.post(r);
    }

}
