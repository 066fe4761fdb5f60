/*
 * Tracks one numbered device's ten channel switches and strengths, its DeviceMode, battery level,
 * connection state and a pulse/pause session timer. tick() drives the session: it counts seconds
 * on every second call, alternates pulse and pause phases, and ends the session through
 * setActive(false) once the mode's train time runs out. Notifications and queries go through the
 * FitnessService singleton, each tagged with this config's index, and setSwitch and setActive ask
 * the device to resync via syncImmediate. setMode must come before setActive(true), which
 * otherwise throws.
 */
package com.talronex.fitness.service;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import com.talronex.fitness.codes.ProtocolCodes;

/***
 * 设备配置对象
 *
 */

public class DeviceConfig {

    /**
     * True while a session runs; changed only by setActive.
     */
    private boolean active = false;

    /**
     * Follows the phase: true in the pulse phase of a running session, false in the pause phase,
     * when inactive and after resetToMode.
     */
    private boolean mainSwitch = false;

    boolean nibbleChecksum = false;

    /**
     * Seconds of train time used; getInvertedTime subtracts it from the mode's train minutes times
     * 60.
     */
    private int elapsedSeconds = 0;
    /**
     * Number of tick calls in this session; its parity decides which calls advance time.
     */
    private int tickCount = 0;
    /**
     * Seconds left in the current pulse or pause phase, reloaded from the mode when the phase
     * changes.
     */
    private int phaseRemaining = 0;
    private boolean inPulsePhase = true;
    private boolean connected = false;
    /**
     * Starts at 0 and becomes a FitnessService BATTERY_* level once five samples exist.
     */
    private int batteryLevel = 0;

    /**
     * Running totals behind the average in addBatterySample.
     */
    int batterySum = 0;
    int batterySampleCount = 0;

    int secondsWithoutStatus = 0;
    int stopDelay = 0;
    int stopCounter = 0;

    /**
     * Device number sent with every notification and query.
     */
    private final int index;
    private final boolean[] switches;
    private final byte[] strengths;
    private DeviceMode mode;

    /**
     * All ten channels start switched on at strength 0, so getSwitchEx is false for each until a
     * strength is set.
     */
    DeviceConfig(int index) {
        this.index = index;
        switches = new boolean[10];
        strengths = new byte[10];
        for (int i = 0; i < 10; i++) {
            switches[i] = true;
            strengths[i] = 0;
        }
    }

    @Keep
    public int getIndex() {
        return index;
    }

    @Keep
    public boolean getMainSwitch() {
        return mainSwitch;
    }

    @Keep
    public boolean getSwitch(int channel) {
        // Out-of-range channels read as off instead of throwing.
        return channel >= 0 && channel < switches.length && switches[channel];
    }

    /***
     * 获取主开关为开的，并且选定通道强度为有效并且开的时候才可以
     */
    @Keep
    boolean getSwitchEx(int channel) {
        if (channel < 0 || channel >= switches.length)
            return false;
        // Because tick clears mainSwitch during the pause phase, this is false for every channel
        // until the next pulse phase.
        return this.isActive() &&getMainSwitch() && getStrength(channel) > 0 && getSwitch(channel);
    }

    @Keep
    public void setSwitch(int channel, boolean value) {
        if (channel < 0 || channel >= switches.length)
            return;

        //如果通道开关值没有发生改变，就不同步数据设备
        if (this.switches[channel] == value)
            return;

        // While paused or inactive the new value is stored but no query is sent.
        this.switches[channel] = value;

        //当前处于开启状态并且主开关为开状态的时候才通知同步数据
        if (this.isActive() && getMainSwitch())
            syncImmediate();
    }

    @Keep
    public byte getStrength(int channel) {
        if (channel < 0 || channel >= strengths.length)
            return 0;
        return strengths[channel];
    }

    @Keep
    public void setStrength(int channel, byte value) {
        if (channel < 0 || channel >= strengths.length)
            return;
        // Accepted range is 0 to 30 inclusive; other values are dropped silently, and no query is
        // sent even when the value changes.
        if (value < 0 || value > 30)
            return;
        strengths[channel] = value;
    }

    @Keep
    public short getFrequency() {
        if (hasNoMode()) {
            return 0;
        }
        // The cast to short keeps the low 16 bits; DeviceMode's setter caps frequency at 120, but
        // its constructor does not check.
        return (short) getMode().getFrequency();
    }

    @Keep
    public short getPulseWidth() {
        if (hasNoMode()) {
            return 0;
        }
        return (short) getMode().getPulseWidth();
    }

