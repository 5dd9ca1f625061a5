/*
 * Fills the about screen after BaseActivity has inflated its layout. The app's version name comes
 * from the package manager and the firmware revision from the shared application object, and each
 * is placed after its label with a space between.
 */
package com.mellalix.hxscooter.activity;

import android.content.pm.PackageManager;
import android.widget.TextView;

import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.activity.base.BaseActivity;
import com.mellalix.hxscooter.app.StarpassApplication;

/**
 * Shows the app's version and the connected scooter's firmware revision.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public int getContentLayout() {
        return R.layout.activity_about;
    }

    @Override
    public void initComponent() {
        setTitle(R.string.title_about);
        clearStatusBarColor();
        // Starts empty, so if the package lookup fails the label still shows, followed by a space
        // and nothing else.
        String version = "";
        try {
            // Flags 0 ask only for the basic package info, which is enough for versionName.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup only shows a toast; the screen still opens.
            showToast(e.getMessage());
        }
        ((TextView) findViewById(R.id.tv_app_version)).setText(getString(R.string.label_app_version) + " " + version);
        ((TextView) findViewById(R.id.tv_firmware_version)).setText(getString(R.string.label_firmware_version)
                + " " + StarpassApplication.getApplication().getFirmwareRev());
    }
}
