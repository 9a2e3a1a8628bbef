package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.iquery.metadata.business.DataSelection;

/**
 * The calculated object factory of a data selection: as for any query, new calculated
 * items become data items of the selection's result.
 */
public class DataSelectionCalculatedObjectFactory extends BusinessQueryCalculatedObjectFactory {

    /**
     * The selection is passed to the query factory, which handles it like any other query.
     */
    public DataSelectionCalculatedObjectFactory(DataSelection dataSelection) {
        super(dataSelection);
    }
}
