package com.mellalix.hxscooter.beans;

import android.bluetooth.BluetoothDevice;

/**
 * A device in the scan list. Two entries are equal when they have the same address, so the list
 * holds each device once.
 */
public class BleDevice {
    private BluetoothDevice device;
    private int rssi;
    private int type;

    public BleDevice(BluetoothDevice device, int rssi, int type) {
        this.device = device;
        this.rssi = rssi;
        this.type = type;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BleDevice && device.getAddress().equals(((BleDevice) o).device.getAddress());
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }
}
