/*
 * Checks how PromptIQueryUtil links prompts that share a map filter. equalsPrompt builds each
 * "item = prompt" condition and adds a Prompt for the definition to the map. The filter is then
 * added to the map, and applyCascadingFilters is called on it. Next, setupFilterCascades, given
 * the dependent prompt, a DataProvider and the filter's ID, gives that prompt's value provider the
 * conditions on earlier prompts. The first test reads the name values for two country choices; the
 * second checks that a lone condition, or a condition after the prompt, adds no cascade.
 */
package com.ralnoro.prompts.util.iquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.CascadeRuleImpl;
import com.ralnoro.iquery.metadata.business.impl.CascadeRuleItemImpl;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.prompts.DynamicPromptValueContext;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.prompts.valueprovider.dynamic.iq.RelationalDataItemValueProvider;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.storage.valueprovider.ValueType;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.Test;

public class PromptIQueryUtilTest {

    /**
     * A map filter "Country = country prompt AND Name = name prompt" with its cascades: the
     * name prompt lists only the customers of the country chosen.
     */
    @Test
    public void cascadeLimitsValuesOfDependentPrompt() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        TextDefinition country = new TextDefinition("country");
        TextDefinition name = new TextDefinition("name");
        // The name prompt lists values of the map item Name; setupFilterCascades later fills this
        // provider's filter list.
        RelationalDataItemValueProvider names = new RelationalDataItemValueProvider(ShopMaps.item(map, "Name"));
        name.setValueProvider(names);
        MultipleConditionalExpression and = new MultipleConditionalExpression();
        and.addExpression(equalsPrompt(map, "Country", country));
        and.addExpression(equalsPrompt(map, "Name", name));
        FilterItem filter = map.newFilterItem();
        filter.setLabel("Customer");
        filter.setExpression(and);
        // The filter goes into the map before the cascade calls, since setupFilterCascades below
        // is given only its ID.
        map.addBusinessItem(filter);

        PromptIQueryUtil.applyCascadingFilters(filter);
        // a query with the filter knows that the name prompt depends on the country prompt
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        query.addResultItem(ShopMaps.item(map, "Name"), Role.COLUMN);
        query.setFilters(Collections.singletonList(filter));
        // The query's rule set, built from its filters, holds one rule: name is the rule's prompt
        // and country its first dependent item, matching their order in the AND.
        List rules = query.getCascadeRuleSet().getRules();
        assertEquals(1, rules.size());
        CascadeRuleImpl rule = (CascadeRuleImpl) rules.get(0);
        assertSame(name, rule.getItem().getPrompt());
        assertSame(country, ((CascadeRuleItemImpl) rule.getDependentItems().get(0)).getPrompt());

        DataProvider dataProvider = new DataProvider(new UserContext("host", Locale.US));
        PromptIQueryUtil.setupFilterCascades(name, dataProvider, filter.getID());
        // Only the condition before the name prompt, Country = country, is copied into its
        // provider; the right side prints as the prompt's label, the definition name set in
        // equalsPrompt.
        assertEquals("[(Country = country)]", names.getFilterList().toString());

        PromptGroup group = new PromptGroup();
        group.addPromptDefinition(country);
        group.addPromptDefinition(name);
        PromptValues values = new PromptValues(group);
        // The context joins the data provider and the group's values, so the cascade uses
        // whichever country is set when values are asked for.
        DynamicPromptValueContext context = new DynamicPromptValueContext(dataProvider, values);
        values.setPromptValue(country, "US");
        // Start 0 and count -1 read every value; with US chosen, only Ann Baker and Bo Chen pass
        // Country = country.
        assertEquals("[Ann Baker, Bo Chen]", names.getValues(Locale.US, context, ValueType.LIST, 0, -1).toString());
        values.setPromptValue(country, "ES");
        // After the value changes to ES, the same provider returns only Carla Diaz, so the choice
        // is read on each call.
        assertEquals("[Carla Diaz]", names.getValues(Locale.US, context, ValueType.LIST, 0, -1).toString());
    }

    /**
     * A filter of one prompted condition takes no cascade; in "Country = country AND ((Name = name))
     * AND Name <> 'Bo Chen'" the name prompt depends only on what comes before it.
     */
    @Test
    public void cascadesOnlyFromConditionsBeforePrompt() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        TextDefinition country = new TextDefinition("country");
        TextDefinition name = new TextDefinition("name");
        RelationalDataItemValueProvider names = new RelationalDataItemValueProvider(ShopMaps.item(map, "Name"));
        name.setValueProvider(names);
        FilterItem single = map.newFilterItem();
        single.setExpression(equalsPrompt(map, "Country", country));
        // A filter of one condition is returned as the same object, with nothing to cascade.
        assertSame(single, PromptIQueryUtil.applyCascadingFilters(single));

        // The name condition sits two AND levels deep, to show that nesting does not hide its
        // prompt.
        MultipleConditionalExpression inner = new MultipleConditionalExpression();
        inner.addExpression(equalsPrompt(map, "Name", name));
        MultipleConditionalExpression group = new MultipleConditionalExpression();
        group.addExpression(inner);
        SimpleConditionalExpression_Comparison notBo = new SimpleConditionalExpression_Comparison();
        notBo.setLeftExpression(ShopMaps.item(map, "Name"));
        notBo.setRightExpression(new ConstantExpression("Bo Chen", 3));
        notBo.setComparisonOperator(ComparisonOperator.COMPARE_NEQ);
        MultipleConditionalExpression and = new MultipleConditionalExpression();
        // The first condition is the same expression object that single holds.
        and.addExpression(single.getExpression());
        and.addExpression(group);
        // Name <> 'Bo Chen' comes after the name prompt, so it must not reach the name values.
        and.addExpression(notBo);
        FilterItem filter = map.newFilterItem();
        filter.setExpression(and);
        map.addBusinessItem(filter);
        PromptIQueryUtil.applyCascadingFilters(filter);
        PromptIQueryUtil.setupFilterCascades(name, new DataProvider(new UserContext("host", Locale.US)), filter.getID());
        assertEquals("[(Country = country)]", names.getFilterList().toString());
    }

    /**
     * Builds label = prompt for a map item found by label. Each call adds a new Prompt to the map,
     * labelled with the definition's name and holding that definition, so the cascade filter
     * prints as, for example, (Country = country).
     */
    private static SimpleConditionalExpression_Comparison equalsPrompt(InformationMapImpl map, String label, TextDefinition definition)
            throws Exception {
        Prompt prompt = map.newPrompt();
        prompt.setLabel(definition.getPromptName());
        prompt.setPromptDefinition(definition);
        map.addBusinessItem(prompt);
        SimpleConditionalExpression_Comparison comparison = new SimpleConditionalExpression_Comparison();
        comparison.setLeftExpression(ShopMaps.item(map, label));
        comparison.setRightExpression(prompt);
        comparison.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
        return comparison;
    }
}
