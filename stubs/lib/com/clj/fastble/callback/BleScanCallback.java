/*
 * Stand-in for the FastBle library (com.clj.fastble): scan events, on the main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    /** success is false when no scan could start (Bluetooth off, or a scan already running). */
    public abstract void onScanStarted(boolean success);

    /** Each device the rule keeps, once per scan, just before onScanning. */
    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);

    /** The scan ended (its time-out, or cancelScan) with every device it kept. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
