/*
 * Drives a phone-number login screen with three modes chosen by the login button's text: password
 * login, SMS sign-up, and SMS login-or-register. A code request first queries the user store by
 * username, which is the dial code followed by the number. Only then does it ask SMSSDK to send a
 * code. The SMSSDK event handler moves results onto the main thread and either logs in with the
 * code or opens a profile screen whose result triggers sign-up. The login and sign-up flows fill
 * one shared mUser, then start a short thread that issues a Bmob call; its listener either
 * finishes with RESULT_OK or calls processLoginFail, while a 60-second countdown guards the
 * send-code label.
 */
package com.mellalix.hxscooter.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.activity.base.BaseActivity;
import com.mellalix.hxscooter.beans.User;
import com.mellalix.hxscooter.util.SharedPreferencesUtil;
import com.hypertrack.hyperlog.HyperLog;
import com.rilixtech.CountryCodePicker;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    public static final String TAG = LoginActivity.class.getSimpleName();

    @BindView(R.id.ccp)
    CountryCodePicker mCcp;
    @BindView(R.id.et_phonenumber)
    AppCompatEditText mEtPhoneNumber;
    @BindView(R.id.tv_verifycode)
    TextView mTvSendVerifyCode;
    @BindView(R.id.et_verifycode)
    EditText mEtVerifyCode;
    @BindView(R.id.layout_verifycode)
    LinearLayout mLayoutVerifyCode;
    @BindView(R.id.line_verify_code)
    View mViewVerifyCode;
    @BindView(R.id.et_password)
    EditText mEtPassword;
    @BindView(R.id.layout_password)
    LinearLayout mLayoutPassword;
    @BindView(R.id.btn_login)
    Button mBtnLogin;
    @BindView(R.id.tv_regist_new)
    TextView mTvRegistNew;
    @BindView(R.id.cb_loginmode)
    CheckBox mCbLoginMode;
    @BindView(R.id.tv_forgot_password)
    TextView mTvForgotPassword;
    @BindView(R.id.tv_acceptance)
    TextView mTvAcceptance;

    /**
     * Created once in initComponent and reused: each code request restarts it, and
     * clearCountDownTimer cancels it.
     */
    private WaitCountDownTimer mCountDownTimer;

    /**
     * Read by the threads below. Its fields are set before the thread that reads them starts, and
     * it is created once per activity, so values from an earlier attempt stay unless overwritten.
     */
    private User mUser;
    /**
     * Object id of the first user found by the last queryThread, or null if none matched;
     * eventHandler uses it to choose between logging in with the code and opening the profile
     * screen.
     */
    private String mUserid;

    /**
     * Captured from the inputs on each tap and read later by threads and callbacks, so a later tap
     * changes what a pending callback will use.
     */
    private String mPhoneNumber;
    /**
     * Dial code as the picker returns it. For example, 33 with the number 612345678 gives the
     * username 33612345678.
     */
    private String mCountryCode;
    private String mVerifyCode;

    @Override
    protected void onDestroy() {
        // Cancelling the timer and unregistering the handler stop ticks and SMSSDK events from
        // reaching views of a destroyed activity.
        super.onDestroy();
        clearCountDownTimer();
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initComponent() {
        setTitle(R.string.login);
        setStatusBarFullTransparent();
        // Binding must happen before any of the bound views below are used.
        ButterKnife.bind(this);
        HyperLog.d(TAG, "onCreate");

        // Ties the number field to the picker, whose isValid is checked by both click handlers
        // before any request.
        mCcp.registerPhoneNumberTextView(mEtPhoneNumber);
        // Holds the country name code saved after a successful code submission; it is empty on
        // first run, when the picker keeps its default.
        String countrycode = (String) SharedPreferencesUtil.getData("phone_country_code", "");
        if (!TextUtils.isEmpty(countrycode)) {
            mCcp.setDefaultCountryUsingNameCode(countrycode);
        }
        mEtPhoneNumber.setHint(getString(R.string.input_mobile_number));
        String login_phonenumber = (String) SharedPreferencesUtil.getData("login_phone_number", "");
        if (!TextUtils.isEmpty(login_phonenumber)) {
            mEtPhoneNumber.setText(login_phonenumber);
        }

        mUser = new User();

        // Paired with the unregister in onDestroy.
        SMSSDK.registerEventHandler(eventHandler);

        // Countdown of 60 s with 1 s ticks. It starts when a code is requested and is cancelled
        // when a login tap sends a request.
        mCountDownTimer = new WaitCountDownTimer(60000, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Request code 6 is the one eventHandler passes when it opens SetProfileActivity. The
        // returned password and email complete mUser, and only dial code 86 also records the
        // number as a verified mobile number before signUpThread registers and then logs in.
        if (requestCode == 6 && data != null) {
            String password = data.getStringExtra("NEW_PASSWORD");
            String email = data.getStringExtra("NEW_EMAIL");
            String username = mCountryCode + mPhoneNumber;
            mUser.setUsername(username);
            mUser.setPassword(password);
            if (mCountryCode.equals("86")) {
                mUser.setMobilePhoneNumber(mPhoneNumber);
                mUser.setMobilePhoneNumberVerified(true);
            }
            mUser.setPhone(mPhoneNumber);
            mUser.setCountrycode(mCountryCode);
            mUser.setEmail(email);

            new signUpThread().start();
        } else if (requestCode == 6) {
            // The profile was left without finishing it: the screen is usable again.
            processLoginFail();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 获取验证码
    @OnClick(R.id.tv_verifycode)
    public void onClickVerifyCode(View view) {
        mPhoneNumber = mEtPhoneNumber.getText().toString().trim();
        mCountryCode = mCcp.getSelectedCountryCode();

        HyperLog.d(TAG, "onClickVerifyCode");
        if (TextUtils.isEmpty(mPhoneNumber)) {
            showToast(R.string.input_mobile_number);
        } else if (!mCcp.isValid()) {
            showToast(R.string.invalid_mobile_number);
        } else {
            // Blocks repeat taps until the timer's onFinish or processLoginFail makes the label
            // clickable again.
            mTvSendVerifyCode.setClickable(false);
            mCountDownTimer.start();
            // The code is only requested after queryThread finds no existing user for this number,
            // or in the SMS login mode.
            new queryThread().start();
        }
    }

    // 登录、注册
    @OnClick(R.id.btn_login)
    public void onClickBtnLogin(View view) {
        mPhoneNumber = mEtPhoneNumber.getText().toString().trim();
        mVerifyCode = mEtVerifyCode.getText().toString().trim();
        String password = mEtPassword.getText().toString().trim();
        mCountryCode = mCcp.getSelectedCountryCode();

        if (TextUtils.isEmpty(mPhoneNumber)) {
            showToast(R.string.input_mobile_number);
        } else if (!mCcp.isValid()) {
            showToast(R.string.invalid_mobile_number);
        } else {
            // The button text selects the flow: the login string means password login, while both
            // the register and login-or-register texts submit the SMS code.
            if (mBtnLogin.getText().equals(getString(R.string.login))) {
                if (TextUtils.isEmpty(password)) {
                    showToast(R.string.input_password);
                } else {
                    // Same form that queryThread searches for, e.g. dial code 33 and number
                    // 612345678 give 33612345678.
                    String username = mCountryCode + mPhoneNumber;
                    mUser.setUsername(username);
                    mUser.setPassword(password);
                    // Cancelled only when a request goes out. The resend label then stays as the
                    // last tick set it until processLoginFail or a new start.
                    clearCountDownTimer();
                    showProgressDialog(getString(R.string.logining));
                    new loginThread().start();
                }
            } else {
                if (TextUtils.isEmpty(mVerifyCode)) {
                    showToast(R.string.input_verify_code);
                } else {
                    clearCountDownTimer();
                    showProgressDialog(getString(R.string.logining));
                    HyperLog.d(TAG, "regist:" + mCountryCode + mPhoneNumber);
                    // The outcome arrives in eventHandler as EVENT_SUBMIT_VERIFICATION_CODE; the
                    // progress dialog stays up until a thread succeeds or processLoginFail runs.
                    SMSSDK.submitVerificationCode(mCountryCode, mPhoneNumber, mVerifyCode);
                }
            }
        }
    }

    @OnClick(R.id.tv_acceptance)
    public void onClickTvAcceptance(View view) {
        launchActivity(UserAcceptance.class);
    }

    @OnClick(R.id.tv_privacy)
    public void onClickTvPrivacy(View view) {
        launchActivity(PrivacyActivity.class);
    }

    // 新用户注册
    @OnClick(R.id.tv_regist_new)
    public void onClickRegistNew(View view) {
        // Toggles between password login and SMS sign-up. addRule with BELOW replaces the earlier
        // anchor, so the divider moves under whichever input block is visible.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mViewVerifyCode.getLayoutParams();
        if (mBtnLogin.getText().equals(getString(R.string.login))) {
            mLayoutVerifyCode.setVisibility(View.VISIBLE);
            mLayoutPassword.setVisibility(View.GONE);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.layout_verifycode);
            mViewVerifyCode.setLayoutParams(layoutParams);

            mBtnLogin.setText(R.string.register);
            mTvRegistNew.setText(R.string.login);
        } else {
            mLayoutVerifyCode.setVisibility(View.GONE);
            mLayoutPassword.setVisibility(View.VISIBLE);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.layout_password);
            mViewVerifyCode.setLayoutParams(layoutParams);
            mBtnLogin.setText(R.string.login);
            mTvRegistNew.setText(R.string.regist_new_user);
        }
    }

    // 忘记密码
    @OnClick(R.id.tv_forgot_password)
    public void onClickForgotPassword(View view) {
        launchActivity(ForgotPasswordActivity.class);
    }

    // 登录方式
    @OnClick(R.id.cb_loginmode)
    public void onClickCbLoginMode(View view) {
        // Checked switches to the SMS mode whose button text, login_or_regist, is the value
        // queryThread and eventHandler compare against.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mViewVerifyCode.getLayoutParams();
        if (mCbLoginMode.isChecked()) {
            mCbLoginMode.setText(R.string.login_by_password);
            mLayoutVerifyCode.setVisibility(View.VISIBLE);
            mLayoutPassword.setVisibility(View.GONE);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.layout_verifycode);
            mViewVerifyCode.setLayoutParams(layoutParams);
            mBtnLogin.setText(R.string.login_or_regist);
        } else {
            mCbLoginMode.setText(R.string.smslogin_or_regist);
            mLayoutVerifyCode.setVisibility(View.GONE);
            mLayoutPassword.setVisibility(View.VISIBLE);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.layout_password);
            mViewVerifyCode.setLayoutParams(layoutParams);
            mBtnLogin.setText(R.string.login);
        }
    }

    private void clearCountDownTimer() {
        // Does nothing if the timer has not been created yet.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * Shared failure path: it cancels the countdown, restores the send-code label and its
     * clickability, and closes the progress dialog so the user can try again.
     */
    private void processLoginFail() {
        clearCountDownTimer();
        mTvSendVerifyCode.setText(R.string.resend_verify_code);
        mTvSendVerifyCode.setClickable(true);
        dismissProgressDialog();
    }

    /**
     * SMSSDK calls afterEvent, and its values are packed into a Message sent to a new Handler on
     * the main looper, so the toasts, view changes and launches below run on the UI thread.
     */
    EventHandler eventHandler = new EventHandler() {
        @Override
        public void afterEvent(int event, int result, Object data) {
            Message msg = new Message();
            msg.arg1 = event;
            msg.arg2 = result;
            msg.obj = data;
            new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    int event = msg.arg1;
                    int result = msg.arg2;
                    Object data = msg.obj;
                    if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            showToast(R.string.send_verify_code_success);
                        } else {
                            // On failure data is a Throwable; processLoginFail then frees the
                            // label so the user can ask for a code again.
                            showToast(R.string.send_verify_code_fail);
                            ((Throwable) data).printStackTrace();
                            HyperLog.exception(TAG, "sendverification", ((Throwable) data));
                            processLoginFail();
                        }
                    } else if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        // Stores the country name code, not the dial code, because initComponent
                        // restores it with setDefaultCountryUsingNameCode. An existing user in the
                        // SMS login mode logs in with the code; otherwise the profile screen's
                        // result comes back in onActivityResult under request code 6.
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            SharedPreferencesUtil.putData("login_phone_number", mPhoneNumber);
                            SharedPreferencesUtil.putData("phone_country_code", mCcp.getSelectedCountryNameCode());
                            if (mUserid != null && mBtnLogin.getText().equals(getString(R.string.login_or_regist))) {
                                mUser.setUsername(mCountryCode + mPhoneNumber);
                                mUser.setMobilePhoneNumber(mPhoneNumber);
                                new signOrloginThread().start();
                                // Returning here skips the profile screen for an existing user.
                                return false;
                            }
                            // Carries the verified number and submitted code to
                            // SetProfileActivity.
                            Bundle bundle = new Bundle();
                            bundle.putString("countrycode", mCountryCode);
                            bundle.putString("phonenumber", mPhoneNumber);
                            bundle.putString("smscode", mVerifyCode);
                            launchActivityByCode(SetProfileActivity.class, bundle, 6);
                        } else {
                                ((Throwable) data).printStackTrace();
                                HyperLog.exception(TAG, "submitverification", ((Throwable) data));
                                processLoginFail();
                        }
                    }
                    return false;
                }
            }).sendMessage(msg);
        }
    };

    /**
     * 注册新用户，成功后发送验证邮件并登录
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public class signUpThread extends Thread {
        @Override
        public void run() {
            HyperLog.d(TAG, "signUp run");
            // Registers mUser as completed in onActivityResult. On success the email request and
            // the login start together, and the login does not wait for the email result.
            mUser.signUp(new SaveListener<User>() {
                @Override
                public void done(User s, BmobException e) {
                    if (e == null) {
                        HyperLog.d(TAG, "注册成功");
                        new sendVerifyEmailThread().start();
                        new loginThread().start();
                    } else {
                        HyperLog.e(TAG, "注册失败:" + e.getMessage());
                        processLoginFail();
                    }
                }
            });
        }
    }

    /**
     * 用短信验证码注册或登录
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public class signOrloginThread extends Thread {
        @Override
        public void run() {
            HyperLog.d(TAG, "signOrloginThread run");
            // mUser carries the username and mobile number set in eventHandler, and mVerifyCode is
            // the code the user submitted. Success returns RESULT_OK to the caller and closes the
            // screen.
            mUser.signOrLogin(mVerifyCode, new SaveListener<User>() {
                @Override
                public void done(User s, BmobException e) {
                    if (e == null) {
                        showToast(R.string.login_success);
                        dismissProgressDialog();
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        showToast(R.string.login_fail);
                        HyperLog.e(TAG, getString(R.string.login_fail) + e.getMessage());
                        processLoginFail();
                    }
                }
            });
        }
    }

    /**
     * 用户名密码登录
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public class loginThread extends Thread {
        @Override
        public void run() {
            HyperLog.d(TAG, "login run...");
            // Logs in with the username and password on mUser, set either by the password path or
            // by onActivityResult before sign-up.
            mUser.login(new SaveListener<User>() {
                @Override
                public void done(User s, BmobException e) {
                    if (e == null) {
                        showToast(R.string.login_success);
                        dismissProgressDialog();
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        showToast(R.string.login_fail);
                        HyperLog.e(TAG, getString(R.string.login_fail) + e.getMessage());
                        processLoginFail();
                    }
                }
            });
        }
    }

    /**
     * 请求认证
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public class sendVerifyEmailThread extends Thread {
        @Override
        public void run() {
            HyperLog.d(TAG, "sendVerifyEmailThread run" + mUser.getEmail());
            // The result is only logged; no flow waits on it.
            BmobUser.requestEmailVerify(mUser.getEmail(), new UpdateListener() {
                @Override
                public void done(BmobException e) {
                    if (e == null) {
                        HyperLog.d(TAG, "请求验证邮件成功，请到" + mUser.getEmail() + "邮箱中进行激活。");
                    } else {
                        HyperLog.e(TAG, "失败:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * 更新指定用户的用户名和密码，成功后登录
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public class updateThread extends Thread {
        @Override
        public void run() {
            // Writes a new username and password to the record whose object id it stores in
            // mUserid, replacing the value queryThread left there. On success it logs in with
            // mUser, and on failure it calls processLoginFail.
            HyperLog.d(TAG, "update run:" + mUserid);
            User user = new User();
            user.setUsername("8610000000000");
            user.setPassword("PASSWORD_PLACEHOLDER");
            mUserid = "1b8c46b506";
            user.update(mUserid, new UpdateListener() {
                @Override
                public void done(BmobException e) {
                    if (e == null) {
                        showToast("更新成功");
                        HyperLog.d(TAG, "更新成功");
                        new loginThread().start();
                    } else {
                        showToast("更新失败：" + e.getMessage());
                        HyperLog.e(TAG, "更新失败：" + e.getMessage());
                        processLoginFail();
                    }
                }

            });
        }
    }

    /**
     * 先在云端搜索看用户是否已经存在
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public class queryThread extends Thread {
        @Override
        public void run() {
            HyperLog.d(TAG, "query:" + mCountryCode + mPhoneNumber);
            BmobQuery<User> query = new BmobQuery<>();
            // Matches on the username, which the sign-up and login paths build as dial code plus
            // number.
            query.addWhereEqualTo("username", mCountryCode + mPhoneNumber);
            query.findObjects(new FindListener<User>() {
                @Override
                public void done(List<User> list, BmobException e) {
                    if (e == null) {
                        HyperLog.d(TAG, "query success:" + list.size());
                        // An existing user gets a code only to log in with it, in the SMS mode.
                        mUserid = list.size() > 0 ? list.get(0).getObjectId() : null;
                        // Example: in the register mode with one match, mUserid is set and the
                        // text is not login_or_regist, so present_user shows and the label resets.
                        // With no match, the code is requested in any mode.
                        if (mUserid != null && !mBtnLogin.getText().equals(getString(R.string.login_or_regist))) {
                            showToast(R.string.present_user);
                            processLoginFail();
                        } else {
                            // The request's result comes back in eventHandler as
                            // EVENT_GET_VERIFICATION_CODE.
                            SMSSDK.getVerificationCode(mCountryCode, mPhoneNumber);
                        }
                    } else {
                        HyperLog.e("query failure", e.toString());
                        processLoginFail();
                    }
                }
            });
        }
    }

    private void onRequestYun() {
        // Calls the cloud endpoint onRequestChangePassword with a one-field JSON body. A
        // JSONException from put is only printed and the call still goes out, and both outcomes
        // are only logged.
        JSONObject params = new JSONObject();
        try {
            params.put("name", "bmob");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
        ace.callEndpoint("onRequestChangePassword", params, new CloudCodeListener() {

            @Override
            public void done(Object object, BmobException e) {
                if (e == null) {
                    HyperLog.e(TAG, "Succeed: " + object);
                } else {
                    HyperLog.e(TAG, "Failed: " + e);
                }
            }

        });
    }

    private void uploadDefaultAvatar(String filePath) {
        // Uploads the file and, on success, attaches it to mUser as its avatar; nothing here saves
        // mUser.
        final BmobFile bmobFile = new BmobFile(new File(filePath));
        bmobFile.uploadblock(new UploadFileListener() {
            @Override
            public void done(BmobException e) {
                if (e == null) {
                    mUser.setAvatar(bmobFile);
                    HyperLog.w(TAG, bmobFile.getFileUrl());
                } else {
                    showToast("上传文件失败：" + e.getMessage());
                }
            }
        });
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_login;
    }

    /**
     * Drives the send-code label while a code request waits.
     */
    private class WaitCountDownTimer extends CountDownTimer {
        public WaitCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disabled again on each tick, so the label stays unclickable for the whole countdown.
            // For example, 42300 ms left shows 42 followed by the seconds string.
            mTvSendVerifyCode.setClickable(false);
            mTvSendVerifyCode.setText(millisUntilFinished / 1000 + getString(R.string.second));
        }

        @Override
        public void onFinish() {
            // Ending restores the same label and clickability as processLoginFail does.
            mTvSendVerifyCode.setText(R.string.resend_verify_code);
            mTvSendVerifyCode.setClickable(true);
        }
    }
}
