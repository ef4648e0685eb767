/*
 * Turns Bluetooth system broadcasts into log lines and, when the link is lost, into one status
 * command for the page.
 */
package com.google.ohh.component;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by BluetoothManage.Init: logs the adapter's state and ACL links, and tells the page
 * when the link is lost (adapter off or ACL disconnected).
 */
public class BluetoothMonitorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra reads as ERROR, which is only logged; of all the states, only
            // STATE_OFF reaches the page.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            LogManage.Print("Bluetooth state:" + state);
            if (state == BluetoothAdapter.STATE_OFF) {
                // The JSON goes as one quoted string argument, so AppBluetoothCmd receives text
                // that it has to parse itself.
                Browser.Set("AppBluetoothCmd", "{\"cmd\":\"status\",\"connect\":false}");
            }
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A broadcast without a device logs an empty address.
            LogManage.Print("Bluetooth connected:" + (device != null ? device.getAddress() : ""));
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            LogManage.Print("Bluetooth disconnected:" + (device != null ? device.getAddress() : ""));
            Browser.Set("AppBluetoothCmd", "{\"cmd\":\"status\",\"connect\":false}");
        }
    }
}
