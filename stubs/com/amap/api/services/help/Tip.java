/**
 * Stand-in for the Amap search SDK (not served by any registry): one input tip (a place found
 * for a typed keyword). Parcelable so a search screen can return it in an Intent extra.
 */
package com.amap.api.services.help;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

public class Tip implements Parcelable {
    private final String poiID;
    private final String name;
    private final String address;
    private final LatLonPoint point;

    /** poiID and point may be null (a tip without a located place). */
    public Tip(String poiID, String name, String address, LatLonPoint point) {
        this.poiID = poiID;
        this.name = name;
        this.address = address;
        this.point = point;
    }

    public String getPoiID() {
        return poiID;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(poiID);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(point != null ? 1 : 0);
        if (point != null) {
            dest.writeDouble(point.getLatitude());
            dest.writeDouble(point.getLongitude());
        }
    }

    public static final Parcelable.Creator<Tip> CREATOR = new Parcelable.Creator<Tip>() {
        @Override
        public Tip createFromParcel(Parcel in) {
            String poiID = in.readString();
            String name = in.readString();
            String address = in.readString();
            LatLonPoint point = null;
            if (in.readInt() != 0) {
                double latitude = in.readDouble();
                point = new LatLonPoint(latitude, in.readDouble());
            }
            return new Tip(poiID, name, address, point);
        }

        @Override
        public Tip[] newArray(int size) {
            return new Tip[size];
        }
    };
}
