package com.hypertrack.hyperlog;

import android.support.annotation.NonNull;

import com.hypertrack.hyperlog.error.HLErrorResponse;

/**
 * Stand-in for the HyperLog library's push callback. Both methods are called on the main thread.
 */
public interface HLCallback {
    /** The server accepted the logs; response is the response body text. */
    void onSuccess(@NonNull Object response);

    void onError(@NonNull HLErrorResponse errorResponse);
}
