package com.mellalix.hxscooter.beans;

/**
 * Posted on the EventBus when the scooter connects or disconnects.
 */
public class Connect {
    private boolean connect;

    public Connect(boolean connect) {
        this.connect = connect;
    }

    public boolean isConnect() {
        return connect;
    }
}
