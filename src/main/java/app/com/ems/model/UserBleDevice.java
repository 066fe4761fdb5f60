package app.com.ems.model;

import com.clj.fastble.data.BleDevice;

/**
 * Pairs a BleDevice with a flag that the constructor sets and never updates.
 */
public class UserBleDevice {
    public boolean isConnectedDevice;
    public BleDevice bleDevice;

    public UserBleDevice(boolean isConnectedDevice, BleDevice bleDevice) {
        this.isConnectedDevice = isConnectedDevice;
        this.bleDevice = bleDevice;
    }
}
