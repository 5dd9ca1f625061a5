/*
 * Declares the listener methods through which connection changes, scanned devices, integer error
 * codes, float progress and OTA completion are reported.
 */
package com.galnodor.ota.sdk.ble;

import android.bluetooth.BluetoothDevice;

public interface OTAUtilsCallBack {
    //连接改变
    void onConnectChange(boolean connect);
    //搜索到设备
    void onDeviceSearch(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);
    //OTA错误回调（code）
    void onError(int errorCode);
    //OTA进度
    void onProcess(float process);
    //OTA完成
    void onOTAFinish();
}
