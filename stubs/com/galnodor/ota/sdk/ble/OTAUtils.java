package com.galnodor.ota.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.galnodor.ota.sdk.OTASDKUtils;

import java.util.UUID;

/**
 * Stand-in for the chip vendor's OTA SDK (not served by any registry): the BLE part. It connects
 * to one device, finds the OTA service, writes a start command, the image in 20-byte chunks and
 * an end command, each write waiting for its confirmation, and reports to an OTAUtilsCallBack.
 * All GATT events are handled on the main thread, so the callback is called there.
 *
 * Commands on the control characteristic: 0x01 + image length (4 bytes, little-endian) before the
 * data, 0x02 + 32-bit sum of the image bytes (4 bytes, little-endian) after it.
 */
public class OTAUtils {
    public static final String SERVICE_OTA_UUID = "5833ff01-9b8b-5191-6142-22a4536ef123";
    public static final String CHARACTERISTIC_OTA_WRITE_UUID = "5833ff02-9b8b-5191-6142-22a4536ef123";
    // The device's indication channel; this flow relies on write confirmations and does not subscribe.
    public static final String CHARACTERISTIC_OTA_INDICATE_UUID = "5833ff03-9b8b-5191-6142-22a4536ef123";
    public static final String CHARACTERISTIC_OTA_DATA_WRITE_UUID = "5833ff04-9b8b-5191-6142-22a4536ef123";

    private static final int CHUNK_SIZE = 20;
    private static final byte CMD_START = 0x01;
    private static final byte CMD_END = 0x02;

    private static final int STATE_CONNECTING = 0;
    private static final int STATE_DISCOVERING = 1;
    private static final int STATE_START_SENT = 2;
    private static final int STATE_SENDING = 3;
    private static final int STATE_END_SENT = 4;
    private static final int STATE_DONE = 5;

    private final Context context;
    private final OTAUtilsCallBack callBack;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private byte[] image;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    private int state = STATE_DONE;
    private int offset;
    private int chunkLength;

    public OTAUtils(Context context, OTAUtilsCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
    }

    /** Connects to mac and writes image to it. Must be called on the main thread. */
    public void startOTA(String mac, byte[] image) {
        if (state != STATE_DONE) {
            finish();
        }
        this.image = image;
        offset = 0;
        controlCharacteristic = null;
        dataCharacteristic = null;
        state = STATE_CONNECTING;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            gatt = adapter == null ? null : adapter.getRemoteDevice(mac).connectGatt(context, false, gattCallback);
        } catch (IllegalArgumentException | SecurityException e) {
            gatt = null;
        }
        if (gatt == null) {
            // Reported after the caller's updateFirware call has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (state == STATE_CONNECTING) {
                        state = STATE_DONE;
                        callBack.onConnectChange(false);
                    }
                }
            });
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleCharacteristicWrite(g, status);
                }
            });
        }
    };

    private void handleConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (g != gatt || state == STATE_DONE) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (state != STATE_CONNECTING) {
                return;
            }
            callBack.onConnectChange(true);
            state = STATE_DISCOVERING;
            if (!gatt.discoverServices()) {
                fail(OTASDKUtils.ERROR_SERVICE_NOT_FOUND);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // Lost or refused before the end command was confirmed.
            finish();
            callBack.onConnectChange(false);
        }
    }

    private void handleServicesDiscovered(BluetoothGatt g, int status) {
        if (g != gatt || state != STATE_DISCOVERING) {
            return;
        }
        BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS
                ? gatt.getService(UUID.fromString(SERVICE_OTA_UUID)) : null;
        if (service != null) {
            controlCharacteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_OTA_WRITE_UUID));
            dataCharacteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_OTA_DATA_WRITE_UUID));
        }
        if (controlCharacteristic == null || dataCharacteristic == null) {
            fail(OTASDKUtils.ERROR_SERVICE_NOT_FOUND);
            return;
        }
        state = STATE_START_SENT;
        write(controlCharacteristic, command(CMD_START, image.length));
    }

    private void handleCharacteristicWrite(BluetoothGatt g, int status) {
        if (g != gatt || state == STATE_DONE) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(OTASDKUtils.ERROR_WRITE);
            return;
        }
        switch (state) {
            case STATE_START_SENT:
                state = STATE_SENDING;
                writeNextChunk();
                break;
            case STATE_SENDING:
                offset += chunkLength;
                callBack.onProcess(offset * 100f / image.length);
                if (offset < image.length) {
                    writeNextChunk();
                } else {
                    long sum = 0;
                    for (byte b : image) {
                        sum += b & 0xFF;
                    }
                    state = STATE_END_SENT;
                    write(controlCharacteristic, command(CMD_END, sum));
                }
                break;
            case STATE_END_SENT:
                // Release the link before reporting, so the app can reconnect right away.
                finish();
                callBack.onOTAFinish();
                break;
            default:
                break;
        }
    }

    private void writeNextChunk() {
        chunkLength = Math.min(CHUNK_SIZE, image.length - offset);
        byte[] chunk = new byte[chunkLength];
        System.arraycopy(image, offset, chunk, 0, chunkLength);
        write(dataCharacteristic, chunk);
    }

    private void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        boolean started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = gatt.writeCharacteristic(characteristic, value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
        } else {
            characteristic.setValue(value);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            started = gatt.writeCharacteristic(characteristic);
        }
        if (!started) {
            fail(OTASDKUtils.ERROR_WRITE);
        }
    }

    private static byte[] command(byte code, long value) {
        return new byte[]{code, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    private void fail(int errorCode) {
        finish();
        callBack.onError(errorCode);
    }

    /** Ends the run: later GATT events are ignored and the connection is released. */
    private void finish() {
        state = STATE_DONE;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
