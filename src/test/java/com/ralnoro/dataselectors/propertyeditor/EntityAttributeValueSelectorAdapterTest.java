/*
 * Checks that the prompts of a query's filters are offered as editable properties, and that a
 * value committed through the editor is the one the query then runs with. Each test builds a Shop
 * map query filtered by a comparison of an item with a prompt, wraps it in the editor, asks for
 * its properties, sets a value and commits, then reads the query's entity, its generated code or
 * its rows. Empty and wrongly typed values are covered: a cleared text prompt makes the run fail,
 * and a numeric list holding text is refused at setValue.
 */
package com.ralnoro.dataselectors.propertyeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.PromptImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import org.junit.Test;

public class EntityAttributeValueSelectorAdapterTest {

    /** The prompt of a query's filter is a property; the value committed in the editor is the one the query runs with. */
    @Test
    public void committedPromptValueFiltersQuery() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        // The prompt's label matches the definition's name, the key under which the editor lists
        // the prompt and takes its value.
        TextDefinition country = new TextDefinition("country");
        Prompt prompt = map.newPrompt();
        prompt.setLabel("country");
        prompt.setPromptDefinition(country);
        map.addBusinessItem(prompt);
        SimpleConditionalExpression_Comparison isCountry = new SimpleConditionalExpression_Comparison();
        isCountry.setLeftExpression(ShopMaps.item(map, "Country"));
        isCountry.setRightExpression(prompt);
        isCountry.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        query.addResultItem(ShopMaps.item(map, "Name"), Role.COLUMN);
        FilterItem filter = query.newFilterItem();
        filter.setLabel("By country");
        filter.setExpression(isCountry);
        query.addBusinessItem(filter);
        query.setFilters(Collections.singletonList(filter));

        EntityAttributeValueSelectorAdapter editor = new EntityAttributeValueSelectorAdapter(query);
        // Properties map each prompt name to its label, both country here.
        assertEquals(Collections.singletonMap("country", "country"), editor.getProperties(Locale.US));
        // The supplemental properties name the filter that uses the prompt and the data item the
        // prompt is compared with.
        assertEquals("{Filter=By country, Data items=Country}", editor.getSupplementalProperties("country").toString());
        editor.setValue("country", "ES");
        editor.commitChanges();
        // The commit stores the value on the query's entity under the prompt name.
        assertEquals("ES", query.getEntity().getAttribute("country"));
        BusinessQueryToTableModelAdapter table = new BusinessQueryToTableModelAdapter(query);
        assertEquals(1, table.getRowCount());
        // Only one row has Country ES, so the filter reached the query that the table ran.
        assertEquals("Carla Diaz", table.getValueAt(0, 0));

        // A value cleared in the editor leaves the prompt without a value: the product says so.
        editor.setValue("country", null);
        editor.commitChanges();
        try {
            new BusinessQueryToTableModelAdapter(query).getRowCount();
            fail("a query whose prompt has no value ran");
        }
        catch (IllegalStateException e) {
            // The generation failure arrives wrapped twice: in another exception, which the
            // IllegalStateException thrown while the table runs the query wraps in turn.
            Throwable cause = e.getCause().getCause();
            assertTrue(String.valueOf(cause), cause instanceof GenerationException);
            assertEquals(IQDataServicesResourceBundle.getStringResource(
                    "SQLExpressionAbstract.generatePromptValues.NoValue.txt"), cause.getMessage());
        }
    }

    /** A numeric prompt takes the number that the editor hands back, and the code compares with a number. */
    @Test
    public void committedNumericPromptValueFiltersQuery() throws Exception {
        TextDefinition limit = new TextDefinition("limit");
        // The default 100 is overridden by the 205 committed below, as the generated code shows.
        limit.setDefaultValue("100");
        DataSelection query = queryOfAmountsAtMost(limit);

        EntityAttributeValueSelectorAdapter editor = new EntityAttributeValueSelectorAdapter(query);
        editor.getProperties(Locale.US);
        // Type 2 follows the expression type 2 that queryOfAmountsAtMost sets on the prompt;
        // getProperties is called first and its result is not used.
        assertEquals(2, editor.getType("limit"));
        editor.setValue("limit", Double.valueOf(205));
        editor.commitChanges();
        String code = new QueryConnector().getPhysicalQuery(query);
        // The Double 205 reaches the code as an unquoted number after <=.
        assertTrue(code, code.contains("<= 205"));
        assertEquals(2, new BusinessQueryToTableModelAdapter(query).getRowCount());
    }

    /** A list for a numeric prompt whose later entry is no number is refused, not stored. */
    @Test
    public void numericListWithTextEntryIsRefused() throws Exception {
        TextDefinition limits = new TextDefinition("limits");
        // Allowing two values lets the prompt take a list.
        limits.setMaximumValueCount(2);
        DataSelection query = queryOfAmountsAtMost(limits);

        EntityAttributeValueSelectorAdapter editor = new EntityAttributeValueSelectorAdapter(query);
        editor.getProperties(Locale.US);
        try {
            // The first entry, 205, is a number and the second is text; the whole list is refused,
            // and the message names both the bad value and the prompt.
            editor.setValue("limits", new ArrayList(Arrays.asList(Double.valueOf(205), "many")));
            fail("a list with the text 'many' was taken for a numeric prompt");
        }
        catch (IllegalArgumentException e) {
            assertEquals("The value many is not valid for limits.", e.getMessage());
        }
    }

    /** Name and Amount of the Shop map, filtered on Amount at most a numeric prompt of the given definition. */
    private static DataSelection queryOfAmountsAtMost(TextDefinition definition) throws Exception {
        // Each call makes a new map, so the prompt and filter added here are set up afresh for
        // each test.
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        PromptImpl prompt = (PromptImpl) map.newPrompt();
        prompt.setLabel(definition.getPromptName());
        // Expression type 2 is what the editor reports back as the prompt's type in the numeric
        // test.
        prompt.setExpressionType(2);
        prompt.setPromptDefinition(definition);
        map.addBusinessItem(prompt);
        SimpleConditionalExpression_Comparison atMost = new SimpleConditionalExpression_Comparison();
        atMost.setLeftExpression(ShopMaps.item(map, "Amount"));
        atMost.setRightExpression(prompt);
        atMost.setComparisonOperator(ComparisonOperator.COMPARE_LE);
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        query.addResultItem(ShopMaps.item(map, "Name"), Role.COLUMN);
        query.addResultItem(ShopMaps.item(map, "Amount"), Role.COLUMN);
        FilterItem filter = query.newFilterItem();
        filter.setExpression(atMost);
        query.addBusinessItem(filter);
        // The filter is both added as a business item and set as the query's one filter, as in the
        // text-prompt test.
        query.setFilters(Collections.singletonList(filter));
        return query;
    }
}
