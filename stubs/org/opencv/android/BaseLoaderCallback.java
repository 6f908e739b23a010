// Replacement for OpenCV's Android glue (org.opencv.android, whose natives run only on Android):
// the type of the OpenCV loader's callback. Nothing here loads OpenCV asynchronously, so no
// member is called.
package org.opencv.android;

public abstract class BaseLoaderCallback {
}
