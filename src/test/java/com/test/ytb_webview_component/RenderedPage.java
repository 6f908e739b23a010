/*
 * Swaps a WebView's private provider field for a dynamic proxy, so that the view behaves as if a
 * page of fixed width and height were loaded. The outer proxy answers picture, content height and
 * scale itself. It also returns a second proxy as both the view delegate and the scroll delegate.
 * That second proxy handles measuring, framing and vertical scrolling, and forwards every other
 * call to the engine's real delegates. The framework's hidden WebView classes must be reachable by
 * reflection.
 */
package com.test.ytb_webview_component;

import android.graphics.Picture;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Makes a WebView's engine answer as a rendered page of the given size does: it measures and lays
 * out the view for the page, scrolls within it (clamped at its end), reports its content height at
 * scale 1 and gives a picture of it. Robolectric paints no web content, so the page stays blank.
 */
final class RenderedPage {

    /**
     * Wraps whatever mProvider holds at call time, so calling this twice wraps the first proxy.
     */
    static void load(WebView webView, int width, int height) throws Exception {
        Field field = WebView.class.getDeclaredField("mProvider");
        field.setAccessible(true);
        Object engine = field.get(webView);
        // An empty recording at the page size: the picture reports width by height but draws
        // nothing.
        Picture picture = new Picture();
        picture.beginRecording(width, height);
        picture.endRecording();
        Method setMeasuredDimension = View.class.getDeclaredMethod("setMeasuredDimension", int.class, int.class);
        setMeasuredDimension.setAccessible(true);
        Class<?> provider = Class.forName("android.webkit.WebViewProvider");
        Object engineView = provider.getMethod("getViewDelegate").invoke(engine);
        Object engineScroll = provider.getMethod("getScrollDelegate").invoke(engine);
        Class<?> scrollDelegate = Class.forName("android.webkit.WebViewProvider$ScrollDelegate");
        // an engine sets the view's frame through the WebView's own access to its superclass
        Object access = Class.forName("android.webkit.WebView$PrivateAccess").getConstructor(WebView.class).newInstance(webView);
        // super_setFrame reaches View's own setFrame; calling the WebView's setFrame instead would
        // come back into this delegate.
        Method setFrame = access.getClass().getMethod("super_setFrame", int.class, int.class, int.class, int.class);
        // One proxy implements both delegate interfaces, so calls are matched by method name
        // alone. Unmatched methods go to the real delegate of the interface that declares them.
        Object delegate = Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[]{
                Class.forName("android.webkit.WebViewProvider$ViewDelegate"), scrollDelegate}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "onMeasure":
                    // For a page 800 wide under an AT_MOST 1080 spec, the measured width is 800.
                    setMeasuredDimension.invoke(webView, size((Integer) args[0], width), size((Integer) args[1], height));
                    return null;
                case "setFrame":
                    return setFrame.invoke(access, args);
                // Range, offset and extent let View derive scroll bars and scroll limits; for a
                // 3000-pixel page in a 1000-pixel view, offsets run from 0 to 2000.
                case "computeVerticalScrollRange":
                    return height;
                case "computeVerticalScrollOffset":
                    return webView.getScrollY();
                case "computeVerticalScrollExtent":
                    return webView.getHeight();
                case "onScrollChanged":
                    // Any scroll past the page end is pulled back to it; a view taller than the
                    // page gives end 0, so the view stays at the top.
                    int end = Math.max(0, height - webView.getHeight());
                    if (webView.getScrollY() > end) {
                        webView.scrollTo(0, end);
                    }
                    return null;
                default:
                    // Default methods are forwarded to the engine's scroll delegate if the scroll
                    // interface declares them, and to its view delegate otherwise.
                    return method.invoke(method.getDeclaringClass() == scrollDelegate ? engineScroll : engineView, args);
            }
        });
        // From here on, the WebView's own calls to its provider reach the outer proxy.
        field.set(webView, Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[]{provider}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "capturePicture":
                    return picture;
                case "getContentHeight":
                    return height;
                case "getScale":
                    return 1f;
                case "getViewDelegate":
                case "getScrollDelegate":
                    return delegate;
                default:
                    return method.invoke(engine, args);
            }
        }));
        // Makes the next layout pass measure the view against the page size.
        webView.requestLayout();
    }

    /**
     * Exact specs keep their size, AT_MOST caps the content size and UNSPECIFIED takes it whole;
     * for example, AT_MOST 500 with content 800 gives 500.
     */
    private static int size(int measureSpec, int content) {
        switch (View.MeasureSpec.getMode(measureSpec)) {
            case View.MeasureSpec.EXACTLY:
                return View.MeasureSpec.getSize(measureSpec);
            case View.MeasureSpec.AT_MOST:
                return Math.min(View.MeasureSpec.getSize(measureSpec), content);
            default:
                return content;
        }
    }
}
