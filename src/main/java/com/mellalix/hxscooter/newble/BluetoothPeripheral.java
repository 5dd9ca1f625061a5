/*
 * Drives one remote BLE device through connection, service discovery and a serial queue of reads,
 * writes and notification changes. Each GATT callback is posted to the shared handler, and each
 * handler step first checks that its BluetoothGatt is still the current one, so events from a
 * closed connection are dropped. State moves from DISCONNECTED to CONNECTING in connect, reaches
 * CONNECTED only after discovery succeeds, and returns through closeGatt, which also empties the
 * queue. Public operations check state and properties, then enqueue a runnable; its GATT callback,
 * or its failure to start, calls completedCommand so the next command can run.
 */
package com.mellalix.hxscooter.newble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.hypertrack.hyperlog.HyperLog;

import java.util.Collections;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One remote BLE device. Made and connected by BluetoothCentral. GATT operations are queued and
 * run one at a time: the next one starts only when the previous one's callback has arrived (or it
 * failed to start). Every GATT callback is handed to the central's Handler, so the state here is
 * only changed on that thread and the callbacks reach the app there.
 */
public class BluetoothPeripheral {
    private static final String TAG = BluetoothPeripheral.class.getSimpleName();

    /**
     * The standard Client Characteristic Configuration descriptor (0x2902); writing its value
     * switches notifications and indications on or off.
     */
    static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Local connection states. STATE_CONNECTED is set only after service discovery succeeds, so
     * reads, writes and setNotify are refused while the services are still unknown.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCONNECTING = 3;

    /**
     * How the peripheral tells its central about the connection
     */
    interface InternalCallback {
        void connected(BluetoothPeripheral peripheral);

        void connectFailed(BluetoothPeripheral peripheral, int status);

        void disconnected(BluetoothPeripheral peripheral, int status);
    }

    private final Context context;
    private final BluetoothDevice device;
    private final Handler handler;
    private final InternalCallback listener;
    /**
     * Set by connect and left in place after a disconnect; each use reads it once into a local,
     * because the field is volatile.
     */
    private volatile BluetoothPeripheralCallback peripheralCallback;
    private volatile BluetoothGatt gatt;
    /**
     * Written in connect and disconnect on the caller's thread and in the handler steps on the
     * handler thread, hence volatile.
     */
    private volatile int state = STATE_DISCONNECTED;
    private volatile String scanName;

    /**
     * Filled by enqueue from any thread but polled only by nextCommand, which runs on the handler.
     */
    private final Queue<Runnable> commandQueue = new ConcurrentLinkedQueue<>();
    /**
     * True from the moment a command runs until completedCommand or closeGatt resets it.
     */
    private boolean commandQueueBusy = false;
    /**
     * The bytes of the write in flight, kept so the write and descriptor callbacks can report or
     * inspect what was sent; null when no write is pending.
     */
    private byte[] currentWriteBytes;
    /**
     * Characteristics whose CCC write succeeded with a nonzero first byte; emptied by closeGatt.
     */
    private final Set<BluetoothGattCharacteristic> notifyingCharacteristics =
            Collections.newSetFromMap(new ConcurrentHashMap<BluetoothGattCharacteristic, Boolean>());

