package com.obraren.customphoto.util;

/**
 * Receives what a photo page answers.
 */
public interface PPResultListener {
    void onCallBack(PPResultModel ppResultModel);
}
