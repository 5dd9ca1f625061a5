/*
 * Robolectric tests for device scanning, connecting and data exchange through BluetoothHandler,
 * against a shadow adapter and shadow GATT. The test registers itself on EventBus and turns each
 * BleEvent and Connect into a string in events, so assertions compare posted values in order.
 * playScooter plays the scooter side of the latest connection: it builds services and
 * characteristics from a table, allows notifications, and reports the link as connected. Log lines
 * under the BluetoothHandler tag are also inspected to check which writes ran and in what order.
 */
package com.mellalix.hxscooter;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static com.mellalix.hxscooter.TestSupport.idle;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.Intent;
import android.widget.*;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import com.mellalix.hxscooter.activity.*;
import com.mellalix.hxscooter.app.StarpassApplication;
import com.mellalix.hxscooter.beans.*;
import com.mellalix.hxscooter.newble.BluetoothHandler;
import java.time.Duration;
import java.util.*;
import java.util.stream.IntStream;
import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Two scooter addresses that differ only in the last byte.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01", MAC2 = "AA:BB:CC:DD:EE:02";
    final android.app.Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Holds "operate=object" for each BleEvent and "Connect=flag" for each Connect, in the order
     * they are received.
     */
    final List<String> events = new ArrayList<>();
    ActivityController<ScanDeviceActivity> scan;
    /**
     * Increasing timestamp for each ScanResult, so repeated advertisements of the same device are
     * still distinct results.
     */
    int ads;

    @Subscribe public void on(BleEvent e) { events.add(e.getOperate() + "=" + e.getObject()); }
    @Subscribe public void on(Connect c) { events.add("Connect=" + c.isConnect()); }

    @Before public void setUp() {
        // Resetting the handler singleton first keeps a connection from an earlier test out of
        // this one.
        TestSupport.resetBluetoothHandler();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        EventBus.getDefault().register(this);
    }

    @After public void tearDown() {
        // Unregistering stops this instance from collecting events posted by later tests.
        EventBus.getDefault().unregister(this);
        if (scan != null) scan.destroy();
    }

    /**
     * Puts a 16-bit id into the Bluetooth base UUID: u(0x2a2b) is
     * 00002a2b-0000-1000-8000-00805f9b34fb.
     */
    static UUID u(int id) { return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id)); }
    /**
     * Advances the main looper's clock by ms and runs every posted task that falls due, so
     * timeouts and delayed reconnects can be stepped precisely.
     */
    static void idleFor(long ms) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    String s(int id) { return app.getString(id); }
    void toast(int id) { assertEquals(s(id), ShadowToast.getTextOfLatestToast()); }
    static boolean dialogShown() { return ShadowDialog.getLatestDialog().isShowing(); }
    /**
     * 1 while a scan is running, 0 after it stops.
     */
    int scans() { return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size(); }
    /**
     * Every BluetoothGatt created for the device, oldest first, so its size counts connection
     * attempts.
     */
    List<BluetoothGatt> gatts(String mac) { return shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts(); }

    BluetoothDevice device(String mac, String name) {
        shadowOf(adapter.getRemoteDevice(mac)).setName(name);
        return adapter.getRemoteDevice(mac);
    }

    void advertise(String mac, String name, ScanRecord record) {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device(mac, name), record, -60, ads++));
    }

    /**
     * Saves a Devices row with the given activation flag and ignores the save result. The tap
     * tests use it to decide whether a scooter may be connected.
     */
    static void activate(String mac, boolean on) {
        Devices d = new Devices();
        d.setDeviceid(mac);
        d.setActivated(on);
        d.save(new SaveListener<String>() { @Override public void done(String id, BmobException e) { } });
    }

    ScanDeviceActivity scanScreen() {
        // setup runs create, start and resume; the following idle lets posted startup work such as
        // the first scan run.
        scan = Robolectric.buildActivity(ScanDeviceActivity.class).setup();
        idle();
        return scan.get();
    }

    static List<String> listed(ScanDeviceActivity a) {
        ListAdapter l = ((ListView) a.findViewById(R.id.device_list)).getAdapter();
        // Device addresses in the order the list adapter shows them.
        return IntStream.range(0, l.getCount()).mapToObj(i -> ((BleDevice) l.getItem(i)).getDevice().getAddress()).collect(toList());
    }

    static void tap(ScanDeviceActivity a, String mac) {
        ((ListView) a.findViewById(R.id.device_list)).performItemClick(null, listed(a).indexOf(mac), 0);
        idle();
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        // Keeps the low 8 bits of each int, so 0xff becomes byte -1 and 0xe8 stays its bit
        // pattern.
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /** The scooter answers the latest connectGatt. Rows: service, characteristic, properties, value. */
    BluetoothGatt playScooter(String mac) {
        // Always the newest gatt, so after a reconnect it is the latest attempt that gets
        // answered.
        BluetoothGatt g = gatts(mac).get(gatts(mac).size() - 1);
        int r = PROPERTY_READ | PROPERTY_NOTIFY, w = PROPERTY_WRITE;
        // Each row is service, characteristic, properties, then optional initial bytes. The
        // device-information rows carry "HX", "X7" and "1.2", which the tap test expects as
        // GET_MANUFACTURE, GET_MODEL and GET_VERSION. 0x6682 starts as 5,0, the little-endian
        // short 5 expected as the device state. 0x6681 has no value, so a battery read stays
        // pending until the test answers it.
        int[][] rows = {{0x6680, 0x6681, r}, {0x6680, 0x6682, r | w, 5, 0}, {0x6680, 0x6683, r}, {0x6680, 0x6684, r}, {0x6680, 0x6688, r},
                {0x6680, 0x6687, w}, {0x6680, 0x6689, w},
                {0x180a, 0x2a29, r, 'H', 'X'}, {0x180a, 0x2a24, r, 'X', '7'}, {0x180a, 0x2a26, r, '1', '.', '2'},
                {0x1805, 0x2a2b, r | w}, {0x180f, 0x2a19, r}};
        Map<Integer, BluetoothGattService> services = new HashMap<>();
        for (int[] row : rows) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u(row[1]), row[2], 0);
            // Each characteristic gets a 0x2902 client configuration descriptor, which enabling
            // notification writes to.
            c.addDescriptor(new BluetoothGattDescriptor(u(0x2902), 0));
            if (row.length > 3) c.setValue(bytes(Arrays.copyOfRange(row, 3, row.length)));
            // Groups characteristics by service id, so each service id yields one service object.
            services.computeIfAbsent(row[0], id -> new BluetoothGattService(u(id), 0)).addCharacteristic(c);
            shadowOf(g).allowCharacteristicNotification(c);
        }
        services.values().forEach(shadowOf(g)::addDiscoverableService);
        // Reporting the connection starts the handler's connected path, and the idle lets its
        // discovery, reads, writes and notification setup run.
        shadowOf(g).notifyConnection(mac);
        idle();
        return g;
    }

    BluetoothGatt connect() {
        device(MAC, "BLE-SMART");
        BluetoothHandler.getInstance(app).connect(MAC);
        // Waits a second so connectGatt has been called before playScooter picks the latest gatt.
        idleFor(1000);
        return playScooter(MAC);
    }

    String send(BluetoothGatt g, int id, int... v) { // the scooter notifies a new value
        // Delivers a notification with the given bytes and returns the newest event string, the
        // value decoded from it.
        TestSupport.notify(g, u(id), bytes(v));
        return events.get(events.size() - 1);
    }

    static List<String> log(String prefix) {
        return ShadowLog.getLogsForTag("BluetoothHandler").stream().map(l -> l.msg).filter(m -> m.startsWith(prefix)).collect(toList());
    }

    @Test public void scanNeedsBluetoothListsBondedThenListedNamesOnceStopsAfter20s() {
        shadowOf(adapter).setEnabled(false);
        ScanDeviceActivity a = scanScreen();
        // With Bluetooth off, the screen asks to enable it instead of scanning; the STATE_ON
        // broadcast below then starts one scan.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        shadowOf(adapter).setEnabled(true);
        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(1, scans());
        idleFor(20000);
        // After 20 seconds without a result the scan stops with a failure toast.
        toast(R.string.device_search_fail);
        shadowOf(adapter).setBondedDevices(new HashSet<>(asList(device(MAC2, "Paired"))));
        advertise(MAC, "BLE-SMART", null);
        advertise(MAC, "BLE-SMART", null);
        advertise("AA:BB:CC:DD:EE:03", "Headset", null);
        // AD structure: 10 is the length of what follows (one type byte and nine name bytes), and
        // type 9 is the complete local name. The device name itself is null.
        byte[] rec = {10, 9, 'B', 'L', 'E', '-', 'S', 'M', 'A', 'R', 'T'}; // a listed name, but only advertised
        // parseFromBytes is not public, so it is called through reflection.
        advertise("AA:BB:CC:DD:EE:04", null, ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, rec)));
        TextView right = a.findViewById(R.id.right_text);
        right.performClick();
        idle();
        // The bonded device comes first and the repeated advertisement appears once. Neither the
        // headset nor the device named only in its scan record is listed.
        assertEquals(asList(MAC2, MAC), listed(a));
        right.performClick();
        assertEquals(s(R.string.label_start_search), right.getText().toString());
        assertEquals(0, scans());
        idleFor(10000);
        right.performClick();
        // A restarted scan still runs at 19.9 seconds and stops at the 20-second mark. Across the
        // whole test only one toast is expected.
        idleFor(19900);
        assertEquals(1, scans());
        idleFor(100);
        assertEquals(s(R.string.label_start_search), right.getText().toString());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test public void tapOnActivatedScooterConnectsReadsAndCloses() {
        advertise(MAC, "BLE-SMART", null);
        activate(MAC, true);
        ScanDeviceActivity a = scanScreen();
        tap(a, MAC);
        assertTrue(dialogShown());
        // Navigating up while connecting only shows a toast; the screen stays until the connection
        // is done.
        a.onSupportNavigateUp();
        toast(R.string.label_connecting_tips);
        idleFor(1500);
        playScooter(MAC);
        assertFalse(dialogShown());
        assertTrue(events.containsAll(asList("GET_MANUFACTURE=HX", "GET_MODEL=X7", "GET_VERSION=1.2", "Connect=true")));
        // The first write goes to 0x2a2b with 20 hex digits, that is 10 bytes, the same length as
        // the time value decoded in scooterValuesArePostedDecoded.
        assertTrue(log("SUCCESS: Writing").get(0).matches("SUCCESS: Writing <\\w{20}> to <" + u(0x2a2b) + ">"));
        // Exactly seven notification enables are expected, fewer than the ten notifying rows in
        // the table.
        assertEquals(7, log("SUCCESS: Notify set to 'on'").size());
        idleFor(1000);
        StarpassApplication sa = StarpassApplication.getApplication();
        // (short) 5 comes from the 5,0 initial bytes of 0x6682.
        assertEquals(asList(MAC, "BLE-SMART", true, (short) 5),
                asList(sa.getMac(), ReflectionHelpers.getField(sa, "name"), sa.isConnect(), sa.getDeviceStates()));
        assertTrue(a.isFinishing());
    }

    @Test public void noConnectUnlessActivatedAndBluetoothOnFailureToasts() {
        advertise(MAC, "BLE-SMART", null);
        advertise(MAC2, "BLE-SMART", null);
        ScanDeviceActivity a = scanScreen();
        // A MAC without a Devices row, or with activated false, gets no dialog and no connectGatt.
        tap(a, MAC); // no Devices row
        idleFor(3000);
        assertFalse(dialogShown());
        activate(MAC, false);
        tap(a, MAC);
        idleFor(3000);
        assertFalse(dialogShown());
        assertTrue(gatts(MAC).isEmpty());
        shadowOf(adapter).setEnabled(false);
        tap(a, MAC2);
        toast(R.string.label_bluetooth_closed);
        shadowOf(adapter).setEnabled(true);
        activate(MAC2, true);
        tap(a, MAC2);
        idleFor(1500);
        // Reports a disconnect with a non-success status while connecting, which should end in the
        // connection-failure toast.
        shadowOf(adapter.getRemoteDevice(MAC2)).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        toast(R.string.label_connect_fail);
    }

    @Test public void scooterValuesArePostedDecoded() {
        BluetoothGatt g = connect();
        // Values are little-endian: 0x34,0x12 is 0x1234 = 4660. 1,2,0,0 is 1 + 2·256 = 513. 0xff,0
        // reads unsigned as 255, while 0xff,0xff on 0x6682 reads as the signed short -1.
        assertEquals("GET_BATTERY=4660", send(g, 0x6681, 0x34, 0x12));
        assertEquals("GET_TEMPERATURE=42", send(g, 0x6683, 42, 0));
        assertEquals("GET_SPEED=255", send(g, 0x6684, 0xff, 0));
        assertEquals("GET_DISTANCE=513", send(g, 0x6688, 1, 2, 0, 0));
        assertEquals("STATES_SETTING=-1", send(g, 0x6682, 0xff, 0xff));
        // Time bytes: 0xe8,7 is year 0x07e8 = 2024, and month byte 3 becomes Calendar month 2
        // (March). Then come day 15 and 10:20:30. The trailing 5,0,0 do not change the expected
        // date.
        assertEquals("GET_TIME=" + new GregorianCalendar(2024, 2, 15, 10, 20, 30).getTime(),
                send(g, 0x2a2b, 0xe8, 7, 3, 15, 10, 20, 30, 5, 0, 0));
    }

    void writeAll(BluetoothHandler h) {
        h.writeScooterState((short) 0x1234);
        h.writeScooterLockcode(2, bytes(1, 2, 3, 4));
        h.writeScooterName("X7");
        idle();
    }

    @Test public void writesNeedConnectionWaitTheirTurnFailedReadPostsNothing() {
        BluetoothHandler h = BluetoothHandler.getInstance(app);
        writeAll(h);
        // Without a connection, each of the three writes is refused with its own log line.
        assertEquals(3, log("peripheral is illegal.").size());
        BluetoothGatt g = connect();
        events.clear();
        h.readBattery(); // the battery has no value: the read waits for the test's answer
        writeAll(h);
        // The pending battery read blocks the queue, so besides the time written at connection no
        // write has run yet.
        assertEquals(1, log("SUCCESS: Writing").size()); // only the time at connection
        BluetoothGattCharacteristic battery = g.getService(u(0x6680)).getCharacteristic(u(0x6681));
        // Answering the read with a failure status posts no event but frees the queue for the
        // three writes.
        shadowOf(g).getGattCallback().onCharacteristicRead(g, battery, bytes(9, 0), BluetoothGatt.GATT_READ_NOT_PERMITTED);
        idle();
        assertEquals(asList(), events);
        // The writes run in call order. 0x1234 goes out as 34 12. Lock-code index 2 goes out as
        // ASCII '2' (0x32) followed by the code bytes. "X7" goes out as its ASCII bytes 58 37.
        assertEquals(asList("SUCCESS: Writing <3412> to <" + u(0x6682) + ">", "SUCCESS: Writing <3201020304> to <" + u(0x6687) + ">",
                "SUCCESS: Writing <5837> to <" + u(0x6689) + ">"), log("SUCCESS: Writing").subList(1, 4));
        assertArrayEquals("X7".getBytes(), shadowOf(g).getLatestWrittenBytes());
    }

    @Test public void droppedLinkClearsFlagTurnsIconAndReconnectsAskedDisconnectDoesNot() {
        TestSupport.signUpAndLogin("8613800138000", "secret");
        MainActivity main = TestSupport.startMain(new Intent(app, MainActivity.class));
        ImageView icon = main.findViewById(R.id.iv_bluetooth);
        BluetoothGatt g = connect();
        assertEquals(R.mipmap.ic_bluetooth_search_white, shadowOf(icon.getDrawable()).getCreatedFromResId());
        events.clear();
        shadowOf(g).notifyDisconnection(MAC);
        idle();
        // A dropped link posts type_connect=false before Connect=false.
        assertEquals(asList("type_connect=false", "Connect=false"), events);
        assertEquals(R.mipmap.ic_bluetooth_normal, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(StarpassApplication.getApplication().isConnect());
        idleFor(4900);
        // The automatic reconnect comes five seconds after the drop: at 4.9 s there is still one
        // gatt.
        assertEquals(1, gatts(MAC).size());
        idleFor(100);
        playScooter(MAC);
        assertTrue(StarpassApplication.getApplication().isConnect());
        BluetoothHandler.getInstance(app).disconnect();
        idleFor(5000);
        // After an explicit disconnect, five seconds pass with no new connectGatt, so the count
        // stays at 2.
        assertEquals(asList(false, 2), asList(StarpassApplication.getApplication().isConnect(), gatts(MAC).size()));
        // MainActivity registered itself on EventBus, so it must be unregistered here.
        EventBus.getDefault().unregister(main);
    }
}
