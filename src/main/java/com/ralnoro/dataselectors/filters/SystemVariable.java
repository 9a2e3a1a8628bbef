/*
 * A plain value holding a system variable's type, label, description and native data, all fixed at
 * construction, with only the example text changeable afterwards.
 */
package com.ralnoro.dataselectors.filters;

/**
 * A system variable offered as a filter value.
 */
public class SystemVariable implements SystemVariableInterface {

    private final int type;
    private final String label;
    private final String description;
    private final Object data;
    /**
     * The only mutable field; it stays null until setExample is called.
     */
    private String example;

    public SystemVariable(int type, String label, String description, Object data) {
        this.type = type;
        this.label = label;
        this.description = description;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public Object getData() {
        return data;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    /**
     * Shows the label as the text of the variable, so a null label gives a null string here.
     */
    public String toString() {
        return label;
    }
}