    /**
     * One shared runnable posted after every enqueue and every completion; extra posts do nothing,
     * because nextCommand returns when the queue is busy or empty.
     */
    private final Runnable nextCommandRunnable = new Runnable() {
        @Override
        public void run() {
            nextCommand();
        }
    };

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
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // The value is copied on the callback thread before posting, so the handler sees it
            // exactly as it was when the callback fired.
            handleRead(g, characteristic, copy(value), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Platforms before Android 13 only call this one
            handleRead(g, characteristic, copy(characteristic.getValue()), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            handleChanged(g, characteristic, copy(value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Platforms before Android 13 only call this one
            handleChanged(g, characteristic, copy(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A write result from a closed connection is dropped without touching the
                    // queue.
                    if (g != gatt) return;
                    // An empty array is reported when no write bytes were recorded.
                    byte[] value = currentWriteBytes != null ? currentWriteBytes : new byte[0];
                    currentWriteBytes = null;
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        HyperLog.e(TAG, String.format("write to %s failed with status %d", characteristic.getUuid(), status));
                    }
                    BluetoothPeripheralCallback callback = peripheralCallback;
                    // Failures are reported through the same callback, and the app tells them
                    // apart by status.
                    if (callback != null) callback.onCharacteristicWrite(BluetoothPeripheral.this, value, characteristic, status);
                    // The write has finished whatever its status, so the queue moves on to the
                    // next command.
                    completedCommand();
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) return;
                    byte[] value = currentWriteBytes;
                    currentWriteBytes = null;
                    BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                    // Only CCC writes update the notify set and reach the app, but any descriptor
                    // write still completes its command below.
                    if (descriptor.getUuid().equals(CCC_DESCRIPTOR_UUID)) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // A zero first byte means disable: DISABLE_NOTIFICATION_VALUE starts
                            // with 0, while both enable values start with a nonzero byte.
                            if (value != null && value.length > 0 && value[0] != 0) {
                                notifyingCharacteristics.add(characteristic);
                            } else {
                                notifyingCharacteristics.remove(characteristic);
                            }
                        } else {
                            HyperLog.e(TAG, String.format("writing CCC descriptor of %s failed with status %d", characteristic.getUuid(), status));
                        }
                        BluetoothPeripheralCallback callback = peripheralCallback;
                        if (callback != null) callback.onNotificationStateUpdate(BluetoothPeripheral.this, characteristic, status);
                    }
                    completedCommand();
                }
            });
        }
    };

    /**
     * Package-private; BluetoothCentral creates peripherals and keeps them by address.
     */
    BluetoothPeripheral(Context context, BluetoothDevice device, InternalCallback listener, Handler handler) {
        this.context = context;
        this.device = device;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * The device name, or the name from the scan record when the device has none, or ""
     */
    public String getName() {
        String name = device.getName();
        if (name == null) name = scanName;
        return name != null ? name : "";
    }

    public String getAddress() {
        return device.getAddress();
    }

    void setScanName(String name) {
        scanName = name;
    }

    /**
     * The service with this UUID, or null when it is absent or the peripheral is not connected
     */
    public BluetoothGattService getService(UUID serviceUUID) {
        BluetoothGatt g = gatt;
        // Services stay hidden until discovery has finished, because state turns CONNECTED only in
        // handleServicesDiscovered.
        if (g == null || state != STATE_CONNECTED) return null;
        return g.getService(serviceUUID);
    }

    /**
     * The characteristic of the given service, or null when either is absent
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = getService(serviceUUID);
        if (service == null) return null;
        return service.getCharacteristic(characteristicUUID);
    }

    /**
     * Queue a read. The value comes back through onCharacteristicUpdate.
     * @return false when the characteristic is null, not readable or the peripheral is not connected
     */
    public boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            HyperLog.e(TAG, "read: characteristic is null");
            return false;
        }
        if (state != STATE_CONNECTED) {
            HyperLog.e(TAG, "read: peripheral is not connected");
            return false;
        }
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            HyperLog.e(TAG, String.format("read: %s is not readable", characteristic.getUuid()));
            return false;
        }
        // The checks above run on the caller's thread, and the connection may close before the
        // queued read runs, so the runnable reads gatt again.
        return enqueue(new Runnable() {
            @Override
            public void run() {
                BluetoothGatt g = gatt;
                // When the read fails to start, no read callback will follow. The failure is
                // therefore reported here as an update with an empty value and GATT_FAILURE, and
                // the queue is advanced.
                if (g == null || !g.readCharacteristic(characteristic)) {
                    HyperLog.e(TAG, String.format("read of %s failed to start", characteristic.getUuid()));
                    BluetoothPeripheralCallback callback = peripheralCallback;
                    if (callback != null) callback.onCharacteristicUpdate(BluetoothPeripheral.this, new byte[0], characteristic, BluetoothGatt.GATT_FAILURE);
                    completedCommand();
                } else {
                    HyperLog.v(TAG, String.format("reading %s", characteristic.getUuid()));
                }
            }
        });
    }

    /**
     * Queue a write. The result comes back through onCharacteristicWrite.
     * @return false when the characteristic is null, does not allow this write type or the
     * peripheral is not connected
     */
    public boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic, byte[] value, final int writeType) {
        if (characteristic == null) {
            HyperLog.e(TAG, "write: characteristic is null");
            return false;
        }
        if (value == null) {
            HyperLog.e(TAG, "write: value is null");
            return false;
        }
        if (state != STATE_CONNECTED) {
            HyperLog.e(TAG, "write: peripheral is not connected");
            return false;
        }
        int neededProperty;
        // Maps the write type to the property the characteristic must advertise. For example,
        // WRITE_TYPE_NO_RESPONSE on a characteristic with only PROPERTY_WRITE is refused here. Any
        // other type is checked against PROPERTY_WRITE.
        if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            neededProperty = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        } else if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_SIGNED) {
            neededProperty = BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE;
        } else {
            neededProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
        }
        if ((characteristic.getProperties() & neededProperty) == 0) {
            HyperLog.e(TAG, String.format("write: %s does not allow write type %d", characteristic.getUuid(), writeType));
            return false;
        }
        // Cloned so that changes the caller makes to value after this call do not alter the queued
        // write.
        final byte[] bytes = value.clone();
        return enqueue(new Runnable() {
            @Override
            public void run() {
                BluetoothGatt g = gatt;
                // Recorded before the write starts so that onCharacteristicWrite can report these
                // bytes.
                currentWriteBytes = bytes;
                boolean started;
                if (g == null) {
                    started = false;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    started = g.writeCharacteristic(characteristic, bytes, writeType) == BluetoothStatusCodes.SUCCESS;
                } else {
                    characteristic.setWriteType(writeType);
                    characteristic.setValue(bytes);
                    started = g.writeCharacteristic(characteristic);
                }
                if (!started) {
                    // A write that never started gets no callback, so it is reported here and the
                    // queue is advanced.
                    currentWriteBytes = null;
                    HyperLog.e(TAG, String.format("write of <%s> to %s failed to start", BluetoothBytesParser.bytes2String(bytes), characteristic.getUuid()));
                    BluetoothPeripheralCallback callback = peripheralCallback;
                    if (callback != null) callback.onCharacteristicWrite(BluetoothPeripheral.this, bytes, characteristic, BluetoothGatt.GATT_FAILURE);
                    completedCommand();
                } else {
                    HyperLog.v(TAG, String.format("writing <%s> to %s", BluetoothBytesParser.bytes2String(bytes), characteristic.getUuid()));
                }
            }
        });
    }

    /**
     * Queue switching notification (or indication, when the characteristic only indicates) on or
     * off. The result comes back through onNotificationStateUpdate.
     * @return false when the characteristic is null, can neither notify nor indicate, has no CCC
     * descriptor or the peripheral is not connected
     */
    public boolean setNotify(final BluetoothGattCharacteristic characteristic, final boolean enable) {
        if (characteristic == null) {
            HyperLog.e(TAG, "setNotify: characteristic is null");
            return false;
        }
        if (state != STATE_CONNECTED) {
            HyperLog.e(TAG, "setNotify: peripheral is not connected");
            return false;
        }
        final int properties = characteristic.getProperties();
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
            HyperLog.e(TAG, String.format("setNotify: %s can neither notify nor indicate", characteristic.getUuid()));
            return false;
        }
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
        if (descriptor == null) {
            HyperLog.e(TAG, String.format("setNotify: %s has no CCC descriptor", characteristic.getUuid()));
            return false;
        }
        final byte[] value;
        // Example: enabling a characteristic that has both NOTIFY and INDICATE picks notification,
        // one with only INDICATE picks indication, and disabling always writes
        // DISABLE_NOTIFICATION_VALUE.
        if (!enable) {
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        }
        return enqueue(new Runnable() {
            @Override
            public void run() {
                BluetoothGatt g = gatt;
                boolean started = false;
                // Local notification delivery is switched first; if that fails, the descriptor is
                // not written and the command counts as failed to start.
                if (g != null && g.setCharacteristicNotification(characteristic, enable)) {
                    // Kept so that onDescriptorWrite can tell enable from disable by the first
                    // byte.
                    currentWriteBytes = value;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        started = g.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
                    } else {
                        descriptor.setValue(value);
                        started = g.writeDescriptor(descriptor);
                    }
                }
                if (!started) {
                    currentWriteBytes = null;
                    HyperLog.e(TAG, String.format("setNotify of %s failed to start", characteristic.getUuid()));
                    BluetoothPeripheralCallback callback = peripheralCallback;
                    if (callback != null) callback.onNotificationStateUpdate(BluetoothPeripheral.this, characteristic, BluetoothGatt.GATT_FAILURE);
                    completedCommand();
                } else {
                    HyperLog.v(TAG, String.format("setting notify %b for %s", enable, characteristic.getUuid()));
                }
            }
        });
    }

    /**
     * Whether notification or indication is on for this characteristic
     */
    public boolean isNotifying(BluetoothGattCharacteristic characteristic) {
        return characteristic != null && notifyingCharacteristics.contains(characteristic);
    }

    /**
     * Start a connection. Called by the central.
     */
    void connect(boolean autoConnect, BluetoothPeripheralCallback callback) {
        // A second connect while connecting or connected is ignored and keeps the first callback.
        if (state != STATE_DISCONNECTED) {
            HyperLog.w(TAG, String.format("already connected or connecting to %s", getAddress()));
            return;
        }
        // The callback and the CONNECTING state are set before connectGatt, so the first state
        // change finds them in place.
        peripheralCallback = callback;
        state = STATE_CONNECTING;
        HyperLog.i(TAG, String.format("connecting to %s (autoConnect %b)", getAddress(), autoConnect));
        // TRANSPORT_LE asks for a BLE link even on dual-mode devices; with autoConnect true, the
        // stack waits until the device is in range.
        BluetoothGatt g = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (g == null) {
            state = STATE_DISCONNECTED;
            HyperLog.e(TAG, String.format("connectGatt to %s failed", getAddress()));
            // Posted so that the central receives this failure on the handler thread, like every
            // other connection event.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.connectFailed(BluetoothPeripheral.this, BluetoothGatt.GATT_FAILURE);
                }
            });
            return;
        }
        gatt = g;
    }

    /**
     * Drop the connection or the connection attempt. Called by the central.
     */
    void disconnect() {
        final BluetoothGatt g = gatt;
        if (g == null) {
            HyperLog.w(TAG, String.format("not connected to %s", getAddress()));
            return;
        }
        HyperLog.i(TAG, String.format("disconnecting %s", getAddress()));
        if (state == STATE_CONNECTING) {
            // A pending attempt gets no state callback: end it here
            g.disconnect();
            closeGatt();
            return;
        }
        // Marking DISCONNECTING makes handleConnectionStateChange report disconnected rather than
        // connectFailed.
        state = STATE_DISCONNECTING;
        // onConnectionStateChange reports the disconnection
        g.disconnect();
    }

    /**
     * Success with STATE_CONNECTED only starts service discovery; the connection counts as
     * established later, in handleServicesDiscovered. A disconnect or a nonzero status closes the
     * GATT. It is reported as connectFailed if it happened while connecting, otherwise as
     * disconnected. Example: a nonzero status arriving with newState CONNECTED during a connect
     * calls disconnect, closes, and reports connectFailed with that status.
     */
    private void handleConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (g != gatt) return;
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // A connected event outside CONNECTING, such as a repeat, is ignored.
            if (state != STATE_CONNECTING) return;
            HyperLog.i(TAG, String.format("connected to %s, discovering services", getAddress()));
            if (!g.discoverServices()) {
                HyperLog.e(TAG, String.format("discoverServices on %s failed to start", getAddress()));
                g.disconnect();
                closeGatt();
                listener.connectFailed(this, BluetoothGatt.GATT_FAILURE);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // Saved first, because closeGatt resets state to DISCONNECTED.
            int previousState = state;
            // An error that leaves the link up is torn down explicitly before the GATT is closed.
            if (newState != BluetoothProfile.STATE_DISCONNECTED) g.disconnect();
            closeGatt();
            if (previousState == STATE_CONNECTING) {
                HyperLog.e(TAG, String.format("connection to %s failed with status %d", getAddress(), status));
                listener.connectFailed(this, status);
            } else {
                HyperLog.i(TAG, String.format("disconnected from %s with status %d", getAddress(), status));
                listener.disconnected(this, status);
            }
        }
    }

    private void handleServicesDiscovered(BluetoothGatt g, int status) {
        // A discovery result counts only while still connecting; a late or repeated result is
        // ignored.
        if (g != gatt || state != STATE_CONNECTING) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            HyperLog.e(TAG, String.format("service discovery on %s failed with status %d", getAddress(), status));
            g.disconnect();
            closeGatt();
            listener.connectFailed(this, status);
            return;
        }
        HyperLog.i(TAG, String.format("discovered %d services on %s", g.getServices().size(), getAddress()));
        // Set before the callbacks run, so they can issue reads, writes and setNotify straight
        // away.
        state = STATE_CONNECTED;
        listener.connected(this);
        BluetoothPeripheralCallback callback = peripheralCallback;
        if (callback != null) callback.onServicesDiscovered(this);
    }

    private void handleRead(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final byte[] value, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (g != gatt) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    HyperLog.e(TAG, String.format("read of %s failed with status %d", characteristic.getUuid(), status));
                }
                BluetoothPeripheralCallback callback = peripheralCallback;
                if (callback != null) callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, status);
                // Every read result, success or not, ends the queued read command.
                completedCommand();
            }
        });
    }

    private void handleChanged(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (g != gatt) return;
                BluetoothPeripheralCallback callback = peripheralCallback;
                // Notifications are not queued commands, so they never call completedCommand.
                if (callback != null) callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    /**
     * Resets everything tied to the connection. Nulling gatt first makes callbacks still queued on
     * the handler fail their identity check. Emptying the queue ensures that commands queued for
     * this link never run on a later one.
     */
    private void closeGatt() {
        BluetoothGatt g = gatt;
        gatt = null;
        state = STATE_DISCONNECTED;
        commandQueue.clear();
        commandQueueBusy = false;
        currentWriteBytes = null;
        notifyingCharacteristics.clear();
        if (g != null) g.close();
    }

    /**
     * Returns true once the command is queued; whether the operation actually starts is reported
     * later through the callback.
     */
    private boolean enqueue(Runnable command) {
        commandQueue.add(command);
        handler.post(nextCommandRunnable);
        return true;
    }

    // Runs on the handler thread only
    private void nextCommand() {
        // Only one GATT operation is outstanding at a time; the busy flag defers the next one
        // until completedCommand.
        if (commandQueueBusy) return;
        Runnable command = commandQueue.poll();
        if (command == null) return;
        // With no connection, the queued commands are discarded rather than run.
        if (gatt == null) {
            commandQueue.clear();
            return;
        }
        commandQueueBusy = true;
        // Each command ends in completedCommand, either directly on a start failure or from its
        // GATT callback; until then the queue stays busy.
        command.run();
    }

    private void completedCommand() {
        commandQueueBusy = false;
        // Posted rather than called, so the next command starts only after the current handler
        // step has returned.
        handler.post(nextCommandRunnable);
    }

    /**
     * A null value becomes an empty array, so the app callbacks receive an array even then.
     */
    private static byte[] copy(byte[] value) {
        return value != null ? value.clone() : new byte[0];
    }
}
