package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;

/**
 * A rank of the tuples of an axis, for the original step manager.
 */
public class BusinessQueryFilterRank extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.BusinessQueryFilterRank {

    protected BusinessQueryFilterRank() {
    }

    public static String getMDXExpression(String currentExpression, BusinessQueryRankFilter step)
            throws GenerationException {
        return getMDXExpression(currentExpression, step, null, null);
    }
}
