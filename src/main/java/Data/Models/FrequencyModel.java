/*
 * Holds one frequency step as JavaFX observable properties: three channels, each with a value
 * string (a single number or a "start-finish" range) and a duration, plus modulation, slide,
 * convergence, polarity, output-type settings and a pause. A model is built from a Frequency
 * entity, from raw channel values, or by copying another model, and every one of these three
 * constructors ends with checkOutputType. That method sets the third channel's output type to 5
 * when it is 3 or 4 and FrequencyModelService reports a third-channel value above 1000000. Channel
 * values are normalized as they are set: commas become dots, and any part that fails to parse
 * becomes 0. getDataItemForSave and getDataItem turn the model back into a Frequency entity. The
 * model is a leaf: its child list is empty and the child operations do nothing.
 */
package Data.Models;

import Data.Entities.Frequency;
import Data.Helpers.FrequencyModelService;

import Helpers.StaticHelpers;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.layout.VBox;

/**
 * Unknown JSON properties are skipped during deserialization rather than failing the whole
 * binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FrequencyModel extends BaseItem<BaseItem<?>> implements Serializable {

    /**
     * Values are kept as strings because a channel may hold a range; the default "0.0" matches
     * what the setters store for a zero or unparsable input.
     */
    private final SimpleStringProperty firstChannelValueProperty = new SimpleStringProperty("0.0");
    private final SimpleStringProperty secondChannelValueProperty = new SimpleStringProperty("0.0");
    private final SimpleStringProperty thirdChannelValueProperty = new SimpleStringProperty("0.0");

    /**
     * Durations start at 0, and getThirdChannelSlideValue returns 0 unless the third duration is
     * above 0.
     */
    private final SimpleIntegerProperty firstChannelDurationProperty = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty secondChannelDurationProperty = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty thirdChannelDurationProperty = new SimpleIntegerProperty(0);

    private final SimpleBooleanProperty modulationValueProperty = new SimpleBooleanProperty(false);
    private final ObjectProperty<Integer> slideValueProperty = new SimpleObjectProperty<>(0);
    private final ObjectProperty<Integer> slideSecondValueProperty = new SimpleObjectProperty<>(0);
    private final ObjectProperty<Integer> slideThirdValueProperty = new SimpleObjectProperty<>(0);
    private final ObjectProperty<Integer> convergenceValueProperty = new SimpleObjectProperty<>(0);
    private final ObjectProperty<Integer> polarityValueProperty = new SimpleObjectProperty<>(0);
    /**
     * The third channel's output type defaults to 1; checkOutputType may replace a 3 or 4 here
     * with 5.
     */
    private final ObjectProperty<Integer> outputTypeThirdChannelValueProperty = new SimpleObjectProperty<>(1);
    private final ObjectProperty<Integer> outputTypeSecondChannelValueProperty = new SimpleObjectProperty<>(2);
    /**
     * No constructor copies this value, and getDataItemForSave does not write it to the Frequency
     * entity.
     */
    private final ObjectProperty<Integer> outputTypeValueProperty = new SimpleObjectProperty<>(0);

    /**
     * The pause is a plain int rather than a property, so UI bindings do not see changes to it;
     * getMainDuration adds it to the channel durations.
     */
    private int pauseValue = 0;

    /**
     * The copy constructor copies this flag, but getDataItemForSave never writes it to the entity,
     * so it is lost on save.
     */
    private boolean isDisablePolarity = false;

    /**
     * Every property keeps its declared default, and checkOutputType is not run.
     */
    public FrequencyModel() {
    }

    /**
     * The entity is passed to the base constructor first, and then each field goes through the
     * normalizing setters, so entity strings are parsed again. This constructor leaves the parent
     * item unset and the polarity-disable flag false.
     */
    public FrequencyModel(Frequency frequency) {
        super(frequency);
        // Measures how long the field copying takes; the elapsed milliseconds are printed to
        // standard output below.
        long timer = System.currentTimeMillis();
        setSecondChannelValue(frequency.getSecondChannelValue());
        setFirstChannelValue(frequency.getFirstChannelValue());
        setSecondChannelDuration(frequency.getSecondChannelDuration());
        setFirstChannelDuration(frequency.getFirstChannelDuration());
        setThirdChannelValue(frequency.getThirdChannelValue());
        setThirdChannelDuration(frequency.getThirdChannelDuration());
        setModulationValue(frequency.getModulation());
        setSlideValue(frequency.getSlideValue());
        setSlideSecondValue(frequency.getSlideSecondValue());
        setSlideThirdValue(frequency.getSlideThirdValue());
        setConvergenceValue(frequency.getConvergenceValue());
        setPolarityValue(frequency.getPolarity());
        setOutputTypeSecondChannelValue(frequency.getOutputTypeSecondChannel());
        setOutputTypeThirdChannelValue(frequency.getOutputTypeThirdChannel());
        setPauseValue(frequency.getPauseValue());
        setOrderNumber(frequency.getOrderNumber());
        System.out.println("Time for frequency constructor creat - " + (System.currentTimeMillis() - timer));
        // Runs last because it reads the third-channel value and output type assigned above.
        checkOutputType();
    }

    /**
     * Only the three values and three durations are set; modulation, slides, polarity, output
     * types and pause keep their defaults.
     */
    public FrequencyModel(String electrodesValue, String inductorValue, String thirdChannelValue, int electrodeDuration, int inductorDuration, int thirdChannelDuration) {
        setFirstChannelValue(electrodesValue);
        setSecondChannelValue(inductorValue);
        setThirdChannelValue(thirdChannelValue);
        setFirstChannelDuration(electrodeDuration);
        setSecondChannelDuration(inductorDuration);
        setThirdChannelDuration(thirdChannelDuration);
        checkOutputType();
    }

    /**
     * Normalized strings pass through the setters unchanged, for example "10.5-20.0" splits to
     * 10.5 and 20.0 and is stored again as "10.5-20.0". The parent item is copied by reference, so
     * the copy and the source share the same parent object.
     */
    public FrequencyModel(FrequencyModel frequencyModel) {
        super(frequencyModel);
        setFirstChannelValue(frequencyModel.getFirstChannelValue());
        setSecondChannelValue(frequencyModel.getSecondChannelValue());
        setSecondChannelDuration(frequencyModel.getSecondChannelDuration());
        setFirstChannelDuration(frequencyModel.getFirstChannelDuration());
        setThirdChannelValue(frequencyModel.getThirdChannelValue());
        setThirdChannelDuration(frequencyModel.getThirdChannelDuration());
        setModulationValue(frequencyModel.getModulationValue());
        setSlideValue(frequencyModel.getSlideValue());
        setSlideSecondValue(frequencyModel.getSlideSecondValue());
        setSlideThirdValue(frequencyModel.getSlideThirdValue());
        setConvergenceValue(frequencyModel.getConvergenceValue());
        setPolarityValue(frequencyModel.getPolarityValue());
        setOutputTypeSecondChannelValue(frequencyModel.getOutputTypeSecondChannelValue());
        setOutputTypeThirdChannelValue(frequencyModel.getOutputTypeThirdChannelValue());
        setPauseValue(frequencyModel.getPauseValue());
        setParentItem(frequencyModel.getParentItem());
        setDisablePolarity(frequencyModel.isDisablePolarity());
        checkOutputType();
    }

    @SuppressWarnings("Duplicates")
    private void checkOutputType() {
        // The comparison is strictly greater than, so exactly 1000000 leaves the type unchanged,
        // while 2000000 with type 3 becomes 5 and 2000000 with type 1 stays 1.
        if (FrequencyModelService.getThirdChannelDoubleValue(this) > 1000000) {
            if (getOutputTypeThirdChannelValue() == 3 || getOutputTypeThirdChannelValue() == 4) {
                setOutputTypeThirdChannelValue(5);
            }
        }
    }

    /**
     * A null argument throws NullPointerException from contains. Non-numeric text such as "abc"
     * logs the parse error to standard error and stores "0.0".
     */
    @SuppressWarnings("Duplicates")
    public void setFirstChannelValue(String electrodesValue) {
        // A value holding "-" is a range "start-finish"; each end is parsed on its own and the
        // range is stored back rebuilt from the parsed doubles, so "10,5-20" becomes "10.5-20.0".
        // A leading or trailing minus sign would also take this branch, with an empty part that
        // falls back to 0.
        if (electrodesValue.contains("-")) {
            // The -1 limit keeps trailing empty parts, so "5-" yields ["5", ""] and index 1
            // exists. Any parts after the second are ignored, so "1-2-3" is stored as "1.0-2.0".
            String[] valueArray = electrodesValue.split("-", -1);
            double startValue = 0;
            double finishValue = 0;
            try {
                startValue = Double.parseDouble(valueArray[0].replace(",", "."));
            } catch (NumberFormatException numberFormatException) {
                System.err.println(numberFormatException.getMessage());
            }
            try {
                finishValue = Double.parseDouble(valueArray[1].replace(",", "."));
            } catch (NumberFormatException numberFormatException) {
                System.err.println(numberFormatException.getMessage());
            }
            // Concatenation uses Double's string form, so large ends appear in exponent notation,
            // for example 10000000 becomes "1.0E7".
            firstChannelValueProperty.set(startValue + "-" + finishValue);
        } else {
            double doubleValue = 0;
            try {
                doubleValue = Double.parseDouble(electrodesValue.replace(",", "."));
            } catch (NumberFormatException numberFormatException) {
                System.err.println(numberFormatException.getMessage());
            }
            // A whole number gains a decimal, for example "3" is stored as "3.0".
            firstChannelValueProperty.set(String.valueOf(doubleValue));
        }
    }

    /**
     * Applies the same normalization and fallbacks as setFirstChannelValue, but to the second
     * channel.
     */
    @SuppressWarnings("Duplicates")
    public void setSecondChannelValue(String inductorValue) {
        if (inductorValue.contains("-")) {
            // The -1 limit keeps an empty trailing part, so index 1 is always present after a "-"
            // is found.
            String[] valueArray = inductorValue.split("-", -1);
            double startValue = 0;
            double finishValue = 0;
            try {
                startValue = Double.parseDouble(valueArray[0].replace(",", "."));
            } catch (NumberFormatException numberFormatException) {
                System.err.println(numberFormatException.getMessage());
            }
            try {
                finishValue = Double.parseDouble(valueArray[1].replace(",", "."));
            } catch (NumberFormatException numberFormatException) {
                System.err.println(numberFormatException.getMessage());
            }
            secondChannelValueProperty.set(startValue + "-" + finishValue);
        } else {
            double doubleValue = 0;
            try {
                doubleValue = Double.parseDouble(inductorValue.replace(",", "."));
            } catch (NumberFormatException numberFormatException) {
                System.err.println(numberFormatException.getMessage());
            }
            secondChannelValueProperty.set(String.valueOf(doubleValue));
        }
    }

    /**
     * The value stored here is what checkOutputType and getThirdChannelSlideValue read.
     */
    @SuppressWarnings("Duplicates")
    public void setThirdChannelValue(String thirdChannelValue) {
        if (thirdChannelValue.contains("-")) {
            String[] valueArray = thirdChannelValue.split("-", -1);
            double startValue = 0;
            double finishValue = 0;
            try {
                startValue = Double.parseDouble(valueArray[0].replace(",", "."));
            } catch (NumberFormatException numberFormatException) {
                System.err.println(numberFormatException.getMessage());
            }
            try {
                finishValue = Double.parseDouble(valueArray[1].replace(",", "."));
            } catch (NumberFormatException numberFormatException) {
                System.err.println(numberFormatException.getMessage());
            }
            thirdChannelValueProperty.set(startValue + "-" + finishValue);
        } else {
            double doubleValue = 0;
            try {
                doubleValue = Double.parseDouble(thirdChannelValue.replace(",", "."));
            } catch (NumberFormatException numberFormatException) {
                System.err.println(numberFormatException.getMessage());
            }
            thirdChannelValueProperty.set(String.valueOf(doubleValue));
        }
    }

    @SuppressWarnings("Duplicates")
    @JsonIgnore
    public double getThirdChannelSlideValue() {
        // A single value or a zero duration skips the calculation and returns 0.
        if (getThirdChannelValue().contains("-") && getThirdChannelDuration() > 0) {
            // This split has no limit, so it relies on the setter having stored both ends of the
            // range.
            String[] frequencyRange = getThirdChannelValue().split("-");
            double startFreqValue = 0;
            double finishFreqValue = 0;
            try {
                // Parsing goes through float, so each end loses precision before it is widened
                // back to double. If the start fails to parse, the finish is not attempted and
                // stays 0.
                startFreqValue = Float.parseFloat(frequencyRange[0]);
                finishFreqValue = Float.parseFloat(frequencyRange[1]);
            } catch (NumberFormatException ex) {
                // A failure is logged to standard output together with the parent id, and the
                // calculation continues with whatever ends were parsed.
                System.out.println("NumberFormatEx:" + ex.getMessage());
                System.out.println("Program id - " + getParentId());
            }
            // Start, finish and duration are handed to StaticHelpers.getStepValueForRange, and its
            // result is returned.
            return StaticHelpers.getStepValueForRange(startFreqValue, finishFreqValue, getThirdChannelDuration());
        }
        return 0;
    }

    public Integer getPolarityValue() {
        return polarityValueProperty.get();
    }

    public void setPolarityValue(Integer polarityValue) {
        this.polarityValueProperty.set(polarityValue);
    }

    /**
     * Despite its name, this returns the Integer value, not the property object.
     */
    public Integer getOutputTypeValueProperty() {
        return outputTypeValueProperty.get();
    }

    public void setOutputTypeValueProperty(Integer outputTypeValueProperty) {
        this.outputTypeValueProperty.set(outputTypeValueProperty);
    }

    public Integer getSlideSecondValue() {
        return slideSecondValueProperty.get();
    }

    public ObjectProperty<Integer> slideSecondValueProperty() {
        return slideSecondValueProperty;
    }

    public void setSlideSecondValue(Integer slideSecondValueProperty) {
        this.slideSecondValueProperty.set(slideSecondValueProperty);
    }

    public String getSecondChannelValue() {
        return secondChannelValueProperty.get();
    }

    public SimpleStringProperty secondChannelValueProperty() {
        return secondChannelValueProperty;
    }

    public String getFirstChannelValue() {
        return firstChannelValueProperty.get();
    }

    public SimpleStringProperty firstChannelValueProperty() {
        return firstChannelValueProperty;
    }

    public String getThirdChannelValue() {
        return thirdChannelValueProperty.get();
    }

    public SimpleStringProperty thirdChannelValueProperty() {
        return thirdChannelValueProperty;
    }

    public int getThirdChannelDuration() {
        return thirdChannelDurationProperty.get();
    }

    public SimpleIntegerProperty thirdChannelDurationProperty() {
        return thirdChannelDurationProperty;
    }

    public void setThirdChannelDuration(int thirdChannelDurationProperty) {
        this.thirdChannelDurationProperty.set(thirdChannelDurationProperty);
    }

    public int getSecondChannelDuration() {
        return secondChannelDurationProperty.get();
    }

    /**
     * The Integer argument is unboxed, so passing null throws NullPointerException;
     * setFirstChannelDuration behaves the same way.
     */
    public void setSecondChannelDuration(Integer inductorDuration) {
        this.secondChannelDurationProperty.set(inductorDuration);
    }

    public int getFirstChannelDuration() {
        return firstChannelDurationProperty.getValue();
    }

    @JsonIgnore
    public int getMainDuration() {
        // With durations 30, 30, 30 and a pause of 5, the result is 35.
        if (getFirstChannelDuration() == getSecondChannelDuration() && getFirstChannelDuration() == getThirdChannelDuration())
            return (getFirstChannelDuration() + getPauseValue());
        // With unequal durations, the longest channel sets the result: durations 10, 20 and 15
        // with a pause of 5 give 25.
        int maxDuration = Math.max(getFirstChannelDuration(), getSecondChannelDuration());
        return (Math.max(maxDuration, getThirdChannelDuration()) + getPauseValue());
    }

    public int getPauseValue() {
        return pauseValue;
    }

    public void setPauseValue(int pauseValue) {
        this.pauseValue = pauseValue;
    }

    public int getOutputTypeThirdChannelValue() {
        return outputTypeThirdChannelValueProperty.get();
    }

    public void setOutputTypeThirdChannelValue(int outputType) {
        this.outputTypeThirdChannelValueProperty.set(outputType);
    }

    public int getOutputTypeSecondChannelValue() {
        return outputTypeSecondChannelValueProperty.get();
    }

    public void setOutputTypeSecondChannelValue(int outputType) {
        this.outputTypeSecondChannelValueProperty.set(outputType);
    }

    public SimpleIntegerProperty firstChannelDurationProperty() {
        return firstChannelDurationProperty;
    }

    public void setFirstChannelDuration(Integer electrodesDuration) {
        this.firstChannelDurationProperty.set(electrodesDuration);
    }

    public boolean getModulationValue() {
        return modulationValueProperty.get();
    }

    public SimpleBooleanProperty modulationProperty() {
        return modulationValueProperty;
    }

    public void setModulationValue(boolean modulation) {
        this.modulationValueProperty.set(modulation);
    }

    public ObjectProperty<Integer> slideValueProperty() {
        return slideValueProperty;
    }

    public void setSlideValue(Integer slideValue) {
        this.slideValueProperty.set(slideValue);
    }

    public Integer getSlideValue() {
        return this.slideValueProperty.get();
    }

    public Integer getConvergenceValue() {
        return convergenceValueProperty.get();
    }

    public ObjectProperty<Integer> convergenceValueProperty() {
        return convergenceValueProperty;
    }

    public void setConvergenceValue(Integer convergenceValueProperty) {
        this.convergenceValueProperty.set(convergenceValueProperty);
    }

    public boolean isDisablePolarity() {
        return isDisablePolarity;
    }

    public void setDisablePolarity(boolean disablePolarity) {
        isDisablePolarity = disablePolarity;
    }

    public Integer getSlideThirdValue() {
        return slideThirdValueProperty.get();
    }

    public ObjectProperty<Integer> slideThirdValueProperty() {
        return slideThirdValueProperty;
    }

    public void setSlideThirdValue(Integer slideThirdValueProperty) {
        this.slideThirdValueProperty.set(slideThirdValueProperty);
    }

    @Override
    public Frequency getDataItem(boolean withChildren) {
        Frequency frequency = getDataItemForSave(withChildren);
        frequency.setId(getId());
        frequency.setParentId(getParentId());
        return frequency;
    }

    @Override
    public Frequency getDataItemForSave(boolean withChildren) {
        Frequency frequency = new Frequency();
        // A null parent leaves the entity's parent unset, while the parent id is copied either way
        // on the next line.
        if (getParentItem() != null)
            frequency.setParent(getParentItem().getDataItemForSave(false));
        frequency.setParentId(getParentId());
        frequency.setFirstChannelValue(getFirstChannelValue());
        frequency.setFirstChannelDuration(getFirstChannelDuration());
        frequency.setSecondChannelValue(getSecondChannelValue());
        frequency.setSecondChannelDuration(getSecondChannelDuration());
        frequency.setThirdChannelValue(getThirdChannelValue());
        frequency.setThirdChannelDuration(getThirdChannelDuration());
        frequency.setModulation(getModulationValue());
        frequency.setSlideValue(getSlideValue());
        frequency.setSlideSecondValue(getSlideSecondValue());
        frequency.setSlideThirdValue(getSlideThirdValue());
        frequency.setConvergenceValue(getConvergenceValue());
        frequency.setPauseValue(getPauseValue());
        frequency.setPolarity(getPolarityValue());
        frequency.setOutputTypeSecondChannel(getOutputTypeSecondChannelValue());
        frequency.setOutputTypeThirdChannel(getOutputTypeThirdChannelValue());
        frequency.setOrderNumber(getOrderNumber());
        return frequency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FrequencyModel that = (FrequencyModel) o;
        return secondChannelValueProperty.get().equals(that.secondChannelValueProperty.get()) &&
                firstChannelValueProperty.get().equals(that.firstChannelValueProperty.get()) &&
                thirdChannelValueProperty.get().equals(that.thirdChannelValueProperty.get()) &&
                secondChannelDurationProperty.get() == that.secondChannelDurationProperty.get() &&
                firstChannelDurationProperty.get() == that.firstChannelDurationProperty.get() &&
                thirdChannelDurationProperty.get() == that.thirdChannelDurationProperty.get() &&
                polarityValueProperty.get().equals(that.polarityValueProperty.get()) &&
                outputTypeThirdChannelValueProperty.get().equals(that.outputTypeThirdChannelValueProperty.get()) &&
                outputTypeSecondChannelValueProperty.get().equals(that.outputTypeSecondChannelValueProperty.get()) &&
                getId() == that.getId();
    }

    @Override
    public int hashCode() {

        // Hashes a subset of the fields that equals compares, leaving out the third channel and
        // the id, so equal models always get equal hash codes.
        return Objects.hash(secondChannelValueProperty.get(), firstChannelValueProperty.get(), secondChannelDurationProperty.get(), firstChannelDurationProperty.get(),
                polarityValueProperty.get(), outputTypeThirdChannelValueProperty.get(), outputTypeSecondChannelValueProperty.get());
    }

    /**
     * Ignores the array it is given; a frequency keeps no names.
     */
    @Override
    public void setNamesArray(String[] nameArray) {

    }

    /**
     * This method and the three string methods below return null, so callers must handle a missing
     * string.
     */
    @Override
    public String getChildrenCountString() {
        return null;
    }

    @Override
    public String getDurationString() {
        return null;
    }

    @Override
    public String getInformationString() {
        return null;
    }

    @Override
    public String getFullInformationString() {
        return null;
    }

    /**
     * Returns null, so no tooltip graphic is provided.
     */
    @Override
    public VBox getInformationToolTipGraphic() {
        return null;
    }

    /**
     * Returns an empty, unmodifiable observable list that is also left out of JSON output.
     */
    @JsonIgnore
    @Override
    public ObservableList<BaseItem<?>> getChildList() {
        return FXCollections.emptyObservableList();
    }

    /**
     * Does nothing, as does addChild below, since a frequency holds no children.
     */
    @Override
    public void removeChild(BaseItem<?> child) {
    }

    @Override
    public void addChild(BaseItem<?> child) {
    }
}
