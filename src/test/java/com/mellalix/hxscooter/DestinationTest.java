/*
 * Robolectric tests for choosing a navigation destination from the dashboard. A location lookup
 * sets the app-wide country and city. The search box then opens the input-tips screen for China or
 * the place-autocomplete picker elsewhere, and a picked place shows a popup of map apps whose tap
 * starts a navigation intent. The AllGeocoders shadow gives every Geocoder one static list of
 * places and records the last name query, so each test sets AllGeocoders.places before the
 * activity looks anything up. setUp resets static state and logs a user in; mainIn builds the
 * activity that search, popup and openIn then work on.
 */
package com.mellalix.hxscooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.BottomNavigationView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import androidx.test.platform.app.InstrumentationRegistry;

import butterknife.internal.DebouncingOnClickListener;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Tip;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.mellalix.hxscooter.activity.InputtipsActivity;
import com.mellalix.hxscooter.activity.MainActivity;
import com.mellalix.hxscooter.app.StarpassApplication;
import com.mellalix.hxscooter.util.CoordinateTransformUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DestinationTest.AllGeocoders.class)
public class DestinationTest {
    /**
     * Both location permissions, granted or denied together to switch the app's location lookup on
     * or off.
     */
    private static final String[] LOCATION = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"};

    /** Every Geocoder the app makes answers with the same places (ShadowGeocoder is per instance). */
    @Implements(Geocoder.class)
    public static class AllGeocoders {
        /**
         * Static because Robolectric makes one shadow per Geocoder instance; whichever instance
         * the app creates reads this one list. Setting it to null makes reverse lookups answer
         * null, the no-answer case in locationErrorsAreToldToTheUser.
         */
        static List<Address> places;
        /**
         * The text the app last geocoded by name, checked to see how the tips screen builds its
         * query.
         */
        static String lastName;

        /**
         * Ignores the coordinates and the maximum: every reverse lookup gets the same list.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return places;
        }

        /**
         * Answers the listener inside the same call, so the result is already there when the call
         * returns.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            lastName = name;
            listener.onGeocode(places);
        }
    }

    /**
     * Shadow of the app's LocationManager, used to set last fixes, switch providers on or off and
     * watch registered update listeners.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        TestSupport.resetBluetoothHandler();
        // ButterKnife's click debounce is static; a click whose re-enable post was never run blocks.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // Each test starts from a signed-up, logged-in account.
        TestSupport.signUpAndLogin("8613800138000", "secret");
        // "location" is the value of Context.LOCATION_SERVICE.
        locations = shadowOf((LocationManager) getApplication().getSystemService("location"));
    }

    /** A Geocoder answer at 23.1066,113.3245. */
    private static List<Address> place(String country, String city, String feature) {
        // The locale only tags the Address; the country the app compares comes from
        // setCountryName.
        Address a = new Address(Locale.CHINA);
        a.setCountryName(country);
        a.setLocality(city);
        a.setFeatureName(feature);
        // The navigation URIs asserted later are built from these coordinates, e.g. Google gets
        // q=23.1066,113.3245.
        a.setLatitude(23.1066);
        a.setLongitude(113.3245);
        return Arrays.asList(a);
    }

