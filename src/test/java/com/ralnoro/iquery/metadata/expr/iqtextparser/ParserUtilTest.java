/*
 * Exercises the text expression parser directly and through the expression utility. Text is parsed
 * into node trees or model expressions, written back with getText or toString, and the written
 * text is compared with the input. The tests check that written text reparses to the same string
 * and that aggregate calls are lifted out under numbered names. They also check that bad syntax
 * and unknown item names are refused with the exception class and character position the code
 * reports. Each test that needs a model builds its own shop map from a new session; only the
 * utility instance is shared.
 */
package com.ralnoro.iquery.metadata.expr.iqtextparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ParseExpressionException;
import com.ralnoro.iquery.metadata.expr.ResourceIdentificationException;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ParserUtilTest {

    /**
     * Obtained once through getInstance and used by every test; the map each call works on is
     * passed in on the call, not held by this class.
     */
    private static final StringExpressionUtil UTIL = StringExpressionUtil.getInstance();

    @Test
    public void calculatedItemParsedInTheModelAndWrittenBack() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        String text = "<<Amount>> * 2 + <<Order Id>>";
        // Parsed against business items only; getText must give back the input exactly, double
        // angle brackets included, while the readable form drops the brackets.
        ExpressionInterface calc = UTIL.newExpression(map, text, 2, ResourceScope.BUSINESS_SCOPE);
        // The expression is read back below through a lookup by label rather than from calc, so
        // the check covers its being stored on an item added to the map, not just the parse.
        RootDataItem item = map.newDataItem();
        item.setLabel("Double amount");
        item.setExpression(calc);
        map.addBusinessItem(item);
        assertEquals(text, UTIL.getText(ShopMaps.item(map, "Double amount").getExpression()));
        assertEquals("Amount * 2 + Order Id", UTIL.getReadableText(calc));

        // a column, inserted by its text, names the physical resource
        String upper = "UPCASE(" + UTIL.getText(ShopMaps.item(map, "Name").getExpression()) + ")";
        // The wider scope lets the parser resolve the text getText wrote for the Name item's own
        // expression; its readable form NAME shows that the text names the physical column.
        ExpressionInterface physical = UTIL.newExpression(map, upper, 3, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
        assertEquals(upper, UTIL.getText(physical));
        assertEquals("UPCASE(NAME)", UTIL.getReadableText(physical));

        // a call of the compute server's function becomes a function call on the data item
        ParsedNode node = ParserUtil.parseCalculation("SUM(<<Amount>>)", false, true, false, false);
        // The argument must be the very item instance held by the map, so assertSame is used
        // rather than assertEquals.
        FunctionCall sum = (FunctionCall) ParserUtil.newExpressionInterface(node, map, ResourceScope.BUSINESS_SCOPE);
        assertSame(ShopMaps.item(map, "Amount"), sum.getArguments().get(0));
        assertEquals("SUM(<<Amount>>)", UTIL.getText(sum));
    }

    @Test
    public void aggregateCallsArePulledOutUnderNewNames() {
        // Filled by refactorAggParents with the call nodes it lifts out of the tree.
        List aggregates = new ArrayList();
        // Each aggregate call is replaced by a name built from the pattern, with the placeholder
        // filled by a counter starting at the given 2: SUM becomes X_AGGR_2 and COUNT(DISTINCT
        // ...) becomes X_AGGR_3, while ABS is left in place.
        ParsedNode tree = ParserUtil.refactorAggParents(ParserUtil.parsePredicate(
                "SUM(<<Amount>>) / COUNT(DISTINCT <<Name>>) + ABS(<<Amount>>)", false, true, false, false),
                "X_AGGR_{0}", 2, aggregates);
        assertEquals("X_AGGR_2 / X_AGGR_3 + ABS(<<Amount>>)", tree.toString());
        assertEquals(2, aggregates.size());
        // Lifted nodes are listed in the order they are met, left to right; each carries its new
        // name as its first keyword and still prints as the call it replaced.
        ParsedNode count = (ParsedNode) aggregates.get(1);
        assertEquals("X_AGGR_3", count.getKeywords()[0]);
        assertEquals("COUNT(DISTINCT <<Name>>)", count.toString());
    }

    @Test
    public void conditionsWrittenAsTextTheParserReads() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        // The four conditions are built as model objects, not text, so the text the utility writes
        // for each is the input the parser must read back unchanged.
        SimpleConditionalExpression_In in = new SimpleConditionalExpression_In();
        in.setWhatToCompare(ShopMaps.item(map, "Country"));
        // The apostrophe in it's makes the written list quote a quote, and the parser must read
        // that form back.
        in.setComparisonList(Arrays.asList(new ConstantExpression("US", 3), new ConstantExpression("it's", 3)));
        in.setIsNegated(true);
        SimpleConditionalExpression_Between between = new SimpleConditionalExpression_Between();
        between.setWhatToCompare(ShopMaps.item(map, "Amount"));
        between.setLeftExpression(new ConstantExpression("1", 2));
        between.setRightExpression(new ConstantExpression("1000", 2));
        SimpleConditionalExpression_TestForNull isNull = new SimpleConditionalExpression_TestForNull();
        isNull.setWhatToCompare(ShopMaps.item(map, "Name"));
        SimpleConditionalExpression_Like like = new SimpleConditionalExpression_Like();
        like.setWhatToCompare(ShopMaps.item(map, "Name"));
        like.setPatternExpression(new ConstantExpression("A%", 3));
        ExpressionInterface[] conditions = { in, between, isNull, like };
        for (int i = 0; i < conditions.length; i++) {
            String text = UTIL.getText(conditions[i]);
            assertEquals(text, ParserUtil.parsePredicate(text, false, true, false, false).toString());
        }
    }

    @Test
    public void predicatesParsedAndWritten() {
        String[] predicates = { "<<Amount>> >= 100", "<<Country>> NOT IN ('US', 'FR')",
                "<<Amount>> BETWEEN 1 AND 5", "UPCASE(<<Name>>) LIKE 'A%'", "<<Name>> IS NOT NULL",
                "<<Amount>> > 1 AND NOT (<<Country>> = 'US' OR <<Name>> IS NULL)" };
        // -1 marks a predicate whose root type is not checked; in the last one AND is the root
        // because NOT applies only to the parenthesised group.
        int[] types = { -1, NodeFactoryImpl.NOT_IN, NodeFactoryImpl.BETWEEN, NodeFactoryImpl.LIKE,
                NodeFactoryImpl.IS_NOT, NodeFactoryImpl.AND };
        for (int i = 0; i < predicates.length; i++) {
            ParsedNode node = ParserUtil.parsePredicate(predicates[i], false, true, false, false);
            assertEquals(predicates[i], node.toString());
            if (types[i] != -1) {
                assertEquals(predicates[i], types[i], node.getType());
            }
        }
    }

    @Test
    public void syntaxErrorsTellWhere() throws Exception {
        // The parse fails at 5, where AND is expected; the message counts characters from 1, hence
        // indexOf plus one.
        String text = "<<Amount>> BETWEEN 1 5";
        try {
            ParserUtil.parsePredicate(text, false, true, false, false);
            fail();
        } catch (ParseError e) {
            assertTrue(e.getMessage(), e.getMessage().contains("(character " + (text.indexOf('5') + 1) + ")"));
        }
        try {
            // An unclosed item name fails in the tokenizer, not the parser; position 5 counted
            // from 1 is where the << starts.
            ParserUtil.parseCalculation("2 * <<Amount", false, true, false, false);
            fail();
        } catch (TokenError e) {
            assertTrue(e.getMessage(), e.getMessage().contains("(character 5)"));
        }
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        try {
            // Through the utility, the parser's ParseError arrives wrapped as the cause of a
            // ParseExpressionException.
            UTIL.newExpression(map, "<<Amount>> *", 2, ResourceScope.BUSINESS_SCOPE);
            fail();
        } catch (ParseExpressionException e) {
            assertTrue(e.getCause() instanceof ParseError);
        }
        try {
            // The syntax is valid but Price is no item of the shop map, so the failure is in
            // resolving the name, and the message names it.
            UTIL.newExpression(map, "<<Amount>> * <<Price>>", 2, ResourceScope.BUSINESS_SCOPE);
            fail();
        } catch (ResourceIdentificationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Price"));
        }
    }
}
