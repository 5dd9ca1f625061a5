package com.galnodor.ota.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galnodor.ota.sdk.ble.OTAUtils;
import com.galnodor.ota.sdk.ble.OTAUtilsCallBack;
import com.galnodor.ota.sdk.firware.UpdateFirewareCallBack;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in for the chip vendor's OTA SDK (not served by any registry): checks an Intel HEX file
 * and flashes its data bytes to a device over BLE through OTAUtils, turning the OTAUtilsCallBack
 * events into UpdateFirewareCallBack calls. All calls to the callback arrive on the main thread,
 * after updateFirware has returned.
 */
public class OTASDKUtils {
    /** The file could not be read or is not a valid Intel HEX file with data. */
    public static final int ERROR_FILE = 1;
    /** The connection could not be made. */
    public static final int ERROR_CONNECT = 2;
    /** The device has no OTA service, or it lacks the control or data characteristic. */
    public static final int ERROR_SERVICE_NOT_FOUND = 3;
    /** A write was refused or not confirmed with GATT_SUCCESS. */
    public static final int ERROR_WRITE = 4;
    /** The connection dropped before the end command was confirmed. */
    public static final int ERROR_DISCONNECTED = 5;

    private final UpdateFirewareCallBack callBack;
    private final OTAUtils otaUtils;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public OTASDKUtils(Context context, UpdateFirewareCallBack callBack) {
        this.callBack = callBack;
        this.otaUtils = new OTAUtils(context, bleCallBack);
    }

    /** Checks hexFilePath and, when it is valid, writes its data to the device at mac. */
    public void updateFirware(String mac, String hexFilePath) {
        byte[] image;
        try {
            image = readHex(hexFilePath);
        } catch (IOException | RuntimeException e) {
            image = null;
        }
        if (image == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onError(ERROR_FILE);
                }
            });
            return;
        }
        connected = false;
        otaUtils.startOTA(mac, image);
    }

    private final OTAUtilsCallBack bleCallBack = new OTAUtilsCallBack() {
        @Override
        public void onConnectChange(boolean connect) {
            if (connect) {
                connected = true;
            } else {
                // OTAUtils reports a lost link only while an upgrade is running.
                callBack.onError(connected ? ERROR_DISCONNECTED : ERROR_CONNECT);
            }
        }

        @Override
        public void onDeviceSearch(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // The upgrade addresses the device by its MAC, so scan results are not used.
        }

        @Override
        public void onError(int errorCode) {
            callBack.onError(errorCode);
        }

        @Override
        public void onProcess(float process) {
            callBack.onProcess(process);
        }

        @Override
        public void onOTAFinish() {
            callBack.onUpdateComplete();
        }
    };

    /**
     * Returns the data bytes of the HEX file's data records in file order, or null when a line is
     * malformed, a byte count or checksum is wrong, a record type is unknown, the last record is
     * not an EOF record, or there is no data.
     */
    private static byte[] readHex(String path) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean eof = false;
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (eof || line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0) {
                    return null;
                }
                byte[] record = new byte[(line.length() - 1) / 2];
                int sum = 0;
                for (int i = 0; i < record.length; i++) {
                    int hi = Character.digit(line.charAt(1 + 2 * i), 16);
                    int lo = Character.digit(line.charAt(2 + 2 * i), 16);
                    if (hi < 0 || lo < 0) {
                        return null;
                    }
                    record[i] = (byte) (hi << 4 | lo);
                    sum += hi << 4 | lo;
                }
                int count = record[0] & 0xFF;
                int type = record[3] & 0xFF;
                if (count != record.length - 5 || (sum & 0xFF) != 0) {
                    return null;
                }
                switch (type) {
                    case 0x00:
                        data.write(record, 4, count);
                        break;
                    case 0x01:
                        if (count != 0) {
                            return null;
                        }
                        eof = true;
                        break;
                    case 0x02:
                    case 0x04:
                        if (count != 2) {
                            return null;
                        }
                        break;
                    case 0x03:
                    case 0x05:
                        if (count != 4) {
                            return null;
                        }
                        break;
                    default:
                        return null;
                }
            }
        } finally {
            reader.close();
        }
        return eof && data.size() > 0 ? data.toByteArray() : null;
    }
}
