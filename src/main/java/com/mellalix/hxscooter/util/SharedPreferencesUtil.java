/*
 * Wraps a single private preferences file behind static typed get and put methods. The runtime
 * class of the default or value picks the SharedPreferences method. init must run before any call,
 * because prefs() uses the stored context.
 */
package com.mellalix.hxscooter.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's one preferences file. init is called by the Application on every
 * start; values come back typed like the default passed to getData.
 */
public class SharedPreferencesUtil {
    private static final String FILE_NAME = "hxscooter";

    /**
     * Holds the application context, not an activity, so the static field keeps no screen alive.
     * It stays null until init.
     */
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static Object getData(String key, Object defValue) {
        SharedPreferences sp = prefs();
        // The default decides the read: getData("k", 0) calls getInt and returns an Integer. A
        // Double default such as 1.5 falls through to getString with "1.5".
        if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        }
        // Any type not matched above, including String, is read as a string. A null default gives
        // null when the key is absent.
        return sp.getString(key, defValue == null ? null : defValue.toString());
    }

    public static void putData(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getData right after sees the new value.
        editor.apply();
    }
}
