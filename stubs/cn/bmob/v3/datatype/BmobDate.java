package cn.bmob.v3.datatype;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the Bmob SDK's date value (not served by any registry): a point in time kept as the
 * text "yyyy-MM-dd HH:mm:ss" in the device's time zone, which is also how records store it.
 */
public class BmobDate {
    private final String date;

    public BmobDate(Date date) {
        this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /** The date as "yyyy-MM-dd HH:mm:ss" (date and time separated by one space). */
    public String getDate() {
        return date;
    }

    @Override
    public String toString() {
        return date;
    }
}
