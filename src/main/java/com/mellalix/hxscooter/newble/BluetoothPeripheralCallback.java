package com.mellalix.hxscooter.newble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Callbacks of one connected peripheral. Every callback has an empty default body, so a subclass
 * overrides only the events it needs. All of them arrive on the central's Handler thread.
 */
public abstract class BluetoothPeripheralCallback {

    /**
     * Services have been discovered, the peripheral is ready for reads, writes and notifications
     * @param peripheral BluetoothPeripheral
     */
    public void onServicesDiscovered(BluetoothPeripheral peripheral) {}

    /**
     * The notification or indication state of a characteristic has been changed
     * @param peripheral BluetoothPeripheral
     * @param characteristic the characteristic
     * @param status GATT status of the descriptor write
     */
    public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {}

    /**
     * A write has completed
     * @param peripheral BluetoothPeripheral
     * @param value the bytes that were written
     * @param characteristic the characteristic written to
     * @param status GATT status of the write
     */
    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {}

    /**
     * A read has completed or a notification/indication has arrived
     * @param peripheral BluetoothPeripheral
     * @param value the value read or notified
     * @param characteristic the characteristic
     * @param status GATT status (GATT_SUCCESS for notifications)
     */
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {}
}
