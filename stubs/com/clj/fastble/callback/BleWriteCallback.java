// Replacement for the FastBle fork (com.clj.fastble, not served by any registry): the answer to
// one characteristic write, on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    /** A write is sent as one packet, so current and total are 1; justWrite is what was sent. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
