// Replacement for the camera SDK fork (com.muzhi.camerasdk, not served by any registry): a photo
// page's answer: the chosen pictures, how they are to be printed, and the page's close and
// loading-end actions.
package com.muzhi.camerasdk.model.Result;

import java.util.List;

public class WTXResultModel {
    public List<String> data;
    public String printType;
    private final Runnable close;
    private final Runnable closeLoading;

    public WTXResultModel(List<String> data, String printType, Runnable close, Runnable closeLoading) {
        this.data = data;
        this.printType = printType;
        this.close = close;
        this.closeLoading = closeLoading;
    }

    /** Ends the page that answered. */
    public void close() {
        close.run();
    }

    /** Ends the page's loading state. */
    public void closeLoading() {
        closeLoading.run();
    }
}
