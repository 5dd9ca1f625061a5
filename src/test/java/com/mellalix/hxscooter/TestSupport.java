package com.mellalix.hxscooter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.mellalix.hxscooter.activity.MainActivity;
import com.mellalix.hxscooter.activity.SplashActivity;
import com.mellalix.hxscooter.beans.User;
import com.mellalix.hxscooter.newble.BluetoothHandler;
import com.mellalix.hxscooter.service.EbikeSyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the tests: a user in the Bmob stand-in, the dashboard with its service bound. */
public final class TestSupport {
    /** The Client Characteristic Configuration descriptor, written to switch notifications on. */
    public static final java.util.UUID CCC = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private TestSupport() {
    }

    /** The launcher screen once its two-second wait has passed and it has routed on. */
    public static SplashActivity splash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return splash;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work started on other threads), at most 10 s. */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not reached");
    }

    /** Runs the action with System.exit refused; gives the refused exit ("exitVM.0") or null. */
    public static String refusedExit(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
                if (perm.getName().startsWith("exitVM")) throw new SecurityException(perm.getName());
            }
        });
        try {
            action.run();
            return null;
        } catch (SecurityException e) {
            return e.getMessage();
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** The played scooter notifies a value: as a real one, only once the app wrote its CCC descriptor. */
    public static void notify(BluetoothGatt g, java.util.UUID characteristic, byte[] value) {
        for (BluetoothGattService s : g.getServices()) {
            BluetoothGattCharacteristic c = s.getCharacteristic(characteristic);
            BluetoothGattDescriptor ccc = c == null ? null : c.getDescriptor(CCC);
            if (ccc != null && java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc.getValue()))
                shadowOf(g).getGattCallback().onCharacteristicChanged(g, c, value);
        }
        idle();
    }

    public static User signUpAndLogin(String username, String password) {
        User user = new User();
        user.setUsername(username);
        user.setPassword(password);
        user.signUp(new SaveListener<User>() {
            @Override
            public void done(User u, BmobException e) {
            }
        });
        idle();
        return user;
    }

    /** Saves the user's changed fields in the Bmob stand-in. */
    public static void update(User user) {
        user.update(new cn.bmob.v3.listener.UpdateListener() {
            @Override
            public void done(BmobException e) {
            }
        });
    }

    /** The singleton outlives an app start under Robolectric; each test gets a fresh one. */
    public static void resetBluetoothHandler() {
        ReflectionHelpers.setStaticField(BluetoothHandler.class, "instance", null);
    }

    public static MainActivity startMain(Intent intent) {
        EbikeSyncService service = Robolectric.buildService(EbikeSyncService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), EbikeSyncService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }
}
