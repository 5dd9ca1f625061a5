/*
 * Holds the rows that the user, object and query classes of this package read and write, on the
 * device rather than over the network as the Bmob SDK does. Bmob.initialize must call load first,
 * since until dataFile is set nothing is written to disk, and every result reaches its listener
 * through post on the main looper.
 */
package cn.bmob.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobFile;

/**
 * Part of the stand-in for the Bmob SDK (not served by any registry): the on-device store behind
 * it. Tables of JSON records plus the logged-in user's objectId live in
 * filesDir/bmob/data.json and are written after every change; stored files live in
 * filesDir/bmob/files. Records hold an object's non-static, non-transient fields up to
 * BmobObject. Every access is synchronized on this class.
 */
public final class LocalStore {
    static final String USER_TABLE = "_User";
    private static final String TAG = "Bmob";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Random RANDOM = new Random();

    private static File dataFile;
    private static File filesDir;
    private static JSONObject tables = new JSONObject();
    private static String session;

    private LocalStore() {
    }

    /** The folder holding uploaded files, or null before Bmob.initialize. */
    public static synchronized File storedFilesDir() {
        return filesDir;
    }

    /** Drops all in-memory state and reads it again from the app's files dir. */
    static synchronized void load(Context context) {
        File dir = new File(context.getFilesDir(), "bmob");
        dataFile = new File(dir, "data.json");
        filesDir = new File(dir, "files");
        tables = new JSONObject();
        session = null;
        if (!dataFile.isFile()) {
            return;
        }
        try {
            JSONObject root = new JSONObject(readText(dataFile));
            JSONObject saved = root.optJSONObject("tables");
            if (saved != null) {
                tables = saved;
            }
            session = root.isNull("session") ? null : root.optString("session");
        } catch (IOException | JSONException e) {
            Log.e(TAG, "cannot read " + dataFile, e);
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static String tableName(Class<?> cls) {
        return BmobUser.class.isAssignableFrom(cls) ? USER_TABLE : cls.getSimpleName();
    }

    /** Adds obj as a new row with a fresh objectId, then fills obj from the stored row. */
    static synchronized String insert(BmobObject obj) {
        String table = tableName(obj.getClass());
        JSONObject rec = toRecord(obj);
        String id;
        do {
            id = String.format("%010x", RANDOM.nextLong() & 0xffffffffffL);
        } while (findOne(table, "objectId", id) != null);
        String now = now();
        put(rec, "objectId", id);
        put(rec, "createdAt", now);
        put(rec, "updatedAt", now);
        rows(table).put(rec);
        persist();
        fill(obj, rec);
        return id;
    }

    /** Writes obj's non-null fields into the row objectId of obj's table; false if no such row. */
    static synchronized boolean update(BmobObject obj, String objectId) {
        JSONObject rec = findOne(tableName(obj.getClass()), "objectId", objectId);
        if (rec == null) {
            return false;
        }
        JSONObject changes = toRecord(obj);
        Iterator<String> keys = changes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(rec, key, changes.opt(key));
        }
        put(rec, "updatedAt", now());
        persist();
        return true;
    }

    /** The first row of table whose key equals value, or null. */
    static synchronized JSONObject findOne(String table, String key, Object value) {
        JSONArray rows = tables.optJSONArray(table);
        if (rows == null || value == null) {
            return null;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject rec = rows.optJSONObject(i);
            if (rec != null && matches(rec.opt(key), value)) {
                return rec;
            }
        }
        return null;
    }

    /** New instances of cls filled from the rows of its table matching every key/value pair. */
    static synchronized <T> List<T> find(Class<T> cls, Map<String, Object> where) {
        List<T> result = new ArrayList<>();
        JSONArray rows = tables.optJSONArray(tableName(cls));
        if (rows == null) {
            return result;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject rec = rows.optJSONObject(i);
            if (rec == null) {
                continue;
            }
            boolean ok = true;
            for (Map.Entry<String, Object> entry : where.entrySet()) {
                if (!matches(rec.opt(entry.getKey()), entry.getValue())) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                T item = newInstance(cls);
                fill(item, rec);
                result.add(item);
            }
        }
        return result;
    }

    static synchronized void setSession(String objectId) {
        session = objectId;
        persist();
    }

    /** The logged-in user's row, or null when logged out. */
    static synchronized JSONObject sessionRecord() {
        return session == null ? null : findOne(USER_TABLE, "objectId", session);
    }

    static <T> T newInstance(Class<T> cls) {
        try {
            Constructor<T> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + cls.getName(), e);
        }
    }

