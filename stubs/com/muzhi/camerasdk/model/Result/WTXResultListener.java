// Replacement for the camera SDK fork (com.muzhi.camerasdk, not served by any registry): receives
// what a photo page answers.
package com.muzhi.camerasdk.model.Result;

public interface WTXResultListener {
    void onCallBack(WTXResultModel result);
}
