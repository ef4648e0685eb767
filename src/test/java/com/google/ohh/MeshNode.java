package com.google.ohh;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plays a mesh node: unprovisioned it offers PB-GATT (0x1827) and answers Invite with its capabilities (one element)
 * and the provisioning data with Complete (or Failed when refuse is set); provisioned it offers the proxy service
 * (0x1828) and answers the plain configuration messages with their statuses. held keeps its answers until release().
 */
public class MeshNode extends BleDevice {
    static final String BASE = "-0000-1000-8000-00805f9b34fb";
    boolean provisioned, refuse, hold;
    final List<Runnable> held = Collections.synchronizedList(new ArrayList<>());
    int address;

    MeshNode(String address) {
        super(address, "");
    }

    @Override
    List<BluetoothGattService> services() {
        return Collections.singletonList(provisioned ? service("00001828" + BASE, "00002ade" + BASE, "00002add" + BASE)
                : service("00001827" + BASE, "00002adc" + BASE, "00002adb" + BASE));
    }

    @Override
    byte[] answer(BluetoothGattCharacteristic written, byte[] v) {
        byte[] answer = v[0] == 3 ? provisioning(v) : v[0] == 0 ? configuration(v) : null;
        if (answer == null || !hold) return answer;
        held.add(() -> notifyApp(written.getService(), answer));
        return null;
    }

    void release() {
        for (Runnable answer : held) answer.run();
    }

    private byte[] provisioning(byte[] v) {
        if (v[1] == 0x00) return new byte[]{3, 0x01, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
        if (v[1] != 0x07) return null;
        if (refuse) return new byte[]{3, 0x09, 0x02};
        address = (v[25] & 0xFF) << 8 | v[26] & 0xFF;
        provisioned = true;
        return new byte[]{3, 0x08};
    }

    private byte[] configuration(byte[] v) {
        int opCode = (v[6] & 0xFF) < 0x80 ? v[6] & 0xFF : (v[6] & 0xFF) << 8 | v[7] & 0xFF;
        byte[] status;
        if (opCode == 0x8008) status = new byte[]{0x02, 0, 0x59, 0, 0, 0};
        else if (opCode == 0x800C) status = new byte[]{(byte) 0x80, 0x0E, 5};
        else if (opCode == 0x8024) status = new byte[]{(byte) 0x80, 0x25, v[8]};
        else if (opCode == 0x00) status = new byte[]{(byte) 0x80, 0x03, 0, v[7], v[8], v[9]};
        else return null;
        byte[] pdu = Arrays.copyOf(new byte[]{0, 5, (byte) (address >> 8), (byte) address, v[2], v[3]}, 6 + status.length);
        System.arraycopy(status, 0, pdu, 6, status.length);
        return pdu;
    }
}
