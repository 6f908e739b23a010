package com.obraren.ytbbleplugin.callback;

import com.clj.fastble.exception.BleException;

public abstract class WTXWriteCallbackV10g {

    /**
     * credit is what the writer held just before this packet was sent.
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite, int credit);

    public abstract void onWriteFailure(BleException exception);

    public abstract void onCancalPrintSuccess();

    public abstract void onParamsError(String msg);
}