    /**
     * Provider "gps" matches the name passed to setLastKnownLocation and used by the app's lookup.
     */
    private static Location fix(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /** Dashboard whose location lookup has found the given country. */
    private MainActivity mainIn(String country, String city) throws Exception {
        // Set before the activity starts, because it reverse-geocodes the last known fix while
        // starting; the feature name is not needed here.
        AllGeocoders.places = place(country, city, null);
        shadowOf(getApplication()).grantPermissions(LOCATION);
        // The fix only has to exist; AllGeocoders ignores its coordinates.
        locations.setLastKnownLocation("gps", fix(23.1, 113.3));
        MainActivity main = TestSupport.startMain(new Intent());
        // The wait ends only once the application-wide country equals the one looked up, so the
        // lookup has finished before the search box is tapped.
        TestSupport.idleUntil(() -> country.equals(StarpassApplication.getApplication().getCountry()));
        return main;
    }

    /** Taps the search box and returns the screen it opens. */
    private static Intent search(MainActivity main) {
        main.findViewById(R.id.et_search).performClick();
        TestSupport.idle();
        // Null when the tap started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private static PopupWindow popup() {
        // The latest popup of the whole application; null when none has been shown in this test.
        return shadowOf(getApplication()).getLatestPopupWindow();
    }

    /** Picks a map app in the latest popup and returns the navigation intent it starts. */
    private static Intent openIn(MainActivity main, int mapId) {
        // Needs a popup to exist, so callers first deliver an OK pick result.
        popup().getContentView().findViewById(mapId).performClick();
        // Null when the start was refused, as with checkActivities and no app to handle the
        // intent.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void destroy(Activity activity) {
        // Runs the activity's onDestroy at the end of each test, since the activities are never
        // finished by the test itself.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
    }

    @Test
    public void destinationInChinaGoesThroughInputTips() throws Exception {
        // The answer has no locality, yet the tips screen is still given 广州 as its city.
        MainActivity main = mainIn("中国", null);
        Intent tips = search(main);
        assertEquals(InputtipsActivity.class.getName(), tips.getComponent().getClassName());
        assertEquals("广州", tips.getStringExtra("city"));

        InputtipsActivity screen = Robolectric.buildActivity(InputtipsActivity.class, tips).setup().get();
        // Swapped before typing so the name lookup that the keyword triggers answers with a
        // feature called Tower.
        AllGeocoders.places = place("中国", "广州", "Tower");
        ((EditText) screen.findViewById(R.id.et_keyword)).setText("Tower");
        TestSupport.idle();
        // The query is the city, a space, then the typed keyword.
        assertEquals("广州 Tower", AllGeocoders.lastName);
        ListView list = screen.findViewById(R.id.lv_tips);
        // Each row shows the feature name of a geocoder answer.
        assertEquals("Tower", list.getAdapter().getItem(0));
        // Tapping the first row sets the screen's result, handed back to the dashboard by hand
        // because the two activities are built separately.
        list.performItemClick(null, 0, 0);

        shadowOf(main).receiveResult(tips, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        EditText box = main.findViewById(R.id.et_search);
        assertEquals("Tower", box.getText().toString());
        assertTrue(popup().isShowing());
        // Amap is given GCJ-02 coordinates converted from the WGS-84 answer; the converter takes
        // longitude first and returns {lon, lat}, so gcj[1] is dlat and gcj[0] dlon.
        double[] gcj = CoordinateTransformUtil.wgs84togcj02(113.3245, 23.1066);
        Intent nav = openIn(main, R.id.tv_amap);
        assertEquals("com.autonavi.minimap", nav.getPackage());
        assertEquals("amapuri://route/plan/?dlat=" + gcj[1] + "&dlon=" + gcj[0] + "&dname=Tower&dev=0&t=0",
                nav.getDataString());

        // The track tab opens the same search; a tip without a POI id keeps the earlier target.
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_track);
        // The track tab starts the same tips screen as the search box.
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(InputtipsActivity.class.getName(), again.getComponent().getClassName());
        Tip noPoi = new Tip(null, "x", "x", new LatLonPoint(30.0, 120.0));
        shadowOf(main).receiveResult(again, Activity.RESULT_OK, new Intent().putExtra("EXTRA_TIP", noPoi));
        assertEquals("Tower", box.getText().toString());
        assertTrue(popup().isShowing());
        // Google takes plain WGS-84 coordinates, still those of Tower and not the ignored tip's
        // 30.0,120.0.
        assertEquals("google.navigation:q=23.1066,113.3245", openIn(main, R.id.tv_google).getDataString());
        destroy(main);
    }

    @Test
    public void destinationElsewhereGoesThroughPlacePicker() throws Exception {
        // A country other than China, so the search box opens Play services place autocomplete.
        MainActivity main = mainIn("France", "Paris");
        Intent picker = search(main);
        assertEquals(PlaceAutocomplete.ACTION_PLACE_AUTOCOMPLETE, picker.getAction());
        assertEquals(PlaceAutocomplete.PLAY_SERVICES_PACKAGE, picker.getPackage());

        // The picker's answer as the dashboard reads it: an address plus latitude and longitude
        // extras.
        Intent result = new Intent().putExtra(PlaceAutocomplete.EXTRA_ADDRESS, "Tour Eiffel")
                .putExtra(PlaceAutocomplete.EXTRA_LATITUDE, 48.8584)
                .putExtra(PlaceAutocomplete.EXTRA_LONGITUDE, 2.2945);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, result);
        assertTrue(popup().isShowing());
        // No conversion outside China: 48.8584,2.2945 reach Google unchanged.
        assertEquals("google.navigation:q=48.8584,2.2945", openIn(main, R.id.tv_google).getDataString());
        // Outside China Amap gets the same coordinates and the address as the name.
        assertEquals("amapuri://route/plan/?dlat=48.8584&dlon=2.2945&dname=Tour+Eiffel&dev=0&t=0",
                openIn(main, R.id.tv_amap).getDataString());
        destroy(main);
    }

