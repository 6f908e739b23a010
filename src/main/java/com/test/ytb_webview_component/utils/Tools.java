/*
 * Static helpers for screenshots: a switch that must run before any WebView is created so full
 * pages can be captured, and a builder for a timestamped JPEG path in the app's external cache.
 */
package com.test.ytb_webview_component.utils;

import android.util.Log;
import android.webkit.WebView;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;

public class Tools {
    private static String TAG = "TOOLS";

    public static void enableSlowWholeDocumentDraw() {
        // lets the WebView draw the whole document, not only the visible part
        WebView.enableSlowWholeDocumentDraw();
    }

    /**
     * Returns <external cache>/screenshot/<current millis>.jpg and creates only the directory, not
     * the file; the path is returned even if mkdirs fails, and two calls in the same millisecond
     * get the same path.
     */
    public static String getSavePath(UniSDKInstance instance){
        String path = instance.getContext().getExternalCacheDir().toString();
        String dir = path+"/screenshot/";
        String fileName = System.currentTimeMillis()+".jpg";
        File file = new File(dir);
        try {
            if (!file.exists()){
                file.mkdirs();
            }
        }catch (Exception e){
            Log.i(TAG, "getSavePath: "+e.getMessage());
        }
        return dir+fileName;
    }
}
