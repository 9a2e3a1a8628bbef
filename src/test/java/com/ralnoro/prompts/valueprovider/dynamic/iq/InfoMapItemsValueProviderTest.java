package com.ralnoro.prompts.valueprovider.dynamic.iq;

import static org.junit.Assert.assertEquals;

import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.storage.valueprovider.ValueType;
import java.util.List;
import java.util.Locale;
import org.junit.Test;

public class InfoMapItemsValueProviderTest {

    /** The items of a map from an index on: all the rest, or a page that runs past the end. */
    @Test
    public void pagesItemsOfMapFromIndex() throws Exception {
        InfoMapItemsValueProvider provider = new InfoMapItemsValueProvider();
        provider.setInformationMap(ShopMaps.newShopMap(ShopMaps.newSession(), "Shop"));
        List all = (List) provider.getValues(Locale.US, ValueType.LIST, 0, -1);
        // Count -1 returns every item from the start index on.
        assertEquals(all.subList(2, all.size()), provider.getValues(Locale.US, ValueType.LIST, 2, -1));
        // A page of 5 starting at the last item returns only that item, with no error for running
        // past the end.
        assertEquals(all.subList(all.size() - 1, all.size()), provider.getValues(Locale.US, ValueType.LIST, all.size() - 1, 5));
    }
}
