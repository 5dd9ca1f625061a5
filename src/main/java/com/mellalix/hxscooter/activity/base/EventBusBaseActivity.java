package com.mellalix.hxscooter.activity.base;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

/**
 * A screen that receives EventBus events while it is alive.
 */
public abstract class EventBusBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
