package com.ralnoro.iquery.metadata.business;

import java.util.List;

/**
 * A data selection that combines the rows of several data selections by a set operation.
 */
public interface SetOperationDataSelection extends DataSelection {

    /**
     * The data selections whose rows the set operation combines.
     */
    List getDataSelections();

    SetOperationType getSetOperation();

    void setDataSelections(List dataSelections);

    void setSetOperation(SetOperationType operation);
}
