/*
 * Shows the settings screen: user name, bound device name, lock-code status, speed unit and
 * zero-start state, plus a banner and bottom navigation. Unit and zero-start live as bits in a
 * short state word kept by the application object; this screen reads it, toggles one bit on click,
 * writes the new word to the scooter over Bluetooth and stores it back in the application.
 * STATES_SETTING events from the bus refresh that word and the labels on the main thread. onStart
 * loads the user and state that onResume then turns into label text.
 */
package com.mellalix.hxscooter.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.bmob.v3.BmobUser;

import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.activity.base.EventBusBaseActivity;
import com.mellalix.hxscooter.app.StarpassApplication;
import com.mellalix.hxscooter.beans.BleEvent;
import com.mellalix.hxscooter.beans.User;
import com.mellalix.hxscooter.newble.BluetoothHandler;
import com.mellalix.hxscooter.util.SharedPreferencesUtil;
import com.hypertrack.hyperlog.HyperLog;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings tab of the bottom navigation; other tabs and the back key leave by finishing this
 * activity.
 */
public class SettingsActivity extends EventBusBaseActivity implements OnBannerListener {

    @BindView(R.id.bottom_navigation)
    BottomNavigationView navigationView;

    @BindView(R.id.username)
    TextView mTvUsername;
    @BindView(R.id.tv_mydevice)
    TextView mTvMyDevice;
    @BindView(R.id.tv_devlock)
    TextView mTvDevLock;
    @BindView(R.id.tv_unit)
    TextView mTvUnit;
    @BindView(R.id.tv_zerostart)
    TextView mTvZerostart;

    @BindView(R.id.banner)
    Banner banner;

    /**
     * Logged-in user, fetched in onStart and read in onResume, which the lifecycle always runs
     * after onStart.
     */
    private User mCurUser;
    /**
     * Lock code is only shown as set or unset, never as its value; it stays "" until a logged-in
     * onResume fills it.
     */
    private String mLockcode = "";
    private String mBindName;
    /**
     * Local copy of the device state word: bit 0 set means mph, bit 2 set means zero-start on.
     */
    private short mStateShadow = 0;
    /**
     * Drawable resource ids handed to the banner as its images.
     */
    private ArrayList<Integer> imagePath = new ArrayList<Integer>();

    private long waitTime = 2000;
    private long touchTime = 0;

    @Override
    public void initComponent() {
        setTitle(R.string.title_setup);
        clearStatusBarColor();
        // Must run before the banner and navigation view are used below, or those fields are still
        // null.
        ButterKnife.bind(this);

        imagePath.add(R.mipmap.x7banner);
        imagePath.add(R.mipmap.x8banner);
        banner.setBannerStyle(1);
        banner.setImageLoader(new GlideImageLoader());
        banner.setDelayTime(5000);
        banner.setIndicatorGravity(6);
        banner.setImages(imagePath).setOnBannerListener(this).start();

        // Returning true marks the tapped item as selected.
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The track item is this screen, so tapping it does nothing.
                if (item.getItemId() == R.id.navigation_track) {

                } else {
                    // Only the home item opens MainActivity; every other item just finishes this
                    // screen.
                    if (item.getItemId() == R.id.navigation_home) {
                        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                    SettingsActivity.this.finish();
                }
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-checks this tab on each start, so returning from another screen shows the right item.
        selectBottomNavigationBarItem(R.id.navigation_track);
        // A null tint list draws the menu icons in their own colors instead of a tint.
        navigationView.setItemIconTintList(null);

        mStateShadow = StarpassApplication.getApplication().getDeviceStates();

        mCurUser = BmobUser.getCurrentUser(User.class);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!BmobUser.isLogin()) {
            mTvUsername.setText(R.string.tips_login_first);
        } else {
            String nickName = "";
            try {
                nickName = mCurUser.getNickname();
            } catch (Exception e) {
            }
            // Falls back to the account user name when no nickname is set, or when reading it
            // threw.
            if (TextUtils.isEmpty(nickName)) {
                mTvUsername.setText(mCurUser.getUsername());
            } else {
                mTvUsername.setText(mCurUser.getNickname());
            }

            mLockcode = mCurUser.getLockcode();
            // The stored lock code under "device_lock_code" is used only when the account has
            // none.
            if (TextUtils.isEmpty(mLockcode)) {
                mLockcode = (String) SharedPreferencesUtil.getData("device_lock_code", "");
            }
        }

        if (isKmUnit()) {
            mTvUnit.setText("Km/h");
        } else {
            mTvUnit.setText("Mph");
        }
        if (isZeroStart()) {
            mTvZerostart.setText(R.string.tips_state_on);
        } else {
            mTvZerostart.setText(R.string.tips_state_off);
        }

        if (TextUtils.isEmpty(mLockcode)) {
            mTvDevLock.setText(R.string.tips_unsetup);
        } else {
            mTvDevLock.setText(R.string.tips_setup);
        }

        mBindName = (String) SharedPreferencesUtil.getData("bind_device_name", "");
        if (!TextUtils.isEmpty(mBindName)) {
            mTvMyDevice.setText(mBindName);
        } else {
            mTvMyDevice.setText(R.string.tips_unsetup);
        }
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition as this screen leaves.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HyperLog.d(TAG, "destroy");
    }

