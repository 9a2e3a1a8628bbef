package com.ralnoro.prompts.valueprovider.dynamic.iq;

import static org.junit.Assert.assertEquals;

import com.ralnoro.prompts.DynamicPromptValueContext;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.storage.valueprovider.ValueType;
import java.util.Locale;
import org.junit.Test;

public class RelationalDataItemValueProviderTest {

    /** The distinct values of an item of a saved map, named by the map's URL and the item's id, from the first call. */
    @Test
    public void listsValuesOfItemOfSavedMap() throws Exception {
        DataProvider dataProvider = new DataProvider(new UserContext("host", Locale.US));
        DynamicPromptValueContext context = new DynamicPromptValueContext(dataProvider, new PromptValues(new PromptGroup()));
        RelationalDataItemValueProvider countries = new RelationalDataItemValueProvider();
        countries.setInfoMapUrl("SBIP://Foundation/Shared Data/Shop/Shop orders(InformationMap)");
        countries.setDataItemId("Country");
        assertEquals("[ES, US]", countries.getValues(Locale.US, context, ValueType.LIST, 0, -1).toString());
    }
}
