package cn.smssdk;

/**
 * Stand-in for the SMS verification SDK's result callback (not served by any registry).
 * SMSSDK calls afterEvent on the thread that made the request; data is a Throwable when result
 * is SMSSDK.RESULT_ERROR.
 */
public abstract class EventHandler {
    public abstract void afterEvent(int event, int result, Object data);
}
