/*
 * Callbacks for a scroll run; Adapter gives empty start and failure handlers so subclasses
 * implement only onSuccess.
 */
package com.test.ytb_webview_component.lib.callback;

public interface ScrollListener {
    void onPreScroll();

    void onSuccess();

    void onFail();

    abstract class Adapter implements ScrollListener {
        @Override
        public void onPreScroll() {
        }

        @Override
        public void onFail() { }
    }
}
