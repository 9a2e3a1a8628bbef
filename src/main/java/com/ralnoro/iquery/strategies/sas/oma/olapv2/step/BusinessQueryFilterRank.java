package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;

import java.util.Map;

/**
 * A rank of the tuples of an axis by the tuple of its qualifiers. A bottom rank
 * leaves out the tuples whose ranked value is missing when the query asks so
 * (the measures named in measureBeingRankedMDXVar).
 */
public class BusinessQueryFilterRank {

    protected BusinessQueryFilterRank() {
    }

    public static String getMDXExpression(String currentExpression, BusinessQueryRankFilter step,
            OLAPValues olapValues, Map measureBeingRankedMDXVar) throws GenerationException {
        String set = currentExpression;
        // The empty-value filter applies only to bottom ranks with a non-empty ranked-measure map
        // and qualifiers. The original step manager passes a null map, so it never gets this
        // filter.
        if (BusinessQueryRankFilter.BOTTOM.equals(step.getRankOrder()) && measureBeingRankedMDXVar != null
                && !measureBeingRankedMDXVar.isEmpty() && step.getRankQualifiers() != null
                && !step.getRankQualifiers().isEmpty()) {
            // Leaves out tuples with no value for the qualifier tuple, so that empty cells don't
            // take the bottom places.
            set = "FILTER({" + currentExpression + "}, NOT ISEMPTY("
                    + DataBasedFilter.buildTuple(step.getRankQualifiers(), olapValues) + "))";
        }
        // A null rank type is passed on as null; any other is upper-cased.
        return RankFilter.buildRank(set, BusinessQueryRankFilter.BOTTOM.equals(step.getRankOrder()),
                step.getRankType() == null ? null : step.getRankType().toUpperCase(), step.getValue(),
                step.getRankQualifiers(), olapValues);
    }
}
