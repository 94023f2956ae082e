/*
 * Holds one step of a program: a value, a duration and slide settings for each of three channels,
 * plus shared modulation, convergence, polarity, output types and pause. A plain holder with
 * getters and setters and no checks, so every range rule lives in the callers.
 */
package Data.Entities;

/**
 * A row of the frequencies table: the values and durations of the three channels of one step.
 */
public class Frequency extends BaseEntity {
    /**
     * Typed as BaseEntity, so any stored entity kind can be the parent; unlike Complex.setParent,
     * setting it leaves parentId unchanged.
     */
    private BaseEntity parent;
    /**
     * Channel values are kept as text, defaulting to "0.0", and must be parsed before any numeric
     * use.
     */
    private String firstChannelValue = "0.0";
    private String secondChannelValue = "0.0";
    private String thirdChannelValue = "0.0";
    private int firstChannelDuration = 0;
    private int secondChannelDuration = 0;
    private int thirdChannelDuration = 0;
    private boolean modulation = false;
    /**
     * These are boxed Integers, so the setters accept null, and unboxing a null one into an int
     * throws NullPointerException.
     */
    private Integer slideValue = 0;
    private Integer slideSecondValue = 0;
    private Integer slideThirdValue = 0;
    private Integer convergenceValue = 0;
    private Integer polarity = 0;
    private int outputTypeSecondChannel = 2;
    /**
     * A default of 1 is the inductor output code that
     * OptionalsBoxControl.inductorOutPutTypeToOption maps to option 0.
     */
    private int outputTypeThirdChannel = 1;
    private int pauseValue = 0;

    public BaseEntity getParent() {
        return parent;
    }

    public void setParent(BaseEntity parent) {
        this.parent = parent;
    }

    public String getFirstChannelValue() {
        return firstChannelValue;
    }

    public void setFirstChannelValue(String firstChannelValue) {
        this.firstChannelValue = firstChannelValue;
    }

    public String getSecondChannelValue() {
        return secondChannelValue;
    }

    public void setSecondChannelValue(String secondChannelValue) {
        this.secondChannelValue = secondChannelValue;
    }

    public String getThirdChannelValue() {
        return thirdChannelValue;
    }

    public void setThirdChannelValue(String thirdChannelValue) {
        this.thirdChannelValue = thirdChannelValue;
    }

    public int getFirstChannelDuration() {
        return firstChannelDuration;
    }

    public void setFirstChannelDuration(int firstChannelDuration) {
        this.firstChannelDuration = firstChannelDuration;
    }

    public int getSecondChannelDuration() {
        return secondChannelDuration;
    }

    public void setSecondChannelDuration(int secondChannelDuration) {
        this.secondChannelDuration = secondChannelDuration;
    }

    public int getThirdChannelDuration() {
        return thirdChannelDuration;
    }

    public void setThirdChannelDuration(int thirdChannelDuration) {
        this.thirdChannelDuration = thirdChannelDuration;
    }

    public boolean getModulation() {
        return modulation;
    }

    public void setModulation(boolean modulation) {
        this.modulation = modulation;
    }

    public Integer getSlideValue() {
        return slideValue;
    }

    public void setSlideValue(Integer slideValue) {
        this.slideValue = slideValue;
    }

    public Integer getSlideSecondValue() {
        return slideSecondValue;
    }

    public void setSlideSecondValue(Integer slideSecondValue) {
        this.slideSecondValue = slideSecondValue;
    }

    public Integer getSlideThirdValue() {
        return slideThirdValue;
    }

    public void setSlideThirdValue(Integer slideThirdValue) {
        this.slideThirdValue = slideThirdValue;
    }

    public Integer getConvergenceValue() {
        return convergenceValue;
    }

    public void setConvergenceValue(Integer convergenceValue) {
        this.convergenceValue = convergenceValue;
    }

    public Integer getPolarity() {
        return polarity;
    }

    public void setPolarity(Integer polarity) {
        this.polarity = polarity;
    }

    public int getOutputTypeSecondChannel() {
        return outputTypeSecondChannel;
    }

    public void setOutputTypeSecondChannel(int outputTypeSecondChannel) {
        this.outputTypeSecondChannel = outputTypeSecondChannel;
    }

    public int getOutputTypeThirdChannel() {
        return outputTypeThirdChannel;
    }

    public void setOutputTypeThirdChannel(int outputTypeThirdChannel) {
        this.outputTypeThirdChannel = outputTypeThirdChannel;
    }

    public int getPauseValue() {
        return pauseValue;
    }

    public void setPauseValue(int pauseValue) {
        this.pauseValue = pauseValue;
    }
}
