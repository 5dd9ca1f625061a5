/*
 * Checks that the launcher screen routes by login state and that the screen it reaches comes up
 * wired. Logged out, it opens LoginActivity, whose login button must have a listener. Logged in,
 * it opens MainActivity with its battery gauge, light toggle and home tab. Each test reads the
 * intent SplashActivity started and builds the next activity from that same intent, so any extras
 * it carries reach that screen.
 */
package com.mellalix.hxscooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;

import com.github.anastr.speedviewlib.ImageSpeedometer;

import com.mellalix.hxscooter.activity.MainActivity;
import com.mellalix.hxscooter.activity.SplashActivity;
import com.mellalix.hxscooter.activity.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loggedOutSplashOpensBoundLoginScreen() {
        SplashActivity splash = TestSupport.splash();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.btn_login).hasOnClickListeners());
    }

    @Test
    public void loggedInSplashOpensDashboard() {
        // Signing up also logs the user in, so the splash finds a session and routes to the
        // dashboard rather than the login screen.
        TestSupport.signUpAndLogin("8613800138000", "secret");
        SplashActivity splash = TestSupport.splash();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // startMain registers the sync service's binder before building MainActivity, so a bind
        // from the dashboard reaches a live service.
        MainActivity main = TestSupport.startMain(next);
        ImageSpeedometer battery = main.findViewById(R.id.imageBattSpeedometer);
        assertEquals(main.getString(R.string.label_battery), battery.getUnit());
        assertTrue(main.findViewById(R.id.iv_light).hasOnClickListeners());
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        assertTrue(navigation.getMenu().findItem(R.id.navigation_home).isChecked());
    }
}
