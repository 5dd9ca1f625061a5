package cn.bmob.v3;

import android.content.Context;

/**
 * Stand-in for the Bmob SDK's entry point (not served by any registry). Instead of a cloud
 * service, users, objects and files are kept on the device under the app's files dir.
 */
public class Bmob {
    private Bmob() {
    }

    /**
     * Call once per app start (Application.onCreate): resets the stand-in and reloads the stored
     * users, objects and logged-in session from context's files dir. The key is not used.
     */
    public static void initialize(Context context, String appKey) {
        LocalStore.load(context);
    }
}