    @Test
    public void currentCityComesFromFixAndUpdatesAndIsKeptAcrossStarts() throws Exception {
        // The city comes from the locality of the geocoder answer.
        MainActivity main = mainIn("中国", "Shenzhen");
        // Each poll taps search again and consumes the started intent; the wait also needs a
        // registered location update listener, which simulateLocation below feeds.
        TestSupport.idleUntil(() -> "Shenzhen".equals(search(main).getStringExtra("city"))
                && !locations.getLocationUpdateListeners().isEmpty());

        // The next update is reverse-geocoded into this new answer, so the city must change to
        // Foshan.
        AllGeocoders.places = place("中国", "Foshan", null);
        locations.simulateLocation(fix(23.0, 113.1));
        TestSupport.idleUntil(() -> "Foshan".equals(search(main).getStringExtra("city")));
        destroy(main);

        // Next start without a lookup (permission not granted): the saved city is restored.
        shadowOf(getApplication()).denyPermissions(LOCATION);
        // With permission denied no lookup runs, so the city can only come from what the earlier
        // run saved.
        MainActivity next = TestSupport.startMain(new Intent());
        assertEquals("Foshan", search(next).getStringExtra("city"));
        destroy(next);
    }

    @Test
    public void locationErrorsAreToldToTheUser() throws Exception {
        // Denied permissions make the dashboard request them on start with request code 100.
        shadowOf(getApplication()).denyPermissions(LOCATION);
        MainActivity main = TestSupport.startMain(new Intent());
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED for both permissions; the app answers with the location tips
        // toast.
        main.onRequestPermissionsResult(100, LOCATION, new int[]{-1, -1});
        assertEquals(main.getString(R.string.label_location_tips), ShadowToast.getTextOfLatestToast());

        // Granted now, but neither GPS nor network is on.
        locations.setProviderEnabled("gps", false);
        locations.setProviderEnabled("network", false);
        shadowOf(getApplication()).grantPermissions(LOCATION);
        // 0 is PERMISSION_GRANTED; with both providers off the app reports that no GPS provider is
        // available.
        main.onRequestPermissionsResult(100, LOCATION, new int[]{0, 0});
        TestSupport.idleUntil(() -> main.getString(R.string.not_found_gpsprovider)
                .equals(ShadowToast.getTextOfLatestToast()));

        // GPS on, no Geocoder answer: the Amap fallback (refused by the proxy, this machine), then updates.
        System.setProperty("http.proxyHost", "localhost");
        // Null here makes getFromLocation answer null, the no-answer case.
        AllGeocoders.places = null;
        locations.setProviderEnabled("gps", true);
        locations.setLastKnownLocation("gps", fix(23.1, 113.3));
        main.onRequestPermissionsResult(100, LOCATION, new int[]{0, 0});
        // Passes once the app registers for location updates, i.e. the flow went on after the
        // failed fallback.
        TestSupport.idleUntil(() -> !locations.getLocationUpdateListeners().isEmpty());
        // Cleared so the proxy setting does not reach later tests in the same JVM.
        System.clearProperty("http.proxyHost");
        destroy(main);
    }

    @Test
    public void cancelledPickShowsNoPopupAndMissingMapAppIsTold() throws Exception {
        MainActivity main = mainIn("中国", "Shenzhen");
        Intent tips = search(main);
        // A cancelled pick with no data shows no popup at all.
        shadowOf(main).receiveResult(tips, Activity.RESULT_CANCELED, null);
        assertNull(popup());

        // Starts of intents that no installed activity resolves now fail, as on a device without
        // the map app.
        shadowOf(getApplication()).checkActivities(true);
        // Unlike the tip without a POI id, this one replaces the target and shows the popup.
        Tip tip = new Tip("23.18,113.3", "Hill", "Hill", new LatLonPoint(23.18, 113.3));
        shadowOf(main).receiveResult(tips, Activity.RESULT_OK, new Intent().putExtra("EXTRA_TIP", tip));
        assertNull(openIn(main, R.id.tv_baidu));
        // The failed start is reported with the map_not_installed toast.
        assertEquals(main.getString(R.string.map_not_installed), ShadowToast.getTextOfLatestToast());
        destroy(main);
    }
}
