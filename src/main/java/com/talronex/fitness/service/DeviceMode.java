/*
 * Mutable settings for one training program: frequency, pulse width, pulse and pause seconds, and
 * train time in minutes, which DeviceConfig multiplies by 60. Each setter drops values outside its
 * range without error, while the constructor stores whatever it is given. DeviceConfig.copyFrom
 * shares one instance between configs, so a setter call reaches all of them, and tick trims a
 * running phase to a shortened length.
 */
package com.talronex.fitness.service;

/***
 * 设备模式类
 *
 */
public class DeviceMode {
    private String mName;
    private int mFrequency;
    private int mPulseWidth;
    private int mPulseTime;
    private int mPauseTime;
    private int mTrainTime;

    /**
     * 构造函数
     */
    public DeviceMode(String name, int frequency, int pulseWidth, int pulseTime, int pauseTime, int trainTime) {
        this.mName = name;
        this.mFrequency = frequency;
        this.mPulseWidth = pulseWidth;
        this.mPulseTime = pulseTime;
        this.mPauseTime = pauseTime;
        this.mTrainTime = trainTime;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public void setFrequency(int frequency) {
        if (frequency < 1 || frequency > 120)
            return;
        mFrequency = frequency;
    }

    public int getPulseWidth() {
        return mPulseWidth;
    }

    public void setPulseWidth(int pulseWidth) {
        if (pulseWidth < 50 || pulseWidth > 400)
            return;
        mPulseWidth = pulseWidth;
    }

    public int getPulseTime() {
        return mPulseTime;
    }

    public void setPulseTime(int pulseTime) {
        if (pulseTime < 1 || pulseTime > 30)
            return;
        mPulseTime = pulseTime;
    }

    public int getPauseTime() {
        return mPauseTime;
    }

    public void setPauseTime(int pauseTime) {
        // Pause may be 0, unlike pulse time; DeviceConfig.tick then pulses continuously.
        if (pauseTime < 0 || pauseTime > 30)
            return;
        mPauseTime = pauseTime;
    }

    public int getTrainTime() {
        return mTrainTime;
    }

    public void setTrainTime(int trainTime) {
        if (trainTime <= 0 || trainTime > 60)
            return;
        mTrainTime = trainTime;
    }

    @Deprecated
    @SuppressWarnings({"CloneDoesntCallSuperClone", "SameReturnValue"})
    @Override
    public DeviceMode clone() {
        try {
            // A plain DeviceMode does not implement Cloneable, so Object.clone throws here and the
            // catch returns a copy built through the constructor.
            return (DeviceMode) super.clone();
        } catch (CloneNotSupportedException e) {
            return new DeviceMode(this.mName, this.mFrequency, this.mPulseWidth, this.mPulseTime, this.mPauseTime, this.mTrainTime);
        }
    }

    @Deprecated
    public boolean compare(DeviceMode another) {
        // Compares every field; a null name here or a null argument throws NullPointerException.
        return this.mName.equals(another.mName)
                && this.mFrequency == another.mFrequency
                && this.mPulseWidth == another.mPulseWidth
                && this.mPulseTime == another.mPulseTime
                && this.mPauseTime == another.mPauseTime
                && this.mTrainTime == another.mTrainTime;
    }
}
