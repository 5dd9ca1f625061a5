package com.mellalix.hxscooter.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.util.Locale;

public class Utils {
    public static final int REQUEST_ENABLE_BT = 1;

    /**
     * The same MAC address with its last byte moved by delta (wrapping within 0..255), written as
     * two upper-case hex digits. "AA:BB:CC:DD:EE:10" with -1 gives "AA:BB:CC:DD:EE:0F".
     */
    public static String getOTAMac(String mac, int delta) {
        if (mac == null || mac.length() < 2) {
            return mac;
        }
        String prefix = mac.substring(0, mac.length() - 2);
        int last = Integer.parseInt(mac.substring(mac.length() - 2), 16);
        int moved = ((last + delta) % 256 + 256) % 256;
        return prefix + String.format(Locale.US, "%02X", moved);
    }

    /** True when the device has a Bluetooth adapter and it is switched on. */
    public static boolean blutheIsOpen() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Asks the user to switch Bluetooth on. */
    public static void openBlutheActivity(Activity activity) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(intent, REQUEST_ENABLE_BT);
    }
}
