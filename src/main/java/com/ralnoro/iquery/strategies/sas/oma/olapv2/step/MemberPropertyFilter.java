/*
 * Appends one condition to a FILTER expression that the caller has already opened, testing a
 * member property of the data item's current member. The unique name of the item's hierarchy or
 * dimension goes before every CurrentMember reference. When level names are given, a test on the
 * level names is joined by AND in front of the property test, so only members on those levels are
 * compared. The comparison value and the operator both come from DataBasedFilter.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;

import java.util.List;

/**
 * A filter on a member property, appended to the FILTER({set}, opening:
 * [hierarchy].CurrentMember.Properties('name') op value, the value quoted unless the
 * property is numeric; only members of the levels that have the property pass.
 */
public class MemberPropertyFilter {

    protected MemberPropertyFilter() {
    }

    public static String getMDXExpression(DataSelection dataSelection, String filterExpression,
            DataItemMemberPropertiesFilter step, Class propertyDataType, DataItem dataItem, List levelNames)
            throws GenerationException {
        String propertyName = step.getMemberPropertyName();
        String value = DataBasedFilter.buildValue(dataSelection, step.getRightExpression());
        // The property is numeric when its class is Number or a subclass of it. A null type gives
        // a string comparison, so the value is quoted.
        boolean numeric = propertyDataType != null && Number.class.isAssignableFrom(propertyDataType);
        // the current member of the item's hierarchy (or dimension) is the member tested
        ExpressionInterface expression = dataItem.getExpression();
        // Stays empty when the item's expression is neither a hierarchy nor a dimension, which
        // leaves CurrentMember unqualified.
        String hierarchy = "";
        try {
            if (expression instanceof Hierarchy) {
                hierarchy = ((Hierarchy) expression).getUniqueName() + ".";
            }
            else if (expression instanceof Dimension) {
                hierarchy = ((Dimension) expression).getUniqueName() + ".";
            }
        }
        catch (MetadataException e) {
            throw new GenerationException(e, e.getLocalizedMessage());
        }
        StringBuffer condition = new StringBuffer();
        if (levelNames != null && !levelNames.isEmpty()) {
            condition.append("(");
            for (int i = 0; i < levelNames.size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                // For example, levels Year and Month on hierarchy [Time] give
                // "([Time].CurrentMember.Level.Name = 'Year' OR [Time].CurrentMember.Level.Name =
                // 'Month') AND ".
                condition.append(hierarchy).append("CurrentMember.Level.Name = '").append(levelNames.get(i)).append("'");
            }
            condition.append(") AND ");
        }
        // A numeric property is wrapped in VAL() and compared with the bare value. Otherwise the
        // value is passed through repairQuotes and put in single quotes, as in
        // [Time].CurrentMember.Properties('Code') op 'A1'.
        condition.append(numeric ? "VAL(" : "").append(hierarchy).append("CurrentMember.Properties('")
                 .append(propertyName).append("')").append(numeric ? ")" : "").append(" ")
                 .append(DataBasedFilter.buildOperator(step.getOperator())).append(" ")
                 .append(numeric ? value : "'" + MDXGenerationUtil.repairQuotes(value) + "'");
        // Nothing is added after the condition, so closing the FILTER is left to the caller.
        return filterExpression + condition;
    }
}
