package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;

/**
 * A rank of the members of a data item, for the original step manager.
 */
public class RankFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.RankFilter {

    protected RankFilter() {
    }

    public static String getMDXExpression(String rankExpression, DataItemRankFilter step) throws GenerationException {
        return getMDXExpression(rankExpression, step, null);
    }
}
