package com.mellalix.hxscooter.beans;

/**
 * A Bluetooth event posted on the EventBus: what happened (operate) and its value.
 */
public class BleEvent {
    private String operate;
    private Object object;

    public BleEvent(String operate, Object object) {
        this.operate = operate;
        this.object = object;
    }

    public String getOperate() {
        return operate;
    }

    public Object getObject() {
        return object;
    }
}
