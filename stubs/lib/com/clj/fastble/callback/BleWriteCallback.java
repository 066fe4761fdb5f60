/*
 * Stand-in for the FastBle library (com.clj.fastble): write events, on the main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    /** One call per piece of a split write: piece current of total, and the bytes it carried. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
