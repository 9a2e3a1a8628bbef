/*
 * Checks that an exception-highlighting rule for an OLAP measure writes an expression text from
 * which ExpressionUtil reads back the same measure, condition, values and levels, so the writer
 * and the readers are tested against each other.
 */
package com.ralnoro.dataselectors.exceptionhighlighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ExpressionUtilTest {

    @Test
    public void ruleConditionBuiltWrittenAndReadBack() throws Exception {
        ExceptionHighlightingOLAPRule rule = new ExceptionHighlightingOLAPRule();
        rule.setMeasure("Sales");
        rule.setCondition(">");
        rule.setValue("100");
        rule.setValueUserDefined(true);
        rule.setSelectedLevels(new String[] { "[Time].[Time].[Year]" });
        String text = rule.getExpression();
        // The measure is written with a leading $ and the selected levels in braces right after
        // it, then the condition and the value.
        assertEquals("$Sales{[Time].[Time].[Year]} > 100", text);
        assertFalse(ExpressionUtil.isBetweenCondition(text));
        assertEquals("$Sales", ExpressionUtil.getMeasure(text));
        assertEquals(">", ExpressionUtil.getCondition(text));
        assertEquals("100", ExpressionUtil.getValue(text));
        assertEquals(Arrays.asList(rule.getSelectedLevels()), ExpressionUtil.getLevels(text));

        // The condition ==missing is written as a comparison with == against a dot, so it reads
        // back as == with the value "."
        rule.setCondition("==missing");
        text = rule.getExpression();
        assertEquals("==", ExpressionUtil.getCondition(text));
        assertEquals(".", ExpressionUtil.getValue(text));
    }

    @Test
    public void betweenOverEveryLevelCombinationReadBack() throws Exception {
        ExceptionHighlightingOLAPRule rule = new ExceptionHighlightingOLAPRule();
        rule.setMeasure("Sales");
        rule.setCondition("between");
        rule.setMinValue("10.5");
        rule.setMinValueUserDefined(true);
        // The maximum is not marked as user defined, so it is taken as a measure and reads back as
        // $Target, while the user-defined minimum 10.5 stays plain text.
        rule.setMaxValue("Target");
        String[] levels = { "[Time].[Time].[Year]", "[Time].[Time].[Month]", "[Geo].[Geo].[Country]" };
        rule.setSelectedLevels(levels);
        String text = rule.getExpression();
        // one bracketed test for each combination: Year or Month, with Country
        assertEquals(2, text.split("\\|\\|").length);
        assertTrue(ExpressionUtil.isBetweenCondition(text));
        assertEquals("$Sales", ExpressionUtil.getMeasure(text));
        assertEquals("10.5", ExpressionUtil.getMinValue(text));
        assertEquals("$Target", ExpressionUtil.getMaxValue(text));
        // Compared as sets, since Country shows in both combinations and the order the levels come
        // back in is not asserted.
        assertEquals(new HashSet(Arrays.asList(levels)), new HashSet(ExpressionUtil.getLevels(text)));
    }
}
