/*
 * Callback interface an application implements to receive events from this package. These cover
 * device discovery and RSSI, proxy connection and dongle state, command results, buffer load,
 * errors, local and remote data transfers, and heartbeats. It also defines the byte status codes 0
 * to 6, the same type as the status argument of onResponse.
 */
package com.telvevel.moble;

import com.telvevel.moble.ApplicationParameters.Address;
import com.telvevel.moble.ApplicationParameters.Features;
import com.telvevel.moble.ApplicationParameters.TTL;

public interface MotorolaApplicationCallback {
    /**
     * Status codes: 0 is success, 1 to 5 name the failing part (command, address, value, device,
     * timeout), and 6 marks a GATT send.
     */
    byte STATUS_SUCCESS = 0;
    byte STATUS_FAIL_COMMAND = 1;
    byte STATUS_FAIL_ADDRESS = 2;
    byte STATUS_FAIL_VALUE = 3;
    byte STATUS_FAIL_DEVICE = 4;
    byte STATUS_FAIL_TIMEOUT = 5;
    byte STATUS_GATT_SENT = 6;

    void onDeviceAppeared(String DeviceAddress);
    void onDeviceRssiChanged(String DeviceAddress, int Rssi);
    void onProxyConnectionEvent(boolean status, String error);
    void onDongleStateChanged(boolean opened);
    // return the model and its corresponding controller.
    void modelCallback(Address model, Address controller);

    // Called when success or failure of the just packet sent by the dongle
    void onResponse(mobleAddress peer, Object tag, byte status, byte[] parameters);

    /**
     * Reports whether the device is in range, along with whether the proxy dongle is connected.
     */
    void inRange(boolean inRange, boolean isProxyDongleConnected);

    void onBufferLoadChanged(int bufferLoad);
    void onError(String error);
    /**
     * Data is described by an index and a byte length alongside the byte array; context is passed
     * through untyped.
     */
    void onWriteLocalData(mobleAddress source, mobleAddress dest, Object context, short index, byte len, byte[] data);
    void onUpdateRemoteData(mobleAddress source, Object context, short index, byte len, byte[] data);
    void onHeartBeatRecievedCallback(Address model, TTL ttl, Features features);
}
