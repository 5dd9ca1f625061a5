package com.galnodor.ota.sdk.firware;

/**
 * Stand-in for the chip vendor's OTA SDK (not served by any registry): receives the outcome of
 * OTASDKUtils.updateFirware. Calls arrive on the main thread.
 */
public interface UpdateFirewareCallBack {
    /** The upgrade stopped; errorCode is one of the OTASDKUtils.ERROR_* constants. */
    void onError(int errorCode);

    /** Share of the image written so far, 0..100. */
    void onProcess(float percent);

    /** The whole image and the end command were confirmed by the device. */
    void onUpdateComplete();
}
