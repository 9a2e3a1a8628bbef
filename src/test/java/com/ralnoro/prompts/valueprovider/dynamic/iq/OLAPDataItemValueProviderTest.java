/*
 * Checks OLAPDataItemValueProvider on an item built from a cube level. An empty map on a new
 * metadata service gets the SALES cube as data source and every item newDataItems makes for it,
 * then one more item whose expression is a level of the Geography hierarchy. The labels of the
 * values must be that level's members.
 */
package com.ralnoro.prompts.valueprovider.dynamic.iq;

import static org.junit.Assert.assertEquals;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataService;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ValueItem;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.junit.Test;

public class OLAPDataItemValueProviderTest {

    /** The values of a data item on the level Customer of the cube SALES are the level's members. */
    @Test
    public void listsMembersOfLevelItem() throws Exception {
        InformationMapImpl map = (InformationMapImpl) InformationMapImpl.newInformationMap(
            new IntelligentQueryMetadataService(), new UserContext("tester", Locale.US).getSessionContext());
        DataSourceCube cube = map.newDataSourceCube("ExampleApp - Logical OLAP Server", "ExampleSchema", "SALES");
        map.addDataSource(cube);
        // The cube's items go into the map so that ShopMaps.item can find Geography by label.
        for (Iterator it = map.newDataItems(cube).iterator(); it.hasNext();) {
            map.addBusinessItem((DataItem) it.next());
        }
        Hierarchy geography = (Hierarchy) ShopMaps.item(map, "Geography").getExpression();
        DataItem customer = map.newDataItem();
        // Index 2 is the hierarchy's third level.
        customer.setExpression((Level) geography.getLevels().get(2));
        map.addBusinessItem(customer);

        // Start 0 and count -1 read every member.
        List values = (List) new OLAPDataItemValueProvider(customer).getValues(Locale.US, ValueType.LIST, 0, -1);
        List labels = new ArrayList();
        for (Iterator it = values.iterator(); it.hasNext();) {
            // The values are ValueItems; only their labels are compared.
            labels.add(((ValueItem) it.next()).getLabel());
        }
        assertEquals("[Ann Baker, Bo Chen, Carla Diaz]", labels.toString());
    }
}
