/*
 * Public read-only view of a connection flag and battery value; only package code sets them.
 */
package com.talronex.fitness.service;

public class DeviceStatus {
    boolean mConnected = false;
    int mBatteryValue = 0;

    public boolean isConnected() {
        return mConnected;
    }

    public int getBatteryValue() {
        return mBatteryValue;
    }
}
