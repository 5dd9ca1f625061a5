/*
 * Robolectric tests drive the profile screen and the password reset screen it opens, through row
 * clicks, dialogs, activity results and key events. They check both what the screen shows and what
 * the current Bmob user holds afterwards. Every helper that acts on the UI calls
 * TestSupport.idle() afterwards, so queued callbacks finish before any assertion runs. Each test
 * signs up and logs in through TestSupport first. It then re-opens the activity, or logs out and
 * back in, to prove that values were saved and not only displayed.
 */
package com.mellalix.hxscooter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.*;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.*;

import com.mellalix.hxscooter.activity.*;
import com.mellalix.hxscooter.activity.login.*;
import com.mellalix.hxscooter.beans.User;

import java.io.*;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The order matters: shown() joins the values in this order, so expected strings list
     * nickname, email, sex, height, weight and birthday.
     */
    private static final int[] FIELDS = {R.id.tv_nickname, R.id.tv_email, R.id.tv_sex, R.id.tv_height,
            R.id.tv_weight, R.id.tv_birthday};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume, so its views are filled before
     * a test reads them; each call builds a new instance that reads the current user afresh.
     */
    private static ProfilesActivity open() {
        return Robolectric.buildActivity(ProfilesActivity.class).setup().get();
    }

    /** The six shown values joined by "|". */
    private static String shown(Activity a) {
        // The separator is added only before entries after the first, so six values give five
        // bars.
        StringBuilder s = new StringBuilder();
        for (int id : FIELDS) s.append(s.length() > 0 ? "|" : "").append(((TextView) a.findViewById(id)).getText());
        return s.toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.idle();
    }

    /** Taps a row, types into its dialog's field and confirms. */
    private static void enter(Activity a, int row, String input) {
        click(a, row);
        // The dialog that the row click just opened must be the latest one; the field is taken as
        // the first child of the AlertDialog custom panel, so the dialog layout must keep it
        // there.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(input);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Opens the birthday picker; returns the date it shows as "y-m0-d". */
    private static String openPicker(Activity a) {
        click(a, R.id.layout_profile_birthday);
        // The birthday row must open a DatePickerDialog, or this cast fails.
        DatePicker p = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // DatePicker months count from zero, so 15 March 1990 reads "1990-2-15".
        return p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth();
    }

    /** Null when the stand-in accepts the login. */
    private static BmobException login(String name, String password) {
        // The one-element array lets the anonymous listener hand its result back; it also stays
        // null if done() never runs before idle() returns.
        final BmobException[] error = {null};
        User u = new User();
        u.setUsername(name);
        u.setPassword(password);
        u.login(new SaveListener<User>() {
            @Override public void done(User user, BmobException e) { error[0] = e; }
        });
        TestSupport.idle();
        return error[0];
    }

    @Test
    public void viewShowsUnknownForUnsetFieldsAndLoggedOutGoesToLogin() {
        // With nobody logged in, opening the profile starts LoginActivity and finishes itself.
        ProfilesActivity out = open();
        assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        assertTrue(out.isFinishing());

        TestSupport.signUpAndLogin("neo", "pw1");
        String unknown = app.getString(R.string.label_unknow);
        // A freshly signed-up user has no profile values, so all six fields show the label_unknow
        // string.
        assertEquals(String.join("|", unknown, unknown, unknown, unknown, unknown, unknown), shown(open()));
    }

    @Test
    public void editDialogsChangeValuesAndBackOrUpSavesThem() {
        TestSupport.signUpAndLogin("trinity", "pw1");
        ProfilesActivity a = open();
        enter(a, R.id.layout_profile_nickname, "Trin");
        // A blank nickname, like the "0" height and the empty weight below, must leave the
        // previous value in place, as the later assertion shows.
        enter(a, R.id.layout_profile_nickname, "  ");
        enter(a, R.id.layout_profile_email, "trinity@zion.org");
        click(a, R.id.layout_profile_sex);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        TestSupport.idle();
        enter(a, R.id.layout_profile_height, "170");
        enter(a, R.id.layout_profile_height, "0");
        enter(a, R.id.layout_profile_weight, "55");
        enter(a, R.id.layout_profile_weight, "");
        // With no birthday set, the picker opens on 1 January 1996, since month 0 is January.
        assertEquals("1996-0-1", openPicker(a));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Trin|trinity@zion.org|Female|170cm|55kg|1990/03/15", shown(a));
        // The back key saves the profile; the new instance below shows the saved values.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        a = open();
        assertEquals("Trin|trinity@zion.org|Female|170|55|1990-03-15", shown(a));
        assertEquals("1990-2-15", openPicker(a));
        enter(a, R.id.layout_profile_weight, "56");
        // Navigating up also saves: weight 56 survives the logout and login below.
        a.onSupportNavigateUp();
        assertTrue(a.isFinishing());

        // Logging out and back in makes the check read the stored user rather than the in-memory
        // one.
        BmobUser.logOut();
        assertNull(login("trinity", "pw1"));
        assertEquals("Trin|trinity@zion.org|Female|170|56|1990-03-15", shown(open()));
    }

    /** Picks and crops a size x size image on the profile; returns the user's stored avatar file, or null. */
    private File cropAvatar(ProfilesActivity a, int size) {
        click(a, R.id.layout_profile_avatar);
        // The avatar click must open the image gallery directly, with request code 1004; callers
        // grant the storage permission first.
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1004, pick.requestCode);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The size is put into the path so that every call picks a different URI.
        Uri picked = Uri.parse("content://media/internal/images/media/" + size);
        // Returning the picked image must start the crop with request code 1002, on that same URI.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1002, crop.requestCode);
        assertEquals(picked, crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotEquals(picked, output); // the picked photo is left as it was
        // A size by size PNG is registered at the crop output URI, so the activity reads it as the
        // cropped result.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(png.toByteArray()));
        // The crop result carries no data intent, so the activity must read the image from the
        // EXTRA_OUTPUT URI it chose.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
        TestSupport.idle();
        BmobFile avatar = BmobUser.getCurrentUser(User.class).getAvatar();
        return avatar == null ? null : new File(avatar.getFileUrl().substring(7));
    }

    @Test
    public void avatarCropIsCachedShownUploadedAndReplacesOldRemoteFile() throws Exception {
        TestSupport.signUpAndLogin("morpheus", "pw1");
        // With the permission already granted, the avatar click skips the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pic = new File(app.getCacheDir(), "pic");
        // A plain file named pic blocks the cache directory of that name.
        assertTrue(pic.createNewFile()); // the crop can't be cached: it is dropped
        assertNull(cropAvatar(open(), 10));
        // Removing the blocking file lets the next crops be cached.
        pic.delete();
        File old = cropAvatar(open(), 20); // the first avatar, replaced below
        ProfilesActivity a = open();
        File stored = cropAvatar(a, 30);
        ImageView avatar = a.findViewById(R.id.avatar_view);
        // A width of 30 shows that the latest crop, not an earlier one, is displayed.
        assertEquals(30, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        File cached = new File(app.getCacheDir(), "pic/morpheus.png");
        // The uploaded copy must match the cached PNG byte for byte.
        assertArrayEquals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(stored.toPath()));
        // Uploading the 30 pixel avatar deletes the file stored for the 20 pixel one.
        assertFalse(old.exists());
        assertEquals("头像更换成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordRefusesBadInputThenOnlyNewPasswordLogsIn() {
        TestSupport.signUpAndLogin("tank", "old1");
        ProfilesActivity p = open();
        click(p, R.id.layout_profile_resetpwd);
        // The intent the profile started is what launches the reset screen.
        ResetPasswordActivity r = Robolectric.buildActivity(ResetPasswordActivity.class,
                shadowOf(p).getNextStartedActivity()).setup().get();
        int[] fields = {R.id.edt_origin_password, R.id.edt_new_password, R.id.edt_renew_password};
        int[] toasts = {R.string.input_origin_password, R.string.input_new_password, R.string.input_new_password_again,
                R.string.password_mismatch, R.string.tips_old_password_error, R.string.reset_password_success};
        // Each case is "old,new,again"; split with limit -1 keeps trailing empty strings, so
        // "old1,new2," gives the three fields "old1", "new2" and "".
        String[] cases = {",new2,new2", "old1,,new2", "old1,new2,", "old1,new2,new3", "bad,new2,new2", "old1,new2,new2"};
        // cases and toasts are paired by index; the screen must stay open through every failing
        // case and finish only after the last one succeeds.
        for (int i = 0; i < cases.length; i++) {
            assertFalse(r.isFinishing());
            for (int f = 0; f < 3; f++) ((EditText) r.findViewById(fields[f])).setText(cases[i].split(",", -1)[f]);
            click(r, R.id.btn_reset);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(r.isFinishing());
        p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // saves the profile
        BmobUser.logOut();
        // After the reset, the old password is refused and the new one accepted.
        assertNotNull(login("tank", "old1"));
        assertNull(login("tank", "new2"));
    }

    @Test
    public void logOutSavesLogsOutAndSchedulesRestartBeforeExit() {
        TestSupport.signUpAndLogin("switch", "pw1");
        ProfilesActivity a = open();
        enter(a, R.id.layout_profile_nickname, "Sw");
        // The click alone must not exit, because logging out waits for the profile save to answer.
        assertNull(TestSupport.refusedExit(() -> a.findViewById(R.id.layout_profile_quit).performClick()));
        assertTrue(BmobUser.isLogin()); // until the save answers
        // Idling delivers the save callback, which logs out and then calls System.exit.
        String exit = TestSupport.refusedExit(TestSupport::idle);
        assertEquals("exitVM.0", exit); // System.exit(0) was reached
        assertFalse(BmobUser.isLogin());
        // Before exiting, an alarm is scheduled whose intent restarts MainActivity.
        PendingIntent restart = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation;
        assertEquals(MainActivity.class.getName(), shadowOf(restart).getSavedIntent().getComponent().getClassName());
        // The nickname entered before quitting must have been saved.
        assertNull(login("switch", "pw1"));
        assertEquals("Sw", BmobUser.getCurrentUser(User.class).getNickname());
    }

    @Test
    public void avatarAsksStoragePermissionAndOpensAlbumOnlyOnceGranted() {
        TestSupport.signUpAndLogin("oracle", "pw1");
        ProfilesActivity a = open();
        click(a, R.id.layout_profile_avatar);
        // Without the permission, the click requests it with code 100 instead of opening the
        // gallery.
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        // This takes the permission screen off the queue, so the null check below sees only a
        // gallery launch.
        shadowOf(a).getNextStartedActivityForResult(); // the platform's permission screen
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        a.onRequestPermissionsResult(100, perms, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.label_write_storage_tips), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(perms);
        // Only a granted result opens the gallery, with request code 1004.
        a.onRequestPermissionsResult(100, perms, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1004, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }
}
