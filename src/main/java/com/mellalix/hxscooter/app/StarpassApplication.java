package com.mellalix.hxscooter.app;

import android.app.Application;
import android.util.Log;

import cn.bmob.v3.Bmob;

import com.hypertrack.hyperlog.HyperLog;
import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.util.SharedPreferencesUtil;

/**
 * Holds what every screen shares about the scooter: its state word (-1 until it is read), the
 * connect flag, its address, name, firmware revision and distances (in tenths), and the country of
 * the current location.
 */
public class StarpassApplication extends Application {
    private static StarpassApplication application;

    private short deviceStates = -1;
    private boolean connect = false;
    private String country = "";
    private int totalDistance = 0;
    private int currentDistance = 0;
    private String firmwareRev = "";
    private String mac = "";
    private String name = "";

    public static StarpassApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        SharedPreferencesUtil.init(this);
        HyperLog.initialize(this);
        HyperLog.setLogLevel(Log.VERBOSE);
        // The log server is a setting; it points at this machine unless changed.
        HyperLog.setURL(getString(R.string.log_push_url));
        Bmob.initialize(this, getString(R.string.app_name));
    }

    public short getDeviceStates() {
        return deviceStates;
    }

    public void setDeviceStates(short deviceStates) {
        this.deviceStates = deviceStates;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(int totalDistance) {
        this.totalDistance = totalDistance;
    }

    public int getCurrentDistance() {
        return currentDistance;
    }

    public String getFirmwareRev() {
        return firmwareRev;
    }

    public void setFirmwareRev(String firmwareRev) {
        this.firmwareRev = firmwareRev;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }
}
