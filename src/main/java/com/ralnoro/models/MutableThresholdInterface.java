package com.ralnoro.models;

/**
 * A value source whose threshold (the most values it returns; -1 for all) can be changed.
 */
public interface MutableThresholdInterface {

    int getThreshold();

    void setThreshold(int threshold);
}