    private boolean hasNoMode() {
        return mode == null;
    }

    @Keep
    public DeviceMode getMode() {
        return mode;
    }

    @Keep
    public void setMode(@NonNull DeviceMode mode) {
        this.mode = mode;
        // Resets timer progress and clears mainSwitch even mid-session, so the next tick announces
        // the pulse phase again.
        resetToMode();
    }

    @Keep
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * A level is reported only once five samples exist, from the average of every sample added so
     * far. At or above batteryFullMin gives 3, at or above batteryLowMin gives 2, below
     * batteryLowerMin gives 0, and anything between gives 1. Listeners hear only changes.
     */
    void addBatterySample(int value) {

        batterySum += value;
        batterySampleCount++;
        if (batterySampleCount < 5) {
            return;
        }
        int avg = batterySum / batterySampleCount;
        int level = FitnessService.BATTERY_LOWER;

        if (avg >= ProtocolCodes.batteryFullMin) {
            level = FitnessService.BATTERY_FULL;
        } else if (avg >= ProtocolCodes.batteryLowMin) {
            level = FitnessService.BATTERY_LOW;
        } else if (avg < ProtocolCodes.batteryLowerMin) {
            level = FitnessService.BATTERY_DEPLETED;
        }
        // The first level is posted only if it differs from the initial 0.
        if (batteryLevel != level) {
            batteryLevel = level;
            FitnessService.getInstance().postStatusChanged(index, this.connected, batteryLevel);
        }
    }

    @Keep
    public boolean isConnected() {
        return connected;
    }

    void applyConnection(boolean connected) {
        // Repeated calls with the same state post nothing; the current battery level is sent along
        // with each change.
        if (this.connected != connected) {
            this.connected = connected;
            //通知连接状态改变
            FitnessService.getInstance().postStatusChanged(index, this.connected, batteryLevel);
        }
    }

    @Keep
    public boolean isActive() {
        return active;
    }

    @Keep
    public void setActive(boolean value) {
        if (hasNoMode() && value) {
            throw new NullPointerException("Please setMode() first.");
        }
        if (this.active == value) {
            return;
        }
        this.active = value;
        if (this.active) {
            // A session stopped partway resumes where it left off; only a fresh or exhausted one
            // restarts. Example: trainTime 1 gives 60 s; stopped at elapsedSeconds 30 it resumes
            // with 30 s left, while at 60 getInvertedTime is 0 and resetToMode runs.
            if (elapsedSeconds == 0 || getInvertedTime() <= 0) {
                resetToMode();
            }
        } else {
            stopDelay = 10;
            stopCounter = 0;
        }
        // Set after resetToMode, which clears it; then the query is sent before listeners hear of
        // the new action and active state, and the action is pulse only if the session is active
        // and in its pulse phase.
        this.mainSwitch = value;

        //首先发送一条消息给设备，要求其立即同步状态
        syncImmediate();
        //通知活动以改变
        FitnessService.getInstance().postActionChanged(index, this.active & inPulsePhase ? FitnessService.ACTION_PULSE : FitnessService.ACTION_PAUSE);
        //通知设置激活以改变
        FitnessService.getInstance().postActiveChanged(index, active);
    }

    @Keep
    public int getAction() {
        // Depends only on the phase flag, not on whether the session is active.
        return !inPulsePhase ? FitnessService.ACTION_PAUSE : FitnessService.ACTION_PULSE;
    }

    @Keep
    public int getSurplus() {
        // Clamped so callers never see a negative count.
        return phaseRemaining < 0 ? 0 : phaseRemaining;
    }

    byte getPulseSeconds() {
        // Zero when inactive; setActive(true) throws without a mode, so an active session has one.
        // Values are narrowed to byte.
        return active ? (byte) getMode().getPulseTime() : 0;
    }

    byte getPulseRemaining() {
        // Nonzero only while active, in the pulse phase, with time left; getPauseRemaining mirrors
        // this for the pause phase.
        return active && inPulsePhase && phaseRemaining > 0 ? (byte) phaseRemaining : 0;
    }

    byte getPauseSeconds() {
        return active ? (byte) getMode().getPauseTime() : 0;
    }

    byte getPauseRemaining() {
        return active && !inPulsePhase && phaseRemaining > 0 ? (byte) phaseRemaining : 0;
    }

