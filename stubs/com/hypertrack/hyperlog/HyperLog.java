/*
 * Every public method works through shared static state, the store, level and URL, which
 * initialize and the two setters replace. log filters lines by level, prints them and then stores
 * them. pushLogs snapshots that state and hands one request per push to a background thread, and
 * the result reaches the callback through the main looper.
 */
package com.hypertrack.hyperlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hypertrack.hyperlog.error.HLErrorResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the HyperLog library (not served by any registry): writes each line to logcat and
 * stores it in a small SQLite table in the app's databases, and pushes the stored lines to a
 * server by HTTP POST. Set up with initialize(Context), setLogLevel(int) and setURL(String);
 * before initialize, lines only go to logcat.
 */
public class HyperLog {
    private static final String TAG = "HyperLog";
    private static final int TIMEOUT_MS = 15000;
    /** One push at a time, so a line is never sent twice. */
    private static final Object PUSH_LOCK = new Object();

    private static volatile LogStore store;
    private static volatile int logLevel = Log.VERBOSE;
    private static volatile String url;

    /** Opens the on-device store and resets the level (VERBOSE) and the URL (none). */
    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        LogStore old = store;
        if (old != null) {
            old.close();
        }
        store = new LogStore(app != null ? app : context);
        logLevel = Log.VERBOSE;
        url = null;
    }

    /** Lines below this android.util.Log level are neither printed nor stored. */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** The address pushLogs posts the stored lines to. */
    public static void setURL(String pushUrl) {
        url = pushUrl;
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    /** Logs at ERROR level with the throwable's stack trace. */
    public static void exception(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    public static int getDeviceLogsCount() {
        LogStore logs = store;
        if (logs == null) {
            return 0;
        }
        try {
            return (int) logs.count();
        } catch (RuntimeException e) {
            Log.e(TAG, "could not count stored logs", e);
            return 0;
        }
    }

    public static boolean hasPendingDeviceLogs() {
        return getDeviceLogsCount() > 0;
    }

    /**
     * Posts all stored lines, one per line of text, to the URL on a background thread, with the
     * given headers; the body is gzipped when compress is true. On HTTP 2xx the pushed lines are
     * deleted and onSuccess gets the response text; otherwise they are kept and onError is called.
     * The callback runs on the main thread.
     */
    public static void pushLogs(Context context, HashMap<String, String> headers, final boolean compress,
                                final HLCallback callback) {
        final String target = url;
        final LogStore logs = store;
        if (target == null || target.isEmpty()) {
            postError(callback, 0, "No URL set for pushing logs");
            return;
        }
        if (logs == null) {
            postError(callback, 0, "HyperLog is not initialized");
            return;
        }
        final Map<String, String> headerCopy = new HashMap<>();
        if (headers != null) {
            headerCopy.putAll(headers);
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (PUSH_LOCK) {
                    push(logs, target, headerCopy, compress, callback);
                }
            }
        }, "HyperLog-push");
        thread.setDaemon(true);
        thread.start();
    }

    private static void push(LogStore logs, String target, Map<String, String> headers, boolean compress,
                             HLCallback callback) {
        List<String> lines = new ArrayList<>();
        long maxId;
        try {
            maxId = logs.readAll(lines);
        } catch (RuntimeException e) {
            postError(callback, 0, "Could not read stored logs: " + e);
            return;
        }
        if (lines.isEmpty()) {
            postError(callback, 0, "No pending logs");
            return;
        }
        HttpURLConnection conn = null;
        try {
            StringBuilder text = new StringBuilder();
            for (String line : lines) {
                text.append(line).append('\n');
            }
            byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
            if (compress) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                gzip.write(body);
                gzip.close();
                body = zipped.toByteArray();
            }
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            if (compress) {
                conn.setRequestProperty("Content-Encoding", "gzip");
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                String response = readText(conn.getInputStream());
                logs.deleteUpTo(maxId);
                postSuccess(callback, response);
            } else {
                String response = readText(conn.getErrorStream());
                String message = "HTTP " + code + " " + conn.getResponseMessage();
                if (!response.isEmpty()) {
                    message += ": " + response;
                }
                postError(callback, code, message);
            }
        } catch (IOException | RuntimeException e) {
            postError(callback, 0, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void postSuccess(final HLCallback callback, final String response) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onSuccess(response);
            }
        });
    }

    private static void postError(final HLCallback callback, int code, String message) {
        if (callback == null) {
            return;
        }
        final HLErrorResponse error = new HLErrorResponse(code, message);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onError(error);
            }
        });
    }

    private static void log(int level, String tag, String msg, Throwable tr) {
        if (level < logLevel) {
            return;
        }
        String text = String.valueOf(msg);
        if (tr != null) {
            Log.e(tag, text, tr);
            text += ": " + Log.getStackTraceString(tr);
        } else {
            Log.println(level, tag, text);
        }
        LogStore logs = store;
        if (logs == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
        // Newlines are escaped so each stored entry stays one line of the pushed text.
        String line = time + " " + levelLetter(level) + "/" + tag + ": "
                + text.trim().replace("\r", "").replace("\n", "\\n");
        try {
            logs.add(line);
        } catch (RuntimeException e) {
            Log.e(TAG, "could not store log line", e);
        }
    }

    private static String levelLetter(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            default:
                return "A";
        }
    }

    /** The on-device table of log lines, oldest first by id. */
    private static class LogStore extends SQLiteOpenHelper {
        private static final String TABLE = "logs";

        LogStore(Context context) {
            super(context, "hyperlog.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }

        synchronized void add(String line) {
            ContentValues values = new ContentValues();
            values.put("line", line);
            getWritableDatabase().insert(TABLE, null, values);
        }

        synchronized long count() {
            return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
        }

        /** Adds every stored line to lines and returns the highest id read (0 when none). */
        synchronized long readAll(List<String> lines) {
            long maxId = 0;
            Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"_id", "line"},
                    null, null, null, null, "_id");
            try {
                while (cursor.moveToNext()) {
                    maxId = cursor.getLong(0);
                    lines.add(cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
            return maxId;
        }

        synchronized void deleteUpTo(long maxId) {
            getWritableDatabase().delete(TABLE, "_id <= ?", new String[]{String.valueOf(maxId)});
        }
    }
}
