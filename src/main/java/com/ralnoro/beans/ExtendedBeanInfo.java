package com.ralnoro.beans;

import java.beans.SimpleBeanInfo;

/**
 * Bean information for a designer: the default input and output properties and, per property,
 * pairs of metadata names and values (such as its editor class).
 */
public class ExtendedBeanInfo extends SimpleBeanInfo {

    /**
     * Names of the properties a designer treats as the bean's default input and output.
     */
    public String defaultInputPropertyName;

    public String defaultOutputPropertyName;

    /** For each property, {name, value} pairs; the first pair is {"Name", property name}. */
    public String[][][] propertyMetadata;
}
