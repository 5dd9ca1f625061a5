/*
 * Keeps a repeating read loop on a Handler for whoever binds the service. The loop is started or
 * stopped by enableBatteryAndTemperature, and onDestroy also stops it. While the app reports a
 * connection, each run asks the shared BluetoothHandler for battery, then temperature. The loop
 * re-posts itself every READ_INTERVAL whether or not a connection exists, so reads resume on their
 * own once the scooter connects.
 */
package com.mellalix.hxscooter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.mellalix.hxscooter.app.StarpassApplication;
import com.mellalix.hxscooter.newble.BluetoothHandler;

/**
 * Bound by the dashboard: while enabled and connected, reads the scooter's battery and temperature
 * every few seconds.
 */
public class EbikeSyncService extends Service {
    private static final long READ_INTERVAL = 5000;

    private final IBinder binder = new LocalBinder();
    /**
     * Handler() binds to the looper of the creating thread, which for a service is the main
     * thread, so readTask runs there.
     */
    private final Handler handler = new Handler();

    private final Runnable readTask = new Runnable() {
        @Override
        public void run() {
            if (StarpassApplication.getApplication().isConnect()) {
                BluetoothHandler bluetoothHandler = BluetoothHandler.getInstance(getApplicationContext());
                bluetoothHandler.readBattery();
                bluetoothHandler.readTemperature();
            }
            // The task re-posts itself even when not connected; only removeCallbacks ends the
            // loop.
            handler.postDelayed(this, READ_INTERVAL);
        }
    };

    public class LocalBinder extends Binder {
        public EbikeSyncService getService() {
            return EbikeSyncService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void enableBatteryAndTemperature(boolean enable) {
        // Removing first keeps a single loop alive: enabling twice gives one pending readTask, not
        // two.
        handler.removeCallbacks(readTask);
        if (enable) {
            handler.post(readTask);
        }
    }

    @Override
    public void onDestroy() {
        // Without this, the self-posting task would keep running after the service is gone.
        handler.removeCallbacks(readTask);
        super.onDestroy();
    }
}
