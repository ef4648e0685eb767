/*
 * Runs a Bluetooth mesh provisioning and configuration flow for one device over GATT, passing PDUs
 * between MeshManagerApi and the device and reporting progress to the Browser bridge. cmd stores
 * the requested flow in CmdRx. For a pair request the network JSON is imported, onNetworkImported
 * connects, bleConnectStatus finds the provisioning or proxy service and starts identification
 * after a delay, and the provisioning callbacks then assign an address and provision the node. On
 * completion the link is dropped and reopened in config mode, where a composition data request
 * starts a chain of replies in onMeshMessageReceived that ends with the app key status result.
 * Flow state lives in shared fields that are read and written from GATT callbacks and from Timer
 * threads.
 */
package com.google.ohh.component;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.google.ohh.MainActivity;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import no.nordicsemi.android.mesh.MeshManagerApi;
import no.nordicsemi.android.mesh.MeshManagerCallbacks;
import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.MeshProvisioningStatusCallbacks;
import no.nordicsemi.android.mesh.MeshStatusCallbacks;
import no.nordicsemi.android.mesh.Provisioner;
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningCapabilities;
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState;
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.mesh.transport.ConfigAppKeyAdd;
import no.nordicsemi.android.mesh.transport.ConfigAppKeyStatus;
import no.nordicsemi.android.mesh.transport.ConfigCompositionDataGet;
import no.nordicsemi.android.mesh.transport.ConfigDefaultTtlGet;
import no.nordicsemi.android.mesh.transport.ConfigNetworkTransmitSet;
import no.nordicsemi.android.mesh.transport.ControlMessage;
import no.nordicsemi.android.mesh.transport.MeshMessage;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import org.json.JSONException;
import org.json.JSONObject;

