/*
 * Finds BLE peripherals by advertised name and hands out one BluetoothPeripheral object per device
 * address, passing their connection events on to the app's BluetoothCentralCallback. A scan posts
 * each raw result to the handler, where handleScanResult filters it by name, looks up or creates
 * the peripheral in the shared address map, and reports it. Connecting, auto-connecting and
 * cancelling are delegated to the peripheral, which reports back through peripheralListener. The
 * scanner and scanCallback fields identify the one active scan, and stopScan clears them so that
 * late results of an old scan are ignored.
 */
package com.mellalix.hxscooter.newble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import com.hypertrack.hyperlog.HyperLog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans for and connects to BLE peripherals, reporting through a BluetoothCentralCallback. All
 * callbacks are posted to the Handler given to the constructor.
 */
public class BluetoothCentral {
    private static final String TAG = BluetoothCentral.class.getSimpleName();

    private final Context context;
    private final BluetoothCentralCallback callback;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    /**
     * Keyed by device address and filled by both handleScanResult and getPeripheral, each of which
     * reuses an existing entry before creating a new one.
     */
    private final Map<String, BluetoothPeripheral> peripherals = new ConcurrentHashMap<>();
    /**
     * Set together just before a scan starts and cleared together by stopScan; handleScanResult
     * compares scanCallback with the callback that produced a result to tell current results from
     * stale ones.
     */
    private volatile BluetoothLeScanner scanner;
    private volatile ScanCallback scanCallback;

    /**
     * Relays each peripheral connection event to the app callback unchanged; the peripheral
     * invokes these from runnables on the handler, so they arrive on the handler thread.
     */
    private final BluetoothPeripheral.InternalCallback peripheralListener = new BluetoothPeripheral.InternalCallback() {
        @Override
        public void connected(BluetoothPeripheral peripheral) {
            callback.onConnectedPeripheral(peripheral);
        }

        @Override
        public void connectFailed(BluetoothPeripheral peripheral, int status) {
            callback.onConnectionFailed(peripheral, status);
        }

        @Override
        public void disconnected(BluetoothPeripheral peripheral, int status) {
            callback.onDisconnectedPeripheral(peripheral, status);
        }
    };

    public BluetoothCentral(Context context, BluetoothCentralCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
        // getSystemService may return null, in which case adapter stays null and a scan request
        // reports SCAN_FAILED_INTERNAL_ERROR instead of throwing.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager != null ? manager.getAdapter() : null;
    }

    /**
     * Scan for peripherals and report those whose name (from the device or the scan record) is in
     * the list. A running scan is stopped first.
     */
    public void scanForPeripheralsWithNames(String[] names) {
        // A fixed-size list backed by the caller's array, so the name filter sees any later change
        // the caller makes to that array.
        final List<String> nameList = Arrays.asList(names);
        // Stopping first clears scanCallback, so results from the previous scan that are still
        // queued no longer match and get dropped.
        stopScan();
        // getBluetoothLeScanner returns null while Bluetooth is off, and that case is reported as
        // a scan failure.
        BluetoothLeScanner leScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (leScanner == null) {
            HyperLog.e(TAG, "no BLE scanner, Bluetooth is off or missing");
            // Posted rather than called directly, so onScanFailed reaches the app on the handler
            // thread like every other callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
                }
            });
            return;
        }
        // Each scan gets its own callback instance, which is passed to handleScanResult as
        // fromCallback so results can be tied to this particular scan.
        final ScanCallback newCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handleScanResult(this, nameList, result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    handleScanResult(this, nameList, result);
                }
            }

            @Override
            public void onScanFailed(final int errorCode) {
                HyperLog.e(TAG, String.format("scan failed with error %d", errorCode));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onScanFailed(errorCode);
                    }
                });
            }
        };
        // Low-latency mode finds devices fastest but uses the most power while the scan runs.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // Both fields are set before startScan, so results delivered right away already match
        // scanCallback in handleScanResult.
        scanner = leScanner;
        scanCallback = newCallback;
        HyperLog.i(TAG, "scanning for " + nameList);
        // A null filter list delivers every advertisement; all name filtering happens in
        // handleScanResult.
        leScanner.startScan(null, settings, newCallback);
    }

    /**
     * Filters on the handler thread. A device whose getName is null still matches when its scan
     * record carries a listed name, and a name missing from the list is dropped. A match reuses
     * the stored peripheral for that address, or creates and stores one, then records the scan
     * name for getName. A device that keeps advertising is reported each time with the same
     * object.
     */
    private void handleScanResult(final ScanCallback fromCallback, final List<String> names, final ScanResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Results that were already queued when the scan stopped are dropped
                if (fromCallback != scanCallback) return;
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                ScanRecord record = result.getScanRecord();
                if (name == null && record != null) name = record.getDeviceName();
                if (name == null || !names.contains(name)) return;
                BluetoothPeripheral peripheral = peripherals.get(device.getAddress());
                if (peripheral == null) {
                    peripheral = new BluetoothPeripheral(context, device, peripheralListener, handler);
                    peripherals.put(device.getAddress(), peripheral);
                }
                peripheral.setScanName(name);
                callback.onDiscoveredPeripheral(peripheral, result);
            }
        });
    }

    /**
     * Only clears the fields when no scan is active; scanForPeripheralsWithNames calls it before
     * each new scan.
     */
    public void stopScan() {
        if (scanner != null && scanCallback != null) {
            try {
                scanner.stopScan(scanCallback);
                HyperLog.i(TAG, "scan stopped");
            } catch (IllegalStateException e) {
                // Thrown when Bluetooth was switched off meanwhile; the scan is gone anyway
                HyperLog.w(TAG, "stopScan: " + e.getMessage());
            }
        }
        // Cleared even when stopScan threw, so any later results from this scan fail the identity
        // check in handleScanResult.
        scanner = null;
        scanCallback = null;
    }

    /**
     * A classic discovery started and cancelled right away. Android shows a pairing request as a
     * dialog in the foreground (not as a notification) when the app ran a discovery shortly before.
     */
    public void startPairingPopupHack() {
        if (adapter == null) return;
        // startDiscovery returns false when discovery could not begin, and in that case there is
        // nothing to cancel.
        if (adapter.startDiscovery()) {
            adapter.cancelDiscovery();
        }
    }

    /**
     * The one peripheral object for this address
     */
    public BluetoothPeripheral getPeripheral(String address) {
        // An address never seen in a scan gets a peripheral built from the adapter's remote
        // device. It is stored so that later scan results for the same address reuse it.
        BluetoothPeripheral peripheral = peripherals.get(address);
        if (peripheral == null) {
            peripheral = new BluetoothPeripheral(context, adapter.getRemoteDevice(address), peripheralListener, handler);
            peripherals.put(address, peripheral);
        }
        return peripheral;
    }

    /**
     * Connect now (autoConnect false)
     */
    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(false, peripheralCallback);
    }

    /**
     * Connect whenever the peripheral comes in range (autoConnect true)
     */
    public void autoConnectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(true, peripheralCallback);
    }

    /**
     * Disconnect, or give up a connection attempt
     */
    public void cancelConnection(BluetoothPeripheral peripheral) {
        peripheral.disconnect();
    }
}
