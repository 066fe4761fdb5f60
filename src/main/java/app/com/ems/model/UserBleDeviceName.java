package app.com.ems.model;

/**
 * Like UserBleDevice, but holds only the device name string.
 */
public class UserBleDeviceName {
    public boolean isConnectedDevice;
    public String bleDeviceName;

    public UserBleDeviceName(boolean isConnectedDevice, String bleDeviceName) {
        this.isConnectedDevice = isConnectedDevice;
        this.bleDeviceName = bleDeviceName;
    }
}