public class NrfMesh implements

        MeshManagerCallbacks,
        MeshProvisioningStatusCallbacks,
        MeshStatusCallbacks {

    /**
     * Mesh Provisioning Service UUID
     */
    public final static UUID MESH_PROVISIONING_UUID = UUID.fromString("00001827-0000-1000-8000-00805F9B34FB");
    /**
     * Mesh Provisioning Data In characteristic UUID
     */
    private final static UUID MESH_PROVISIONING_DATA_IN = UUID.fromString("00002ADB-0000-1000-8000-00805F9B34FB");
    /**
     * Mesh Provisioning Data Out characteristic UUID
     */
    private final static UUID MESH_PROVISIONING_DATA_OUT = UUID.fromString("00002ADC-0000-1000-8000-00805F9B34FB");

    /**
     * Mesh Proxy Service UUID
     */
    public final static UUID MESH_PROXY_UUID = UUID.fromString("00001828-0000-1000-8000-00805F9B34FB");
    /**
     * Mesh Proxy Data In characteristic UUID
     */
    private final static UUID MESH_PROXY_DATA_IN = UUID.fromString("00002ADD-0000-1000-8000-00805F9B34FB");
    /**
     * Mesh Proxy Data Out characteristic UUID
     */
    private final static UUID MESH_PROXY_DATA_OUT = UUID.fromString("00002ADE-0000-1000-8000-00805F9B34FB");

    private final static int MTU_SIZE_MAX = 517;
    /**
     * The BLE default ATT MTU, which getMtu turns into a 20-byte PDU limit until a larger MTU is
     * reported.
     */
    private final static int MTU_SIZE_DEFAULT = 23;

    /**
     * Resolved in bleConnectStatus from whichever mesh service the connected device exposes;
     * sendPdu writes to one of the two Data In characteristics.
     */
    BluetoothGattCharacteristic mMeshProvisioningDataInCharacteristic, mMeshProvisioningDataOutCharacteristic;
    BluetoothGattCharacteristic mMeshProxyDataInCharacteristic, mMeshProxyDataOutCharacteristic;
    MeshManagerApi mMeshManagerApi;
    /**
     * Set only by a successful connect in a pair or config flow, and cleared on disconnect, stop
     * or the end of the flow; sendPdu drops every PDU while it is false.
     */
    boolean mIsDeviceReady;
    MeshNetwork mMeshNetwork;
    BluetoothGatt mGatt = null;
    UnprovisionedMeshNode mUnprovisionedMeshNode;
    ProvisionedMeshNode mProvisionedMeshNode;
    /**
     * mSetupProvisionedNode lets each reply in onMeshMessageReceived schedule the next
     * configuration step; isProvisioningComplete makes sendPdu write to the proxy characteristic
     * instead of the provisioning one.
     */
    boolean mSetupProvisionedNode, isProvisioningComplete;

    String TAG = "OhhTest";
    /**
     * CmdRx holds the active flow ("get_info", "pair", "config" or empty when idle) and gates most
     * callbacks. address is the device passed to connect2, and PairUuid must be a valid UUID
     * string because the pair timer parses it with UUID.fromString.
     */
    String address, PairUuid, CmdRx = "";
    /**
     * When 1, a dropped link is reopened at once by bleConnectStatus instead of resetting the flow
     * state.
     */
    int cmdMode = 0;
    /** The link's MTU, as BluetoothManage's onMtuChanged reports it. */
    int mtu = MTU_SIZE_DEFAULT;

    /**
     * The three callback sets are registered before loadMeshNetwork so that the load result
     * reaches onNetworkLoaded and loadNetwork.
     */
    public NrfMesh(Context context) {
        mMeshManagerApi = new MeshManagerApi(context);
        mMeshManagerApi.setMeshManagerCallbacks(this);
        mMeshManagerApi.setProvisioningStatusCallbacks(this);
        mMeshManagerApi.setMeshStatusCallbacks(this);
        mMeshManagerApi.loadMeshNetwork();
    }

    /**
     * Notifications from the device go to MeshManagerApi only during a pair or config flow;
     * otherwise they are logged and dropped.
     */
    public void onDataReceived(int mtu, final byte[] pdu) {
        Log.d(TAG, "onDataReceived：" + Arrays.toString(pdu));
        if (CmdRx.equals("pair") || CmdRx.equals("config"))
            mMeshManagerApi.handleNotifications(mtu, pdu);
    }

    /**
     * Write completions are forwarded under the same pair-or-config rule as onDataReceived, so
     * MeshManagerApi sees both directions of one flow.
     */
    public void onDataSent(int mtu, final byte[] pdu) {
        Log.d(TAG, "onDataSent：" + Arrays.toString(pdu));
        if (CmdRx.equals("pair") || CmdRx.equals("config"))
            mMeshManagerApi.handleWriteCallbacks(mtu, pdu);
    }


    /**
     * Turns on local notification first and writes descriptors only if that succeeds. Every
     * non-null descriptor gets the notify value when the characteristic supports notify, otherwise
     * the indicate value. A characteristic with neither property gets no write.
     */
    public void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        boolean success = gatt.setCharacteristicNotification(characteristic, true);
        if (success) {
            for (BluetoothGattDescriptor dp : characteristic.getDescriptors()) {
                if (dp != null) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        Log.d("MeshManagerApi", "enableNotification1:" + characteristic.getUuid());
                        dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(dp);
                    } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                        Log.d("MeshManagerApi", "enableNotification2:" + characteristic.getUuid());
                        dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        gatt.writeDescriptor(dp);
                    }
                }
            }
        }
    }

    /**
     * Returns false without touching state when no pair or config flow is active, and true
     * otherwise. On connect it records the link, resolves the mesh characteristics and schedules
     * the first mesh step. On disconnect it either reconnects (cmdMode 1) or resets to idle.
     */
    public boolean bleConnectStatus(boolean status, final BluetoothGatt gatt) {
        Log.d(TAG, "BleConnectStatus：" + status);
        if (status) {
            // The status message is pushed to the Browser on every call, before the flow check, so
            // the UI updates even when no flow is running.
            Browser.Set("AppMeshMessage", "{\"message\":\"设备已连接\"}");
        } else {
            Browser.Set("AppMeshMessage", "{\"message\":\"设备连接中\"}");
        }
        if (!CmdRx.equals("pair") && !CmdRx.equals("config")) {
            return false;
        }

        if (status) {
            mGatt = gatt;
            mIsDeviceReady = true;

            int size = gatt.getServices().size();
            Log.d(TAG, "size：" + size);
            for (int i = 0; i < size; i++) {
                Log.d(TAG, "Services Uuid:" + gatt.getServices().get(i).getUuid().toString());
            }

            // Both sleeps block the calling thread for about one second in total. A new link
            // starts at the default MTU until the device answers the request.
            try {
                Thread.sleep(500);
                mtu = MTU_SIZE_DEFAULT;
                // The requested MTU is not applied here; mtu changes only when the device's answer
                // is reported back through the field.
                gatt.requestMtu(514);
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Finding the provisioning service marks the link as unprovisioned, so sendPdu writes
            // to the provisioning Data In characteristic.
            BluetoothGattService mMeshProvisioningService = mGatt.getService(MESH_PROVISIONING_UUID);
            if (mMeshProvisioningService != null) {
                Log.d(TAG, "MESH_PROVISIONING_UUID:" + mMeshProvisioningService.getUuid().toString());
                int size2 = mMeshProvisioningService.getCharacteristics().size();
                for (int i = 0; i < size2; i++) {
                    Log.d(TAG, mMeshProvisioningService.getCharacteristics().get(i).getUuid().toString());
                }

                mMeshProvisioningDataInCharacteristic = mMeshProvisioningService.getCharacteristic(MESH_PROVISIONING_DATA_IN);
                if (mMeshProvisioningDataInCharacteristic != null) {
                    Log.d(TAG, "MESH_PROVISIONING_DATA_IN:" + mMeshProvisioningDataInCharacteristic.getUuid().toString());
                }

                mMeshProvisioningDataOutCharacteristic = mMeshProvisioningService.getCharacteristic(MESH_PROVISIONING_DATA_OUT);
                if (mMeshProvisioningDataOutCharacteristic != null) {
                    Log.d(TAG, "mMeshProvisioningDataOutCharacteristic:" + mMeshProvisioningDataOutCharacteristic.getUuid().toString());
                    enableNotification(gatt, mMeshProvisioningDataOutCharacteristic);
                }

                isProvisioningComplete = false;
            }


            // Checked after the provisioning service, so a device exposing both ends with
            // isProvisioningComplete true and proxy writes.
            BluetoothGattService mMeshProxyService = gatt.getService(MESH_PROXY_UUID);
            if (mMeshProxyService != null) {
                Log.d(TAG, "MESH_PROXY_UUID:" + mMeshProxyService.getUuid().toString());
                int size3 = mMeshProxyService.getCharacteristics().size();
                for (int i = 0; i < size3; i++) {
                    Log.d(TAG, mMeshProxyService.getCharacteristics().get(i).getUuid().toString());
                }

                mMeshProxyDataInCharacteristic = mMeshProxyService.getCharacteristic(MESH_PROXY_DATA_IN);
                if (mMeshProxyDataInCharacteristic != null) {
                    Log.d(TAG, "MESH_PROXY_DATA_IN:" + mMeshProxyDataInCharacteristic.getUuid().toString());
                }

                mMeshProxyDataOutCharacteristic = mMeshProxyService.getCharacteristic(MESH_PROXY_DATA_OUT);
                if (mMeshProxyDataOutCharacteristic != null) {
                    Log.d(TAG, "mMeshProxyDataOutCharacteristic:" + mMeshProxyDataOutCharacteristic.getUuid().toString());
                    enableNotification(gatt, mMeshProxyDataOutCharacteristic);
                }

                isProvisioningComplete = true;
            }

            // Runs on a new Timer thread two seconds after the connect, which leaves time for the
            // descriptor writes above. In pair mode it starts identification of the device named
            // by PairUuid. In config mode it sets mSetupProvisionedNode and asks the node for its
            // composition data, which starts the reply chain in onMeshMessageReceived.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (CmdRx.equals("pair")) {
                        UUID deviceUuid = UUID.fromString(PairUuid);
                        mMeshManagerApi.identifyNode(deviceUuid);
                    } else if (CmdRx.equals("config")) {
                        if (isProvisioningComplete) {
                            Log.d(TAG, "createMeshPdu");
                            mSetupProvisionedNode = true;
                            // The node stored by onProvisioningCompleted or by a later
                            // acknowledgement or message callback; its unicast address is the
                            // destination of the request.
                            final ProvisionedMeshNode node = mProvisionedMeshNode;
                            final ConfigCompositionDataGet configCompositionDataGet = new ConfigCompositionDataGet();
                            Log.d(TAG, "getUnicastAddress:" + node.getUnicastAddress());
                            mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configCompositionDataGet);
                        }
                    }
                }
            }, 2000);
        } else {
            // During pair and config cmdMode is 1, so an unexpected drop reconnects to the same
            // address and keeps CmdRx and the readiness flags as they are.
            if (cmdMode == 1) {
                MainActivity.mBluetoothManage.connect2(address);
                return true;
            }
            // Only reached when cmdMode is 0, for example after onProvisioningCompleted sets it to
            // 0 before its own disconnect.
            mSetupProvisionedNode = false;
            mIsDeviceReady = false;
            CmdRx = "";
        }
        return true;
    }

    /**
     * Used for both provisioning and mesh PDUs. The target characteristic follows
     * isProvisioningComplete as set by the last connect, and the write goes to the gatt stored in
     * mGatt.
     */
    public void sendPdu(byte[] pdu) {
        Log.d(TAG, "mIsDeviceReady:" + mIsDeviceReady);
        if (!mIsDeviceReady) return;
        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        if (isProvisioningComplete) {
            bluetoothGattCharacteristic = mMeshProxyDataInCharacteristic;
        } else {
            bluetoothGattCharacteristic = mMeshProvisioningDataInCharacteristic;
        }
        bluetoothGattCharacteristic.setValue(pdu);
        mGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Throws JSONException if "cmd" or, for pair, "MeshNetwork", "address" or "uuid" is missing.
     * CmdRx takes any value given, even one that matches no branch, which leaves the other fields
     * as they were.
     */
    public void cmd(JSONObject obj) throws JSONException {
        String cmd = obj.getString("cmd");
        Log.d(TAG, "cmd：" + cmd);
        CmdRx = cmd;

        if (cmd.equals("get_info")) {
            // The created network reaches the Browser through loadNetwork, which exports it under
            // AppBluemeshAdd while CmdRx is "get_info".
            mMeshManagerApi.createMeshNetwork();
        } else if (cmd.equals("pair")) {
            // Set before the import so that any link drop during pairing reconnects.
            cmdMode = 1;
            String meshNetworkJson = obj.getString("MeshNetwork");        //配网信息json
            Log.d(TAG, "MeshNetwork：" + meshNetworkJson.length());
            address = obj.getString("address");
            PairUuid = obj.getString("uuid");
            Log.d(TAG, "PairUuid：" + PairUuid);

            // The connect happens in onNetworkImported, so the link opens only after this import
            // succeeds. A failed import reports code 10000 in onNetworkImportFailed.
            mMeshManagerApi.importMeshNetworkJson(meshNetworkJson);
            Browser.Set("AppMeshMessage", "{\"message\":\"正在配对设备\"}");
        } else if (cmd.equals("stop")) {
            // Resets every flow field to idle before disconnecting, so the resulting disconnect
            // callback does not reconnect.
            mSetupProvisionedNode = false;
            mIsDeviceReady = false;
            CmdRx = "";
            cmdMode = 0;
            MainActivity.mBluetoothManage.disconnect();
            MainActivity.mBluetoothManage.StopScan();
        }
    }

    /**
     * Shared by the loaded, updated and imported callbacks. A network with no selected provisioner
     * gets its first listed provisioner marked and selected. The export then goes to the Browser
     * under AppBluemeshAdd for get_info, or AppBluemeshSave during pair or config, and is skipped
     * when idle.
     */
    void loadNetwork(final MeshNetwork meshNetwork){
        mMeshNetwork = meshNetwork;

        if (mMeshNetwork != null && !mMeshNetwork.isProvisionerSelected()) {
            Provisioner provisioner = meshNetwork.getProvisioners().get(0);
            provisioner.setLastSelected(true);
            mMeshNetwork.selectProvisioner(provisioner);
        }

        if(CmdRx.equals("get_info")){
            Log.d(TAG, "AppBluemeshAdd");
            Browser.Set("AppBluemeshAdd", mMeshManagerApi.exportMeshNetwork());
        }else if(CmdRx.equals("pair") || CmdRx.equals("config")){
            Log.d(TAG, "AppBluemeshSave:" + mMeshManagerApi.getMeshNetwork().getNodes().size());
            Browser.Set("AppBluemeshSave", mMeshManagerApi.exportMeshNetwork());
        }
    }

    /**
     * Called by MeshManagerApi after loadMeshNetwork in the constructor; the key counts are only
     * logged.
     */
    @Override
    public void onNetworkLoaded(final MeshNetwork meshNetwork) {
        Log.d(TAG, "onNetworkLoaded");
        Log.d(TAG, String.valueOf(meshNetwork.getAppKeys().size()));
        Log.d(TAG, String.valueOf(meshNetwork.getNetKeys().size()));
        loadNetwork(meshNetwork);
    }

    /**
     * Each network update during a flow is exported again through loadNetwork, so the Browser
     * holds the latest state.
     */
    @Override
    public void onNetworkUpdated(final MeshNetwork meshNetwork) {
        Log.d(TAG, "onNetworkUpdated");
        loadNetwork(meshNetwork);
    }

    @Override
    public void onNetworkLoadFailed(final String error) {
        Log.d(TAG, "onNetworkLoadFailed");
    }

    /**
     * The imported network replaces mMeshNetwork first, so provisioning after the connect uses the
     * imported keys and provisioner.
     */
    @Override
    public void onNetworkImported(final MeshNetwork meshNetwork) {
        Log.d(TAG, "onNetworkImported");
        Log.d(TAG, String.valueOf(meshNetwork.getAppKeys().size()));
        Log.d(TAG, String.valueOf(meshNetwork.getNetKeys().size()));

        loadNetwork(meshNetwork);

        if (CmdRx.equals("pair")) {
            Log.d(TAG, "PairUuid:" + PairUuid);
            Log.d(TAG, String.valueOf(meshNetwork.getProvisioners().size()));
            Log.d(TAG, String.valueOf(meshNetwork.isProvisionerSelected()));
            // Connecting here, not in cmd, means a pair request opens the link only after its
            // network is in place.
            MainActivity.mBluetoothManage.connect2(address);
        }
    }

    @Override
    public void onNetworkImportFailed(final String error) {
        Log.d(TAG, "onNetworkImportFailed:" + error);
        Browser.Set("AppBluemesh", "{\"cmd\":\"pair\",\"code\":10000, \"msg\":" + JSONObject.quote(error) + "}");
        CmdRx = "";
        cmdMode = 0;
    }

    @Override
    public void sendProvisioningPdu(final UnprovisionedMeshNode meshNode, final byte[] pdu) {
        Log.d(TAG, "sendProvisioningPdu:" + Arrays.toString(pdu));
        sendPdu(pdu);
    }

    @Override
    public void onMeshPduCreated(final byte[] pdu) {
        Log.d(TAG, "onMeshPduCreated:" + Arrays.toString(pdu));
        sendPdu(pdu);
    }

    @Override
    public int getMtu() {
        Log.d(TAG, "getMtu");
        // The largest PDU a write on the link can carry: the MTU less the 3-byte ATT header.
        return mtu - 3;
    }

    @Override
    public void onProvisioningStateChanged(final UnprovisionedMeshNode meshNode, final ProvisioningState.States state, final byte[] data) {
        Log.d(TAG, "onProvisioningStateChanged");
        Log.d(TAG, String.valueOf(state.getState()));
        Log.d(TAG, Arrays.toString(data));
        Log.d(TAG, "UnicastAddress:" + meshNode.getUnicastAddress());
        mUnprovisionedMeshNode = meshNode;
        if (state == ProvisioningState.States.PROVISIONING_INVITE) {
            Log.d(TAG, "getNodeName:" + mUnprovisionedMeshNode.getNodeName());
            Browser.Set("AppMeshMessage", "{\"message\":\"配置信息1\"}");
        } else if (state == ProvisioningState.States.PROVISIONING_CAPABILITIES) {
            ProvisioningCapabilities capabilities = mUnprovisionedMeshNode.getProvisioningCapabilities();
            Log.d(TAG, "getNumberOfElements:" + capabilities.getNumberOfElements());
            Browser.Set("AppMeshMessage", "{\"message\":\"配置信息2\"}");
            // After 3.5 seconds on a Timer thread, reserves the next free unicast address that
            // fits the node's element count in the selected provisioner's range, sets TTL 127 on
            // the network and the node, and starts provisioning.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ProvisioningCapabilities capabilities = meshNode.getProvisioningCapabilities();
                    // Without capabilities or a network the address step is skipped, and
                    // provisioning still starts with whatever address the node already has.
                    if (capabilities != null && mMeshNetwork != null) {
                        final byte elementCount = capabilities.getNumberOfElements();
                        final Provisioner provisioner = mMeshNetwork.getSelectedProvisioner();
                        final int unicastAddress = mMeshNetwork.nextAvailableUnicastAddress(elementCount, provisioner);
                        mMeshNetwork.setGlobalTtl(127);
                        mMeshNetwork.assignUnicastAddress(unicastAddress);
                    }

                    mUnprovisionedMeshNode.setTtl(127);
                    mMeshManagerApi.startProvisioning(mUnprovisionedMeshNode);
                    Log.d(TAG, "UnicastAddress:" + mUnprovisionedMeshNode.getUnicastAddress());
                }
            }, 3500);
        } else if (state == ProvisioningState.States.PROVISIONING_AUTHENTICATION_OUTPUT_OOB_WAITING){

        }

    }

    @Override
    public void onProvisioningFailed(UnprovisionedMeshNode unprovisionedMeshNode, ProvisioningState.States state, byte[] bytes) {
        Log.d(TAG, "onProvisioningFailed");
    }

    @Override
    public void onProvisioningCompleted(final ProvisionedMeshNode meshNode, final ProvisioningState.States state, final byte[] data) {
        Log.d(TAG, "onProvisioningCompleted");
        mProvisionedMeshNode = meshNode;
        Log.d(TAG, "meshNode:" + meshNode.getUnicastAddress());
        Log.d(TAG, "state:" + state);
        if(state == ProvisioningState.States.PROVISIONING_COMPLETE){
            Log.d(TAG, "disconnect");
            // Cleared before the disconnect so bleConnectStatus does not reconnect right away and
            // instead resets mIsDeviceReady and CmdRx.
            cmdMode = 0;
            MainActivity.mBluetoothManage.disconnect();

            // Three seconds later the task switches CmdRx to config and sets cmdMode back to 1
            // before reconnecting, so the new connect takes the config branch and finds the proxy
            // service.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    CmdRx = "config";
                    Log.d(TAG, "reconnect...");
                    cmdMode = 1;
                    MainActivity.mBluetoothManage.connect2(address);
                }
            }, 3000);
        } else if (state == ProvisioningState.States.PROVISIONING_FAILED) {
            Browser.Set("AppBluemesh", "{\"cmd\":\"pair\",\"code\":10000, \"msg\":\"" + state +"\"}");
            mSetupProvisionedNode = false;
            mIsDeviceReady = false;
            CmdRx = "";
            cmdMode = 0;
        }
    }

    @Override
    public void onTransactionFailed(final int dst, final boolean hasIncompleteTimerExpired) {
        Log.d(TAG, "onTransactionFailed");
    }

    @Override
    public void onUnknownPduReceived(final int src, final byte[] accessPayload) {
        Log.d(TAG, "onUnknownPduReceived");
    }

    @Override
    public void onBlockAcknowledgementProcessed(final int dst, final ControlMessage message) {
        Log.d(TAG, "onBlockAcknowledgementProcessed");
        final ProvisionedMeshNode node = mMeshNetwork.getNode(dst);
        if (node != null) {
            mProvisionedMeshNode = node;
        }
    }

    @Override
    public void onBlockAcknowledgementReceived(final int src, final ControlMessage message) {
        Log.d(TAG, "onBlockAcknowledgementReceived");
        final ProvisionedMeshNode
                node = mMeshNetwork.getNode(src);
        if (node != null) {
            mProvisionedMeshNode = node;
        }
    }

    @Override
    public void onMeshMessageProcessed(final int dst, final MeshMessage meshMessage) {
        Log.d(TAG, "onMeshMessageProcessed:" + meshMessage.getSrc());
        final ProvisionedMeshNode node = mMeshNetwork.getNode(dst);
        if (node != null) {
            mProvisionedMeshNode = node;
            if (meshMessage instanceof ConfigCompositionDataGet) {

            } else if (meshMessage instanceof ConfigDefaultTtlGet) {

            } else if (meshMessage instanceof ConfigAppKeyAdd) {

            } else if (meshMessage instanceof ConfigNetworkTransmitSet) {

            }
        }
    }

    @Override
    public void onMeshMessageReceived(final int src, final MeshMessage meshMessage) {
        Log.d(TAG, "onMeshMessageReceived:" + src);
        Log.d(TAG, "getOpCode:" + meshMessage.getOpCode());
        final ProvisionedMeshNode node = mMeshNetwork.getNode(src);
        if (node != null) {
            Log.d(TAG, "node...");
            if (meshMessage.getOpCode() == 3) {

            } else if (meshMessage.getOpCode() == 2) {
                // next setup step: read the default TTL
                if (mSetupProvisionedNode) {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.d(TAG, "configDefaultTtlGet...");
                            final ConfigDefaultTtlGet configDefaultTtlGet = new ConfigDefaultTtlGet();
                            // The request carries a message TTL of 127, the same value set on the
                            // network and node during provisioning.
                            configDefaultTtlGet.setMessageTtl(127);
                            mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configDefaultTtlGet);
                        }
                    }, 500);
                }

            } else if (meshMessage.getOpCode() == 32782) {
                // next setup step: set the network transmit
                if (mSetupProvisionedNode) {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            final ConfigNetworkTransmitSet configNetworkTransmitSet = new ConfigNetworkTransmitSet(2, 1);
                            mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configNetworkTransmitSet);
                        }
                    }, 1000);
                }
            } else if (meshMessage.getOpCode() == 32805) {
                // next setup step: add the application key
                if (mSetupProvisionedNode) {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Sends the network's first net key and its app key at index 0 to the
                            // node that sent the reply.
                            final ConfigAppKeyAdd configAppKeyAdd = new ConfigAppKeyAdd(mMeshNetwork.getNetKeys().get(0), mMeshNetwork.getAppKey(0));
                            mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configAppKeyAdd);
                        }
                    }, 1000);
                }
            } else if (meshMessage.getOpCode() == 32771) {
                // A message with this opcode is treated as a ConfigAppKeyStatus, and its success
                // flag decides the final report.
                ConfigAppKeyStatus appKeyStatus = (ConfigAppKeyStatus) meshMessage;
                if (mSetupProvisionedNode) {
                    // The flag is cleared before the result is checked. A failed status ends the
                    // chain with code 10000 and returns the flow state to idle.
                    mSetupProvisionedNode = false;
                    if (appKeyStatus.isSuccessful()) {
                        // The address is written as a decimal string; a node at unicast address 5
                        // gives "mesh_addr":"5". The fields that follow return the flow to idle,
                        // so later notifications are dropped.
                        Browser.Set("AppBluemesh", "{\"cmd\":\"pair\",\"code\":0, \"mesh_addr\":\"" + node.getUnicastAddress() +"\"}");
                        mSetupProvisionedNode = false;
                        mIsDeviceReady = false;
                        CmdRx = "";
                        cmdMode = 0;
                        Log.d(TAG, "11111111111111111111111111111111111111111222:" + mMeshManagerApi.getMeshNetwork().getNodes().size());
                    } else {
                        Browser.Set("AppBluemesh", "{\"cmd\":\"pair\",\"code\":10000, \"msg\":\"ConfigAppKeyStatus\"}");
                        mIsDeviceReady = false;
                        CmdRx = "";
                        cmdMode = 0;
                    }
                }
            }
        }
    }

    @Override
    public void onMessageDecryptionFailed(final String meshLayer, final String errorMessage) {
        Log.d(TAG, "onMessageDecryptionFailed");
    }

}
