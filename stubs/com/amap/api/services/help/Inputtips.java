/**
 * Stand-in for the Amap search SDK (not served by any registry): input tips for a typed keyword.
 * The lookup is handed on to the platform Geocoder; the listener is called on the main thread.
 */
package com.amap.api.services.help;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    /** rCode of a successful lookup. */
    public static final int SUCCESS_CODE = 1000;
    /** rCode of a failed lookup (the geocoder could not be reached); the list is then empty. */
    public static final int ERROR_CODE = 1900;

    private static final int MAX_RESULTS = 10;

    public interface InputtipsListener {
        /** tips is never null; rCode is SUCCESS_CODE (1000) on success. */
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final Geocoder geocoder;
    private final InputtipsQuery query;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.geocoder = new Geocoder(context);
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    /** Starts the lookup; the listener gets the tips later on the main thread. */
    public void requestInputtipsAsyn() {
        final String locationName = TextUtils.isEmpty(query.getCity())
                ? query.getKeyword() : query.getCity() + " " + query.getKeyword();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The listener form does not block: the platform answers later on a binder thread.
            geocoder.getFromLocationName(locationName, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    deliver(toTips(addresses), SUCCESS_CODE);
                }

                @Override
                public void onError(String errorMessage) {
                    deliver(new ArrayList<Tip>(), ERROR_CODE);
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> addresses;
                try {
                    addresses = geocoder.getFromLocationName(locationName, MAX_RESULTS);
                } catch (IOException e) {
                    deliver(new ArrayList<Tip>(), ERROR_CODE);
                    return;
                }
                deliver(toTips(addresses), SUCCESS_CODE);
            }
        }, "Inputtips").start();
    }

    private void deliver(final List<Tip> tips, final int rCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetInputtips(tips, rCode);
                }
            }
        });
    }

    private static List<Tip> toTips(List<Address> addresses) {
        List<Tip> tips = new ArrayList<Tip>();
        if (addresses == null) {
            return tips;
        }
        for (Address address : addresses) {
            String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
            String name = address.getFeatureName() != null ? address.getFeatureName() : line;
            String poiID = null;
            LatLonPoint point = null;
            if (address.hasLatitude() && address.hasLongitude()) {
                poiID = address.getLatitude() + "," + address.getLongitude();
                point = new LatLonPoint(address.getLatitude(), address.getLongitude());
            }
            tips.add(new Tip(poiID, name, line, point));
        }
        return tips;
    }
}
