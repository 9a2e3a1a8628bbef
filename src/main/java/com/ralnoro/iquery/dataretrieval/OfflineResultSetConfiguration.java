package com.ralnoro.iquery.dataretrieval;

/**
 * Whether tabular results are read into memory (offline) and how many rows a table model
 * reads ahead from them.
 */
public class OfflineResultSetConfiguration {

    /**
     * Off by default, so results are not read into memory unless the setter turns it on.
     */
    private boolean _offlineResultSetsEnabled;

    /**
     * Rows read ahead per block; 100 by default, and the setter stores any int without checking
     * it.
     */
    private int _memoryBlockSize = 100;

    public OfflineResultSetConfiguration() {
    }

    /**
     * Copies both fields, so later changes to either object leave the other unchanged.
     */
    public OfflineResultSetConfiguration(OfflineResultSetConfiguration other) {
        _offlineResultSetsEnabled = other._offlineResultSetsEnabled;
        _memoryBlockSize = other._memoryBlockSize;
    }

    public boolean isOfflineResultSetsEnabled() {
        return _offlineResultSetsEnabled;
    }

    public void setOfflineResultSetsEnabled(boolean enabled) {
        _offlineResultSetsEnabled = enabled;
    }

    public int getMemoryBlockSize() {
        return _memoryBlockSize;
    }

    public void setMemoryBlockSize(int memoryBlockSize) {
        _memoryBlockSize = memoryBlockSize;
    }
}
