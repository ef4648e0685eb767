package com.telvevel.moble;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The devices the scanner has heard, by MAC address, in the order first heard. The scanner adds
 * while enumerateDevices copies on another thread, so every access is synchronized.
 */
public class DeviceCollection {
    /** getDevices kinds: unconfigured mesh devices, configured nodes, other devices. */
    static final int UNCONFIGURED = 1, CONFIGURED = 2, OTHER = 4;

    private final Map<String, Device> mDevices = new LinkedHashMap<>();

    public synchronized Device getDevice(String address) {
        return mDevices.get(address);
    }

    synchronized void addDevice(Device device) {
        mDevices.put(device.getAddress(), device);
    }

    synchronized void removeDevice(String address) {
        mDevices.remove(address);
    }

    synchronized void clearDevices() {
        mDevices.clear();
    }

    synchronized DeviceCollection copy() {
        DeviceCollection copy = new DeviceCollection();
        copy.mDevices.putAll(mDevices);
        return copy;
    }

    /**
     * The devices of the kinds set in kinds (UNCONFIGURED | CONFIGURED | OTHER), sorted by order
     * or, when it is null, in the order first heard.
     */
    public synchronized ArrayList<Device> getDevices(int kinds, Comparator<Device> order) {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device : mDevices.values()) {
            int kind = !device.isMesh() ? OTHER : device.isConfigured() ? CONFIGURED : UNCONFIGURED;
            if ((kinds & kind) != 0) devices.add(device);
        }
        if (order != null) devices.sort(order);
        return devices;
    }
}
