/*
 * Screen that lists bonded and nearby Bluetooth devices and connects to the one the user taps.
 * Scanning starts when the screen opens and when Bluetooth turns on, and on Android 6.0 and later
 * it first goes through a location-permission request; a delayed STOP_SEARCH message ends it after
 * twenty seconds. Scan results arrive as event-bus events. A tap first asks the backend whether
 * that MAC address is activated, and only then is a connect issued. The connect result either
 * stores the address and name in the application object and closes the screen, or cancels. The
 * isScaning and isConnecting flags decide what taps, the toolbar button and back presses do.
 */
package com.mellalix.hxscooter.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.activity.base.EventBusBaseActivity;
import com.mellalix.hxscooter.adapter.DeviceListAdapter;
import com.mellalix.hxscooter.app.StarpassApplication;
import com.mellalix.hxscooter.beans.BleDevice;
import com.mellalix.hxscooter.beans.BleEvent;
import com.mellalix.hxscooter.beans.Devices;
import com.mellalix.hxscooter.newble.BluetoothHandler;
import com.mellalix.hxscooter.util.Utils;
import com.hypertrack.hyperlog.HyperLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class ScanDeviceActivity extends EventBusBaseActivity implements EasyPermissions.PermissionCallbacks, View.OnClickListener {

    /**
     * Handler message codes; none of these messages carries a payload, only its what value.
     */
    private static final int STOP_SEARCH = 100;
    private static final int SYNC_TIME = 200;
    private static final int CONNECT_DEVICE = 300;
    private static final int CANCEL_CONNECT = 400;

    private List<BleDevice> deviceList;
    private DeviceListAdapter deviceAdapter;
    /**
     * True from startScan until STOP_SEARCH, a toolbar stop, an item tap or onDestroy. It prevents
     * a second startScan and picks what the toolbar button does.
     */
    private boolean isScaning = false;
    /**
     * Set when a tap passes the Bluetooth check and cleared by CANCEL_CONNECT or a connect result;
     * while it is true, taps start nothing and back or up only shows a toast.
     */
    private boolean isConnecting = false;
    private ProgressBar progress_circular = null;
    /**
     * Last tapped device; SYNC_TIME and CONNECT_DEVICE both read it, so it must be set before
     * either message is sent.
     */
    private BleDevice device;
    private TextView searchTV;

    /**
     * Holds the activation flag from the latest backend lookup and is reset to false before each
     * query.
     */
    private boolean enableConnect = false;

    /**
     * Delayed steps are posted here so the item click and onDestroy can cancel them all with
     * removeCallbacksAndMessages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOP_SEARCH:
                    // Fires twenty seconds after a scan starts unless it is cancelled. An empty
                    // list at that point means no bonded device and no named device was found, and
                    // a toast says so.
                    BluetoothHandler.getInstance(getApplicationContext()).stopScan();
                    searchTV.setText(getString(R.string.label_start_search));
                    progress_circular.setVisibility(View.GONE);
                    isScaning = false;
                    if (deviceList.size() < 1) {
                        Toast.makeText(ScanDeviceActivity.this, getText(R.string.device_search_fail), Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case SYNC_TIME:
                    // Runs one second after a successful connect. It asks for the scooter state
                    // and records the device's address and name in the application object before
                    // closing.
                    BluetoothHandler.getInstance(getApplicationContext()).readScooterState();
                    StarpassApplication.getApplication().setMac(device.getDevice().getAddress());
                    StarpassApplication.getApplication().setName(device.getDevice().getName());
                    finish();
                    break;
                case CONNECT_DEVICE:
                    HyperLog.d(TAG, "CONNECT_DEVICE");
                    // Reached only after the backend lookup found an activated record for this
                    // MAC.
                    BluetoothHandler.getInstance(getApplicationContext()).connect(device.getDevice().getAddress());
                    isConnecting = true;
                    break;

                case CANCEL_CONNECT:
                    // Ends an attempt without connecting: it closes the progress dialog and clears
                    // isConnecting so the list accepts taps again.
                    dismissProgressDialog();
                    isConnecting = false;
                    HyperLog.d(TAG, "CANCEL_CONNECT");
                    break;
                default:
                    break;
            }
        }
    };
    //监听蓝牙的开关状态
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default 0 is not STATE_ON, so an intent without the extra is ignored; only a
            // switch to on restarts the scan.
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            switch (blueState) {
                case BluetoothAdapter.STATE_ON:
                    //蓝牙已经开启
                    checkScanDevice();
                    break;
            }
        }
    };

    @Override
    public void initComponent() {
        clearStatusBarColor();
        setTitle(R.string.search_title);

        // The toolbar's right text doubles as a start/stop search button, and its label follows
        // isScaning.
        searchTV = toolbar.findViewById(R.id.right_text);
        searchTV.setVisibility(View.VISIBLE);
        searchTV.setOnClickListener(this);

        progress_circular = findViewById(R.id.progress_circular);
        ListView deviceListView = findViewById(R.id.device_list);
        deviceList = new ArrayList<>();
        deviceAdapter = new DeviceListAdapter(this, R.layout.item_device_list);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tap stops a running scan and drops every pending handler message, STOP_SEARCH
                // included, so the twenty-second timeout cannot fire later.
                if (isScaning) {
                    isScaning = false;
                    BluetoothHandler.getInstance(getApplicationContext()).stopScan();
                    handler.removeCallbacksAndMessages(null);
                    progress_circular.setVisibility(View.GONE);
                    searchTV.setText(getString(R.string.label_start_search));
                }

                device = (BleDevice) deviceAdapter.getItem(position);
                if (!isConnecting) {
                    if (!Utils.blutheIsOpen()) {
                        showToast(R.string.label_bluetooth_closed);
                    } else {

                        showProgressDialog(getString(R.string.tips_connecting_device));

                        String mac = device.getDevice().getAddress();

                        // The connect itself waits for the backend lookup. isConnecting is set now
                        // so further taps are ignored until CANCEL_CONNECT or a connect event
                        // clears it.
                        checkConnectEnable(mac);
                        isConnecting = true;
                    }
                }
            }
        });

        //监听蓝牙开关
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, filter);

        // Starts the first scan right away; the receiver registered above restarts it if the user
        // turns Bluetooth on from the prompt.
        checkScanDevice();
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_scan_device;
    }

    @Override
    public void onClick(View v) {
        // When idle, the label changes to stop before checkScanDevice runs. When scanning, the
        // scan stops at once and only the pending STOP_SEARCH is removed; other handler messages
        // stay.
        if (!isScaning) {
            searchTV.setText(getString(R.string.label_stop_search));
            checkScanDevice();
        } else {
            isScaning = false;
            searchTV.setText(getString(R.string.label_start_search));
            progress_circular.setVisibility(View.GONE);
            BluetoothHandler.getInstance(getApplicationContext()).stopScan();
            handler.removeMessages(STOP_SEARCH);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleDevice device) {
        HyperLog.e("device", device.getDevice().getAddress() + "#" + device.getDevice().getName());
        // Devices already in the list, or with an empty name, are skipped; whether two BleDevice
        // objects count as the same depends on BleDevice's equals.
        if (!deviceList.contains(device)) {
            if (TextUtils.isEmpty(device.getDevice().getName())) return;  //不识别的蓝牙不显示
            addDevice2List(device);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleEvent(BleEvent event) {
        HyperLog.v(TAG, "GET event: " + event.getOperate() + "-->" + event.getObject());
        // Events are matched by their operate string, and the payload is cast to the type that
        // operate carries, so a payload of another type would throw ClassCastException.
        if (event.getOperate().equals("type_connect")) {
            // true leads to SYNC_TIME after 1000 ms; false leads to CANCEL_CONNECT after 500 ms
            // plus a failure toast. The dialog and isConnecting are cleared first in both cases.
            boolean connected = (boolean) event.getObject();
            isConnecting = false;
            dismissProgressDialog();
            if (connected) {
                HyperLog.d(TAG, "connect success");
                StarpassApplication.getApplication().setConnect(true);
                handler.sendEmptyMessageDelayed(SYNC_TIME, 1000);
            } else {
                handler.sendEmptyMessageDelayed(CANCEL_CONNECT, 500);
                showToast(R.string.label_connect_fail);
            }
        } else if (event.getOperate().equals("type_scanresult")) {
            boolean connected = (boolean) event.getObject();
        } else if (event.getOperate().equals("type_discovered")) {
            BleDevice d = (BleDevice) event.getObject();
            if (!deviceList.contains(d)) {
                if (TextUtils.isEmpty(d.getDevice().getName())) return;  //不识别的蓝牙不显示
                addDevice2List(d);
            }
        } else if (event.getOperate().equals("STATES_SETTING")) {
            short states = (short) event.getObject();
            // The short is widened for the hex log, so a negative value prints as eight hex
            // digits; for example (short) -1 logs 0xffffffff.
            HyperLog.d(TAG, "got states intValue:0x" + Integer.toHexString(states));
            StarpassApplication.getApplication().setDeviceStates(states);
        } else if (event.getOperate().equals("GET_MANUFACTURE")) {
            String manu = (String) event.getObject();
            HyperLog.d(TAG, "manufacture:" + manu);
        } else if (event.getOperate().equals("GET_VERSION")) {
            String firmware = (String) event.getObject();
            HyperLog.d(TAG, "firmware:" + firmware);
            StarpassApplication.getApplication().setFirmwareRev(firmware);
        } else if (event.getOperate().equals("GET_MODEL")) {
            String model = (String) event.getObject();
            HyperLog.d(TAG, "model:" + model);
        }
    }

    private void addDevice2List(BleDevice d) {
        // Appends, hands the whole list back to the adapter and refreshes so the row shows at
        // once; this method has no duplicate check of its own.
        deviceList.add(d);
        deviceAdapter.setData(deviceList);
        deviceAdapter.notifyDataSetChanged();
    }

    private void checkScanDevice() {
        // Below Android 6.0 location permission is granted at install time, so scanning starts
        // directly; on 6.0 and later it goes through the runtime request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {      //6.0以上动态申请权限
            scanDevice();
        } else {
            initRequiredPermission();
        }
    }

    private void scanDevice() {
        // With Bluetooth off it only asks the user to turn it on; the scan then starts from the
        // state-change receiver once the state becomes on.
        if (!Utils.blutheIsOpen()) {
            Utils.openBlutheActivity(this);
        } else {
            deviceList.clear();
            deviceAdapter.setData(deviceList);
            progress_circular.setVisibility(View.VISIBLE);

            // Bonded devices are listed first, without a name or duplicate check, so they appear
            // even when out of range.
            final Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter()
                    .getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    HyperLog.d("bonded device", device.getAddress());
                    addDevice2List(new BleDevice(device, 0, 0));
                }
            }
            // A running scan is not restarted, though the list is still cleared and refilled with
            // bonded devices above.
            if (!isScaning) {
                searchTV.setText(getString(R.string.label_stop_search));
                BluetoothHandler.getInstance(getApplicationContext()).startScan();
                isScaning = true;
                // 10 * 2000 ms is 20000 ms, so the scan stops after twenty seconds unless the
                // toolbar button or a tap stops it first.
                handler.sendEmptyMessageDelayed(STOP_SEARCH, 10 * 2000);
            }
        }
    }

    /**
     * 动态申请权限
     */
    @AfterPermissionGranted(100)
    private void initRequiredPermission() {
        // Request code 100 matches @AfterPermissionGranted(100), so EasyPermissions calls this
        // method again once both permissions are granted. Since onPermissionsGranted also calls
        // scanDevice, a grant can reach scanDevice twice; the second call re-lists bonded devices,
        // but isScaning stops a second startScan.
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.label_location_tips), 100, perms);
        } else {
            scanDevice();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied and any method annotated with the matching request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        scanDevice();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A refusal only shows the explanation toast; nothing is retried until the toolbar button
        // or a Bluetooth state change calls checkScanDevice again.
        showToast(R.string.label_location_tips);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from initComponent; the steps below stop an active scan and
        // drop pending messages so none of them runs after the activity is gone.
        unregisterReceiver(mBluetoothReceiver);
        deviceList.clear();
        if (isScaning) {
            BluetoothHandler.getInstance(getApplicationContext()).stopScan();
            isScaning = false;
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (isConnecting) {
            showToast(R.string.label_connecting_tips);
        } else {
            onBackPressed();
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While connecting, only the toast is shown and super.onKeyDown is skipped; any other key,
        // or back when idle, gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && isConnecting) {
            showToast(R.string.label_connecting_tips);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * 查询是否开通服务
     */
    public void checkConnectEnable(String mac) {
        // Reset before each lookup so that a failed or empty query leaves it false.
        enableConnect = false;
        BmobQuery<Devices> query = new BmobQuery<>();
        // Matches the deviceid column against the MAC string exactly as getAddress returns it.
        query.addWhereEqualTo("deviceid", mac);
        query.findObjects(new FindListener<Devices>() {
            @Override
            public void done(List<Devices> list, BmobException e) {
                if (e == null) {
                    // Only the first matching record is read. An activated record schedules
                    // CONNECT_DEVICE after 500 ms, while an inactive record, no record or a query
                    // error schedules CANCEL_CONNECT after 500 ms, which closes the dialog with no
                    // message.
                    if (list.size() > 0) {
                        Devices d = list.get(0);
                        enableConnect = d.getActivated();
                        HyperLog.e(TAG, mac + " " + enableConnect);
                        if (enableConnect) {
                            handler.sendEmptyMessageDelayed(CONNECT_DEVICE, 500);
                        } else {
                            handler.sendEmptyMessageDelayed(CANCEL_CONNECT, 500);
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(CANCEL_CONNECT, 500);
                    }
                } else {
                    HyperLog.e(TAG, e.toString());
                    handler.sendEmptyMessageDelayed(CANCEL_CONNECT, 500);
                }
            }
        });
    }
}
