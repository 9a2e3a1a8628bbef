package com.ralnoro.iquery.metadata.business.step;

/**
 * A step that filters members. Its action type tells how the step's members combine with the
 * set that the previous steps produced.
 */
public interface StepFilterInterface extends StepInterface {

    /**
     * An int code; BaseFilter stores it and writes it as the "actionType" attribute.
     */
    int getActionType();

    void setActionType(int actionType);
}
