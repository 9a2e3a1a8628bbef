/*
 * Checks that the data services read a category's possible filter values as its distinct values,
 * sorted, from the compute server.
 */
package com.ralnoro.iquery.dataservices;

import static org.junit.Assert.assertEquals;

import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import org.junit.Test;

public class IQDataServicesTest {

    /** The distinct values of a category, read on the compute server. */
    @Test
    public void possibleFilterValuesAreDistinctValuesOfCategory() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        // The shop data holds two countries, so the list is ES and US.
        assertEquals("[ES, US]", IQDataServicesFactory.newService()
            .getPossibleFilterValues(ShopMaps.item(map, "Country")).toString());
    }
}