    //返回键回到主界面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // 选中下面的选型卡
    void selectBottomNavigationBarItem(int id) {
        Menu menu = navigationView.getMenu();
        // Linear scan that checks the first item with a matching id and stops; with no match
        // nothing changes.
        for (int i = 0, size = menu.size(); i < size; i++) {
            MenuItem item = menu.getItem(i);
            boolean b = item.getItemId() == id;
            if (b) {
                item.setChecked(true);
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)   //在ui线程中执行
    public void onMessageEvent(BleEvent event) {
        if (event.getOperate().equals("STATES_SETTING")) {

            // The event object must be a Short; any other type makes this cast throw.
            short intValue = (Short)event.getObject();
            HyperLog.d(TAG, "states intValue:" + intValue);
            // Stores the word in the application first, because isKmUnit reads it from there and
            // not from mStateShadow.
            StarpassApplication.getApplication().setDeviceStates(intValue);
            mStateShadow = intValue;

            if (isKmUnit()) {
                mTvUnit.setText("Km/h");
            } else {
                mTvUnit.setText("Mph");
            }
            // Bit 2 is tested directly here, so a word of -1 (all bits set) also shows on.
            if ((intValue >> 2 & 0x01) != 0) {
                mTvZerostart.setText(R.string.tips_state_on);
            } else {
                mTvZerostart.setText(R.string.tips_state_off);
            }
        }
    }

    @OnClick(R.id.avatar_view)
    void onClickAvatar() {
        launchActivity(ProfilesActivity.class);
    }

    @OnClick(R.id.layout_mine_mydevice)
    public void clickMydevice() {

        // One-line field capped at 10 characters by the length filter.
        final EditText editText = new EditText(this);
        editText.setTextColor(Color.BLACK);
        editText.setMaxLines(1);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        AlertDialog.Builder inputDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        inputDialog.setTitle(getString(R.string.tips_mydevice));

        // Not cancelable, so only the two buttons close the dialog.
        inputDialog.setCancelable(false);

        inputDialog.setView(editText);
        DialogInterface.OnClickListener dialocListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:

                        // Trimmed input; blank input closes the dialog without saving or sending
                        // anything.
                        String username = editText.getText().toString().trim();
                        if (username == null || username.length() <= 0) {
                            dialog.dismiss();
                            return;
                        }

                        // The name is saved locally even when no scooter is connected; it is only
                        // written to the scooter while connected.
                        SharedPreferencesUtil.putData("bind_device_name", username);
                        mTvMyDevice.setText(username);
                        if (StarpassApplication.getApplication().isConnect()) {
                            BluetoothHandler.getInstance(getApplicationContext()).writeScooterName(username);
                        }

                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        dialog.dismiss();
                        break;
                }

            }
        };
        inputDialog.setNegativeButton(getString(R.string.label_cancel), dialocListener);
        inputDialog.setPositiveButton(getString(R.string.label_confirm), dialocListener);
        inputDialog.create().show();
    }

    @OnClick(R.id.layout_mine_unit)
    public void clickUnit() {
        if (StarpassApplication.getApplication().isConnect()) {

            // Reloads the word from the application so a change made elsewhere is not overwritten
            // by a stale local copy.
            mStateShadow = StarpassApplication.getApplication().getDeviceStates();
            // Bit 0 set means mph now, so the click switches to km/h by clearing it; for example
            // 0x0005 &= 0xFFFE gives 0x0004.
            if ((mStateShadow >> 0 & 0x1) != 0) {//km
                mTvUnit.setText("Km/h");
                // Compound assignment narrows the int result back to short, and the other bits are
                // kept.
                mStateShadow &= 0xFFFE;
            } else {
                mTvUnit.setText("Mph");
                mStateShadow |= 0x01;
            }

            HyperLog.d(TAG, "unit:" + mStateShadow);
            // Sends the whole word, not just the changed bit, then records it as the application's
            // current state.
            BluetoothHandler.getInstance(getApplicationContext()).writeScooterState(mStateShadow);
            StarpassApplication.getApplication().setDeviceStates(mStateShadow);
        } else {
            showToast(R.string.unconnected_device);
        }
    }

    @OnClick(R.id.layout_mine_zerostart)
    public void clickZerostart() {
        if (StarpassApplication.getApplication().isConnect()) {

            mStateShadow = StarpassApplication.getApplication().getDeviceStates();
            // Bit 2 set means zero-start is on, so the click turns it off; for example 0x0004 &=
            // 0xFFFB gives 0x0000, while 0x0000 |= 0x04 gives 0x0004.
            if ((mStateShadow >> 2 & 0x1) != 0) {//off
                mTvZerostart.setText(R.string.tips_state_off);
                mStateShadow &= 0xFFFB;
            } else {
                mTvZerostart.setText(R.string.tips_state_on);
                mStateShadow |= 0x04;
            }

            HyperLog.d(TAG, "zero:" + mStateShadow);
            BluetoothHandler.getInstance(getApplicationContext()).writeScooterState(mStateShadow);
            StarpassApplication.getApplication().setDeviceStates(mStateShadow);
        } else {
            showToast(R.string.unconnected_device);
        }
    }

    @OnClick(R.id.layout_mine_devlock)
    public void clickDevLock() {
        if (StarpassApplication.getApplication().isConnect()) {
            // Changing the lock code needs a connected scooter, as does the firmware upgrade
            // below.
            launchActivity(ResetLockcodeActivity.class);
        }else{
            showToast(R.string.unconnected_device);
        }
    }

    @OnClick(R.id.layout_mine_upgrade)
    public void clickUpgrade() {
        if (StarpassApplication.getApplication().isConnect()) {
            startActivity(new Intent(this,OTANewActivity.class));
        }else{
            showToast(R.string.unconnected_device);
        }
    }

    @OnClick(R.id.layout_mine_about)
    public void clickAbount() {
        launchActivity(AboutActivity.class);
    }

    private boolean isKmUnit() {
        // A state of -1 means nothing has been read from the scooter yet, so km/h is assumed.
        short defStates = StarpassApplication.getApplication().getDeviceStates();
        if (defStates == (short) -1) {
            return true;
        }
        return (defStates >> 0 & 0x01) == 0;//1:mph  0:km/h
    }

    private boolean isZeroStart() {
        short defStates = StarpassApplication.getApplication().getDeviceStates();
        // With no state read yet (-1), zero-start is shown as on.
        if (defStates == (short) -1) {
            return true;
        }
        return (defStates >> 2 & 0x1) != 0;//1:on  0:off
    }

    @Override
    public void OnBannerClick(int position) {

    }
}
