package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;

import java.util.List;

/**
 * A rank of the members of a data item: TOPCOUNT, TOPPERCENT or TOPSUM (BOTTOM...
 * for a bottom rank) of the set by the tuple of the rank qualifiers.
 */
public class RankFilter {

    protected RankFilter() {
    }

    public static String getMDXExpression(String rankExpression, DataItemRankFilter step, OLAPValues olapValues)
            throws GenerationException {
        return buildRank(rankExpression, step.getRankOrder(), step.getRankType(), step.getValue(),
                step.getRankQualifiers(), olapValues);
    }

    /** FUNCTION({set}, value[, tuple]); the set is returned unchanged for an unknown rank type. */
    static String buildRank(String set, int rankOrder, int rankType, int value, List qualifiers,
            OLAPValues olapValues) throws GenerationException {
        String function;
        if (rankType == DataItemRankFilter.COUNT) {
            function = "COUNT";
        }
        else if (rankType == DataItemRankFilter.PERCENT) {
            function = "PERCENT";
        }
        else if (rankType == DataItemRankFilter.SUM) {
            function = "SUM";
        }
        else {
            return set;
        }
        StringBuffer mdx = new StringBuffer(rankOrder == DataItemRankFilter.BOTTOM ? "BOTTOM" : "TOP")
                .append(function).append("({").append(set).append("}, ").append(value);
        if (qualifiers != null && !qualifiers.isEmpty()) {
            mdx.append(", ").append(DataBasedFilter.buildTuple(qualifiers, olapValues));
        }
        return mdx.append(")").toString();
    }
}
