/*
 * Runs a firmware upgrade from a local .hex file to the connected device and shows its progress.
 * The local-file button checks the connection and, on newer Android, the storage permission, then
 * opens a file picker. The chosen path goes to OTASDKUtils, whose onProcess, onUpdateComplete and
 * onError callbacks update the progress bar and re-enable the buttons. isOTAING is set when an
 * upload starts and cleared by either end callback; while it is set, the back key and up
 * navigation are swallowed. On completion the application's MAC switches to the address from
 * Utils.getOTAMac and a reconnect starts; on error it is set back to the MAC read at start-up.
 */
package com.mellalix.hxscooter.activity;

import android.Manifest;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.activity.base.EventBusBaseActivity;
import com.mellalix.hxscooter.app.StarpassApplication;
import com.mellalix.hxscooter.beans.BleEvent;
import com.mellalix.hxscooter.beans.Connect;
import com.mellalix.hxscooter.newble.BluetoothHandler;
import com.mellalix.hxscooter.util.Utils;
import com.hypertrack.hyperlog.HyperLog;
import com.galnodor.ota.sdk.OTASDKUtils;
import com.galnodor.ota.sdk.firware.UpdateFirewareCallBack;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class OTANewActivity extends EventBusBaseActivity implements UpdateFirewareCallBack, EasyPermissions.PermissionCallbacks {
    @BindView(R.id.tv_firmware_revision_current_val)
    TextView mTvCurrentRevision;

    @BindView(R.id.tv_firmware_revision_latest)
    TextView mTvLatestRevisionTitle;

    @BindView(R.id.tv_firmware_revision_latest_val)
    TextView mTvLatestRevision;

    @BindView(R.id.progress_bar)
    ProgressBar mProcessBar;

    @BindView(R.id.btn_firmware_check)
    Button mBtnFirmwareCheck;

    @BindView(R.id.btn_firmware_local)
    Button mBtnFirmwareLocal;

    @BindView(R.id.tv_firmware_error)
    TextView mTvError;

    /**
     * Path of the file chosen in the picker. Only the first selected path is kept.
     */
    private String mFilePath;

    /**
     * Address computed once in initComponent from the application's MAC with Utils.getOTAMac(...,
     * -1). It becomes the application's MAC and the reconnect target when the upgrade finishes.
     */
    private String mac;
    /**
     * The application's MAC as it was when the screen opened. It is written back on error.
     */
    private String otaMac;

    private OTASDKUtils otasdkUtils;

    /**
     * True from the moment an upload is started until onError or onUpdateComplete runs. The back
     * and up handlers read it.
     */
    private boolean isOTAING = false;

    @Override
    public int getContentLayout() {
        return R.layout.activity_ota;
    }

    @Override
    public void initComponent() {
        setTitle(R.string.firmware_upgrade);
        clearStatusBarColor();
        // Binding must come before the setText below, which uses a bound field.
        ButterKnife.bind(this);

        mTvCurrentRevision.setText(StarpassApplication.getApplication().getFirmwareRev());
        mac = Utils.getOTAMac(StarpassApplication.getApplication().getMac(),-1);
        otaMac = StarpassApplication.getApplication().getMac();
        // The activity is both the context and the UpdateFirewareCallBack, so the SDK reports
        // progress and results to the methods below.
        otasdkUtils = new OTASDKUtils(this, this);
    }

    @Override
    public void onError(int errorCode) {
        isOTAING =false;
        // The UI changes are posted with runOnUiThread, so this callback can arrive on any thread.
        // Both buttons come back on so the user can retry.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvError.setText(R.string.upgrade_error);
                mBtnFirmwareCheck.setEnabled(true);
                mBtnFirmwareLocal.setEnabled(true);
            }
        });
        HyperLog.e(TAG,"onError: "+errorCode);
        // Puts back the MAC read at start-up, undoing a switch to the OTA address.
        StarpassApplication.getApplication().setMac(otaMac);
    }

    @Override
    public void onProcess(final float v) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The float is truncated, so 42.9 shows as 42.
                mProcessBar.setProgress((int) v);
            }
        });

    }

    @Override
    public void onUpdateComplete() {
        isOTAING =false;
        HyperLog.d(TAG,"onUpdateComplete: ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBtnFirmwareCheck.setEnabled(true);
                mBtnFirmwareLocal.setEnabled(true);
            }
        });
        // The application's MAC is switched to mac before BluetoothHandler connects, so both use
        // the same address.
        StarpassApplication.getApplication().setMac(mac);
        BluetoothHandler.getInstance(getApplicationContext()).connect(mac);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // While an upload is running, up navigation does nothing. True is returned either way, so
        // the event always counts as handled.
        if (!isOTAING){
            super.onSupportNavigateUp();
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key during an upload keeps the activity open. Other keys, and back
        // when idle, go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode){
            if (isOTAING){
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @OnClick(R.id.btn_firmware_check)
    public void onClickBtnFirmwareCheck(){
        // The online check only shows a not-supported toast. It also clears the error text and
        // hides the progress bar.
        showToast(R.string.not_support);
        mTvError.setText("");
        mProcessBar.setVisibility(View.INVISIBLE);
    }

    @OnClick(R.id.btn_firmware_local)
    public void onClickBtnFirmwareLocal(){
        // Without a connected device there is nothing to upload to, so no picker is shown.
        if (!StarpassApplication.getApplication().isConnect()){
            showToast(R.string.unconnected_device);
            return;
        }
        mTvError.setText("");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //动态获取写数据权限
            initRequiredPermission();
            // Without the grant the picker can't list files: onPermissionsGranted opens it later.
            if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return;
            }
        }
        // The picker allows a single file, not folders, with the hex extension, starting at
        // /sdcard.
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/sdcard");
        properties.error_dir = new File("/");
        properties.offset = new File("/mnt");
        properties.extensions = new String[]{"hex"};
        FilePickerDialog filePickerDialog = new FilePickerDialog(OTANewActivity.this,properties);
        filePickerDialog.setTitle(R.string.select_firmware_file);
        filePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] strings) {
                // Single mode yields one path, so index 0 is the selection.
                mFilePath = strings[0];
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(mFilePath);
                        // The upload targets the application's current MAC. The flag and the
                        // disabled buttons then block back navigation and a second start until a
                        // callback clears them.
                        otasdkUtils.updateFirware(StarpassApplication.getApplication().getMac(),mFilePath);
                        isOTAING = true;
                        mProcessBar.setVisibility(View.VISIBLE);
                        mBtnFirmwareCheck.setEnabled(false);
                        mBtnFirmwareLocal.setEnabled(false);
                    }
                });
            }
        });
        filePickerDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Connect event){
        // Connection results are only logged here; nothing on this screen changes.
        if (event.isConnect()){
            HyperLog.e("connect success","connected");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleEvent event){
        // Only GET_VERSION events are handled. The payload is cast to the revision string, shown,
        // and stored in the application, so initComponent shows it next time.
        if (event.getOperate().equals("GET_VERSION")){
            String rev = (String) event.getObject();
            mTvCurrentRevision.setText(rev);
            StarpassApplication.getApplication().setFirmwareRev(rev);
            HyperLog.d(TAG,"firmware revision:" + rev);
        }
    }

    /**
     * EasyPermissions calls this method again after the user grants request code 100. It only asks
     * when the permission is still missing, so a call while granted does nothing.
     */
    @AfterPermissionGranted(100)
    private void initRequiredPermission() {
        String permissions[] = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this, getString(R.string.label_write_storage_tips), 100, permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding to EasyPermissions is what triggers onPermissionsGranted, onPermissionsDenied
        // and the annotated method above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Re-runs the button handler so the picker opens once permission is in place. The
        // connection check runs again as well.
        onClickBtnFirmwareLocal();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Denial only shows the explanation. The picker stays closed until the button is pressed
        // again.
        showToast(R.string.label_write_storage_tips);
    }
}
