// Replacement for the camera SDK fork (com.muzhi.camerasdk, not served by any registry): starts a
// photo page and hands what it answers to the listener.
package com.muzhi.camerasdk.model.Result;

import android.app.Activity;
import android.content.Intent;

public class WTXUtilForJump {
    /** The request code a photo page is started for; an auto-closed page's result comes back with it. */
    public static final int REQUEST_CODE = 10000;
    private static WTXResultListener listener;

    public void openPhotoActivity(Activity activity, Intent intent, WTXResultListener resultListener) {
        listener = resultListener;
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** The page's call: hands its answer to the listener of the page opened last. */
    public static void answer(WTXResultModel result) {
        if (listener != null) {
            listener.onCallBack(result);
        }
    }
}
