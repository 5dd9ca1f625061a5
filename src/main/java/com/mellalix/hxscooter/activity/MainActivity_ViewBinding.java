/*
 * Binds the views of MainActivity's layout to the activity's fields and routes clicks on eleven of
 * them to the activity's handler methods. The two-argument constructor looks up each view by id
 * under a root view, casts it to the declared type and stores it on the target. For a clickable
 * view it also keeps the view in its own field, so the listener can be removed later. unbind
 * reverses all of this: it clears the target's fields and detaches every listener it set, and it
 * may run only once per instance.
 */
package com.mellalix.hxscooter.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.anastr.speedviewlib.AwesomeSpeedometer;
import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.util.CircleImageView;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Activity that receives the bound views. It is null after unbind, which is how a second
     * unbind is detected.
     */
    private MainActivity target;

    /**
     * Each of these fields holds one clicked view only so that unbind can detach its listener.
     * view7f0800ba holds the settings view, which has a listener but no field on the activity.
     */
    private View view7f080098;
    private View view7f0800a3;
    private View view7f0800a2;
    private View view7f0800a9;
    private View view7f0800a1;
    private View view7f0800b4;
    private View view7f0800b2;
    private View view7f0800ac;
    private View view7f0800a8;
    private View view7f0800ba;
    private View view7f0800b9;

    @UiThread
    public MainActivity_ViewBinding(MainActivity target) {
        // Uses the window's decor view as the search root, so it must run after the content view
        // is set. Otherwise the required lookups below throw because the ids are not found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        // A required lookup throws IllegalStateException naming the field when the id is absent,
        // and the cast throws when the view has another type. A layout change therefore fails here
        // at bind time, not later as a null field.
        target.navigationView = Utils.findRequiredViewAsType(source, R.id.bottom_navigation, "field 'navigationView'", BottomNavigationView.class);

        View view;
        // A clickable view is looked up once as a plain View and then cast for the field. The same
        // instance is stored for unbind and given the listener.
        view = Utils.findRequiredView(source, R.id.iv_bluetooth, "field 'mIvBtScan' and method 'onClickBluetooth'");
        target.mIvBtScan = Utils.castView(view, R.id.iv_bluetooth, "field 'mIvBtScan'", ImageView.class);
        view7f080098 = view;
        // DebouncingOnClickListener drops further clicks until the main thread has processed the
        // one just handled, so a fast double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickBluetooth();
            }
        });
        view = Utils.findRequiredView(source, R.id.imageBattSpeedometer, "field 'mImageBatteryMeter' and method 'onClickIvBattery'");
        target.mImageBatteryMeter = Utils.castView(view, R.id.imageBattSpeedometer, "field 'mImageBatteryMeter'", ImageSpeedometer.class);
        view7f0800a3 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickIvBattery();
            }
        });
        view = Utils.findRequiredView(source, R.id.imageTempSpeedometer, "field 'mImageTemperatureMeter' and method 'onClickIvTemperature'");
        target.mImageTemperatureMeter = Utils.castView(view, R.id.imageTempSpeedometer, "field 'mImageTemperatureMeter'", ImageSpeedometer.class);
        view7f0800a2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickIvTemperature();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_drivemode_text, "field 'mTvDriveMode' and method 'onClickIvDriveMode'");
        target.mTvDriveMode = Utils.castView(view, R.id.iv_drivemode_text, "field 'mTvDriveMode'", TextView.class);
        view7f0800a9 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickIvDriveMode();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_light, "field 'mIvLight' and method 'onClickIvLight'");
        target.mIvLight = Utils.castView(view, R.id.iv_light, "field 'mIvLight'", ImageView.class);
        view7f0800a1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickIvLight();
            }
        });
        // Label views that take no clicks are found and cast in one step and get no stored view
        // field.
        target.mTvLight = Utils.findRequiredViewAsType(source, R.id.iv_light_text, "field 'mTvLight'", TextView.class);
        view = Utils.findRequiredView(source, R.id.iv_lock, "field 'mIvLock' and method 'onClickIvLock'");
        target.mIvLock = Utils.castView(view, R.id.iv_lock, "field 'mIvLock'", ImageView.class);
        view7f0800b4 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickIvLock();
            }
        });
        target.mTvLock = Utils.findRequiredViewAsType(source, R.id.iv_lock_text, "field 'mTvLock'", TextView.class);
        view = Utils.findRequiredView(source, R.id.et_search, "field 'mEtSearch' and method 'onClickEtSearch'");
        target.mEtSearch = Utils.castView(view, R.id.et_search, "field 'mEtSearch'", EditText.class);
        view7f0800b2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickEtSearch();
            }
        });
        view = Utils.findRequiredView(source, R.id.awesomeSpeedometer, "field 'mImageSpeedMeter' and method 'onClickSpeedMeter'");
        target.mImageSpeedMeter = Utils.castView(view, R.id.awesomeSpeedometer, "field 'mImageSpeedMeter'", AwesomeSpeedometer.class);
        view7f0800ac = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickSpeedMeter();
            }
        });
        target.mTvCurrentDistance = Utils.findRequiredViewAsType(source, R.id.tv_current_distance, "field 'mTvCurrentDistance'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_total_distance, "field 'mTvTotalDistance' and method 'onClickTotalDistance'");
        target.mTvTotalDistance = Utils.castView(view, R.id.tv_total_distance, "field 'mTvTotalDistance'", TextView.class);
        view7f0800a8 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // Only this handler receives the clicked view, passed in as p0.
                target.onClickTotalDistance(p0);
            }
        });
        target.mTvUsername = Utils.findRequiredViewAsType(source, R.id.username, "field 'mTvUsername'", TextView.class);
        view = Utils.findRequiredView(source, R.id.avatar_view, "field 'mAvatar' and method 'onClickAvatar'");
        target.mAvatar = Utils.castView(view, R.id.avatar_view, "field 'mAvatar'", CircleImageView.class);
        view7f0800b9 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickAvatar();
            }
        });
        // Bound for its click only, since the activity has no field for this view.
        view = Utils.findRequiredView(source, R.id.iv_setting, "method 'onClickSetting'");
        view7f0800ba = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickSetting();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        MainActivity target = this.target;
        // Clearing target before anything else makes a repeated unbind fail fast with this
        // exception instead of touching views that were already released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the activity's fields lets the views be collected while the activity object
        // lives on. Any activity code that reads them after unbind sees null.
        target.navigationView = null;
        target.mIvBtScan = null;
        target.mImageBatteryMeter = null;
        target.mImageTemperatureMeter = null;
        target.mTvDriveMode = null;
        target.mIvLight = null;
        target.mTvLight = null;
        target.mIvLock = null;
        target.mTvLock = null;
        target.mEtSearch = null;
        target.mImageSpeedMeter = null;
        target.mTvCurrentDistance = null;
        target.mTvTotalDistance = null;
        target.mTvUsername = null;
        target.mAvatar = null;

        // Removing each listener drops the anonymous class that holds target, and then the stored
        // view reference is released.
        view7f080098.setOnClickListener(null);
        view7f080098 = null;
        view7f0800a3.setOnClickListener(null);
        view7f0800a3 = null;
        view7f0800a2.setOnClickListener(null);
        view7f0800a2 = null;
        view7f0800a9.setOnClickListener(null);
        view7f0800a9 = null;
        view7f0800a1.setOnClickListener(null);
        view7f0800a1 = null;
        view7f0800b4.setOnClickListener(null);
        view7f0800b4 = null;
        view7f0800b2.setOnClickListener(null);
        view7f0800b2 = null;
        view7f0800ac.setOnClickListener(null);
        view7f0800ac = null;
        view7f0800a8.setOnClickListener(null);
        view7f0800a8 = null;
        view7f0800b9.setOnClickListener(null);
        view7f0800b9 = null;
        view7f0800ba.setOnClickListener(null);
        view7f0800ba = null;
    }
}
