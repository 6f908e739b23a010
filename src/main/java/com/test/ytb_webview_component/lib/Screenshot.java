package com.test.ytb_webview_component.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.test.ytb_webview_component.lib.callback.ScreenshotListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Captures a view as an image. A long screenshot scrolls the view page by page from the top,
 * capturing each page after it has had time to draw, shows the first page as a cover while it
 * scrolls, and joins the pages into one bitmap as tall as the scrolled content; otherwise only the
 * visible page is captured. The result is written as JPEG to the file path, then reported.
 */
public class Screenshot {
    /** The target has no size yet, so there is nothing to capture. */
    public static final int ERROR_NO_SIZE = 1;
    /** The joined image could not be written to the file path. */
    public static final int ERROR_SAVE = 2;
    /** How long a page gets to draw after a scroll before it is captured, in ms. */
    private static final long DRAW_DELAY = 100;

    private final View target;
    private final boolean longScreenshot;
    private final String filePath;
    private final ScreenshotListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Bitmap> pages = new ArrayList<>();
    private final List<Integer> offsets = new ArrayList<>();

    private Screenshot(Builder builder) {
        target = builder.target;
        longScreenshot = builder.longScreenshot;
        filePath = builder.filePath;
        listener = builder.listener;
    }

    public void start() {
        listener.onPreStart();
        if (target.getWidth() <= 0 || target.getHeight() <= 0) {
            listener.onFail(ERROR_NO_SIZE, "The view has no size to capture");
            return;
        }
        pages.clear();
        offsets.clear();
        target.scrollTo(0, 0);
        handler.postDelayed(this::capturePage, DRAW_DELAY);
    }

    private void capturePage() {
        int offset = target.getScrollY();
        Bitmap page = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.translate(-target.getScrollX(), -offset);
        target.draw(canvas);
        pages.add(page);
        offsets.add(offset);
        if (longScreenshot && pages.size() == 1) {
            listener.showCoverImage(page);
        }
        // The next page is one view height further down; the view stops at the end of its content.
        if (longScreenshot && target.canScrollVertically(1)) {
            target.scrollBy(0, target.getHeight());
            if (target.getScrollY() > offset) {
                handler.postDelayed(this::capturePage, DRAW_DELAY);
                return;
            }
        }
        finish();
    }

    private void finish() {
        int lastOffset = offsets.get(offsets.size() - 1);
        Bitmap joined = Bitmap.createBitmap(target.getWidth(), lastOffset + target.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(joined);
        for (int i = 0; i < pages.size(); i++) {
            canvas.drawBitmap(pages.get(i), 0, offsets.get(i), null);
            pages.get(i).recycle();
        }
        pages.clear();
        if (longScreenshot) {
            listener.hideCoverImage();
        }
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            joined.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            listener.onFail(ERROR_SAVE, e.getMessage());
            return;
        }
        listener.onSuccess(joined, longScreenshot);
    }

    public static class Builder {
        private View target;
        private boolean longScreenshot;
        private String filePath;
        private ScreenshotListener listener;

        public Builder(Context context) {
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        /** true for a long screenshot of all the content, false for the visible page only. */
        public Builder setScreenshotType(boolean longScreenshot) {
            this.longScreenshot = longScreenshot;
            return this;
        }

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setScreenshotListener(ScreenshotListener listener) {
            this.listener = listener;
            return this;
        }

        public Screenshot build() {
            return new Screenshot(this);
        }
    }
}
