/*
 * Robolectric tests of the account screens: password login, sign-up and login by SMS code,
 * switching between modes, password reset by e-mail, and the agreement and privacy pages.
 * Activities are built through open, which records each controller so tearDown destroys them all.
 * Helpers type text, tap and idle the looper, and wait for a toast by polling. Activities do not
 * pass results to each other here, so a test hands a screen's result intent to its caller with
 * receiveResult. Verification codes are read back from the newest SMSSDK log line.
 */
package com.mellalix.hxscooter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobUser;

import com.mellalix.hxscooter.activity.MainActivity;
import com.mellalix.hxscooter.activity.login.ForgotPasswordActivity;
import com.mellalix.hxscooter.activity.login.LoginActivity;
import com.mellalix.hxscooter.activity.login.PrivacyActivity;
import com.mellalix.hxscooter.activity.login.SetProfileActivity;
import com.mellalix.hxscooter.activity.login.UserAcceptance;
import com.mellalix.hxscooter.beans.User;
import com.mellalix.hxscooter.util.SharedPreferencesUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Controllers of every activity opened in the current test, in the order opened.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> c : built) c.destroy(); // unregisters SMSSDK handlers
    }

    @Test
    public void passwordLoginReturnsOkAndOpensMain() throws Exception {
        TestSupport.resetBluetoothHandler();
        TestSupport.signUpAndLogin("12015550123", "secret");
        // Logged out so the splash screen sends the user to the login screen for a result.
        BmobUser.logOut();
        Activity splash = TestSupport.splash();
        // The splash screen's login request, answered later with the login screen's own result.
        IntentForResult fromSplash = shadowOf(splash).getNextStartedActivityForResult();
        MainActivity main = TestSupport.startMain(new Intent());
        // The dashboard starts several activities for a result; the loop below skips them until
        // request code 2, the one answered at the end.
        IntentForResult fromMain = shadowOf(main).getNextStartedActivityForResult();
        while (fromMain.requestCode != 2) fromMain = shadowOf(main).getNextStartedActivityForResult(); // permissions

        LoginActivity login = open(LoginActivity.class, fromSplash.intent);
        // Typed without a country code; the picker starts on US, so the account is 1 followed by
        // this number.
        logIn(login, "2015550123", "secret");
        TestSupport.idleUntil(login::isFinishing);
        toast(R.string.login_success);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // An OK login result makes the splash screen start the dashboard.
        shadowOf(splash).receiveResult(fromSplash.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        started(splash, MainActivity.class);
        // An OK result for request code 2 makes the dashboard finish and start a fresh dashboard.
        shadowOf(main).receiveResult(fromMain.intent, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        started(main, MainActivity.class);
        // Unregistered by hand because this dashboard is not destroyed through a controller.
        EventBus.getDefault().unregister(main);
    }

    @Test
    public void loginChecksInputAndPasswordAndUsesPickedCountry() throws Exception {
        TestSupport.signUpAndLogin("8613800138000", "secret");
        BmobUser.logOut();
        LoginActivity login = open(LoginActivity.class, null);
        // An empty number is rejected before the password is looked at.
        logIn(login, "", "");
        toast(R.string.input_mobile_number);
        logIn(login, "13800138000", ""); // a Chinese number, the picker is on US
        toast(R.string.invalid_mobile_number);
        click(login, R.id.ccp);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        int i = 0;
        while (!"China (+86)".equals(picker.getListView().getAdapter().getItem(i))) i++;
        shadowOf(picker).clickOnItem(i);
        // The picker shows the ISO code and the dialing code of the choice.
        assertEquals("CN +86", text(login, R.id.ccp));
        logIn(login, "13800138000", "");
        toast(R.string.input_password);

        // A wrong password fails and leaves the screen open with the code button usable.
        logIn(login, "13800138000", "wrong");
        toast(R.string.login_fail);
        assertResendUsable(login);
        assertFalse(login.isFinishing());
        logIn(login, "13800138000", "secret");
        TestSupport.idleUntil(login::isFinishing);
        toast(R.string.login_success);
    }

    @Test
    public void signUpBySmsCodeLogsInAndPersists() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.tv_regist_new);
        // With the default US picker the new account becomes 1 followed by this number.
        type(login, R.id.et_phonenumber, "2015550123");
        click(login, R.id.tv_verifycode);
        toast(R.string.send_verify_code_success);
        // The countdown starts at 60 seconds and the button cannot be tapped while it runs.
        assertEquals("60" + str(R.string.second), text(login, R.id.tv_verifycode));
        assertFalse(login.findViewById(R.id.tv_verifycode).isClickable());

        type(login, R.id.et_verifycode, lastCode());
        click(login, R.id.btn_login);
        // Request code 6 opens the profile screen that finishes the sign-up.
        IntentForResult profile = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(6, profile.requestCode);
        // The number and picker country are saved before the profile screen opens.
        assertEquals("2015550123", SharedPreferencesUtil.getData("login_phone_number", ""));
        assertEquals("US", SharedPreferencesUtil.getData("phone_country_code", ""));
        SetProfileActivity set = open(SetProfileActivity.class, profile.intent);
        type(set, R.id.edt_password, "pw1");
        type(set, R.id.edt_repassword, "pw1");
        type(set, R.id.edt_email, "a@b.c");
        click(set, R.id.btn_confirm);
        // The profile screen's result is handed back to the login screen by hand.
        shadowOf(login).receiveResult(profile.intent, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        // Waits for both the login finishing and the Bmob log line written when the verification
        // e-mail goes out.
        TestSupport.idleUntil(() -> login.isFinishing() && !ShadowLog.getLogsForTag("Bmob").isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        toast(R.string.login_success);
        assertEquals("verification e-mail sent to a@b.c", ShadowLog.getLogsForTag("Bmob").get(0).msg);

        Bmob.initialize(RuntimeEnvironment.getApplication(), ""); // the app starts again
        // The logged-in user survives the restart, stored with its country code prefix.
        assertEquals("12015550123", BmobUser.getCurrentUser(User.class).getUsername());
    }

    @Test
    public void codeRequestAndSubmitFailures() throws Exception {
        // This number is already registered, so asking for a code stops with a toast.
        TestSupport.signUpAndLogin("12015550123", "secret");
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.tv_regist_new);
        type(login, R.id.et_phonenumber, "2015550123");
        click(login, R.id.tv_verifycode);
        toast(R.string.present_user);
        // No SMSSDK log line means no code was requested.
        assertTrue(ShadowLog.getLogsForTag("SMSSDK").isEmpty());
        assertResendUsable(login);

        // A different number is not registered, so a code is sent.
        type(login, R.id.et_phonenumber, "2015550124");
        click(login, R.id.tv_verifycode);
        TestSupport.idleUntil(() -> !ShadowLog.getLogsForTag("SMSSDK").isEmpty());
        click(login, R.id.btn_login); // no code typed: the countdown runs on to its end
        toast(R.string.input_verify_code);
        // Sixty seconds of idling let the countdown finish and restore the resend button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertResendUsable(login);
        // A wrong code opens no profile screen, closes the progress dialog and leaves resend
        // usable.
        type(login, R.id.et_verifycode, "wrong");
        click(login, R.id.btn_login);
        assertResendUsable(login);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        type(login, R.id.et_verifycode, lastCode()); // then back from the profile screen
        click(login, R.id.btn_login);
        // Cancelling the profile screen also restores resend and closes the dialog.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertResendUsable(login);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void smsModeLogsExistingUserInByCode() throws Exception {
        User user = TestSupport.signUpAndLogin("8613800138000", "secret");
        // Stored in national form, the same digits typed below.
        user.setMobilePhoneNumber("13800138000");
        TestSupport.update(user);
        BmobUser.logOut();
        // The saved country makes the picker start on China instead of US.
        SharedPreferencesUtil.putData("phone_country_code", "CN");
        LoginActivity login = open(LoginActivity.class, null);
        // Switches to SMS-code login.
        click(login, R.id.cb_loginmode);
        type(login, R.id.et_phonenumber, "13800138000");
        click(login, R.id.tv_verifycode);
        toast(R.string.send_verify_code_success);
        type(login, R.id.et_verifycode, lastCode());
        click(login, R.id.btn_login);
        TestSupport.idleUntil(login::isFinishing);
        toast(R.string.login_success);
        // The code logs in the existing account rather than creating a new one.
        assertEquals("8613800138000", BmobUser.getCurrentUser(User.class).getUsername());
    }

    @Test
    public void modeSwitchesToggleFieldsAndTexts() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.tv_regist_new);
        // Sign-up mode shows the code row, hides the password row and relabels both buttons.
        assertMode(login, View.VISIBLE, R.string.register, R.id.tv_regist_new, R.string.login);
        click(login, R.id.tv_regist_new);
        assertMode(login, View.GONE, R.string.login, R.id.tv_regist_new, R.string.regist_new_user);

        click(login, R.id.cb_loginmode);
        assertMode(login, View.VISIBLE, R.string.login_or_regist, R.id.cb_loginmode, R.string.login_by_password);
        // In SMS mode a password alone is not enough; the missing code is reported.
        logIn(login, "2015550123", "secret");
        toast(R.string.input_verify_code);
        click(login, R.id.cb_loginmode);
        assertMode(login, View.GONE, R.string.login, R.id.cb_loginmode, R.string.smslogin_or_regist);
    }

    @Test
    public void forgotPasswordMailsOnlyKnownAddress() throws Exception {
        User user = TestSupport.signUpAndLogin("12015550123", "secret");
        user.setEmail("a@b.c");
        TestSupport.update(user);
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.tv_forgot_password);
        Activity forgot = open(ForgotPasswordActivity.class, started(login, ForgotPasswordActivity.class));
        // A blank address counts as empty.
        type(forgot, R.id.edt_email, "  ");
        click(forgot, R.id.btn_reset);
        toast(R.string.input_regist_email);
        type(forgot, R.id.edt_email, "x@b.c");
        click(forgot, R.id.btn_reset);
        // An address no account has fails and keeps the screen open.
        toast(R.string.verify_email_sent_fail);
        assertFalse(forgot.isFinishing());
        type(forgot, R.id.edt_email, "a@b.c");
        click(forgot, R.id.btn_reset);
        // A known address shows the sent message with the address and closes the screen.
        assertEquals(str(R.string.verify_email_sent) + "a@b.c", ShadowToast.getTextOfLatestToast());
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void agreementAndPrivacyLinksShowTheirText() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.tv_acceptance);
        Activity shown = open(UserAcceptance.class, started(login, UserAcceptance.class));
        assertEquals(str(R.string.user_acceptance_text), text(shown, R.id.tv_content));
        click(login, R.id.tv_privacy);
        shown = open(PrivacyActivity.class, started(login, PrivacyActivity.class));
        assertEquals(str(R.string.privacy_text), text(shown, R.id.tv_content));
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start and resume.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        built.add(c);
        return c.get();
    }

    /**
     * Fails when the next started activity is of another class.
     */
    private static Intent started(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void logIn(Activity a, String number, String password) {
        type(a, R.id.et_phonenumber, number);
        type(a, R.id.et_password, password);
        click(a, R.id.btn_login);
    }

    private static void assertMode(Activity a, int code, int button, int toggle, int toggleText) {
        assertEquals(code, a.findViewById(R.id.layout_verifycode).getVisibility());
        // VISIBLE is 0 and GONE is 8, so this gives the other of the two: code VISIBLE expects
        // GONE, code GONE expects VISIBLE; exactly one of the two rows is shown.
        assertEquals(View.VISIBLE + View.GONE - code, a.findViewById(R.id.layout_password).getVisibility());
        assertEquals(str(button), text(a, R.id.btn_login));
        assertEquals(str(toggleText), text(a, toggle));
    }

    private static void assertResendUsable(Activity a) {
        assertEquals(str(R.string.resend_verify_code), text(a, R.id.tv_verifycode));
        assertTrue(a.findViewById(R.id.tv_verifycode).isClickable());
    }

    private static String lastCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SMSSDK");
        // The code is the third space-separated word of the newest SMSSDK log line; with no line
        // the call throws.
        return logs.get(logs.size() - 1).msg.split(" ")[2];
    }

    private static void toast(int id) throws Exception {
        // The wait ends only when the latest toast shows this exact string.
        TestSupport.idleUntil(() -> str(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** Idles after the tap: only then does Butter Knife's debouncing take the next one. */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        // Resolved through the application, so the string does not depend on which activity is
        // open.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
