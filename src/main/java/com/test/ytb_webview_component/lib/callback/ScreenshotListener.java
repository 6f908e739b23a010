/*
 * Callbacks for a screenshot run: start, success with the bitmap, failure, and cover image
 * show/hide.
 */
package com.test.ytb_webview_component.lib.callback;

import android.graphics.Bitmap;

public interface ScreenshotListener {
    void onPreStart();

    void onSuccess(final Bitmap bitmap, boolean hasCover);

    void onFail(int code, String error);

    void showCoverImage(final Bitmap bitmap);

    void hideCoverImage();
}
