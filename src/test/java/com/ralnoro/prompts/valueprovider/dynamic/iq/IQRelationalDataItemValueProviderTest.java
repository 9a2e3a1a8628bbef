package com.ralnoro.prompts.valueprovider.dynamic.iq;

import static org.junit.Assert.assertEquals;

import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.storage.valueprovider.ValueType;
import java.util.Locale;
import org.junit.Test;

public class IQRelationalDataItemValueProviderTest {

    /** The values of an item of a map, a page that starts past the first row. */
    @Test
    public void pagesValuesFromRow() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        IQRelationalDataItemValueProvider names = new IQRelationalDataItemValueProvider(ShopMaps.item(map, "Name"));
        // Start 1 skips the first name and count 2 takes the next two, the second and third of the
        // three.
        assertEquals("[Bo Chen, Carla Diaz]", names.getValues(Locale.US, ValueType.LIST, 1, 2).toString());
    }
}
