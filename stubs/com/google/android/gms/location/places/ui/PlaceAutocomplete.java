/**
 * Stand-in for Google Play Services' place picker (a host program): builds the Intent that asks
 * the Play Services picker for a place, and reads the picked place from the picker's result.
 * The picker fills the result intent with the EXTRA_* values below.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;
    /** Result code of the picker when it failed. */
    public static final int RESULT_ERROR = 2;

    /** Action answered by the Play Services place picker. */
    public static final String ACTION_PLACE_AUTOCOMPLETE =
            "com.google.android.gms.location.places.ui.PICK_PLACE_AUTOCOMPLETE";
    public static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /** int extra of the request: MODE_FULLSCREEN or MODE_OVERLAY. */
    public static final String EXTRA_MODE = "com.google.android.gms.location.places.ui.EXTRA_MODE";
    /** CharSequence extras of the result. */
    public static final String EXTRA_ADDRESS = "com.google.android.gms.location.places.EXTRA_ADDRESS";
    public static final String EXTRA_PHONE_NUMBER =
            "com.google.android.gms.location.places.EXTRA_PHONE_NUMBER";
    /** double extras of the result. */
    public static final String EXTRA_LATITUDE = "com.google.android.gms.location.places.EXTRA_LATITUDE";
    public static final String EXTRA_LONGITUDE = "com.google.android.gms.location.places.EXTRA_LONGITUDE";

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(ACTION_PLACE_AUTOCOMPLETE);
            intent.setPackage(PLAY_SERVICES_PACKAGE);
            intent.putExtra(EXTRA_MODE, mode);
            return intent;
        }
    }

    /** The place the picker returned in resultIntent (the data of onActivityResult). */
    public static Place getPlace(Context context, Intent resultIntent) {
        LatLng latLng = new LatLng(resultIntent.getDoubleExtra(EXTRA_LATITUDE, 0),
                resultIntent.getDoubleExtra(EXTRA_LONGITUDE, 0));
        return new Place(resultIntent.getCharSequenceExtra(EXTRA_ADDRESS),
                resultIntent.getCharSequenceExtra(EXTRA_PHONE_NUMBER), latLng);
    }
}
