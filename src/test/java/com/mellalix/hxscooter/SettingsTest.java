/*
 * Robolectric tests for the settings screen and the screens it opens: the lock code reset, About,
 * profile and main screens. They cover the labels shown, the device actions that are refused while
 * no scooter is connected, and the bytes written once one is. setUp resets the BluetoothHandler
 * before each test. Every controller built through open() is recorded in built and torn down after
 * the test, so no activity carries over. connectScooter sets up a shadow GATT with three
 * characteristics and stores it in gatt, and written() reads back the bytes last written to it, so
 * written() only works after connectScooter.
 */
package com.mellalix.hxscooter;

import static com.mellalix.hxscooter.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.*;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import cn.bmob.v3.BmobUser;

import com.mellalix.hxscooter.activity.*;
import com.mellalix.hxscooter.app.StarpassApplication;
import com.mellalix.hxscooter.beans.*;
import com.mellalix.hxscooter.newble.BluetoothHandler;
import com.mellalix.hxscooter.util.SharedPreferencesUtil;

import java.time.Duration;
import java.util.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Only activities opened through open() are listed here, and so only they are paused, stopped
     * and destroyed in tearDown.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();
    private final StarpassApplication app = StarpassApplication.getApplication();
    /**
     * Stays null until connectScooter runs.
     */
    private BluetoothGatt gatt;

    @Before
    public void setUp() { TestSupport.resetBluetoothHandler(); }

    @After
    public void tearDown() { for (ActivityController<?> c : built) c.pause().stop().destroy(); }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        built.add(c);
        // Idling lets work posted during startup finish before the caller inspects the activity.
        idle();
        return c.get();
    }

    private SettingsActivity settings() { return open(SettingsActivity.class, null); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static String started(Activity a) { // simple name of the activity it started
        Intent next = shadowOf(a).getNextStartedActivity();
        // The greedy regex removes everything up to the last dot, so
        // "com.mellalix.hxscooter.activity.AboutActivity" becomes "AboutActivity";
        // getNextStartedActivity consumes the intent, so a second call sees the next one or null.
        return next == null ? null : next.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    private static void login(String username, String nickname, String lockcode) {
        // Every user gets the password "secret"; nickname and lockcode may be null.
        User u = TestSupport.signUpAndLogin(username, "secret");
        u.setNickname(nickname);
        u.setLockcode(lockcode);
        // The update is saved and idled before any activity is opened, so the screen reads the
        // updated user.
        TestSupport.update(u);
        idle();
    }

    // BluetoothHandler connected to a shadow scooter with the state and lock code characteristics
    private void connectScooter() {
        BluetoothHandler.getInstance(app).connect(MAC);
        // One second of main looper time lets the connect attempt run, so a GATT exists for the
        // device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        // The newest GATT is taken, since the device can hold several.
        gatt = gatts.get(gatts.size() - 1);
        // Each of the three characteristics starts with the value {0, 0}.
        BluetoothGattService service = new BluetoothGattService(uuid("00006680"), 0);
        for (String c : new String[]{"00006682", "00006687", "00006689"}) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(c), 0x0A, 0); // read|write
            ch.setValue(new byte[]{0, 0});
            service.addCharacteristic(ch);
        }
        shadowOf(gatt).addDiscoverableService(service);
        // notifyConnection reports the link as up, and service discovery then finds the service
        // added above.
        shadowOf(gatt).notifyConnection(MAC);
        idle();
        assertTrue(app.isConnect());
    }

    /**
     * This expands an eight-digit short id into the Bluetooth base UUID, e.g. "00006680" becomes
     * "00006680-0000-1000-8000-00805f9b34fb".
     */
    private static UUID uuid(String id) { return UUID.fromString(id + "-0000-1000-8000-00805f9b34fb"); }

    private String str(int id) { return app.getString(id); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * This returns the latest write on that GATT, whichever characteristic received it.
     */
    private byte[] written() { return shadowOf(gatt).getLatestWrittenBytes(); }

    @Test
    public void overview() throws Exception {
        login("u1", "Rider", null);
        // Both preference values are stored before the screen opens, so it reads them at creation.
        SharedPreferencesUtil.putData("device_lock_code", "1234");
        SharedPreferencesUtil.putData("bind_device_name", "MyX7");
        SettingsActivity s = settings();
        assertEquals("Rider", text(s, R.id.username));
        assertEquals(str(R.string.tips_setup), text(s, R.id.tv_devlock));
        // With no device state known yet, the unit shows Km/h and zero start shows on.
        assertEquals("Km/h", text(s, R.id.tv_unit));
        assertEquals(str(R.string.tips_state_on), text(s, R.id.tv_zerostart));
        assertEquals("MyX7", text(s, R.id.tv_mydevice));
        ViewGroup banner = s.findViewById(R.id.banner);
        for (int i = 0; i < 2; i++) { // the second image gets a size, so is loaded, once the banner flips
            ImageView image = (ImageView) banner.getChildAt(i);
            // Each image is loaded asynchronously, so the test waits until a drawable appears
            // before checking which resource was requested.
            TestSupport.idleUntil(() -> image.getDrawable() != null);
            // The view's tag holds the load request, and its private model field, read by
            // reflection, names the requested resource.
            assertEquals(i == 0 ? R.mipmap.x7banner : R.mipmap.x8banner, (int) ReflectionHelpers.getField(image.getTag(), "model"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }

        // One STATES_SETTING value of 1 changes both labels, so both are read from the same state
        // word.
        EventBus.getDefault().post(new BleEvent("STATES_SETTING", (short) 0x01));
        assertEquals("Mph", text(s, R.id.tv_unit));
        assertEquals(str(R.string.tips_state_off), text(s, R.id.tv_zerostart));
    }

    @Test
    public void renameMyDevice() {
        SettingsActivity s = settings();
        connectScooter();
        String[] inputs = {"ScooterName12", "   ", "Other"}; // too long, blank, cancelled
        for (int i = 0; i < 3; i++) {
            click(s, R.id.layout_mine_mydevice);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(inputs[i]);
            dialog.getButton(i < 2 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            // "ScooterName12" has 13 characters and is cut to its first 10; the blank and
            // cancelled attempts leave that name unchanged.
            assertEquals("ScooterNam", text(s, R.id.tv_mydevice));
            assertEquals("ScooterNam", SharedPreferencesUtil.getData("bind_device_name", ""));
            // The name is also written as bytes to the scooter's characteristic.
            assertEquals("ScooterNam", new String(gatt.getService(uuid("00006680")).getCharacteristic(uuid("00006689")).getValue()));
        }
    }

    @Test
    public void unitAndZeroStart() {
        SettingsActivity s = settings();
        click(s, R.id.layout_mine_unit);
        // Without a connection, the unit row only shows a toast.
        assertEquals(str(R.string.unconnected_device), toast());
        click(s, R.id.layout_mine_zerostart);
        // Zero start stays on and the stored device state stays at -1.
        assertEquals(str(R.string.tips_state_on), text(s, R.id.tv_zerostart));
        assertEquals(-1, app.getDeviceStates());

        connectScooter();
        click(s, R.id.layout_mine_zerostart); // unknown state: zero start on, other bits kept
        assertEquals(str(R.string.tips_state_off), text(s, R.id.tv_zerostart));
        // With the state still unknown, the test expects exactly these two bytes.
        assertArrayEquals(new byte[]{(byte) 0xFB, (byte) 0xFF}, written());
        EventBus.getDefault().post(new BleEvent("STATES_SETTING", (short) 0));
        click(s, R.id.layout_mine_unit);
        assertEquals("Mph", text(s, R.id.tv_unit));
        // After the state 0 event, each write builds on the last value: unit gives {1, 0}, then
        // zero start gives {5, 0}, and 5 also becomes the app's stored state.
        assertArrayEquals(new byte[]{1, 0}, written());
        click(s, R.id.layout_mine_zerostart);
        assertEquals(str(R.string.tips_state_on), text(s, R.id.tv_zerostart));
        assertArrayEquals(new byte[]{5, 0}, written());
        assertEquals(5, app.getDeviceStates());
    }

    /**
     * Fills the old, new and repeat fields, then taps reset; both lock code tests use this.
     */
    private static void fill(Activity r, String old, String code, String again) {
        ((EditText) r.findViewById(R.id.edt_origin_password)).setText(old);
        ((EditText) r.findViewById(R.id.edt_new_password)).setText(code);
        ((EditText) r.findViewById(R.id.edt_renew_password)).setText(again);
        click(r, R.id.btn_reset);
    }

    @Test
    public void lockCode() {
        // With no nickname, the header falls back to the username.
        login("u1", null, "AB12");
        SettingsActivity s = settings();
        assertEquals("u1", text(s, R.id.username));
        assertEquals(str(R.string.tips_setup), text(s, R.id.tv_devlock));
        click(s, R.id.layout_mine_devlock);
        assertEquals(str(R.string.unconnected_device), toast());
        // While disconnected, the lock code row starts nothing.
        assertNull(started(s));

        connectScooter();
        click(s, R.id.layout_mine_devlock);
        // peekNextStartedActivity leaves the intent queued, so started() on the next line still
        // finds it.
        ResetLockcodeActivity r = open(ResetLockcodeActivity.class, shadowOf(s).peekNextStartedActivity());
        assertEquals("ResetLockcodeActivity", started(s));
        // "ab12" is accepted for the stored "AB12", so the old code is compared without case.
        fill(r, "ab12", "5678", "5678");
        assertEquals("5678", SharedPreferencesUtil.getData("device_lock_code", ""));
        assertEquals("5678", BmobUser.getCurrentUser(User.class).getLockcode());
        // The write is the character '2' followed by the four new digits.
        assertArrayEquals(new byte[]{'2', '5', '6', '7', '8'}, written());
        assertTrue(r.isFinishing());
    }

    @Test
    public void lockCodeRules() {
        login("u1", "Rider", "AB12");
        ResetLockcodeActivity r = open(ResetLockcodeActivity.class, null);
        // Each row holds old code, new code, repeat and expected toast; the rows are checked in
        // order.
        Object[][] cases = {
                {"", "1234", "1234", R.string.input_origin_password},
                {"AB13", "1234", "1234", R.string.tips_old_lockcode_error},
                {"AB12", "", "1234", R.string.input_new_password},
                {"AB12", "1234", "", R.string.input_new_password_again},
                {"AB12", "123", "1234", R.string.password_mismatch},
                {"AB12", "12345", "12345", R.string.tips_lockcode_error_format},
                {"AB12", "1234", "1234", R.string.tips_unconnect_device_error},
        };
        for (Object[] c : cases) {
            fill(r, (String) c[0], (String) c[1], (String) c[2]);
            assertEquals(str((Integer) c[3]), toast());
        }
        assertFalse(r.isFinishing());
        assertEquals("AB12", BmobUser.getCurrentUser(User.class).getLockcode());

        login("u2", null, null); // no code yet: the old one is not asked
        r = open(ResetLockcodeActivity.class, null);
        // A user with no lock code gets no old-code field, and empty old input passes straight to
        // the connection check.
        assertEquals(View.GONE, r.findViewById(R.id.edt_origin_password).getVisibility());
        fill(r, "", "1234", "1234");
        assertEquals(str(R.string.tips_unconnect_device_error), toast());
    }

    @Test
    public void upgradeAndAbout() {
        SettingsActivity s = settings();
        // With nobody logged in, the header asks the user to log in.
        assertEquals(str(R.string.tips_login_first), text(s, R.id.username));
        click(s, R.id.layout_mine_upgrade);
        assertEquals(str(R.string.unconnected_device), toast());
        assertNull(started(s));
        connectScooter();
        click(s, R.id.layout_mine_upgrade);
        assertEquals("OTANewActivity", started(s));

        click(s, R.id.layout_mine_about);
        // The firmware revision is set before AboutActivity is built, so it can be read when the
        // activity is created.
        app.setFirmwareRev("V2.3");
        AboutActivity a = open(AboutActivity.class, shadowOf(s).peekNextStartedActivity());
        assertEquals("AboutActivity", started(s));
        assertEquals(str(R.string.label_app_version) + " 1.0", text(a, R.id.tv_app_version));
        assertEquals(str(R.string.label_firmware_version) + " V2.3", text(a, R.id.tv_firmware_version));
    }

    @Test
    public void navigation() {
        SettingsActivity s = settings();
        click(s, R.id.avatar_view);
        assertEquals("ProfilesActivity", started(s));
        // Back starts MainActivity and finishes settings.
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("MainActivity", started(s));
        assertTrue(s.isFinishing());

        s = settings();
        ((BottomNavigationView) s.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_home);
        assertEquals("MainActivity", started(s));
        assertTrue(s.isFinishing());
    }
}
