package com.mellalix.hxscooter.newble;

import android.bluetooth.le.ScanResult;

/**
 * Every callback has an empty default body, so a subclass overrides only the events it needs.
 * Events it does not override are dropped without any error. The status arguments are passed
 * through unchanged.
 */
public abstract class BluetoothCentralCallback {

    /**
     * Peripheral has been discovered
     * @param peripheral BluetoothPeripheral
     * @param scanResult The scan record from the scan
     */
    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {}

    /**
     * Scan failed
     * @param errorCode error code
     */
    public void onScanFailed(int errorCode) {}

    /**
     * Peripheral has been connected
     * @param peripheral BluetoothPeripheral
     */
    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {}

    /**
     * When the connection attempt fails, control returns here
     * @param peripheral BluetoothPeripheral
     * @param status the cause of the failure
     */
    public void onConnectionFailed(BluetoothPeripheral peripheral, final int status) {}

    /**
     * Called after a disconnection. Control returns here
     * @param peripheral BluetoothPeripheral
     * @param status the cause of the disconnection
     */
    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, final int status) {}
}
