package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.util.Logger;

/**
 * A rank of the members of a data item, for the original step manager.
 */
public class RankFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.RankFilter {

    protected RankFilter() {
    }

    /**
     * The step's MDX; null, with the error logged, when it can't be generated: the original
     * step manager then keeps the expression it has.
     */
    public static String getMDXExpression(String rankExpression, DataItemRankFilter step) {
        try {
            // The three-argument call reaches the inherited version with no OLAPValues. A
            // two-argument call would resolve back to this method.
            return getMDXExpression(rankExpression, step, null);
        }
        catch (GenerationException e) {
            Logger.error(e.getLocalizedMessage(), RankFilter.class);
            return null;
        }
    }
}
