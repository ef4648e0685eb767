// Stand-in for the vendor app's default application callback: every event is ignored; users
// override the ones they want.
package com.st.bluenrgmesh;

import com.telvevel.moble.ApplicationParameters;
import com.telvevel.moble.MotorolaApplicationCallback;
import com.telvevel.moble.mobleAddress;

public class defaultAppCallback implements MotorolaApplicationCallback {
    @Override
    public void onDeviceAppeared(String deviceAddress) {
    }

    @Override
    public void onDeviceRssiChanged(String deviceAddress, int rssi) {
    }

    @Override
    public void onProxyConnectionEvent(boolean status, String address) {
    }

    @Override
    public void onDongleStateChanged(boolean opened) {
    }

    @Override
    public void modelCallback(ApplicationParameters.Address model, ApplicationParameters.Address controller) {
    }

    @Override
    public void onResponse(mobleAddress peer, Object tag, byte status, byte[] data) {
    }

    @Override
    public void inRange(boolean oldStatus, boolean newStatus) {
    }

    @Override
    public void onBufferLoadChanged(int bufferLoad) {
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public void onWriteLocalData(mobleAddress source, mobleAddress destination, Object tag, short index, byte count, byte[] data) {
    }

    @Override
    public void onUpdateRemoteData(mobleAddress peer, Object tag, short index, byte count, byte[] data) {
    }

    @Override
    public void onHeartBeatRecievedCallback(ApplicationParameters.Address model, ApplicationParameters.TTL ttl,
                                            ApplicationParameters.Features features) {
    }
}