    @Keep
    public int getInvertedTime() {
        int invertedTime = 0;
        if (!hasNoMode()) {
            // Train time is in minutes. Example: trainTime 20 with elapsedSeconds 1190 gives 1200
            // - 1190 = 10.
            invertedTime = getMode().getTrainTime() * 60 - elapsedSeconds;
        }
        return invertedTime < 0 ? 0 : invertedTime;
    }

    void copyFrom(DeviceConfig source) {
        // Ignored for itself and while this config runs, so a live session is never overwritten.
        if (source == this || isActive()) {
            return;
        }
        // The same DeviceMode object becomes shared, so its setters affect both configs; switches,
        // strengths, active state, connection and battery are not copied, and mainSwitch is
        // cleared.
        this.mode = source.mode;
        this.mainSwitch = false;
        this.inPulsePhase = source.inPulsePhase;
        this.elapsedSeconds = source.elapsedSeconds;
        this.tickCount = source.tickCount;
        this.phaseRemaining = source.phaseRemaining;
    }

    void resetToMode() {
        mainSwitch = false;
        inPulsePhase = true;
        elapsedSeconds = 0;
        tickCount = 0;
        // A new session starts at the beginning of a full pulse phase.
        phaseRemaining = hasNoMode() ? 0 : getMode().getPulseTime();
    }

    /**
     * 根据当前设备模式随着时间*增量来开始执行不同频率的脉冲事件。
     */
    void tick() {
        // With no session nothing advances, and getSwitchEx reads every channel as off.
        if (!isActive()) {
            mainSwitch = false;
            return;
        }
        // Time advances only on even, nonzero counts, and the session stops on the first such
        // count after train time runs out.
        boolean isOdd = tickCount % 2 > 0;
        boolean isZero = tickCount == 0;
        if (!isZero && !isOdd) {
            // tickCount is not incremented on this path; later calls take the inactive branch
            // above.
            if (getInvertedTime() <= 0) {
                setActive(false);
                return;
            }
            elapsedSeconds++;
        }

        // Fires on the first tick of a session and whenever the pulse phase runs with mainSwitch
        // cleared, such as after setMode mid-session.
        if (isZero || inPulsePhase && !mainSwitch) {
            mainSwitch = true;
            FitnessService.getInstance().postActionChanged(index, FitnessService.ACTION_PULSE);
        }

        DeviceMode currentMode = getMode();
        int remainingCeiling = inPulsePhase ? currentMode.getPulseTime() : currentMode.getPauseTime();
        // DeviceMode setters or copyFrom can leave more time than the current phase allows, so it
        // is cut to the phase length.
        if (phaseRemaining > remainingCeiling) {
            phaseRemaining = remainingCeiling;
        }

        // With no pause the device pulses continuously: the countdown reloads to the pulse time
        // after reaching 0, and no phase-change notices are posted.
        if (currentMode.getPauseTime() == 0) {
            inPulsePhase = true;
            mainSwitch = true;
            if (!isZero && !isOdd) {
                if (phaseRemaining <= 0) {
                    phaseRemaining = currentMode.getPulseTime();
                } else {
                    phaseRemaining--;
                }
            }
            tickCount++;
            return;
        }

        if (inPulsePhase) {
            // Example with pulse 2 and pause 1: ticks 0 and 1 leave 2, tick 2 makes 1, odd tick 3
            // zeroes it, even tick 4 enters the pause with 1 left and posts pause, tick 5 zeroes
            // it, and tick 6 returns to pulse with 2, so an odd tick shows 0 half a cycle before
            // the even tick that switches.
            if (isOdd) {
                if (phaseRemaining == 1) phaseRemaining = 0;
            } else if (phaseRemaining <= 0) {
                inPulsePhase = false;
                mainSwitch = false;
                phaseRemaining = currentMode.getPauseTime();
                FitnessService.getInstance().postActionChanged(index, FitnessService.ACTION_PAUSE);
            } else {
                // The first tick of a session keeps the full phase length.
                if (!isZero) phaseRemaining--;
            }
        } else {
            if (isOdd) {
                if (phaseRemaining == 1) phaseRemaining = 0;
            } else if (phaseRemaining <= 0) {
                inPulsePhase = true;
                mainSwitch = true;
                phaseRemaining = currentMode.getPulseTime();
                FitnessService.getInstance().postActionChanged(index, FitnessService.ACTION_PULSE);
            } else {
                if (!isZero) phaseRemaining--;
            }
        }
        tickCount++;
    }

    /**
     * Send a request to the board and query immediately.
     *
     * @see #getMainSwitch()
     */
    @Keep
    public void syncImmediate() {
        FitnessService.getInstance().sendQuery(this.index);
    }
}
