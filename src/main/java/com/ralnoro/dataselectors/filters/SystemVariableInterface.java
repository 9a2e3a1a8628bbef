package com.ralnoro.dataselectors.filters;

/**
 * A system variable offered as a filter value: its label, description, example value and
 * the native object (expression) it stands for.
 */
public interface SystemVariableInterface {

    /**
     * The type code of the variable, as given to the constructor.
     */
    int getType();

    String getLabel();

    String getDescription();

    Object getData();

    String getExample();

    void setExample(String example);
}
