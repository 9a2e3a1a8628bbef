package com.ralnoro.dataselectors;

/**
 * A value shown with a label.
 */
public interface LabeledStringValueInterface {

    /** @return the shown text */
    public String getLabel();

    /** @return the value as text */
    public String getValue();
}
