/*
 * Robolectric tests for the firmware update screen: showing the stored revision, the unsupported
 * online check, and updating from a local hex file over shadowed Bluetooth GATT. setUp clears
 * static state left by earlier tests and grants storage permissions. Each test must then call open
 * or connected, since tearDown destroys the controller. pick walks the file picker down to a file,
 * and scooterAnswers completes the GATT connection the update opened, with or without the update
 * service. The application object holds the connection flag, MAC and firmware revision that the
 * screen reads and the update changes.
 */
package com.mellalix.hxscooter;

import static com.mellalix.hxscooter.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.angads25.filepicker.model.FileListItem;
import com.github.angads25.filepicker.model.MarkedItemList;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.mellalix.hxscooter.activity.OTANewActivity;
import com.mellalix.hxscooter.app.StarpassApplication;
import com.mellalix.hxscooter.beans.BleEvent;

import butterknife.internal.DebouncingOnClickListener;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    /**
     * Address of the connected scooter, given to the application before the screen opens.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:00";
    private static final String OTA_MAC = "AA:BB:CC:DD:EE:FF"; // last byte - 1, wrapped
    /**
     * A firmware file that parses; one test changes one character of it to make it invalid.
     */
    private static final String HEX = ":100000000102030405060708090A0B0C0D0E0F1068\n"
            + ":0E0010001112131415161718191A1B1C1D1E99\n:00000001FF\n";

    /**
     * A new folder per test, so the picker lists only the files that test writes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StarpassApplication app;
    private ActivityController<OTANewActivity> controller;
    private OTANewActivity ota;

    @Before
    public void setUp() {
        TestSupport.resetBluetoothHandler();
        // The picker's selection list is static; a file picked in an earlier test would otherwise
        // still be selected.
        MarkedItemList.clearSelectionList();
        // ButterKnife's debounce re-enables clicks by a post that a test ending un-idled drops.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        app = StarpassApplication.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(OTANewActivity.class).setup();
        ota = controller.get();
        // Lets work posted during startup run before the test looks at the views.
        idle();
    }

    private void click(int id) {
        ota.findViewById(id).performClick();
        idle();
    }

    /** The user presses Back; true when the screen closes. */
    private boolean back() {
        // Down then up: an Activity acts on Back at the up event that follows a tracked down.
        ota.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ota.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        return ota.isFinishing();
    }

    private String text(int id) {
        return ((TextView) ota.findViewById(id)).getText().toString();
    }

    private ProgressBar progress() {
        return ota.findViewById(R.id.progress_bar);
    }

    private boolean buttonsEnabled() {
        // True only when both buttons are enabled.
        return ota.findViewById(R.id.btn_firmware_check).isEnabled()
                && ota.findViewById(R.id.btn_firmware_local).isEnabled();
    }

    private void connected() {
        // Set before open so the screen sees a connected scooter when it is created.
        app.setConnect(true);
        app.setMac(MAC);
        open();
    }

    private File hexFile(String name, String content) throws Exception {
        return Files.write(tmp.newFile(name).toPath(), content.getBytes()).toFile();
    }

    /** Walks the picker's list down to the file as a user would tap it, then taps Select. */
    private List<String> pick(File file) {
        FilePickerDialog dialog = (FilePickerDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(com.github.angads25.filepicker.R.id.fileList);
        String target = file.getAbsolutePath();
        // Names shown in the last round, i.e. the contents of the file's own folder when the loop
        // ends.
        List<String> shown = new java.util.ArrayList<>();
        String loc = "";
        // Each round taps the deepest listed entry that is the target or one of its folders, until
        // the tapped entry is the target itself.
        while (!loc.equals(target)) {
            idle();
            int best = -1;
            loc = "";
            shown.clear();
            for (int i = 0; i < list.getCount(); i++) {
                String l = ((FileListItem) list.getItemAtPosition(i)).getLocation();
                shown.add(new File(l).getName());
                // The added slash keeps /tmp/junit from counting as a folder of
                // /tmp/junit1/fw.hex; among matches the longest location wins, e.g. /tmp/junit1
                // over /tmp.
                if ((target.equals(l) || target.startsWith(l.endsWith("/") ? l : l + "/")) && l.length() > loc.length()) {
                    best = i;
                    loc = l;
                }
            }
            // getChildAt counts only visible rows, so the list position is shifted by the first
            // visible one.
            list.performItemClick(list.getChildAt(best - list.getFirstVisiblePosition()), best, best);
        }
        dialog.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        return shown;
    }

    private BluetoothGatt gattOf(String mac) {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
        // The most recent GATT opened to that address, or null when none was opened.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** The scooter in OTA mode answers the gatt the OTA SDK opened; withService false: no OTA service. */
    private BluetoothGatt scooterAnswers(boolean withService) {
        BluetoothGatt gatt = gattOf(MAC);
        if (withService) {
            // A primary service with two writable characteristics that share its UUID suffix.
            BluetoothGattService s = new BluetoothGattService(
                    UUID.fromString("5833ff01-9b8b-5191-6142-22a4536ef123"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String c : new String[]{"5833ff02", "5833ff04"}) {
                s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(c + "-9b8b-5191-6142-22a4536ef123"),
                        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            shadowOf(gatt).addDiscoverableService(s);
        }
        // Completes the connection so the app can discover services and go on with the update.
        shadowOf(gatt).notifyConnection(MAC);
        idle();
        return gatt;
    }

    @Test
    public void showsStoredRevisionAndGetVersionUpdatesIt() {
        // The screen shows the revision the application stored before it opened.
        app.setFirmwareRev("V1.0");
        open();
        assertEquals("V1.0", text(R.id.tv_firmware_revision_current_val));

        // A GET_VERSION event replaces both the shown and the stored revision.
        EventBus.getDefault().post(new BleEvent("GET_VERSION", "V2.1"));
        idle();
        assertEquals("V2.1", text(R.id.tv_firmware_revision_current_val));
        assertEquals("V2.1", app.getFirmwareRev());
    }

    @Test
    public void checkOnlineIsNotSupported() {
        open();
        ((TextView) ota.findViewById(R.id.tv_firmware_error)).setText("old error");
        progress().setVisibility(View.VISIBLE);

        click(R.id.btn_firmware_check);
        assertEquals(ota.getString(R.string.not_support), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.tv_firmware_error));
        assertEquals(View.INVISIBLE, progress().getVisibility());
    }

    @Test
    public void localFileNeedsConnection() {
        // Without a connection the tap only shows a toast and opens no picker.
        open();
        click(R.id.btn_firmware_local);
        assertEquals(ota.getString(R.string.unconnected_device), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void localHexFileUpgradesAndReconnectsToOtaMac() throws Exception {
        // Write permission denied so the tap has to ask for it first.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        connected();
        File hex = hexFile("fw.hex", HEX);
        // A non-hex file in the same folder, to show the picker leaves it out.
        hexFile("notes.txt", "not firmware");

        click(R.id.btn_firmware_local);
        String[] asked = shadowOf(ota).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        assertNull(ShadowDialog.getLatestDialog()); // the picker waits for the grant
        shadowOf(app).grantPermissions(asked);
        // The grant is delivered by hand with request code 100.
        ota.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        List<String> shown = pick(hex);
        assertTrue(shown.contains("fw.hex"));
        assertFalse(shown.contains("notes.txt"));

        // While updating, progress starts at 0, both buttons are disabled and neither Back nor Up
        // closes the screen.
        assertEquals(View.VISIBLE, progress().getVisibility());
        assertEquals(0, progress().getProgress());
        assertFalse(ota.findViewById(R.id.btn_firmware_check).isEnabled());
        assertFalse(ota.findViewById(R.id.btn_firmware_local).isEnabled());
        assertFalse(back());
        ota.onSupportNavigateUp();
        assertFalse(ota.isFinishing());

        BluetoothGatt gatt = scooterAnswers(true);
        // A finished update leaves progress at 100 and the buttons enabled again.
        assertEquals(100, progress().getProgress());
        assertEquals(0x02, shadowOf(gatt).getLatestWrittenBytes()[0]); // end command reached the scooter
        assertTrue(buttonsEnabled());
        // After success the application's MAC is switched to the update address.
        assertEquals(OTA_MAC, app.getMac());

        // One second later the app has opened a GATT to the update address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(gattOf(OTA_MAC));
        // Back closes the screen again once the update is over.
        assertTrue(back());
    }

    @Test
    public void badFileOrMissingOtaServiceEndsInUpgradeError() throws Exception {
        connected();
        click(R.id.btn_firmware_local);
        assertNull(shadowOf(ota).getLastRequestedPermission()); // granted: not asked again
        app.setMac(OTA_MAC); // moved on since the screen opened (as after an upgrade)
        pick(hexFile("bad.hex", HEX.replace("1068", "1069"))); // wrong checksum
        idle();
        assertEquals(ota.getString(R.string.upgrade_error), text(R.id.tv_firmware_error));
        assertTrue(buttonsEnabled());
        // After a failure no GATT is opened to the update address and the MAC goes back to the one
        // the screen opened with.
        assertNull(gattOf(OTA_MAC));
        assertEquals(MAC, app.getMac());

        click(R.id.btn_firmware_local);
        // Starting a new pick clears the previous error.
        assertEquals("", text(R.id.tv_firmware_error));
        pick(hexFile("fw.hex", HEX));
        assertFalse(buttonsEnabled());
        // Without the update service the upgrade fails the same way as with a bad file.
        scooterAnswers(false);
        assertEquals(ota.getString(R.string.upgrade_error), text(R.id.tv_firmware_error));
        assertTrue(buttonsEnabled());
        // Up closes the screen when no update is running.
        ota.onSupportNavigateUp();
        assertTrue(ota.isFinishing());
    }
}
