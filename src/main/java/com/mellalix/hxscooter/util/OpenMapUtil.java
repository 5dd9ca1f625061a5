/*
 * Shows the given popup view at the bottom of the activity and wires its four buttons. Three of
 * the buttons build a navigation URI for one map app and launch it through startMap; the fourth
 * only closes the popup. The place name is URL-encoded once, and the GCJ-02 point is computed once
 * before any click. The click handlers capture both values.
 */
package com.mellalix.hxscooter.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.mellalix.hxscooter.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Bottom popup (R.layout.popup_openmap) that offers Amap, Baidu Map and Google Maps and starts the
 * chosen app's navigation to a place. lat/lng are WGS-84; Amap and Baidu get them as GCJ-02.
 */
public class OpenMapUtil {
    private static final String PKG_AMAP = "com.autonavi.minimap";
    private static final String PKG_BAIDU = "com.baidu.BaiduMap";
    private static final String PKG_GOOGLE = "com.google.android.apps.maps";

    public static void openMapMenu(final Activity activity, View popupView, String place,
                                   final double lat, final double lng) {
        // The last argument makes the popup focusable. Together with the transparent background
        // and outside-touchable flag, a tap outside the popup dismisses it.
        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);

        final String name = encode(place);
        // Arguments go in longitude first and the result is {lng, lat}, so gcj[1] is latitude and
        // gcj[0] is longitude in the URIs below.
        final double[] gcj = CoordinateTransformUtil.wgs84togcj02(lng, lat);

        popupView.findViewById(R.id.tv_amap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler dismisses the popup before launching, so the popup is gone even
                // when the app turns out to be missing.
                popupWindow.dismiss();
                startMap(activity, PKG_AMAP, "amapuri://route/plan/?dlat=" + gcj[1] + "&dlon=" + gcj[0]
                        + "&dname=" + name + "&dev=0&t=0");
            }
        });
        popupView.findViewById(R.id.tv_baidu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                startMap(activity, PKG_BAIDU, "baidumap://map/direction?destination=latlng:" + gcj[1] + ","
                        + gcj[0] + "|name:" + name + "&coord_type=gcj02&mode=driving");
            }
        });
        popupView.findViewById(R.id.tv_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Google Maps gets the original WGS-84 lat,lng; only Amap and Baidu get the
                // converted point.
                startMap(activity, PKG_GOOGLE, "google.navigation:q=" + lat + "," + lng);
            }
        });
        popupView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Anchoring to the decor view places the popup at the bottom of the whole window.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    private static void startMap(Activity activity, String packageName, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Restricting the intent to one package means no other app can handle it. If that app is
        // absent, startActivity throws ActivityNotFoundException and a toast is shown instead.
        intent.setPackage(packageName);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.map_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    private static String encode(String place) {
        try {
            // A null place is encoded as empty text rather than throwing.
            return URLEncoder.encode(place == null ? "" : place, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
