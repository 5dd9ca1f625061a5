package cn.bmob.v3;

import org.json.JSONObject;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.CloudCodeListener;

/**
 * Stand-in for the Bmob SDK's cloud function caller (not served by any registry). There is no
 * cloud code on the device, so every call fails with a BmobException (on the main thread).
 */
public class AsyncCustomEndpoints {
    public void callEndpoint(String name, JSONObject params, final CloudCodeListener listener) {
        final BmobException e = new BmobException(9015, "no cloud function \"" + name + "\" on this device");
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                listener.done(null, e);
            }
        });
    }
}
