package cn.smssdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the SMS verification SDK (not served by any registry). No SMS is sent: the random
 * 6-digit code is logged with Log.i under tag "SMSSDK" ("Verification code 123456 sent to +86
 * 13800000000") and remembered per country code and phone number until it is submitted
 * correctly. Results go synchronously to every registered EventHandler.
 */
public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 1;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 2;
    public static final int RESULT_COMPLETE = 0;
    public static final int RESULT_ERROR = 1;

    private static final String TAG = "SMSSDK";
    private static final Random RANDOM = new Random();
    private static final List<EventHandler> handlers = new ArrayList<>();
    private static final Map<String, String> codes = new HashMap<>();

    private SMSSDK() {
    }

    public static void registerEventHandler(EventHandler handler) {
        synchronized (handlers) {
            if (!handlers.contains(handler)) {
                handlers.add(handler);
            }
        }
    }

    public static void unregisterEventHandler(EventHandler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    /** Makes a new code for this number, "sends" it by logging it, and reports completion. */
    public static void getVerificationCode(String country, String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        synchronized (codes) {
            codes.put(country + " " + phone, code);
        }
        Log.i(TAG, "Verification code " + code + " sent to +" + country + " " + phone);
        report(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
    }

    /** Completes when code is the last one sent to this number (then forgets it), else fails. */
    public static void submitVerificationCode(String country, String phone, String code) {
        boolean ok;
        synchronized (codes) {
            String key = country + " " + phone;
            ok = code != null && code.equals(codes.get(key));
            if (ok) {
                codes.remove(key);
            }
        }
        if (ok) {
            report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, null);
        } else {
            report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
                    new Throwable("wrong verification code for +" + country + " " + phone));
        }
    }

    private static void report(int event, int result, Object data) {
        List<EventHandler> copy;
        synchronized (handlers) {
            copy = new ArrayList<>(handlers);
        }
        for (EventHandler handler : copy) {
            handler.afterEvent(event, result, data);
        }
    }
}
