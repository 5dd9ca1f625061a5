/*
 * Connects the app to a BLE scooter through one BluetoothCentral and turns what the peripheral
 * reports into EventBus events. Scans, connects and disconnects go through the central, and their
 * results come back in bluetoothCentralCallback. A successful connection stores the peripheral in
 * mPeripheral, which every public read and write method then uses. After service discovery,
 * peripheralCallback reads device information, turns on notifications and may set the device
 * clock; every later read or notification ends in onCharacteristicUpdate, which decodes the bytes
 * by UUID and posts a tagged BleEvent. A disconnect the app did not request is retried after five
 * seconds, unless disconnect() has set mDisconnectRequested first.
 */
package com.mellalix.hxscooter.newble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import com.mellalix.hxscooter.beans.BleDevice;
import com.mellalix.hxscooter.beans.BleEvent;
import com.mellalix.hxscooter.beans.Connect;
import com.mellalix.hxscooter.app.StarpassApplication;
import com.hypertrack.hyperlog.HyperLog;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class BluetoothHandler {
    private final String TAG = BluetoothHandler.class.getSimpleName();

    private Context context;
    private BluetoothPeripheral mPeripheral;
    private BluetoothCentral central;
    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that first creates
     * the singleton. The delayed reconnect runs on it, and disconnect() clears it.
     */
    private Handler handler = new Handler();
    // Set by disconnect(): the link drop that follows is not reconnected.
    private boolean mDisconnectRequested;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile BluetoothHandler instance;

    /**
     * checkIsOTA parses these strings on each call to look up the OTA service and its data-write
     * characteristic.
     */
    private static final String SERVICE_OTA_UUID = "5833ff01-9b8b-5191-6142-22a4536ef123";
    private static final String CHARACTERISTIC_OTA_WRITE_UUID = "5833ff02-9b8b-5191-6142-22a4536ef123";
    private static final String CHARACTERISTIC_OTA_INDICATE_UUID = "5833ff03-9b8b-5191-6142-22a4536ef123";
    private static final String CHARACTERISTIC_OTA_DATA_WRITE_UUID = "5833ff04-9b8b-5191-6142-22a4536ef123";

    /**
     * Battery, state, temperature, speed and distance are subscribed to in onServicesDiscovered
     * and decoded in onCharacteristicUpdate. Lock code and name are only written by the methods
     * below.
     */
    private static final UUID SCOOTER_SERVICE_UUID = UUID.fromString("00006680-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_CHARACTERISTIC_UUID = UUID.fromString("00006681-0000-1000-8000-00805f9b34fb");
    private static final UUID STATE_CHARACTERISTIC_UUID = UUID.fromString("00006682-0000-1000-8000-00805f9b34fb");
    private static final UUID TEMP_CHARACTERISTIC_UUID = UUID.fromString("00006683-0000-1000-8000-00805f9b34fb");
    private static final UUID SPEED_CHARACTERISTIC_UUID = UUID.fromString("00006684-0000-1000-8000-00805f9b34fb");
    private static final UUID CRUISE_CHARACTERISTIC_UUID = UUID.fromString("00006685-0000-1000-8000-00805f9b34fb");
    private static final UUID LED_CHARACTERISTIC_UUID = UUID.fromString("00006686-0000-1000-8000-00805f9b34fb");
    private static final UUID LOCKCODE_CHARACTERISTIC_UUID = UUID.fromString("00006687-0000-1000-8000-00805f9b34fb");
    private static final UUID DISTANCE_CHARACTERISTIC_UUID = UUID.fromString("00006688-0000-1000-8000-00805f9b34fb");
    private static final UUID NAME_CHARACTERISTIC_UUID = UUID.fromString("00006689-0000-1000-8000-00805f9b34fb");

    /**
     * Standard 16-bit Bluetooth SIG identifiers expanded onto the base UUID. Incoming
     * characteristics are matched against these with equals, which compares the numeric value, so
     * hex case in the strings does not matter.
     */
    private static final UUID DIS_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    private static final UUID MODEL_NUMBER_CHARACTERISTIC_UUID = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_NUMBER_CHARACTERISTIC_UUID = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    private static final UUID FIRMWARE_REV_CHARACTERISTIC_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    private static final UUID HARDWARE_REV_CHARACTERISTIC_UUID = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    private static final UUID SOFTWARE_REV_CHARACTERISTIC_UUID = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    private static final UUID MANUFACTURER_NAME_CHARACTERISTIC_UUID = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    private static final UUID CTS_SERVICE_UUID = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    private static final UUID CURRENT_TIME_CHARACTERISTIC_UUID = UUID.fromString("00002A2B-0000-1000-8000-00805f9b34fb");
    private static final UUID BTS_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * Both connect paths pass this same instance to the central, so every GATT result from the
     * connected scooter lands here.
     */
    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {

        // Runs once the peripheral's services are known and only issues requests; their outcomes
        // return through the other callbacks in this object. Each block is guarded by getService,
        // so a device that lacks a service just skips that block.
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            HyperLog.i(TAG, "discovered services");

            // Read manufacturer, model number and firmware revision from the Device Information Service
            if (peripheral.getService(DIS_SERVICE_UUID) != null) {
                // Only these three information values are read. Their replies become the
                // GET_MANUFACTURE, GET_MODEL and GET_VERSION events.
                peripheral.readCharacteristic(peripheral.getCharacteristic(DIS_SERVICE_UUID, MANUFACTURER_NAME_CHARACTERISTIC_UUID));
                peripheral.readCharacteristic(peripheral.getCharacteristic(DIS_SERVICE_UUID, MODEL_NUMBER_CHARACTERISTIC_UUID));
                peripheral.readCharacteristic(peripheral.getCharacteristic(DIS_SERVICE_UUID, FIRMWARE_REV_CHARACTERISTIC_UUID));
            }

            // Scooter service
            if (peripheral.getService(SCOOTER_SERVICE_UUID) != null) {
                // Only these five scooter characteristics push updates; cruise, LED, lock code and
                // name get no subscription.
                peripheral.setNotify(peripheral.getCharacteristic(SCOOTER_SERVICE_UUID, BATTERY_CHARACTERISTIC_UUID), true);
                peripheral.setNotify(peripheral.getCharacteristic(SCOOTER_SERVICE_UUID, STATE_CHARACTERISTIC_UUID), true);
                peripheral.setNotify(peripheral.getCharacteristic(SCOOTER_SERVICE_UUID, TEMP_CHARACTERISTIC_UUID), true);
                peripheral.setNotify(peripheral.getCharacteristic(SCOOTER_SERVICE_UUID, SPEED_CHARACTERISTIC_UUID), true);
                peripheral.setNotify(peripheral.getCharacteristic(SCOOTER_SERVICE_UUID, DISTANCE_CHARACTERISTIC_UUID), true);
            }

            // CTS service
            if (peripheral.getService(CTS_SERVICE_UUID) != null) {
                final BluetoothGattCharacteristic characteristic = peripheral.getCharacteristic(CTS_SERVICE_UUID, CURRENT_TIME_CHARACTERISTIC_UUID);
                peripheral.setNotify(characteristic, true);
                // The bitwise test is nonzero only when the characteristic advertises the write
                // property. The time is written only then, and only when the device name lacks the
                // given substring.
                if (((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) && !peripheral.getName().contains("BLEsmart_")) {
                    BluetoothBytesParser parser = new BluetoothBytesParser();
                    // The parser encodes the phone's current local Calendar time into the byte
                    // value written below.
                    parser.setCurrentTime(Calendar.getInstance());
                    peripheral.writeCharacteristic(characteristic, parser.getValue(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
            }

            // Battery level service
            if (peripheral.getService(BTS_SERVICE_UUID) != null) {
                // Standard battery-level updates are only logged in onCharacteristicUpdate; no
                // event is posted for them.
                peripheral.setNotify(peripheral.getCharacteristic(BTS_SERVICE_UUID, BATTERY_LEVEL_CHARACTERISTIC_UUID), true);
            }
        }

        // Logs only. isNotifying reports the state after the change, so one success branch covers
        // both switching on and switching off.
        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (peripheral.isNotifying(characteristic)) {
                    HyperLog.i(TAG, String.format("SUCCESS: Notify set to 'on' for %s", characteristic.getUuid()));
                } else {
                    HyperLog.i(TAG, String.format("SUCCESS: Notify set to 'off' for %s", characteristic.getUuid()));
                }
            } else {
                HyperLog.e(TAG, String.format("ERROR: Changing notification state failed for %s", characteristic.getUuid()));
            }
        }

        // Logs only and posts no event, so callers of the write methods get no result on the bus
        // either way.
        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                HyperLog.i(TAG, String.format("SUCCESS: Writing <%s> to <%s>", BluetoothBytesParser.bytes2String(value), characteristic.getUuid().toString()));
            } else {
                HyperLog.i(TAG, String.format("ERROR: Failed writing <%s> to <%s>", BluetoothBytesParser.bytes2String(value), characteristic.getUuid().toString()));
            }
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {

            // A failed read or notification is dropped without an event, so a listener waiting for
            // GET_BATTERY, for example, hears nothing.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            UUID characteristicUUID = characteristic.getUuid();
            // The parser wraps the raw bytes, and each branch chooses the number format that fits
            // its characteristic.
            BluetoothBytesParser parser = new BluetoothBytesParser(value);

            if (characteristicUUID.equals(CURRENT_TIME_CHARACTERISTIC_UUID)) {
                Date currentTime = parser.getDateTime();
                HyperLog.i(TAG, String.format("Received device time: %s", currentTime));
                EventBus.getDefault().post(new BleEvent("GET_TIME", currentTime));
            } else if (characteristicUUID.equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                // Logged only, unlike the scooter's own battery characteristic, which posts
                // GET_BATTERY.
                int batteryLevel = parser.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8);
                HyperLog.i(TAG, String.format(Locale.ENGLISH, "Received battery level %d%%", batteryLevel));
            } else if (characteristicUUID.equals(MANUFACTURER_NAME_CHARACTERISTIC_UUID)) {
                String manufacturer = parser.getStringValue(0);
                HyperLog.i(TAG, String.format("Received manufacturer: %s", manufacturer));
                EventBus.getDefault().post(new BleEvent("GET_MANUFACTURE", manufacturer));
            } else if (characteristicUUID.equals(MODEL_NUMBER_CHARACTERISTIC_UUID)) {
                String modelNumber = parser.getStringValue(0);
                HyperLog.i(TAG, String.format("Received modelnumber: %s", modelNumber));
                EventBus.getDefault().post(new BleEvent("GET_MODEL", modelNumber));
            } else if (characteristicUUID.equals(FIRMWARE_REV_CHARACTERISTIC_UUID)) {
                String firmwareRev = parser.getStringValue(0);
                HyperLog.i(TAG, String.format("Received firmwarerev: %s", firmwareRev));
                EventBus.getDefault().post(new BleEvent("GET_VERSION", firmwareRev));
            } else if (characteristicUUID.equals(DISTANCE_CHARACTERISTIC_UUID)) {
                int distance = parser.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32);
                HyperLog.i(TAG, String.format(Locale.ENGLISH, "Received distance %d", distance));
                EventBus.getDefault().post(new BleEvent("GET_DISTANCE", distance));
            } else if (characteristicUUID.equals(STATE_CHARACTERISTIC_UUID)) {
                // Read as unsigned 16 bits, then narrowed to short for STATES_SETTING, so bit 15
                // becomes the sign. For example, 0x8001 is read as 32769 and posted as -32767,
                // which writeScooterState(short) turns back into the bytes 0x01 0x80.
                int state = parser.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16);
                HyperLog.i(TAG, String.format(Locale.ENGLISH, "Received state 0x%04x", state));
                EventBus.getDefault().post(new BleEvent("STATES_SETTING", (short)state));
            } else if (characteristicUUID.equals(BATTERY_CHARACTERISTIC_UUID)) {
                int battery = parser.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16);
                HyperLog.i(TAG, String.format(Locale.ENGLISH, "Received battery %d", battery));
                EventBus.getDefault().post(new BleEvent("GET_BATTERY", battery));
            } else if (characteristicUUID.equals(TEMP_CHARACTERISTIC_UUID)) {
                int temp = parser.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16);
                HyperLog.i(TAG, String.format(Locale.ENGLISH, "Received temperature %d", temp));
                EventBus.getDefault().post(new BleEvent("GET_TEMPERATURE", temp));
            } else if (characteristicUUID.equals(SPEED_CHARACTERISTIC_UUID)) {
                int speed = parser.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16);
                HyperLog.i(TAG, String.format(Locale.ENGLISH, "Received speed %d", speed));
                EventBus.getDefault().post(new BleEvent("GET_SPEED", speed));
            }
        }
    };

    private final BluetoothCentralCallback bluetoothCentralCallback = new BluetoothCentralCallback() {

        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            HyperLog.i(TAG, String.format("connected to '%s', mac is '%s'", peripheral.getName(), peripheral.getAddress()));
            // Stored here so disconnect() and the read and write methods can reach the device;
            // this is the only assignment in the shown code.
            mPeripheral = peripheral;
            // Clears an earlier disconnect() request, so a later drop the app did not ask for is
            // retried again.
            mDisconnectRequested = false;

            // Listeners of type_connect and of Connect both hear every connection change;
            // postConnect also updates the application flag.
            EventBus.getDefault().post(new BleEvent("type_connect", true));
            postConnect(true);
        }

        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, final int status) {
            // A failed attempt is only reported and never retried, unlike an unrequested
            // disconnect.
            HyperLog.e(TAG, String.format(Locale.ENGLISH, "connection '%s' failed with status %d", peripheral.getName(), status));
            
            EventBus.getDefault().post(new BleEvent("type_connect", false));
            postConnect(false);
        }

        @Override
        public void onDisconnectedPeripheral(final BluetoothPeripheral peripheral, final int status) {
            HyperLog.i(TAG, String.format(Locale.ENGLISH, "disconnected '%s' with status %d", peripheral.getName(), status));

            // Listeners are told before the reconnect decision, so they also hear about
            // disconnects that disconnect() asked for.
            EventBus.getDefault().post(new BleEvent("type_connect", false));
            postConnect(false);
            // disconnect() sets this flag before cancelling, so a drop it caused ends here with no
            // reconnect.
            if (mDisconnectRequested) {
                return;
            }

            // Reconnect to this device
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    central.autoConnectPeripheral(peripheral, peripheralCallback);
                }
            }, 5000);
        }

        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            HyperLog.i(TAG, String.format(Locale.ENGLISH, "Found peripheral '%s', mac is '%s', rssi is '%d'", peripheral.getName(), peripheral.getAddress(), scanResult.getRssi()));
            // The scanned device is wrapped with two fixed values and posted. No filtering happens
            // here beyond the name list passed to the scan.
            BleDevice device = new BleDevice(scanResult.getDevice(), 0, 1);
            EventBus.getDefault().post(new BleEvent("type_discovered", device));
        }

        @Override
        public void onScanFailed(int errorCode) {
            HyperLog.e(TAG, String.format(Locale.ENGLISH, "Scan failed with '%d'", errorCode));
            
            // A scan failure is only reported as type_scanresult false and is not retried.
            EventBus.getDefault().post(new BleEvent("type_scanresult", false));
        }
    };

    // Keeps the app's connect flag in step and tells the screens that follow the connection.
    private void postConnect(boolean connect) {
        // The flag is set before the event is posted, so a Connect subscriber finds the new value
        // on the application however the event reaches it.
        StarpassApplication.getApplication().setConnect(connect);
        EventBus.getDefault().post(new Connect(connect));
    }

    // 该方法没有检查mPeripheral是否为空，所以调用该方法时一定要检查mPeripheral的状态
    protected void writeBytes(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        // The default write type expects a response, so the outcome arrives later in
        // onCharacteristicWrite.
        mPeripheral.writeCharacteristic(mPeripheral.getCharacteristic(serviceUUID, characteristicUUID), value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * Package-private and also without a null guard. The value does not come back from this call;
     * it arrives later in onCharacteristicUpdate.
     */
    void readBytes(UUID serviceUUID, UUID characteristicUUID) {
        mPeripheral.readCharacteristic(mPeripheral.getCharacteristic(serviceUUID, characteristicUUID));
    }

    // 该方法用来设置Notification的状态为Enable，这样当远程写一个特殊的Characteristic
    // 到特定的UUID消息时就能够收到设备传过来的新数据
    protected void setIndicationOn(UUID serviceUUID, UUID characteristicUUID) {
        // Nothing happens when the service is absent, but mPeripheral itself must not be null.
        if (mPeripheral.getService(serviceUUID) != null) {
            BluetoothGattCharacteristic characteristic = mPeripheral.getCharacteristic(serviceUUID, characteristicUUID);
            mPeripheral.setNotify(characteristic, true);
        }
    }

    /**
     * Takes the same steps as setIndicationOn: both call setNotify with true for the given pair.
     */
    protected void setNotificationOn(UUID serviceUUID, UUID characteristicUUID) {
        if (mPeripheral.getService(serviceUUID) != null) {
            BluetoothGattCharacteristic characteristic = mPeripheral.getCharacteristic(serviceUUID, characteristicUUID);
            mPeripheral.setNotify(characteristic, true);
        }
    }

    public void disconnect() {
        HyperLog.d(TAG, "Bluetooth disconnect");
        // The scan stops first, so an ongoing discovery does not keep posting results after the
        // disconnect.
        central.stopScan();
        // Set before cancelConnection, so the onDisconnectedPeripheral call that follows sees it
        // and schedules no reconnect.
        mDisconnectRequested = true;
        // A null token removes every callback and message on the shared handler, which includes a
        // reconnect already scheduled.
        handler.removeCallbacksAndMessages(null);
        // With no stored peripheral, only the scan stop, the flag and the handler clearing take
        // effect.
        if (mPeripheral != null) {
            central.cancelConnection(mPeripheral);
        }
    }

    /**
     * Looks the device up by address, then connects after a one-second delay; the outcome arrives
     * in bluetoothCentralCallback. mDisconnectRequested stays set from an earlier disconnect()
     * until onConnectedPeripheral clears it.
     */
    public void connect(String address) {
        BluetoothPeripheral peripheral = central.getPeripheral(address);
        connectToDevice(peripheral);
    }

    private void connectToDevice(final BluetoothPeripheral peripheral) {
        // This task runs on a new local Handler rather than the shared field, so disconnect()
        // leaves it queued.
        final Handler handler = new Handler();
        Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                HyperLog.d(TAG, "Try to connect to BLE device " + peripheral.getAddress());
                central.connectPeripheral(peripheral, peripheralCallback);
            }
        };
        // Fires after 1000 ms on the Looper of the calling thread, which must have one for the
        // Handler to be built.
        handler.postDelayed(connectTask, 1000);
    }

    private BluetoothHandler(Context context) {
        this.context = context;
        // The central gets its own Handler, bound to the same constructing thread's Looper.
        this.central = new BluetoothCentral(context, bluetoothCentralCallback, new Handler());
    }

    /**
     * Only the first call's context is used. It is converted to the application context so the
     * singleton does not hold an Activity, and later calls ignore their argument.
     */
    public static synchronized BluetoothHandler getInstance(Context context) {
        BluetoothHandler handler = instance;
        if (handler == null) {
            synchronized (BluetoothHandler.class) {
                handler = instance;
                if (handler == null) {
                    instance = handler = new BluetoothHandler(context.getApplicationContext());
                }
            }
        }
        return handler;
    }

    public void startScan() {
        // startPairingPopupHack is called before every scan. scanForPeripheralsWithNames gets a
        // fixed list of six names, and each find is reported through onDiscoveredPeripheral.
        central.startPairingPopupHack();
        central.scanForPeripheralsWithNames(new String[]{"BLE-SMART","Daystar","Bongo", "Bongo Advance", "honor Band 3-e44", "MI Band 2"});
    }

    public void stopScan() {
        if (central != null) central.stopScan();
    }

    /**
     * The bytes go to the state characteristic unchanged, so the caller chooses the encoding.
     */
    public void writeScooterState(byte[] value) {
        if (mPeripheral == null) {
            HyperLog.e(TAG, "peripheral is illegal.");
            return;
        }
        BluetoothGattCharacteristic characteristic = mPeripheral.getCharacteristic(SCOOTER_SERVICE_UUID, STATE_CHARACTERISTIC_UUID);
        mPeripheral.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void writeScooterState(short state) {
        if (mPeripheral == null) {
            HyperLog.e(TAG, "peripheral is illegal.");
            return;
        }
        // Little-endian: state 0x1234 becomes the bytes 0x34 0x12.
        byte[] value = new byte[2];
        value[0] = (byte)(state & 0xff);
        // Shifting a negative short sign-extends, and & 0xff keeps only the high byte:
        // (short)0x8001 gives 0x80 here.
        value[1] = (byte)((state >> 8) & 0xff);
        BluetoothGattCharacteristic characteristic = mPeripheral.getCharacteristic(SCOOTER_SERVICE_UUID, STATE_CHARACTERISTIC_UUID);
        mPeripheral.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void writeScooterLockcode(int position, byte value[]) {
        if (mPeripheral == null) {
            HyperLog.e(TAG, "peripheral is illegal.");
            return;
        }
        // Five-byte frame: an ASCII digit naming the slot, then four code bytes.
        byte[] bytes = new byte[5];
        // Adding '0' gives the ASCII digit, so position 2 becomes 0x32. Positions outside 0 to 9
        // produce bytes that are not digits.
        bytes[0] = (byte)(position + '0');
        // For slots 0, 1 and 2, the first four bytes of value are copied, so value needs at least
        // four bytes or arraycopy throws. Any other position sends the digit followed by four zero
        // bytes.
        if (position == 0) {
            System.arraycopy(value, 0, bytes, 1, 4);
        } else if (position == 1) {
            System.arraycopy(value, 0, bytes, 1, 4);
        } else if (position == 2) {
            System.arraycopy(value, 0, bytes, 1, 4);
        }
        BluetoothGattCharacteristic characteristic = mPeripheral.getCharacteristic(SCOOTER_SERVICE_UUID, LOCKCODE_CHARACTERISTIC_UUID);
        mPeripheral.writeCharacteristic(characteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void writeScooterName(byte[] value) {
        if (mPeripheral == null) {
            HyperLog.e(TAG, "peripheral is illegal.");
            return;
        }
        BluetoothGattCharacteristic characteristic = mPeripheral.getCharacteristic(SCOOTER_SERVICE_UUID, NAME_CHARACTERISTIC_UUID);
        mPeripheral.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void writeScooterName(String name) {
        if (mPeripheral == null) {
            HyperLog.e(TAG, "peripheral is illegal.");
            return;
        }
        // getBytes uses the platform default charset, which is UTF-8 on Android, so a non-ASCII
        // character takes more than one byte.
        byte[] value = name.getBytes();
        BluetoothGattCharacteristic characteristic = mPeripheral.getCharacteristic(SCOOTER_SERVICE_UUID, NAME_CHARACTERISTIC_UUID);
        mPeripheral.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }


    /**
     * The value arrives through onCharacteristicUpdate as a GET_BATTERY event, and only if the
     * read succeeds.
     */
    public void readBattery() {
        if (mPeripheral == null) {
            HyperLog.e(TAG, "peripheral is illegal.");
            return;
        }
        BluetoothGattCharacteristic characteristic = mPeripheral.getCharacteristic(SCOOTER_SERVICE_UUID, BATTERY_CHARACTERISTIC_UUID);
        mPeripheral.readCharacteristic(characteristic);
    }

    /**
     * The result is posted as STATES_SETTING, narrowed to a short.
     */
    public void readScooterState() {
        if (mPeripheral == null) {
            HyperLog.e(TAG, "peripheral is illegal.");
            return;
        }
        BluetoothGattCharacteristic characteristic = mPeripheral.getCharacteristic(SCOOTER_SERVICE_UUID, STATE_CHARACTERISTIC_UUID);
        mPeripheral.readCharacteristic(characteristic);
    }

    /**
     * Reads from the device information service; the reply is posted as GET_VERSION.
     */
    public void readFirmwareRevision() {
        if (mPeripheral == null) {
            HyperLog.e(TAG, "peripheral is illegal.");
            return;
        }
        BluetoothGattCharacteristic characteristic = mPeripheral.getCharacteristic(DIS_SERVICE_UUID, FIRMWARE_REV_CHARACTERISTIC_UUID);
        mPeripheral.readCharacteristic(characteristic);
    }

    /**
     * The reply is posted as GET_TEMPERATURE, as an unsigned 16-bit value.
     */
    public void readTemperature() {
        if (mPeripheral == null) {
            HyperLog.e(TAG, "peripheral is illegal.");
            return;
        }
        BluetoothGattCharacteristic characteristic = mPeripheral.getCharacteristic(SCOOTER_SERVICE_UUID, TEMP_CHARACTERISTIC_UUID);
        mPeripheral.readCharacteristic(characteristic);
    }

    /**
     * The reply is posted as GET_SPEED, as an unsigned 16-bit value.
     */
    public void readSpeed() {
        if (mPeripheral == null) {
            HyperLog.e(TAG, "peripheral is illegal.");
            return;
        }
        BluetoothGattCharacteristic characteristic = mPeripheral.getCharacteristic(SCOOTER_SERVICE_UUID, SPEED_CHARACTERISTIC_UUID);
        mPeripheral.readCharacteristic(characteristic);
    }

    /**
     * The reply is posted as GET_DISTANCE, decoded as a 32-bit unsigned value.
     */
    public void readDistance() {
        if (mPeripheral == null) {
            HyperLog.e(TAG, "peripheral is illegal.");
            return;
        }
        BluetoothGattCharacteristic characteristic = mPeripheral.getCharacteristic(SCOOTER_SERVICE_UUID, DISTANCE_CHARACTERISTIC_UUID);
        mPeripheral.readCharacteristic(characteristic);
    }

    /**
     * Static and independent of mPeripheral: it inspects any BluetoothGatt directly. It returns
     * true only when both the OTA service and its data-write characteristic are present, and a
     * null gatt gives false.
     */
    public static boolean checkIsOTA(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null) {
            return false;
        }

        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(SERVICE_OTA_UUID));
        if (gattService == null) {
            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(CHARACTERISTIC_OTA_DATA_WRITE_UUID));
        return gattCharacteristic != null;
    }
}
