package Converters.ComPortDevice.Models;

/**
 * One frequency step: start and finish in Hz (a finish of 0 means no range) and the duration.
 */
public class FrequencyItemData {

    double startValue = 0;
    double finishValue = 0;
    /**
     * The unit depends on the format: milliseconds in the older program list and seconds in
     * Sweeper commands.
     */
    int duration = 0;

    public FrequencyItemData() {
    }

    public FrequencyItemData(double startValue, double finishValue, int duration) {
        this.startValue = startValue;
        this.finishValue = finishValue;
        this.duration = duration;
    }

    public double getStartValue() {
        return startValue;
    }

    public double getFinishValue() {
        return finishValue;
    }

    public int getDuration() {
        return duration;
    }
}
