/*
 * Adapts inherited MDX generation to the original step manager: its one static method calls the
 * inherited getMDXExpression with null as the fourth argument. The protected constructor allows
 * only subclasses to create instances.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;

/**
 * A data-based filter of the tuples of an axis, for the original step manager.
 */
public class BusinessQueryFilterDataBased extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.BusinessQueryFilterDataBased {

    protected BusinessQueryFilterDataBased() {
    }

    public static String getMDXExpression(DataSelection dataSelection, String currentExpression,
            BusinessQueryDataBasedFilter step) throws GenerationException {
        return getMDXExpression(dataSelection, currentExpression, step, null);
    }
}
