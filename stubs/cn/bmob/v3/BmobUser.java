package cn.bmob.v3;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

/**
 * Stand-in for the Bmob SDK's user account (not served by any registry). Users are rows of the
 * "_User" table on the device; the logged-in user's objectId is stored with them, so the session
 * survives an app restart. E-mails are not sent: they are logged under tag "Bmob". The work is
 * done at once on the calling thread; listeners are called on the main thread.
 */
public class BmobUser extends BmobObject {
    private static final String TAG = "Bmob";

    private String username;
    private String password;
    private String email;
    private String mobilePhoneNumber;
    private Boolean mobilePhoneNumberVerified;

    public static boolean isLogin() {
        return LocalStore.sessionRecord() != null;
    }

    /** A new instance of cls filled from the logged-in user's row, or null when logged out. */
    public static <T> T getCurrentUser(Class<T> cls) {
        synchronized (LocalStore.class) {
            JSONObject rec = LocalStore.sessionRecord();
            if (rec == null) {
                return null;
            }
            T user = LocalStore.newInstance(cls);
            LocalStore.fill(user, rec);
            return user;
        }
    }

    public static void logOut() {
        LocalStore.setSession(null);
    }

    /** Succeeds when a user has this e-mail; the verification mail is only logged. */
    public static void requestEmailVerify(String email, UpdateListener listener) {
        BmobException e = checkEmail(email);
        if (e == null) {
            Log.i(TAG, "verification e-mail sent to " + email);
        }
        deliver(listener, e);
    }

    /** Succeeds when a user has this e-mail; the reset mail is only logged. */
    public static void resetPasswordByEmail(String email, UpdateListener listener) {
        BmobException e = checkEmail(email);
        if (e == null) {
            Log.i(TAG, "password reset e-mail sent to " + email);
        }
        deliver(listener, e);
    }

    /** Stores this user as a new account (unique, non-empty username; a password) and logs it in. */
    public <T> void signUp(SaveListener<T> listener) {
        BmobException e = null;
        synchronized (LocalStore.class) {
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                e = new BmobException(304, "username or password is empty");
            } else if (LocalStore.findOne(LocalStore.USER_TABLE, "username", username) != null) {
                e = new BmobException(202, "username '" + username + "' already taken");
            } else {
                LocalStore.insert(this);
                LocalStore.setSession(getObjectId());
            }
        }
        deliver(listener, e);
    }

    /** Logs in the stored user whose username and password equal this one's. */
    public <T> void login(SaveListener<T> listener) {
        BmobException e = null;
        synchronized (LocalStore.class) {
            JSONObject rec = LocalStore.findOne(LocalStore.USER_TABLE, "username", username);
            if (rec == null || password == null || !password.equals(rec.optString("password", null))) {
                e = new BmobException(101, "username or password incorrect");
            } else {
                LocalStore.fill(this, rec);
                LocalStore.setSession(getObjectId());
            }
        }
        deliver(listener, e);
    }

    /**
     * Logs in the user with this mobilePhoneNumber, or signs one up (username defaults to the
     * number). The stand-in has no SMS service of its own, so any non-empty code is accepted.
     */
    public <T> void signOrLogin(String smsCode, SaveListener<T> listener) {
        BmobException e = null;
        synchronized (LocalStore.class) {
            if (TextUtils.isEmpty(smsCode) || TextUtils.isEmpty(mobilePhoneNumber)) {
                e = new BmobException(301, "mobile phone number or sms code is empty");
            } else {
                JSONObject rec = LocalStore.findOne(LocalStore.USER_TABLE, "mobilePhoneNumber", mobilePhoneNumber);
                if (rec != null) {
                    LocalStore.fill(this, rec);
                    LocalStore.setSession(getObjectId());
                } else {
                    if (TextUtils.isEmpty(username)) {
                        username = mobilePhoneNumber;
                    }
                    if (LocalStore.findOne(LocalStore.USER_TABLE, "username", username) != null) {
                        e = new BmobException(202, "username '" + username + "' already taken");
                    } else {
                        mobilePhoneNumberVerified = true;
                        LocalStore.insert(this);
                        LocalStore.setSession(getObjectId());
                    }
                }
            }
        }
        deliver(listener, e);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public Boolean getMobilePhoneNumberVerified() {
        return mobilePhoneNumberVerified;
    }

    public void setMobilePhoneNumberVerified(Boolean mobilePhoneNumberVerified) {
        this.mobilePhoneNumberVerified = mobilePhoneNumberVerified;
    }

    private static BmobException checkEmail(String email) {
        if (TextUtils.isEmpty(email) || LocalStore.findOne(LocalStore.USER_TABLE, "email", email) == null) {
            return new BmobException(205, "no user with e-mail '" + email + "'");
        }
        return null;
    }

    private static void deliver(final UpdateListener listener, final BmobException e) {
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                listener.done(e);
            }
        });
    }

    private <T> void deliver(final SaveListener<T> listener, final BmobException e) {
        LocalStore.post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                listener.done(e == null ? (T) BmobUser.this : null, e);
            }
        });
    }
}
