package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;

import java.util.Arrays;
import java.util.List;

/**
 * A rank of the members of a data item: TOPCOUNT, TOPPERCENT or TOPSUM (BOTTOM...
 * for a bottom rank) of the set by the tuple of the rank qualifiers, or of the rank names.
 */
public class RankFilter {

    protected RankFilter() {
    }

    public static String getMDXExpression(String rankExpression, DataItemRankFilter step, OLAPValues olapValues)
            throws GenerationException {
        // Any other rank type leaves the function null. buildRank then returns the set unchanged.
        String function = step.getRankType() == DataItemRankFilter.COUNT ? "COUNT"
                : step.getRankType() == DataItemRankFilter.PERCENT ? "PERCENT"
                : step.getRankType() == DataItemRankFilter.SUM ? "SUM" : null;
        // a rank joined by OR to the rank before it comes as ", set": it is written as ", RANK(set)"
        String prefix = "";
        String set = rankExpression;
        // Example: ", [A].MEMBERS" gives prefix ", " and set " [A].MEMBERS". Everything after the
        // first comma is kept.
        if (set.trim().startsWith(",")) {
            prefix = ", ";
            set = set.substring(set.indexOf(',') + 1);
        }
        List qualifiers = step.getRankQualifiers();
        // ranked by names (the unique names of measures), the step has no qualifiers
        if ((qualifiers == null || qualifiers.isEmpty()) && step.getbyRankNames() != null) {
            // This list has a fixed size and must not be added to.
            qualifiers = Arrays.asList(step.getbyRankNames());
        }
        return prefix + buildRank(set, step.getRankOrder() == DataItemRankFilter.BOTTOM, function,
                step.getValue(), qualifiers, olapValues);
    }

    /**
     * TOP or BOTTOM, then COUNT, PERCENT or SUM: FUNCTION({set}, value[, tuple]); the set is
     * returned unchanged for an unknown function.
     */
    static String buildRank(String set, boolean bottom, String function, int value, List qualifiers,
            OLAPValues olapValues) throws GenerationException {
        if (function == null) {
            return set;
        }
        // Example: a bottom PERCENT rank with value 10 gives "BOTTOMPERCENT({set}, 10" and then
        // the optional tuple.
        StringBuffer mdx = new StringBuffer(bottom ? "BOTTOM" : "TOP")
                .append(function).append("({").append(set).append("}, ").append(value);
        if (qualifiers != null && !qualifiers.isEmpty()) {
            // Without qualifiers the function ranks by the default measure, so no tuple is
            // written.
            mdx.append(", ").append(DataBasedFilter.buildTuple(qualifiers, olapValues));
        }
        return mdx.append(")").toString();
    }
}
