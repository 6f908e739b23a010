/*
 * Callback through which a packet writer reports each packet written with its progress, a write
 * failure, a completed cancel, or rejected input parameters.
 */
package com.obraren.ytbbleplugin.callback;

import com.clj.fastble.exception.BleException;

public abstract class WTXWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);

    public abstract void onCancalPrintSuccess();

    public abstract void onParamsError(String msg);
}
