package com.ralnoro.iquery.metadata;

/**
 * An object that has a label and a description to show.
 */
public interface NamedObjectInterface {

    /**
     * The short text to show; getDescription gives the longer text.
     */
    String getLabel();

    String getDescription();
}
