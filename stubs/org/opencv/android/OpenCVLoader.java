// Replacement for OpenCV's Android glue (org.opencv.android, whose natives run only on Android):
// loads the desktop OpenCV natives of org.openpnp:opencv instead.
package org.opencv.android;

public class OpenCVLoader {

    /** Loads the OpenCV natives in this process; false when they cannot be loaded. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
