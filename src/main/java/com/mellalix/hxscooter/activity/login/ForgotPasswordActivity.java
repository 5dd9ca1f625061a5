/*
 * Collects an email address from a text field and asks the Bmob backend to send a password-reset
 * email to it. The base activity uses getContentLayout for the layout and calls initComponent,
 * which sets the title and binds the field. The reset button's click handler reads the field and
 * rejects empty input with a toast. Otherwise it starts the request, whose callback either
 * confirms and closes the screen or reports the failure.
 */
package com.mellalix.hxscooter.activity.login;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.activity.base.BaseActivity;
import com.hypertrack.hyperlog.HyperLog;

public class ForgotPasswordActivity extends BaseActivity {

    @BindView(R.id.edt_email)
    EditText mEdtEmail;

    /**
     * Holds the trimmed address so the asynchronous callback can append it to its confirmation
     * message.
     */
    private String mEmail;

    @Override
    public void initComponent() {
        setTitle(R.string.forgot_password);
        clearStatusBarColor();
        // Binding must happen before onClickReset reads mEdtEmail, otherwise that field is still
        // null.
        ButterKnife.bind(this);
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_forgot_password;
    }

    @OnClick(R.id.btn_reset)
    public void onClickReset(View view){
        mEmail = mEdtEmail.getText().toString().trim();
        if (TextUtils.isEmpty(mEmail)){
            showToast(R.string.input_regist_email);
            return;
        }
        // The reply arrives later in done(); a null exception means the request succeeded.
        BmobUser.resetPasswordByEmail(mEmail, new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (e==null){
                    showToast(getString(R.string.verify_email_sent)+mEmail);
                    HyperLog.d(TAG,getString(R.string.verify_email_sent)+mEmail);
                    finish();
                }else{
                    showToast(R.string.verify_email_sent_fail);
                    HyperLog.e(TAG,"重置密码请求失败:"+e.getMessage());
                }
            }
        });

    }
}
