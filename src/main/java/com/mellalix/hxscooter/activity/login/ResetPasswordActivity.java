/*
 * Changes the signed-in user's password after checking the old one. On a click the three fields
 * are read and trimmed, and the first failing check ends the attempt with a toast: no current
 * user, an empty field, or a repeated password that differs. Otherwise it logs in with the current
 * username and the old password. A failed login is reported as a wrong old password. A successful
 * one sets the new password on the current user and updates that user on the server. The screen
 * closes only when the update succeeds.
 */
package com.mellalix.hxscooter.activity.login;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.hypertrack.hyperlog.HyperLog;
import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.activity.base.BaseActivity;
import com.mellalix.hxscooter.beans.User;

/**
 * Changes the logged-in user's password: the old one is checked by logging in with it, then the
 * new one is saved on the user.
 */
public class ResetPasswordActivity extends BaseActivity {

    @Override
    public int getContentLayout() {
        return R.layout.activity_reset_password;
    }

    @Override
    public void initComponent() {
        setTitle(R.string.title_reset_password);
        clearStatusBarColor();
        findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickReset();
            }
        });
    }

    private void onClickReset() {
        // Trimmed, so leading or trailing spaces never become part of the old or new password.
        String origin = ((EditText) findViewById(R.id.edt_origin_password)).getText().toString().trim();
        final String password = ((EditText) findViewById(R.id.edt_new_password)).getText().toString().trim();
        String repassword = ((EditText) findViewById(R.id.edt_renew_password)).getText().toString().trim();
        // Null when nobody is signed in; final because the callbacks below use it.
        final User current = BmobUser.getCurrentUser(User.class);
        if (current == null) {
            showToast(R.string.tips_login_first);
        } else if (TextUtils.isEmpty(origin)) {
            showToast(R.string.input_origin_password);
        } else if (TextUtils.isEmpty(password)) {
            showToast(R.string.input_new_password);
        } else if (TextUtils.isEmpty(repassword)) {
            showToast(R.string.input_new_password_again);
        } else if (!password.equals(repassword)) {
            showToast(R.string.password_mismatch);
        } else {
            // A separate object is used for the check, so the current user's fields are untouched
            // if the old password is wrong.
            User check = new User();
            check.setUsername(current.getUsername());
            check.setPassword(origin);
            check.login(new SaveListener<User>() {
                @Override
                public void done(User user, BmobException e) {
                    if (e != null) {
                        // Every login error gets this message, whatever its cause.
                        showToast(R.string.tips_old_password_error);
                        return;
                    }
                    current.setPassword(password);
                    // Saves the changed password under the current user's object id; the listener
                    // receives null on success.
                    current.update(current.getObjectId(), new UpdateListener() {
                        @Override
                        public void done(BmobException e) {
                            if (e == null) {
                                showToast(R.string.reset_password_success);
                                finish();
                            } else {
                                // Logged through HyperLog under the class-name tag, and the
                                // server's message is shown unchanged.
                                HyperLog.e(TAG, "reset password failure:" + e.getMessage());
                                showToast(e.getMessage());
                            }
                        }
                    });
                }
            });
        }
    }
}
