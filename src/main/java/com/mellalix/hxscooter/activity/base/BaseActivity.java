/*
 * Base for the app's screens. onCreate sets the shared frame layout, makes its toolbar the action
 * bar and inflates the subclass's getContentLayout() into the base_content container. Only then
 * does it call initComponent(), so subclasses can find their own views there. The up arrow behaves
 * like back. Subclasses share helpers for toasts, a single reused progress dialog, status-bar
 * styling and starting other screens.
 */
package com.mellalix.hxscooter.activity.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.mellalix.hxscooter.R;

/**
 * Every screen's frame: a toolbar with an up arrow above the screen's own layout, and the toast,
 * progress dialog and launch helpers the screens share.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * The concrete subclass's simple name, used as the log tag.
     */
    protected final String TAG = getClass().getSimpleName();
    protected Activity mActivity;
    protected Context mContext;
    protected Toolbar toolbar;
    private ProgressDialog mProgressDialog;

    public abstract int getContentLayout();

    public abstract void initComponent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mContext = this;
        setContentView(R.layout.activity_base);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Passing the container as the root attaches the layout to it, so the screen's views sit
        // below the toolbar.
        getLayoutInflater().inflate(getContentLayout(), (ViewGroup) findViewById(R.id.base_content));
        initComponent();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up does whatever back does, instead of going to a declared parent screen.
        onBackPressed();
        return true;
    }

    protected void clearStatusBarColor() {
        // Below Lollipop the status bar color can't be set, so both status-bar helpers do nothing
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag has to be cleared, or the color set below doesn't show.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    protected void setStatusBarFullTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // Lets the content draw under the status bar; the stable flag keeps the layout insets
            // the same when system bars show or hide.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showProgressDialog(String message) {
        // Created on first use and then reused, so repeated calls only change the message of the
        // one dialog.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing when no dialog was ever created or it is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void launchActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void launchActivityByCode(Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, cls);
        // With a null bundle the screen starts with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }
}
