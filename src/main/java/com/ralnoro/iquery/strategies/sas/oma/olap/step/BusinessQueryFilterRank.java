package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.util.Logger;

/**
 * A rank of the tuples of an axis, for the original step manager.
 */
public class BusinessQueryFilterRank extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.BusinessQueryFilterRank {

    /**
     * Protected, so only subclasses and classes of this package make one; the MDX itself comes
     * from the olapv2 class.
     */
    protected BusinessQueryFilterRank() {
    }

    /**
     * The step's MDX; null, with the error logged, when it can't be generated: the original
     * step manager then keeps the expression it has.
     */
    public static String getMDXExpression(String currentExpression, BusinessQueryRankFilter step) {
        try {
            // With no ranked-measure map, a bottom rank keeps tuples whose value is empty; with no
            // OLAPValues, qualifiers go in as their text or measure unique names.
            return getMDXExpression(currentExpression, step, null, null);
        }
        catch (GenerationException e) {
            Logger.error(e.getLocalizedMessage(), BusinessQueryFilterRank.class);
            return null;
        }
    }
}
