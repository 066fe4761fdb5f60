/*
 * Stand-in for the FastBle library (com.clj.fastble): a Bluetooth LE device found by a scan or
 * named by its MAC, as BleManager hands it to the app.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;
    private final String name;

    public BleDevice(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return device.getAddress();
    }

    /** The same physical device gives the same key, whichever scan or connect made this object. */
    public String getKey() {
        return getMac();
    }
}
