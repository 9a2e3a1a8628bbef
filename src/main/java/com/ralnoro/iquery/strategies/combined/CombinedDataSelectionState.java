package com.ralnoro.iquery.strategies.combined;

/**
 * Whether the result saved with a combined query still answers it: it becomes
 * valid when a saved result is set and invalid when it is removed.
 */
public class CombinedDataSelectionState {

    private final DataSelectionWithEmbeddedInterface _owner;
    /**
     * Starts invalid, so getFastestStrategy gives null until a valid saved result has been set.
     */
    private boolean _embeddedValid = false;

    public CombinedDataSelectionState(DataSelectionWithEmbeddedInterface owner) {
        _owner = owner;
    }

    public boolean isEmbeddedValid() {
        return _embeddedValid;
    }

    public void transitionToEmbeddedValid() {
        _embeddedValid = true;
    }

    public void transitionToEmbeddedInvalid() {
        _embeddedValid = false;
    }
}
