/*
 * Runs the home screen of a scooter app. It binds EbikeSyncService and takes EventBus Connect and
 * BleEvent messages, which it turns into the battery, temperature, speed, distance, light, lock
 * and gear displays; taps on those controls write a new state word through BluetoothHandler.
 * StarpassApplication holds that shared state word: bit 0 picks km or miles, bits 3-4 hold the
 * gear, bit 5 the light and bit 6 the lock, and the value 255 makes the readers fall back to km
 * and gear 1. A worker thread with its own Looper tracks location to learn the current city and,
 * through the platform Geocoder, the country. The country decides whether the destination search
 * uses the Amap tips screen or Google Places autocomplete, and the chosen place is handed to a map
 * popup. A handler loop pushes HyperLog logs, and an unlogged user is sent to LoginActivity, with
 * the screen restarting on a successful login.
 */
package com.mellalix.hxscooter.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DownloadFileListener;

import com.amap.api.services.help.Tip;
import com.github.anastr.speedviewlib.AwesomeSpeedometer;
import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.github.anastr.speedviewlib.components.Indicators.ImageIndicator;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.activity.base.EventBusBaseActivity;
import com.mellalix.hxscooter.activity.login.LoginActivity;
import com.mellalix.hxscooter.app.StarpassApplication;
import com.mellalix.hxscooter.beans.BleEvent;
import com.mellalix.hxscooter.beans.Connect;
import com.mellalix.hxscooter.beans.User;
import com.mellalix.hxscooter.newble.BluetoothHandler;
import com.mellalix.hxscooter.service.EbikeSyncService;
import com.mellalix.hxscooter.util.CircleImageView;
import com.mellalix.hxscooter.util.CoordinateTransformUtil;
import com.mellalix.hxscooter.util.LimitedSizeQueue;
import com.mellalix.hxscooter.util.OpenMapUtil;
import com.mellalix.hxscooter.util.SharedPreferencesUtil;
import com.hypertrack.hyperlog.HLCallback;
import com.hypertrack.hyperlog.HyperLog;
import com.hypertrack.hyperlog.error.HLErrorResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends EventBusBaseActivity implements EasyPermissions.PermissionCallbacks {
    @BindView(R.id.avatar_view)
    CircleImageView mAvatar;
    @BindView(R.id.et_search)
    EditText mEtSearch;
    /**
     * Destination name picked in onActivityResult under request code 4, passed with mLatitude and
     * mLongitude to the map popup.
     */
    private String mGotoPlace;
    @BindView(R.id.imageBattSpeedometer)
    ImageSpeedometer mImageBatteryMeter;
    @BindView(R.id.awesomeSpeedometer)
    AwesomeSpeedometer mImageSpeedMeter;
    @BindView(R.id.imageTempSpeedometer)
    ImageSpeedometer mImageTemperatureMeter;
    @BindView(R.id.iv_bluetooth)
    ImageView mIvBtScan;
    @BindView(R.id.iv_light)
    ImageView mIvLight;
    @BindView(R.id.iv_lock)
    ImageView mIvLock;
    LocationManager mLocationManager;
    @BindView(R.id.tv_current_distance)
    TextView mTvCurrentDistance;
    @BindView(R.id.iv_drivemode_text)
    TextView mTvDriveMode;
    @BindView(R.id.iv_light_text)
    TextView mTvLight;
    @BindView(R.id.iv_lock_text)
    TextView mTvLock;
    @BindView(R.id.tv_total_distance)
    TextView mTvTotalDistance;
    @BindView(R.id.username)
    TextView mTvUsername;
    @BindView(R.id.bottom_navigation)
    BottomNavigationView navigationView;
    /**
     * Destination coordinates. They stay 0 until a place is picked and keep the last pick
     * afterwards.
     */
    private double mLatitude = 0;
    private double mLongitude = 0;
    /**
     * Current city name. It is set from location fixes, restored from preferences in onStart,
     * saved in onDestroy, and sent to the tips search as the city extra.
     */
    private String mCurrentCity = "";
    /**
     * Lock code used when toggling the lock. It is reloaded from the user, or from preferences, on
     * each lock tap.
     */
    private String mLockcode = "";
    /**
     * Recent temperature readings built with size 5. Their average screens out jumps before the
     * temperature gauge moves.
     */
    private LimitedSizeQueue<Integer> mTemperatureLimited = new LimitedSizeQueue<>(5);
    private Handler mHandlerUploadLog = new Handler();
    private EbikeSyncService mEbikeSyncService = null;
    /**
     * Guards every use of mEbikeSyncService, because the service object is only set once the bind
     * completes.
     */
    private boolean isBleServiceBind = false;
    private ServiceConnection mBleServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MainActivity.this.isBleServiceBind = true;
            MainActivity.this.mEbikeSyncService = ((EbikeSyncService.LocalBinder) iBinder).getService();
            // The service starts battery and temperature reporting as soon as it is bound; onPause
            // turns this off and onResume turns it back on.
            MainActivity.this.mEbikeSyncService.enableBatteryAndTemperature(true);
            HyperLog.d(MainActivity.this.TAG, "EbikeSyncService onServiceConnected");
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared, so the old service reference stays but is no longer used
            // by onPause and onResume.
            MainActivity.this.isBleServiceBind = false;
            HyperLog.d(MainActivity.this.TAG, "EbikeSyncService onServiceDisconnected");
        }
    };
    /**
     * Window in milliseconds for the second back press that exits; touchTime holds the time of the
     * first press.
     */
    private long waitTime = 2000;
    private long touchTime = 0;
    private LocationListener locationListener = new LocationListener() {
        // Each fix re-runs reverse geocoding. This can also update the country that checkIsInChina
        // reads.
        public void onLocationChanged(Location location) {
            MainActivity.this.mCurrentCity = MainActivity.this.getCityName(location);
            HyperLog.d(MainActivity.this.TAG, "onLocationChanged:" + MainActivity.this.mCurrentCity);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    /**
     * Self-rescheduling task started in initComponent. Every 3000 ms it uploads logs once more
     * than 100 are stored, and onDestroy removes it.
     */
    private Runnable runnableUploadLog = new Runnable() {
        public void run() {
            if (HyperLog.getDeviceLogsCount() > 100) {
                MainActivity.this.pushLog();
            }
            MainActivity.this.mHandlerUploadLog.postDelayed(this, 3000);
        }
    };

    /**
     * Worker thread for location. initComponent starts it directly below Android M; from M on,
     * initRequiredPermission starts it once both location permissions are held.
     */
    public class getLocationThread extends Thread {
        public void run() {
            HyperLog.d(MainActivity.this.TAG, "get location...");
            // requestLocationUpdates without an explicit Looper needs one on the calling thread,
            // so it is prepared before getLocation runs on this worker thread and then looped,
            // which delivers the updates.
            Looper.prepare();
            MainActivity.this.getLocation();
            Looper.loop();
        }
    }

    /**
     * Binds views, checks the login, wires the navigation bar, binds the sync service, starts the
     * log loop and the location lookup, and sets up the gauges. mLocationManager is assigned
     * before the location thread starts because getLocation reads it.
     */
    public void initComponent() {
        clearStatusBarColor();
        ButterKnife.bind(this);
        HyperLog.d(this.TAG, "onCreate");
        // An unlogged user is sent to LoginActivity with request code 2; onActivityResult finishes
        // or restarts this screen from its result.
        if (!BmobUser.isLogin()) {
            launchActivityByCode(LoginActivity.class, null, 2);
        } else {
            HyperLog.d(this.TAG, "onCreate:logon!");
        }

        this.navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Only the track item has an action, which opens the destination search. Home and
                // other items do nothing, yet every item is accepted as selected because true is
                // returned.
                if (menuItem.getItemId() != R.id.navigation_home) {
                    switch (menuItem.getItemId()) {
                        case R.id.navigation_track:
                            MainActivity.this.onClickEtSearch();
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
        });
        this.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The connection arrives asynchronously, so mEbikeSyncService
        // stays null until onServiceConnected has run.
        bindService(new Intent(this, EbikeSyncService.class), this.mBleServiceConnection, Context.BIND_AUTO_CREATE);
        this.mHandlerUploadLog.post(this.runnableUploadLog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            new getLocationThread().start();
        } else {
            initRequiredPermission();
        }
        this.mImageBatteryMeter.setUnit(getString(R.string.label_battery));
        this.mImageTemperatureMeter.setUnit(getString(R.string.label_temperature));
        // Both gauges start at fixed values, and the indicator image is shared by the two of them.
        this.mImageBatteryMeter.speedTo(0.0f);
        this.mImageTemperatureMeter.speedTo(310.0f);
        ImageIndicator imageIndicator = new ImageIndicator(getApplicationContext(), R.mipmap.indicator);
        this.mImageBatteryMeter.setIndicator(imageIndicator);
        this.mImageTemperatureMeter.setIndicator(imageIndicator);
    }

    /**
     * Shows the avatar from a per-user cache file at cacheDir/pic/<name>.png, downloading it there
     * when it is absent. Nothing happens when either argument is null, and any exception is
     * swallowed, which leaves the view unchanged.
     */
    private void showAvatar(String name, BmobFile avatar) {
        if (avatar != null && name != null) {
            try {
                String cachePath = getCacheDir().getPath() + "/pic/" + name + ".png";
                File file = new File(cachePath);
                if (file.exists()) {
                    this.mAvatar.setImageBitmap(BitmapFactory.decodeFile(cachePath));
                } else {
                    downloadImage(cachePath, avatar);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Downloads the Bmob file to the given path. On success it decodes the saved file into the
     * avatar view, so the next showAvatar call finds it in the cache; a failure is only logged.
     */
    private void downloadImage(String path, BmobFile bmobFile) {
        bmobFile.download(new File(path), new DownloadFileListener() {
            public void done(String savedPath, BmobException bmobException) {
                HyperLog.d(MainActivity.this.TAG, savedPath);
                if (bmobException == null) {
                    MainActivity.this.mAvatar.setImageBitmap(BitmapFactory.decodeFile(savedPath));
                } else {
                    HyperLog.e(MainActivity.this.TAG, bmobException.getMessage());
                }
            }

            public void onProgress(Integer num, long j) {
            }
        });
    }

    protected void onStart() {
        super.onStart();
        HyperLog.d(this.TAG, "onStart");
        // Re-checks the home item each time the screen becomes visible, since the track item may
        // have been selected before.
        selectBottomNavigationBarItem(R.id.navigation_home);
        // A null tint list makes the bar draw each icon's own colours instead of a tint.
        this.navigationView.setItemIconTintList(null);
        // Restores the city saved by onDestroy, so the search has a city before the first location
        // fix.
        String lastCity = (String) SharedPreferencesUtil.getData("last_location_city", "");
        if (!TextUtils.isEmpty(lastCity)) {
            this.mCurrentCity = lastCity;
        }
    }

    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
        if (this.isBleServiceBind) {
            this.mEbikeSyncService.enableBatteryAndTemperature(false);
        }
    }

    protected void onResume() {
        super.onResume();
        HyperLog.d(this.TAG, "onResume");
        if (BmobUser.isLogin()) {
            // Each user getter has its own try block, so one failing getter still leaves the
            // others' values in place.
            User user = BmobUser.getCurrentUser(User.class);
            String username = null;
            BmobFile avatar = null;
            try {
                avatar = user.getAvatar();
            } catch (Exception e) {
            }
            try {
                username = user.getUsername();
            } catch (Exception e) {
            }
            showAvatar(username, avatar);
            String nickname = "";
            try {
                nickname = user.getNickname();
            } catch (Exception e) {
            }
            // The nickname is shown when it is non-empty; otherwise the username is shown, which
            // may be null when its getter failed.
            if (TextUtils.isEmpty(nickname)) {
                this.mTvUsername.setText(username);
            } else {
                this.mTvUsername.setText(user.getNickname());
            }
        }
        // Refreshes the Bluetooth icon for connections that changed while the screen was not
        // visible.
        if (checkIsConnected()) {
            this.mIvBtScan.setImageResource(R.mipmap.ic_bluetooth_search_white);
        } else {
            this.mIvBtScan.setImageResource(R.mipmap.ic_bluetooth_normal);
        }
        if (this.isBleServiceBind) {
            this.mEbikeSyncService.enableBatteryAndTemperature(true);
        }
        // The speed unit follows bit 0 of the stored state word; see isKmUnit.
        if (isKmUnit()) {
            this.mImageSpeedMeter.setUnit("Km/h");
        } else {
            this.mImageSpeedMeter.setUnit("Mph");
        }
        updateDistance();
    }

    protected void onDestroy() {
        HyperLog.d(this.TAG, "destroy");
        // Persists the city for onStart and then releases the location updates, the service
        // binding and the log loop that initComponent set up.
        if (!TextUtils.isEmpty(this.mCurrentCity)) {
            SharedPreferencesUtil.putData("last_location_city", this.mCurrentCity);
        }
        this.mLocationManager.removeUpdates(this.locationListener);
        unbindService(this.mBleServiceConnection);
        this.mHandlerUploadLog.removeCallbacks(this.runnableUploadLog);
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 2 is the login screen. On success this activity is finished and started fresh;
        // on any other result it just finishes, which closes the home screen.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                finish();
                startActivity(new Intent(this, MainActivity.class));
            } else {
                finish();
            }
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                if (checkIsInChina()) {
                    Tip tip = data.getParcelableExtra("EXTRA_TIP");
                    if (!(tip.getPoiID() == null || tip.getPoiID().equals(""))) {
                        this.mLatitude = tip.getPoint().getLatitude();
                        this.mLongitude = tip.getPoint().getLongitude();
                        this.mGotoPlace = tip.getName();
                        this.mEtSearch.setText(tip.getName());
                        HyperLog.d(this.TAG, "want to:" + tip.getName() + " Lat=" + this.mLatitude + " Lon=" + this.mLongitude);
                    } else {
                        HyperLog.d(this.TAG, "not get any want place");
                    }
                } else {
                    Place place = PlaceAutocomplete.getPlace(this, data);
                    HyperLog.d(this.TAG, "Place: " + place.getAddress() + place.getPhoneNumber());
                    this.mGotoPlace = place.getAddress().toString();
                    this.mLatitude = place.getLatLng().latitude;
                    this.mLongitude = place.getLatLng().longitude;
                }
                HyperLog.d(this.TAG, "goto:" + this.mGotoPlace + " lat:" + this.mLatitude + " lng:" + this.mLongitude);
                // The map popup is opened for every RESULT_OK, with whatever destination is stored
                // at that point.
                showOpenMapPopup();
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                HyperLog.e(this.TAG, "google map place error");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back-key press-down is handled here. The first press shows
        // a hint and a second press within waitTime (2000 ms) exits.
        if (event.getAction() != KeyEvent.ACTION_DOWN || KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, event);
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - this.touchTime >= this.waitTime) {
            showToast(R.string.repress_key_quit);
            this.touchTime = currentTimeMillis;
        } else {
            // Before the process exits, a live scooter connection is disconnected through
            // BluetoothHandler.
            if (StarpassApplication.getApplication().isConnect()) {
                BluetoothHandler.getInstance(getApplicationContext()).disconnect();
            }
            System.exit(0);
        }
        return true;
    }

    /**
     * Checks the first menu item whose id matches and stops there. An unknown id changes nothing.
     */
    void selectBottomNavigationBarItem(int id) {
        Menu menu = this.navigationView.getMenu();
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == id) {
                item.setChecked(true);
                return;
            }
        }
    }

    public void setNavigationBarColor(int color) {
        this.navigationView.setBackgroundColor(color);
    }

    private boolean checkIsConnected() {
        if (StarpassApplication.getApplication().isConnect()) {
            return true;
        }
        return false;
    }

    private boolean checkIsInChina() {
        // The country name comes from a Geocoder built with the default locale; a lookup that
        // returns China's country code stores this name whatever that locale calls it. Before any
        // lookup the stored country is whatever the application holds.
        if (StarpassApplication.getApplication().getCountry().equalsIgnoreCase("中国")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for km. That is the case when the state word is 255 or when bit 0 is clear; for
     * example, states 0x21 has bit 0 set, so miles are used.
     */
    private boolean isKmUnit() {
        short deviceStates = StarpassApplication.getApplication().getDeviceStates();
        if (deviceStates == 255) {
            return true;
        }
        if (((deviceStates >> 0) & 1) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the gear from bits 3-4. Example: states 0x10 gives (0x10 >> 3) & 3 = 2. Both 255 and a
     * zero gear field give 1, and the zero case is logged.
     */
    public int getMotorGear() {
        short deviceStates = StarpassApplication.getApplication().getDeviceStates();
        if (deviceStates == 255) {
            return 1;
        }
        int gear = (deviceStates >> 3) & 3;
        if (gear > 0) {
            return gear;
        }
        HyperLog.e(this.TAG, "motorgear is illegal.force to 1.");
        return 1;
    }

    /**
     * Converts the raw reading with the beta formula, using B = 4250 and a 25 °C reference, after
     * integer division by 100 and then division by 100.0. Example: raw 5000 gives 50 / 100.0 =
     * 0.5, ln = -0.693, -0.693 / 4250 + 0.0033540 = 0.0031909, 1 / 0.0031909 = 313.4 K, minus
     * 273.15 is 40.2, and the cast truncates that to 40. A raw value under 100 gives log(0) and
     * ends at -273, which the 20..180 filter rejects.
     */
    private int calculateTemperature(int raw) {
        return (int) ((1.0d / ((Math.log(((double) (raw / 100)) / 100.0d) / 4250.0d) + 0.0033540164346805303d)) - 273.15d);
    }

    /**
     * Stored distances are in tenths and are divided by 10. The trip distance is capped at the
     * total, and miles are derived by dividing by 1.6. Example: a total of 1234 shows 123.4 km or
     * 77.125 mi.
     */
    private void updateDistance() {
        float totalDistance = (float) (StarpassApplication.getApplication().getTotalDistance() / 10.0d);
        float currentDistance = (float) (StarpassApplication.getApplication().getCurrentDistance() / 10.0d);
        if (currentDistance > totalDistance) {
            currentDistance = totalDistance;
        }
        if (isKmUnit()) {
            this.mTvTotalDistance.setText(getString(R.string.label_total_distance, totalDistance));
            this.mTvCurrentDistance.setText(getString(R.string.label_current_distance, currentDistance));
            return;
        }
        this.mTvTotalDistance.setText(getString(R.string.label_total_distance, (float) (totalDistance / 1.6d)));
        this.mTvCurrentDistance.setText(getString(R.string.label_current_distance, (float) (currentDistance / 1.6d)));
    }

    /**
     * Delivered on the main thread, so the icon can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Connect connect) {
        if (connect.isConnect()) {
            this.mIvBtScan.setImageResource(R.mipmap.ic_bluetooth_search_white);
        } else {
            this.mIvBtScan.setImageResource(R.mipmap.ic_bluetooth_normal);
        }
    }

    /**
     * Dispatches on the operate string. Each branch casts the payload to the type it expects
     * (Integer, String, Short or Byte), so a payload of another type would throw
     * ClassCastException. Operations not listed here are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleEvent bleEvent) {
        if (bleEvent.getOperate().equals("GET_BATTERY")) {
            int battery = (Integer) bleEvent.getObject();
            HyperLog.d(this.TAG, "batt intValue:" + battery);
            // Clamps the reading to 310..420 and maps it linearly onto 0..100 with integer math.
            // Example: 365 gives (55 * 100) / 110 = 50, and any value of 420 or above gives 100.
            if (battery < 310) {
                battery = 310;
            }
            if (battery > 420) {
                battery = 420;
            }
            this.mImageBatteryMeter.speedTo((float) (((battery - 310) * 100) / 110));
        } else if (bleEvent.getOperate().equals("GET_TEMPERATURE")) {
            int temperature = calculateTemperature((Integer) bleEvent.getObject());
            HyperLog.d(this.TAG, "temperature:" + temperature);
            // A reading in 20..180 is first added to the queue. The gauge moves only when the
            // queue's average is positive and lies within 20 of this reading; otherwise the
            // reading is stored but not shown.
            if (temperature >= 20 && temperature <= 180) {
                this.mTemperatureLimited.add(temperature);
                int average = this.mTemperatureLimited.getAverage();
                if (average > 0 && Math.abs(average - temperature) < 20) {
                    this.mImageTemperatureMeter.speedTo((float) temperature);
                }
            }
        } else if (bleEvent.getOperate().equals("GET_SPEED")) {
            // Integer division by 10 happens before the float cast, so tenths are dropped.
            // Example: 253 becomes 25.0 km/h, or 15.625 on the miles scale.
            float speed = (float) ((Integer) bleEvent.getObject() / 10);
            HyperLog.d(this.TAG, "speed intValue:" + speed);
            if (isKmUnit()) {
                this.mImageSpeedMeter.speedTo(speed);
            } else {
                this.mImageSpeedMeter.speedTo((float) (speed / 1.6d));
            }
        } else if (bleEvent.getOperate().equals("GET_DISTANCE")) {
            int distance = (Integer) bleEvent.getObject();
            HyperLog.d(this.TAG, "distance intValue:" + distance);
            // Only the total distance is updated from the scooter here; updateDistance then
            // redraws both distance labels.
            StarpassApplication.getApplication().setTotalDistance(distance);
            updateDistance();
        } else if (bleEvent.getOperate().equals("GET_VERSION")) {
            String firmwareRev = (String) bleEvent.getObject();
            HyperLog.d(this.TAG, "firmware rev:" + firmwareRev);
            StarpassApplication.getApplication().setFirmwareRev(firmwareRev);
        } else if (bleEvent.getOperate().equals("STATES_SETTING")) {
            short states = (Short) bleEvent.getObject();
            HyperLog.d(this.TAG, "states intValue:0x" + Integer.toHexString(states));
            // Stores the new state word first, so that isKmUnit and later taps read these bits.
            // The unit, the light (bit 5), the lock (bit 6) and the gear label (bits 3-4) are then
            // redrawn from it.
            StarpassApplication.getApplication().setDeviceStates(states);
            if (isKmUnit()) {
                this.mImageSpeedMeter.setUnit("Km/h");
            } else {
                this.mImageSpeedMeter.setUnit("Mph");
            }
            if (((states >> 5) & 1) != 0) {
                this.mIvLight.setImageResource(R.mipmap.home_sw_light_on);
            } else {
                this.mIvLight.setImageResource(R.mipmap.home_sw_off);
            }
            if (((states >> 6) & 1) != 0) {
                this.mIvLock.setImageResource(R.mipmap.home_sw_lock_on);
            } else {
                this.mIvLock.setImageResource(R.mipmap.home_sw_off);
            }
            int gear = (states >> 3) & 3;
            // Gear 3 shows the high label, gear 2 the middle label, and every other value, 0 and 1
            // included, the newer label.
            if (gear == 3) {
                this.mTvDriveMode.setText(R.string.label_higher);
            } else if (gear == 2) {
                this.mTvDriveMode.setText(R.string.label_mider);
            } else {
                this.mTvDriveMode.setText(R.string.label_newer);
            }
        } else if (bleEvent.getOperate().equals("LED_SETTING")) {
            byte led = (Byte) bleEvent.getObject();
            HyperLog.d(this.TAG, "led intValue:" + led);
            // Only the value 1 counts as on; any other byte shows the off image.
            if (led == 1) {
                this.mIvLight.setImageResource(R.mipmap.home_sw_light_on);
            } else {
                this.mIvLight.setImageResource(R.mipmap.home_sw_off);
            }
        } else if (bleEvent.getOperate().equals("CRUISE_SETTING")) {
            // The cruise value is only logged; nothing on screen depends on it.
            byte cruise = (Byte) bleEvent.getObject();
            HyperLog.d(this.TAG, "cruise intValue:" + cruise);
        }
    }

    @OnClick(R.id.iv_bluetooth)
    void onClickBluetooth() {
        launchActivity(ScanDeviceActivity.class);
    }

    @OnClick(R.id.iv_setting)
    void onClickSetting() {
        launchActivity(SettingsActivity.class);
    }

    @OnClick(R.id.avatar_view)
    void onClickAvatar() {
        launchActivity(ProfilesActivity.class);
    }

    @OnClick(R.id.et_search)
    void onClickEtSearch() {
        HyperLog.d(this.TAG, "onClickEtSearch");
        // Inside China, the tips screen is opened with the current city, or a fixed default city
        // when none is known yet. Elsewhere, Google Places autocomplete is opened. Both paths use
        // request code 4, so onActivityResult handles the result.
        if (checkIsInChina()) {
            Intent intent = new Intent(this, InputtipsActivity.class);
            if (TextUtils.isEmpty(this.mCurrentCity)) {
                intent.putExtra("city", "广州");
            } else {
                intent.putExtra("city", this.mCurrentCity);
            }
            startActivityForResult(intent, 4);
            return;
        }
        try {
            startActivityForResult(new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).build(this), 4);
        } catch (GooglePlayServicesRepairableException e) {
            showToast("Google Play Services Repairable Error");
            HyperLog.exception(this.TAG, "exception", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            showToast("Google Play Services Not Available");
            HyperLog.exception(this.TAG, "exception", e);
        }
    }

    @OnClick(R.id.imageBattSpeedometer)
    void onClickIvBattery() {
        // A read request is sent only while connected; otherwise the tap does nothing.
        if (checkIsConnected()) {
            BluetoothHandler.getInstance(getApplicationContext()).readBattery();
        }
    }

    @OnClick(R.id.imageTempSpeedometer)
    void onClickIvTemperature() {
        if (checkIsConnected()) {
            BluetoothHandler.getInstance(getApplicationContext()).readTemperature();
        }
    }

    @OnClick(R.id.awesomeSpeedometer)
    void onClickSpeedMeter() {
        if (checkIsConnected()) {
            BluetoothHandler.getInstance(getApplicationContext()).readSpeed();
        }
    }

    @OnClick(R.id.iv_drivemode_text)
    void onClickIvDriveMode() {
        short deviceStates = StarpassApplication.getApplication().getDeviceStates();
        // Steps the gear through 1, 2, 3 and back to 1. getMotorGear() + 1 gives 4 after gear 3,
        // and 4 falls into the else branch, which resets it to 1.
        int motorGear = getMotorGear() + 1;
        if (motorGear == 3) {
            this.mTvDriveMode.setText(R.string.label_higher);
        } else if (motorGear == 2) {
            this.mTvDriveMode.setText(R.string.label_mider);
        } else {
            this.mTvDriveMode.setText(R.string.label_newer);
            motorGear = 1;
        }
        // gear lives in bits 3-4 of the state word
        short newStates = (short) ((deviceStates & -25) | (motorGear << 3));
        // When connected, the state word is stored locally and also written to the scooter.
        // Otherwise nothing is stored and a toast is shown.
        if (checkIsConnected()) {
            StarpassApplication.getApplication().setDeviceStates(newStates);
            BluetoothHandler.getInstance(getApplicationContext()).writeScooterState(newStates);
            return;
        }
        showToast(R.string.label_unconnect_device);
    }

    @OnClick(R.id.iv_light)
    void onClickIvLight() {
        short deviceStates = StarpassApplication.getApplication().getDeviceStates();
        HyperLog.d("onClickIvLight", "states:" + deviceStates);
        short newStates;
        // Toggles bit 5 (32), where -33 clears only that bit. Example: 0x01 becomes 0x21 and 0x21
        // becomes 0x01.
        if ((deviceStates & 32) == 0) {
            this.mIvLight.setImageResource(R.mipmap.home_sw_light_on);
            newStates = (short) (deviceStates | 32);
        } else {
            this.mIvLight.setImageResource(R.mipmap.home_sw_off);
            newStates = (short) (deviceStates & -33);
        }
        if (checkIsConnected()) {
            StarpassApplication.getApplication().setDeviceStates(newStates);
            BluetoothHandler.getInstance(getApplicationContext()).writeScooterState(newStates);
        } else {
            showToast(R.string.label_unconnect_device);
        }
    }

    @OnClick(R.id.iv_lock)
    void onClickIvLock() {
        int lock = 0;
        short deviceStates = StarpassApplication.getApplication().getDeviceStates();
        if (BmobUser.isLogin()) {
            // The lock code comes from the logged-in user, or from the saved preference when the
            // user's code is empty. Without a login, the code from the previous tap is kept.
            this.mLockcode = (BmobUser.getCurrentUser(User.class)).getLockcode();
            if (TextUtils.isEmpty(this.mLockcode)) {
                this.mLockcode = (String) SharedPreferencesUtil.getData("device_lock_code", "");
            }
        } else {
            HyperLog.d(this.TAG, "onClickIvLock:no logon!");
        }
        HyperLog.d("onClickIvLock", "states:" + deviceStates);
        // A code that is null or shorter than 4 characters sends the user to
        // ResetLockcodeActivity, and no state is changed.
        if (this.mLockcode == null || this.mLockcode.length() < 4) {
            launchActivity(ResetLockcodeActivity.class);
            return;
        }
        short newStates;
        // Toggles bit 6 (64); -65 clears only that bit. The flag lock is 1 when locking and 0 when
        // unlocking.
        if ((deviceStates & 64) == 0) {
            this.mIvLock.setImageResource(R.mipmap.home_sw_lock_on);
            newStates = (short) (deviceStates | 64);
            lock = 1;
        } else {
            this.mIvLock.setImageResource(R.mipmap.home_sw_off);
            newStates = (short) (deviceStates & -65);
        }
        if (checkIsConnected()) {
            // The scooter receives the lock flag with the code bytes rather than the new state
            // word, which is stored only locally; bit 6 then changes through the STATES_SETTING
            // branch of onMessageEvent.
            BluetoothHandler.getInstance(getApplicationContext()).writeScooterLockcode(lock, this.mLockcode.getBytes());
            StarpassApplication.getApplication().setDeviceStates(newStates);
            return;
        }
        showToast(R.string.label_unconnect_device);
    }

    @OnClick(R.id.tv_total_distance)
    public void onClickTotalDistance(View view) {
        HyperLog.d("onClickTotalDistance", "unit change");
    }

    private void showOpenMapPopup() {
        // Hands the stored destination name and coordinates to OpenMapUtil together with a freshly
        // inflated popup layout.
        OpenMapUtil.openMapMenu(this.mActivity, LayoutInflater.from(this.mContext).inflate(R.layout.popup_openmap, null), this.mGotoPlace, this.mLatitude, this.mLongitude);
    }

    /**
     * EasyPermissions calls this method again once the permissions for request code 100 are
     * granted, so the location thread starts then as well.
     */
    @AfterPermissionGranted(100)
    private void initRequiredPermission() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {
            new getLocationThread().start();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.label_location_tips), 100, perms);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied and rerun the method annotated with request code 100.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial shows the same explanation text used in the request, and no location thread is
        // started.
        showToast(R.string.label_location_tips);
    }

    /**
     * Needs both location permissions. GPS is preferred over the network provider, and with
     * neither enabled the method stops with a toast. A last known fix sets the city at once, and
     * updates then follow every 3000 ms or 1 m on this thread's Looper.
     */
    private void getLocation() {
        if (ActivityCompat.checkSelfPermission(this.mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            List<String> providers = this.mLocationManager.getProviders(true);
            String provider = providers.contains(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : providers.contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
            if (provider == null) {
                showToast(R.string.not_found_gpsprovider);
                HyperLog.e(this.TAG, "no usefual location provider");
                return;
            }
            Location lastKnownLocation = this.mLocationManager.getLastKnownLocation(provider);
            if (lastKnownLocation != null) {
                this.mCurrentCity = getCityName(lastKnownLocation);
            }
            this.mLocationManager.requestLocationUpdates(provider, 3000, 1.0f, this.locationListener);
            return;
        }
        HyperLog.e(this.TAG, "no ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
    }

    /**
     * Returns an empty string when every lookup fails. The Geocoder's locality may also be null.
     */
    private String getCityName(Location location) {
        String city = "";
        Geocoder geocoder = new Geocoder(this.mContext, Locale.getDefault());
        try {
            // The platform Geocoder is tried first. No result, an empty one or an IOException falls
            // back to the Amap web lookup. Only the Geocoder path sets the country that
            // checkIsInChina reads.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.size() <= 0) {
                city = updateCityFromAmap(location);
                HyperLog.d(this.TAG, "Amap:locality = " + city);
            } else {
                Address address = addresses.get(0);
                String countryName = address.getCountryName();
                HyperLog.d(this.TAG, "countryName = " + countryName);
                StarpassApplication.getApplication().setCountry("CN".equals(address.getCountryCode()) ? "中国" : countryName);
                city = address.getLocality();
                HyperLog.d(this.TAG, "locality = " + city);
                int i = 0;
                // Logs address lines from index 0 up to the first null line.
                while (address.getAddressLine(i) != null) {
                    HyperLog.d(this.TAG, "addressLine = " + address.getAddressLine(i));
                    i++;
                }
            }
        } catch (IOException e) {
            HyperLog.exception(this.TAG, "getFromLocation", e);
            city = updateCityFromAmap(location);
            HyperLog.d(this.TAG, "Amap:locality = " + city);
        }
        return city;
    }

    /**
     * Converts the fix with CoordinateTransformUtil.wgs84togcj02, called with longitude before
     * latitude, puts both values into an Amap reverse-geocode request and reads
     * regeocode.addressComponent.city from the JSON. Any failure, including a city value that is
     * not a String, returns an empty string.
     */
    public String updateCityFromAmap(Location location) {
        double[] gcj02 = CoordinateTransformUtil.wgs84togcj02(location.getLongitude(), location.getLatitude());
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("http://restapi.amap.com/v3/geocode/regeo?output=JSON&location=");
        stringBuilder.append(gcj02[0]);
        stringBuilder.append(",");
        stringBuilder.append(gcj02[1]);
        stringBuilder.append("&key=");
        stringBuilder.append("YOUR_AMAP_KEY");
        stringBuilder.append("&radius=0&extensions=base");
        String response = getResponse(stringBuilder.toString());
        try {
            return (String) new JSONObject(response).getJSONObject("regeocode").getJSONObject("addressComponent").get("city");
        } catch (Exception e) {
            HyperLog.exception(this.TAG, "updateCityFromAmap", e);
            return "";
        }
    }

    /**
     * Blocking GET that joins the response lines without separators. On an exception it returns
     * what was read up to that point, which may be an empty string.
     */
    public static String getResponse(String url) {
        StringBuffer stringBuffer = new StringBuffer();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new URL(url).openConnection().getInputStream()))) {
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine != null) {
                    stringBuffer.append(readLine);
                } else {
                    bufferedReader.close();
                    return stringBuffer.toString();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuffer.toString();
    }

    /**
     * Uploads only when HyperLog has pending logs. The request carries the device time zone ID and
     * an Authorization header, and the callback logs errors but ignores success.
     */
    public void pushLog() {
        if (HyperLog.hasPendingDeviceLogs()) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("timezone", TimeZone.getDefault().getID());
            headers.put("Authorization", "Token");
            HyperLog.pushLogs(this.mContext, headers, true, new HLCallback() {
                public void onSuccess(@NonNull Object obj) {
                }

                public void onError(@NonNull HLErrorResponse hLErrorResponse) {
                    Log.e(MainActivity.this.TAG, "onError: " + hLErrorResponse.getErrorMessage());
                }
            });
        }
    }

    public int getContentLayout() {
        return R.layout.activity_main;
    }
}
