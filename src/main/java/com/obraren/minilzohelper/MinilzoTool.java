/*
 * Loads the native library when the class initializes and declares two native string methods
 * implemented there; a failed load is only logged, so calling those methods afterwards throws
 * UnsatisfiedLinkError.
 */
package com.obraren.minilzohelper;

import android.util.Log;

public class MinilzoTool {
    // Used to load the 'minilzohelper' library on application startup.
    static {
        try {
            System.loadLibrary("minilzohelper");
            Log.i("YinTibao", "minilzohelper load success ");
        } catch (UnsatisfiedLinkError e) {
            Log.i("YinTibao", "static jniprinter fail: " + e.toString());
        }
    }

    public native String[] compressStrings(String[] strings);

    public native String compress(String string);
}
