package com.obraren.customphoto.util;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the photo pages and hands their answers back. isScale and scaleNum (the crop's width to
 * height) apply to every page opened after they are set.
 */
public class PPUtil {
    public static boolean isScale = false;
    public static float scaleNum = 1f;
    private static PPResultListener listener;

    public void openCamera(Context context, Intent intent, PPResultListener resultListener) {
        listener = resultListener;
        context.startActivity(intent);
    }

    /** The page's call: hands its answer to the listener of the page opened last. */
    public static void answer(PPResultModel result) {
        if (listener != null) {
            listener.onCallBack(result);
        }
    }
}