    /**
     * Sets every field of target that rec holds a value for, but a user's password: as the real
     * service, the store hands none out, and keeps the one the app set on its own object.
     */
    static void fill(Object target, JSONObject rec) {
        for (Field f : fields(target.getClass())) {
            if (f.getDeclaringClass() == BmobUser.class && f.getName().equals("password")) {
                continue;
            }
            Object value = rec.opt(f.getName());
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            try {
                f.set(target, fromJson(f.getType(), value));
            } catch (IllegalAccessException | RuntimeException e) {
                Log.w(TAG, "cannot set " + f.getName() + " from " + value, e);
            }
        }
    }

    /** The non-null fields of obj, except the ones the store itself maintains. */
    private static JSONObject toRecord(Object obj) {
        JSONObject rec = new JSONObject();
        for (Field f : fields(obj.getClass())) {
            String name = f.getName();
            if (f.getDeclaringClass() == BmobObject.class) {
                continue;
            }
            try {
                Object value = toJson(f.get(obj));
                if (value != null) {
                    put(rec, name, value);
                }
            } catch (IllegalAccessException e) {
                Log.w(TAG, "cannot read " + name, e);
            }
        }
        return rec;
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                list.add(f);
            }
            if (c == BmobObject.class) {
                break;
            }
        }
        return list;
    }

    private static Object toJson(Object value) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean) {
            return value;
        }
        if (value instanceof BmobDate) {
            return ((BmobDate) value).getDate();
        }
        if (value instanceof BmobFile) {
            JSONObject file = new JSONObject();
            put(file, "filename", ((BmobFile) value).getFilename());
            put(file, "url", ((BmobFile) value).getFileUrl());
            return file;
        }
        return String.valueOf(value);
    }

    private static Object fromJson(Class<?> type, Object value) {
        if (type == String.class) {
            return String.valueOf(value);
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
        }
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        }
        if (type == Double.class || type == double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
        }
        if (type == Float.class || type == float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString());
        }
        if (type == Boolean.class || type == boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        if (type == BmobDate.class) {
            try {
                Date date = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value.toString());
                return new BmobDate(date);
            } catch (ParseException e) {
                throw new IllegalArgumentException("bad date " + value, e);
            }
        }
        if (type == BmobFile.class) {
            BmobFile file = new BmobFile();
            fill(file, (JSONObject) value);
            return file;
        }
        return value;
    }

    private static boolean matches(Object stored, Object wanted) {
        Object want = toJson(wanted);
        if (stored == null || stored == JSONObject.NULL || want == null) {
            return (stored == null || stored == JSONObject.NULL) && want == null;
        }
        if (stored instanceof Number && want instanceof Number) {
            return ((Number) stored).doubleValue() == ((Number) want).doubleValue();
        }
        return want.equals(stored);
    }

    private static JSONArray rows(String table) {
        JSONArray rows = tables.optJSONArray(table);
        if (rows == null) {
            rows = new JSONArray();
            put(tables, table, rows);
        }
        return rows;
    }

    private static String now() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    private static void put(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("cannot store " + key + "=" + value, e);
        }
    }

    /** Writes all tables and the session to data.json (through a temp file). */
    private static void persist() {
        if (dataFile == null) {
            return;
        }
        JSONObject root = new JSONObject();
        put(root, "tables", tables);
        put(root, "session", session == null ? JSONObject.NULL : session);
        File tmp = new File(dataFile.getPath() + ".tmp");
        try {
            File dir = dataFile.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(root.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(dataFile)) {
                throw new IOException("cannot replace " + dataFile);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + dataFile, e);
        }
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
