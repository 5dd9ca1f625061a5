package com.mellalix.hxscooter.beans;

import cn.bmob.v3.BmobObject;

/**
 * A scooter known to the server, found by its MAC address. Only an activated one may connect.
 */
public class Devices extends BmobObject {
    private String deviceid;
    private Boolean activated;

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public Boolean getActivated() {
        return activated;
    }

    public void setActivated(Boolean activated) {
        this.activated = activated;
    }
}
