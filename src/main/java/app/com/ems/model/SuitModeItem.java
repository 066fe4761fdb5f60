package app.com.ems.model;

/**
 * A named parameter set with five ints: hz, pulse, continuous, interval and trainTime. The
 * constructor sets all six fields at once. Setters, or the public fields, change them one at a
 * time afterwards. No checks are made, so zero or negative values are stored as given.
 */
public class SuitModeItem {
    public String name;
    public int hz;
    public int pulse;
    public int continuous;
    public int interval;
    public int trainTime;

    /**
     * Arguments follow the field order, so new SuitModeItem("a", 1, 2, 3, 4, 5) gives hz 1 and
     * trainTime 5.
     */
    public SuitModeItem(String name, int hz, int pulse, int continuous, int interval, int trainTime) {
        this.name = name;
        this.hz = hz;
        this.pulse = pulse;
        this.continuous = continuous;
        this.interval = interval;
        this.trainTime = trainTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getHz() {
        return hz;
    }

    public void setHz(int hz) {
        this.hz = hz;
    }

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public int getContinuous() {
        return continuous;
    }

    public void setContinuous(int continuous) {
        this.continuous = continuous;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getTrainTime() {
        return trainTime;
    }

    public void setTrainTime(int trainTime) {
        this.trainTime = trainTime;
    }
}
