/*
 * Screenshot listener base with empty start and failure handlers; subclasses supply the rest.
 */
package com.test.ytb_webview_component.lib.callback;

public abstract class SimpleScreenshotListener implements ScreenshotListener {
    @Override
    public void onPreStart() {
    }

    @Override
    public void onFail(int code, String error) {

    }


}
