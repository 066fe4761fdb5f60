/*
 * Pairs a FastBle BleDevice with its ImageView, a checked flag and the GATT characteristics used
 * for writing and reading. The fields are public and also have getters and setters, so both routes
 * change the same state. The constructor leaves both characteristics null until their setters are
 * called.
 */
package app.com.ems.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.ImageView;

import com.clj.fastble.data.BleDevice;

public class ControlBleDevice {

    public BleDevice bleDevice;
    public ImageView imgDevice;
    public boolean isCheckedDevice;

    public BluetoothGattCharacteristic writeChracteristics;
    public BluetoothGattCharacteristic readChracteristics;

    public ControlBleDevice(BleDevice bleDevice, ImageView imgDevice, boolean isCheckedDevice) {
        this.isCheckedDevice = isCheckedDevice;
        this.bleDevice = bleDevice;
        this.imgDevice = imgDevice;
    }

    /**
     * Returns the same field the constructor set; it is not derived from the connection state.
     */
    public boolean isCheckedDevice() {
        return isCheckedDevice;
    }

    public void setCheckedDevice(boolean checkedDevice) {
        isCheckedDevice = checkedDevice;
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public ImageView getImgDevice() {
        return imgDevice;
    }

    public void setImgDevice(ImageView imgDevice) {
        this.imgDevice = imgDevice;
    }

    public BluetoothGattCharacteristic getWriteChracteristics() {
        return writeChracteristics;
    }

    public void setWriteChracteristics(BluetoothGattCharacteristic writeChracteristics) {
        this.writeChracteristics = writeChracteristics;
    }

    public BluetoothGattCharacteristic getReadChracteristics() {
        return readChracteristics;
    }

    public void setReadChracteristics(BluetoothGattCharacteristic readChracteristics) {
        this.readChracteristics = readChracteristics;
    }
}
