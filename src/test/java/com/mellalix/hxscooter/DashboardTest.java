/*
 * Robolectric tests for the main dashboard. Each test signs up and logs in, starts MainActivity
 * and, when asked, connects BluetoothHandler to a shadow scooter with service 0x6680 and
 * characteristics 0x6681 to 0x6689. Values reach the screen in three ways: notifications,
 * characteristic values read after a tap, or BleEvents posted straight on EventBus without
 * Bluetooth. Assertions read gauges, icons, texts, written bytes, device state, toasts and started
 * activities. One test uses a local HTTP server to receive uploaded logs.
 */
package com.mellalix.hxscooter;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static com.mellalix.hxscooter.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.*;

import butterknife.internal.DebouncingOnClickListener;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.*;
import com.github.anastr.speedviewlib.Speedometer;
import com.hypertrack.hyperlog.HyperLog;
import com.mellalix.hxscooter.activity.*;
import com.mellalix.hxscooter.app.StarpassApplication;
import com.mellalix.hxscooter.beans.*;
import com.mellalix.hxscooter.newble.BluetoothHandler;
import com.mellalix.hxscooter.util.SharedPreferencesUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private static final String MAC = "00:11:22:33:44:55";
    private MainActivity main;
    private User user;
    private ShadowBluetoothGatt gatt;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattService scooter;

    @Before
    public void setUp() {
        TestSupport.resetBluetoothHandler();
        // Sets ButterKnife's shared static debounce flag to enabled, so the first click in a test
        // is accepted whatever state an earlier test left.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        user = TestSupport.signUpAndLogin("8613800138000", "secret");
    }

    @After
    public void tearDown() {
        // MainActivity registers itself on EventBus, so it must be unregistered or old activities
        // would receive the next test's events.
        if (main != null) EventBus.getDefault().unregister(main);
    }

    @Test
    public void gaugesFollowScooterAndTapsReadIt() {
        start(true);
        // Each pair is a characteristic's low byte and the value it notifies, with state 0x82 = 8
        // sent first. The expected result is 50.0 battery, 82.0 °C, 15.0 Km/h and total 123.4.
        int[][] notified = {{0x82, 8}, {0x81, 365}, {0x83, 1000}, {0x84, 157}, {0x88, 1234}};
        for (int[] n : notified) TestSupport.notify(bluetoothGatt, uuid(n[0]), bytes(n[1]));
        assertEquals("50.0 82.0 15.0 Km/h Total: 123.4", gauges());
        value(0x81, 420);
        value(0x83, 1500);
        value(0x84, 300);
        // Tapping the three gauges reads new values set on the characteristics: 420, 1500 and 300
        // are expected as 100.0, 70.0 and 30.0.
        click(R.id.imageBattSpeedometer, R.id.imageTempSpeedometer, R.id.awesomeSpeedometer);
        assertEquals("100.0 70.0 30.0 Km/h Total: 123.4", gauges());
    }

    @Test
    public void gaugeRulesClampFilterAverageAndMiles() {
        // Without a connection, values are posted directly as BleEvents; state 9 is expected to
        // show speed in Mph.
        start(false);
        // battery 300 → 310; raw 50 and 20000 → -273 and 11 °C, dropped
        post("STATES_SETTING", (short) 9, "GET_BATTERY", 300, "GET_TEMPERATURE", 50, "GET_TEMPERATURE", 20000);
        assertEquals("0.0 310.0 0.0 Mph Total: 0.0", gauges());
        // 82 °C shows only if those stayed out of the average; 167 °C is too far from it
        post("GET_BATTERY", 500, "GET_TEMPERATURE", 1000, "GET_TEMPERATURE", 100, "GET_SPEED", 160, "GET_DISTANCE", 1600);
        assertEquals("100.0 82.0 10.0 Mph Total: 100.0", gauges());
    }

    @Test
    public void controlsWriteStateAndLockCode() {
        user.setLockcode("1234");
        TestSupport.update(user);
        start(true);
        post("STATES_SETTING", (short) 8);
        // Starting from state 8, each tap on the mode text moves to the next mode and writes a
        // state whose first byte is 16, 24, then 8.
        for (String mode : new String[]{"Medium 16", "High 24", "Low 8"}) {
            click(R.id.iv_drivemode_text);
            assertEquals(mode, text(R.id.iv_drivemode_text) + " " + gatt.getLatestWrittenBytes()[0]);
        }
        click(R.id.iv_light);
        // The light toggles with a 0x28,0 write, the state as a little-endian short.
        assertArrayEquals(new byte[]{0x28, 0}, gatt.getLatestWrittenBytes());
        click(R.id.iv_lock);
        // The lock writes an ASCII digit followed by the user's lock code; afterwards the app
        // state is expected to be 0x68.
        assertArrayEquals("11234".getBytes(), gatt.getLatestWrittenBytes());
        assertEquals(0x68, StarpassApplication.getApplication().getDeviceStates());
    }

    @Test
    public void lockCodeFromDevicePrefsShortCodeAndDisconnected() {
        SharedPreferencesUtil.putData("device_lock_code", "5678");
        start(true);
        post("STATES_SETTING", (short) 0x48);
        click(R.id.iv_lock);
        // With state 0x48, the lock write starts with '0' and uses the code stored in preferences.
        assertArrayEquals("05678".getBytes(), gatt.getLatestWrittenBytes());
        SharedPreferencesUtil.putData("device_lock_code", "567");
        // A three-digit code opens ResetLockcodeActivity instead of writing.
        assertOpens(R.id.iv_lock, ResetLockcodeActivity.class);
        SharedPreferencesUtil.putData("device_lock_code", "5678");
        gatt.notifyDisconnection(MAC);
        idle();
        ShadowToast.reset();
        // After the disconnect, each of the three controls only toasts. Nothing new is written and
        // the state stays 8.
        click(R.id.iv_drivemode_text, R.id.iv_light, R.id.iv_lock);
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.label_unconnect_device), ShadowToast.getTextOfLatestToast());
        assertArrayEquals("05678".getBytes(), gatt.getLatestWrittenBytes());
        assertEquals(8, StarpassApplication.getApplication().getDeviceStates());
    }

    @Test
    public void stateSyncSetsUnitLightLockAndMode() {
        start(false);
        // 0x71 shows Mph with light and lock on and Medium mode; 0x18 shows Km/h with both off and
        // High mode.
        post("STATES_SETTING", (short) 0x71);
        assertEquals(0x71, StarpassApplication.getApplication().getDeviceStates());
        assertEquals("Mph home_sw_light_on home_sw_lock_on Medium", views());
        post("STATES_SETTING", (short) 0x18);
        assertEquals("Km/h home_sw_off home_sw_off High", views());
    }

    @Test
    public void syncServiceReadsWhileResumedAndConnected() {
        start(true);
        value(0x81, 365);
        value(0x83, 1000);
        // EbikeSyncService reads every 5000 ms, so ten seconds give more than one logged read of
        // each value.
        idleFor(10);
        assertTrue(logged("BluetoothHandler", "Received battery 365") > 1 && logged("BluetoothHandler", "Received temperature 1000") > 1);
        // Pausing the activity is expected to stop the reads: 15 seconds pass with none logged.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        ShadowLog.clear();
        idleFor(15);
        assertEquals(0, logged("BluetoothHandler", "Received"));
    }

    @Test
    public void headerShowsUserAndNavigates() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "me.png");
        // A 3 by 5 bitmap, so the avatar's height of 5 shows the uploaded file was loaded.
        Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        user.setAvatar(new BmobFile(png));
        user.getAvatar().uploadblock(new UploadFileListener() {
            public void done(BmobException e) {
            }
        });
        user.setNickname("Rider");
        TestSupport.update(user);
        start(false);
        assertEquals("Rider", text(R.id.username));
        ImageView avatar = main.findViewById(R.id.avatar_view);
        assertEquals(5, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());
        assertOpens(R.id.avatar_view, ProfilesActivity.class);
        assertOpens(R.id.iv_setting, SettingsActivity.class);
        assertOpens(R.id.iv_bluetooth, ScanDeviceActivity.class);
        connect();
        assertEquals("ic_bluetooth_search_white", icon(R.id.iv_bluetooth));
        gatt.notifyDisconnection(MAC);
        idle();
        assertEquals("ic_bluetooth_normal", icon(R.id.iv_bluetooth));
    }

    @Test
    public void backTwiceDisconnectsAndExits() {
        start(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.repress_key_quit), ShadowToast.getTextOfLatestToast());
        // The second back press tries to exit the process; the refused exit is reported as
        // "exitVM.0", the runtime permission name for exit status 0.
        assertEquals("exitVM.0", TestSupport.refusedExit(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        idle();
        assertFalse(gatt.isConnected() || StarpassApplication.getApplication().isConnect());
    }

    @Test
    public void logsOverHundredArePushedToServer() throws Exception {
        List<String> got = new Vector<>();
        AtomicInteger status = new AtomicInteger(500);
        // Port 0 lets the system pick a free port, which is read back for the upload URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            got.add(ex.getRequestHeaders().getFirst("timezone") + "," + ex.getRequestHeaders().getFirst("Authorization")
                    + "," + new String(new GZIPInputStream(ex.getRequestBody()).readAllBytes()));
            ex.sendResponseHeaders(status.get(), -1);
        });
        server.start();
        HyperLog.setURL("http://127.0.0.1:" + server.getAddress().getPort());
        start(false);
        // Writes 101 lines (0 to 100), one more than the hundred that triggers a push.
        for (int i = 0; i <= 100; i++) HyperLog.d("DashboardTest", "line " + i);
        idleFor(3);
        // While the server answers 500, an error is logged and more than 100 logs stay on the
        // device.
        TestSupport.idleUntil(() -> logged("MainActivity", "onError: HTTP 500") > 0 && HyperLog.getDeviceLogsCount() > 100);
        status.set(200);
        idleFor(3);
        // Once the server answers 200, the pushed logs are removed and the count falls below 100.
        TestSupport.idleUntil(() -> HyperLog.getDeviceLogsCount() < 100);
        server.stop(0);
        String last = got.get(got.size() - 1);
        assertTrue(last.startsWith(TimeZone.getDefault().getID() + ",Token,"));
        assertTrue(last.contains("D/DashboardTest: line 100\n"));
    }

    private void start(boolean connected) {
        main = TestSupport.startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Clears what startup launched, so assertOpens sees only activities started by taps.
        shadowOf(main).clearNextStartedActivities();
        if (connected) connect();
    }

    /** BluetoothHandler connects to a shadow scooter with 6681..6689 readable, writable and notifying. */
    private void connect() {
        BluetoothHandler.getInstance(RuntimeEnvironment.getApplication()).connect(MAC);
        idleFor(1);
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        // The newest gatt is the one this connect call created.
        bluetoothGatt = gatts.get(gatts.size() - 1);
        gatt = shadowOf(bluetoothGatt);
        scooter = new BluetoothGattService(uuid(0x80), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0x81; i <= 0x89; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(i), PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_READ | PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(TestSupport.CCC, 0));
            scooter.addCharacteristic(c);
            gatt.allowCharacteristicNotification(c);
            // Each characteristic starts at 0, so reads made before a test sets a value return
            // zero.
            value(i, 0);
        }
        gatt.addDiscoverableService(scooter);
        gatt.notifyConnection(MAC);
        idle();
    }

    private static UUID uuid(int low) {
        // Puts the low byte into 000066xx: uuid(0x81) gives 00006681-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("000066%02x-0000-1000-8000-00805f9b34fb", low));
    }

    private void value(int characteristic, int v) {
        scooter.getCharacteristic(uuid(characteristic)).setValue(bytes(v));
    }

    private static byte[] bytes(int v) {
        // Packs the low 16 bits little-endian into four bytes: 365 (0x016d) becomes {0x6d, 0x01,
        // 0, 0}.
        return new byte[]{(byte) v, (byte) (v >> 8), 0, 0};
    }

    /** operate, value, operate, value… */
    private static void post(Object... events) {
        // Arguments alternate operate and value; values are delivered only by the idle after all
        // of them are posted.
        for (int i = 0; i < events.length; i += 2) EventBus.getDefault().post(new BleEvent((String) events[i], events[i + 1]));
        idle();
    }

    private static void idleFor(int seconds) {
        // Counts in seconds, unlike BluetoothTest's idleFor, which counts milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void click(int... ids) {
        for (int id : ids) {
            main.findViewById(id).performClick();
            // Idling after each click runs the work the click posted, such as writes and toasts,
            // before the next click.
            idle();
        }
    }

    private void assertOpens(int id, Class<?> screen) {
        click(id);
        assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String icon(int id) {
        // Names the resource the drawable was created from, such as ic_bluetooth_normal.
        return main.getResources().getResourceEntryName(shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId());
    }

    private String views() {
        return meter(R.id.awesomeSpeedometer).getUnit() + " " + icon(R.id.iv_light) + " " + icon(R.id.iv_lock) + " "
                + text(R.id.iv_drivemode_text);
    }

    private Speedometer meter(int id) {
        return main.findViewById(id);
    }

    /** battery, temperature and speed meters, speed unit, total distance */
    private String gauges() {
        Speedometer speed = meter(R.id.awesomeSpeedometer);
        return meter(R.id.imageBattSpeedometer).getSpeed() + " " + meter(R.id.imageTempSpeedometer).getSpeed() + " "
                + speed.getSpeed() + " " + speed.getUnit() + " " + text(R.id.tv_total_distance);
    }

    private static int logged(String tag, String prefix) {
        // Counts log lines under tag whose message starts with prefix.
        return (int) ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(prefix)).count();
    }
}
