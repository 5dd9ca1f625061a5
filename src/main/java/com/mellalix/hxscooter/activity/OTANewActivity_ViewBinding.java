/*
 * Connects OTANewActivity to its layout. The constructor finds seven views by id, stores them in
 * the activity's fields, and gives the check and local-file buttons click listeners that call the
 * activity's handlers. The two buttons are also kept in fields here, so unbind can remove their
 * listeners after clearing the activity's fields. unbind may be called only once.
 */
package com.mellalix.hxscooter.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mellalix.hxscooter.R;

public class OTANewActivity_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which marks the bindings as cleared.
     */
    private OTANewActivity target;

    /**
     * These views are stored only so that unbind can detach their listeners.
     */
    private View view7f080087;
    private View view7f080088;

    @UiThread
    public OTANewActivity_ViewBinding(OTANewActivity target) {
        // Searches from the window's decor view, so the content view must already be set or the
        // required lookups throw.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public OTANewActivity_ViewBinding(final OTANewActivity target, View source) {
        this.target = target;

        // Each required lookup throws IllegalStateException naming the field if the id is missing
        // or the view has another type.
        target.mTvCurrentRevision = Utils.findRequiredViewAsType(source, R.id.tv_firmware_revision_current_val, "field 'mTvCurrentRevision'", TextView.class);
        target.mTvLatestRevisionTitle = Utils.findRequiredViewAsType(source, R.id.tv_firmware_revision_latest, "field 'mTvLatestRevisionTitle'", TextView.class);
        target.mTvLatestRevision = Utils.findRequiredViewAsType(source, R.id.tv_firmware_revision_latest_val, "field 'mTvLatestRevision'", TextView.class);
        target.mProcessBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProcessBar'", ProgressBar.class);

        View view;
        view = Utils.findRequiredView(source, R.id.btn_firmware_check, "field 'mBtnFirmwareCheck' and method 'onClickBtnFirmwareCheck'");
        target.mBtnFirmwareCheck = Utils.castView(view, R.id.btn_firmware_check, "field 'mBtnFirmwareCheck'", Button.class);
        view7f080087 = view;
        // Debounced listeners forward taps to the activity and drop a rapid second tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickBtnFirmwareCheck();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_firmware_local, "field 'mBtnFirmwareLocal' and method 'onClickBtnFirmwareLocal'");
        target.mBtnFirmwareLocal = Utils.castView(view, R.id.btn_firmware_local, "field 'mBtnFirmwareLocal'", Button.class);
        view7f080088 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickBtnFirmwareLocal();
            }
        });
        target.mTvError = Utils.findRequiredViewAsType(source, R.id.tv_firmware_error, "field 'mTvError'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        OTANewActivity target = this.target;
        // A second unbind fails here because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvCurrentRevision = null;
        target.mTvLatestRevisionTitle = null;
        target.mTvLatestRevision = null;
        target.mProcessBar = null;
        target.mBtnFirmwareCheck = null;
        target.mBtnFirmwareLocal = null;
        target.mTvError = null;

        // Detaching the listeners drops the references they hold to the activity.
        view7f080087.setOnClickListener(null);
        view7f080087 = null;
        view7f080088.setOnClickListener(null);
        view7f080088 = null;
    }
}
