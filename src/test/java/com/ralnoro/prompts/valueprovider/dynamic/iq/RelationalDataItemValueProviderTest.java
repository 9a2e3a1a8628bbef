package com.ralnoro.prompts.valueprovider.dynamic.iq;

import static org.junit.Assert.assertEquals;

import com.ralnoro.prompts.DynamicPromptValueContext;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueType;
import java.util.Locale;
import org.junit.Test;

public class RelationalDataItemValueProviderTest {

    /** The distinct values of an item of a saved map, named by the map's URL and the item's id, from the first call. */
    @Test
    public void listsValuesOfItemOfSavedMap() throws Exception {
        DataProvider dataProvider = new DataProvider(new UserContext("host", Locale.US));
        DynamicPromptValueContext context = new DynamicPromptValueContext(dataProvider, new PromptValues(new PromptGroup()));
        // Built without a data item; the map URL and item id set next name it, and the map is
        // loaded on the first getValues call.
        RelationalDataItemValueProvider countries = new RelationalDataItemValueProvider();
        countries.setInfoMapUrl("SBIP://Foundation/Shared Data/Shop/Shop orders(InformationMap)");
        countries.setDataItemId("Country");
        // Each country appears once, though the item holds orders.
        assertEquals("[ES, US]", countries.getValues(Locale.US, context, ValueType.LIST, 0, -1).toString());
    }

    /** A search for the values that do not contain, or do not equal, a text leaves out those that do. */
    @Test
    public void searchNegatesNotContainsAndNotEqual() throws Exception {
        DataProvider dataProvider = new DataProvider(new UserContext("host", Locale.US));
        DynamicPromptValueContext context = new DynamicPromptValueContext(dataProvider, new PromptValues(new PromptGroup()));
        RelationalDataItemValueProvider countries = new RelationalDataItemValueProvider();
        countries.setInfoMapUrl("SBIP://Foundation/Shared Data/Shop/Shop orders(InformationMap)");
        countries.setDataItemId("Country");
        // "u" is excluded from "US" despite the case difference, so matching here ignores case.
        SearchCriteria search = new SearchCriteria(SearchCriteria.OPERATOR_NOT_CONTAINS, "u", false);
        assertEquals("[ES]", countries.getValues(Locale.US, context, search, 0, -1).toString());
        // The same criteria object is reused; only the operator and the text change. "es" leaves
        // out ES, again ignoring case.
        search.setOperator(SearchCriteria.OPERATOR_NOT_EQUAL);
        search.setTextToMatch("es");
        assertEquals("[US]", countries.getValues(Locale.US, context, search, 0, -1).toString());
    }
}
