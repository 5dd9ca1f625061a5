/*
 * Screen for changing the scooter lock code. On start it loads the current code from the logged-in
 * user record, falls back to the locally saved value, and hides the old-code field when there is
 * no code. On the reset button it checks the inputs in a fixed order. Then, only if a device is
 * connected and a user is logged in, it saves the new code locally, sends it to the user record in
 * the background, writes it to the scooter over Bluetooth and closes.
 */
package com.mellalix.hxscooter.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.activity.base.BaseActivity;
import com.mellalix.hxscooter.app.StarpassApplication;
import com.mellalix.hxscooter.beans.User;
import com.mellalix.hxscooter.newble.BluetoothHandler;
import com.mellalix.hxscooter.util.SharedPreferencesUtil;
import com.hypertrack.hyperlog.HyperLog;

public class ResetLockcodeActivity extends BaseActivity {

    @BindView(R.id.edt_origin_password)
    EditText mEdtOriginPassword;
    @BindView(R.id.edt_new_password)
    EditText mEdtNewPassword;
    @BindView(R.id.edt_renew_password)
    EditText mEdtReNewPassword;
    @BindView(R.id.tv_info)
    TextView mTvInfo;

    /**
     * Stays empty when no user is logged in or no code is found; an empty value makes
     * onViewClicked skip the old-code check.
     */
    private String mLockcode = "";
    private User userInfo;

    @Override
    public void initComponent() {
        setTitle(R.string.title_setup_lockcode);
        clearStatusBarColor();
        // Must run before mEdtOriginPassword is used below, because binding is what fills the view
        // fields.
        ButterKnife.bind(this);

        userInfo = BmobUser.getCurrentUser(User.class);
        if (userInfo != null) {
            mLockcode = userInfo.getLockcode();
            // The server value wins. The device_lock_code preference is read only when the user
            // record has no code, and onViewClicked writes to that same key.
            if (TextUtils.isEmpty(mLockcode)) {
                mLockcode = (String) SharedPreferencesUtil.getData("device_lock_code", "");
            }
        }
        if (TextUtils.isEmpty(mLockcode)) {
            mEdtOriginPassword.setVisibility(View.GONE);
        }
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_reset_lockcode;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @OnClick(R.id.btn_reset)
    public void onViewClicked() {
        String origin_password = mEdtOriginPassword.getText().toString().trim();
        // The old code is required only when a current code exists, and its field is hidden
        // otherwise. The comparison ignores case, so for codes with letters ABCD matches abcd.
        if (!TextUtils.isEmpty(mLockcode)) {
            if (TextUtils.isEmpty(origin_password)) {
                showToast(R.string.input_origin_password);
                return;
            }
            if (!mLockcode.equalsIgnoreCase(origin_password)) {
                showToast(R.string.tips_old_lockcode_error);
                return;
            }
        }

        String new_password = mEdtNewPassword.getText().toString().trim();
        if (TextUtils.isEmpty(new_password)) {
            showToast(R.string.input_new_password);
            return;
        }

        String renew_password = mEdtReNewPassword.getText().toString().trim();
        if (TextUtils.isEmpty(renew_password)) {
            showToast(R.string.input_new_password_again);
            return;
        }

        // Match is checked before length, so 1234 against 12345 reports a mismatch, while 123
        // typed twice reports a format error. Length counts chars after trim, so exactly four are
        // required.
        if (!new_password.equals(renew_password)) {
            showToast(R.string.password_mismatch);
            return;
        }

        if (renew_password.length() != 4) {
            showToast(R.string.tips_lockcode_error_format);
            return;
        }

        if (StarpassApplication.getApplication().isConnect()) {
            // getBytes uses the platform default charset; each digit becomes one byte, so a
            // four-digit code yields four bytes.
            byte[] byt = renew_password.getBytes();

            //保存到本地
            if (userInfo != null) {
                SharedPreferencesUtil.putData("device_lock_code", renew_password);
                HyperLog.d(TAG, "save lock code success");

                userInfo.setLockcode(renew_password);
                // The update runs asynchronously and its result is only logged. The local save
                // above and the Bluetooth write below happen whether or not it succeeds.
                userInfo.update(userInfo.getObjectId(), new UpdateListener() {
                    @Override
                    public void done(BmobException e) {
                        if (e == null) {
                            HyperLog.d(TAG, "save user info success");
                        } else {
                            HyperLog.e(TAG, "save user info failure:" + e.getMessage());
                        }
                    }
                });

                //写入蓝牙锁码
                BluetoothHandler.getInstance(getApplicationContext()).writeScooterLockcode(2, byt);
                // Closes right away without waiting for the update callback.
                finish();
            } else {
                showToast(R.string.tips_login_first);
            }

        } else {
            showToast(R.string.tips_unconnect_device_error);
        }
    }
}
