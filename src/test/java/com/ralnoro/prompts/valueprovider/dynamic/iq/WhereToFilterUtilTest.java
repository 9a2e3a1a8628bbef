/*
 * Checks that WhereToFilterUtil turns a WhereClause of the simple SQL model into map filter
 * expressions. A column operand becomes the map item with that label, a string operand becomes a
 * constant, and a prompt value operand becomes a Prompt added to the map. An equality with a
 * prompt becomes an IN when the definition allows many values and a plain comparison when it
 * allows one.
 */
package com.ralnoro.prompts.valueprovider.dynamic.iq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.simplesqlmodel.PromptValueOperand;
import com.ralnoro.storage.simplesqlmodel.ColumnOperand;
import com.ralnoro.storage.simplesqlmodel.Expression;
import com.ralnoro.storage.simplesqlmodel.FormattedOperator;
import com.ralnoro.storage.simplesqlmodel.StringOperand;
import com.ralnoro.storage.simplesqlmodel.WhereClause;
import org.junit.Test;

public class WhereToFilterUtilTest {

    /**
     * (Country = multi-select prompt) AND (Name <> 'Bo Chen') becomes an AND of an IN on the
     * prompt and a comparison with the constant, as a filter of the map; a single-select prompt
     * gives a comparison.
     */
    @Test
    public void turnsWhereClauseIntoFilterExpression() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        TextDefinition countries = new TextDefinition("countries");
        // A maximum of -1 makes the prompt multi-select, which gives the IN checked below.
        countries.setMaximumValueCount(-1);
        Expression isCountry = new Expression(FormattedOperator.EQUAL_OPERATOR, new ColumnOperand("Country"),
                new PromptValueOperand(countries));
        WhereClause where = new WhereClause(new Expression(FormattedOperator.AND_OPERATOR, isCountry,
                new Expression(FormattedOperator.NOT_EQUAL_OPERATOR, new ColumnOperand("Name"), new StringOperand("Bo Chen"))));

        // The first element holds the whole AND; it is set on a FilterItem and read back to show
        // that it fits a filter.
        ExpressionInterface[] filters = WhereToFilterUtil.convertWhereToFilterItemExpressions(where, map);
        FilterItem filter = map.newFilterItem();
        filter.setExpression(filters[0]);
        MultipleConditionalExpression and = (MultipleConditionalExpression) filter.getExpression();
        assertEquals(ConditionalRelationType.AND, and.getRelationType());
        SimpleConditionalExpression_In in = (SimpleConditionalExpression_In) and.getExpression(0);
        // The column name Country resolves to the map item labelled Country, wrapped in a
        // DataItemFormattingExpression.
        assertEquals("Country", ((DataItemFormattingExpression) in.getWhatToCompare()).getDataItem().getLabel());
        // The IN list holds one Prompt with the same definition object, and that prompt is now
        // among the map's prompts.
        Prompt prompt = (Prompt) in.getComparisonList().get(0);
        assertSame(countries, prompt.getPromptDefinition());
        assertTrue(map.getObjects(true, Prompt.class).contains(prompt));
        SimpleConditionalExpression_Comparison notBo = (SimpleConditionalExpression_Comparison) and.getExpression(1);
        assertEquals(ComparisonOperator.COMPARE_NEQ, notBo.getComparisonOperator());
        // The string operand becomes a ConstantExpression holding the text.
        assertEquals("Bo Chen", ((ConstantExpression) notBo.getRightExpression()).getValue());

        // The same isCountry expression, now with a maximum of one, turns into an equality
        // comparison, so the count is read at conversion time.
        countries.setMaximumValueCount(1);
        SimpleConditionalExpression_Comparison single = (SimpleConditionalExpression_Comparison)
                WhereToFilterUtil.convertWhereToFilterItemExpression(new WhereClause(isCountry), map);
        assertEquals(ComparisonOperator.COMPARE_EQ, single.getComparisonOperator());
        // The right side is the Prompt itself, not a list.
        assertTrue(single.getRightExpression() instanceof Prompt);
    }
}
