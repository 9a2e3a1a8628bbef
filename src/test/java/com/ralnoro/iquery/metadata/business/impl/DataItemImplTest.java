/*
 * Checks data items after a map is read back from XML: a calculated item keeps its expression and
 * stays usable, an item whose column is missing gets one reason, and the query validity follows
 * the items used. A second test removes a table from the map and expects the query to report its
 * item as orphaned. Each test builds its own map, and queries see later changes to that map.
 */
package com.ralnoro.iquery.metadata.business.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.services.session.SessionContextInterface;
import java.io.StringReader;
import java.util.Collections;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.xml.sax.InputSource;

public class DataItemImplTest {

    @Test
    public void readMapResolvesItemResources() throws Exception {
        SessionContextInterface session = ShopMaps.newSession();
        InformationMapImpl map = ShopMaps.newShopMap(session, "Resource checks");
        RootDataItem doubled = map.newDataItem();
        doubled.setLabel("Doubled");
        // The expression names other items by label inside << >>; the trailing argument is passed
        // as it stands.
        doubled.setExpression(StringExpressionUtil.getInstance().newExpression(map, "<<Amount>> * 2", 2));
        map.addBusinessItem(doubled);
        try {
            // A label the map does not have is refused when the expression is built.
            StringExpressionUtil.getInstance().newExpression(map, "<<Nothing>> * 2", 2);
            fail();
        } catch (MetadataException expected) {
        }
        // the column COUNTRY is gone from the repository the map is read against
        String xml = map.toXML(0).replace("A5EX0001.CL03\"", "A5EX0001.CL99\"");
        InformationMapImpl read = InformationMapImpl.readInNewMap(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml))).getDocumentElement(), null, map.getMetadataService(), session);

        DataItem readDoubled = ShopMaps.item(read, "Doubled");
        assertTrue(readDoubled.isCalculatedItem());
        // The read expression resolves its label to the read map's Amount item and prints back as
        // written.
        assertEquals(Collections.singletonList(ShopMaps.item(read, "Amount")), readDoubled.getExpression().getResources(DataItem.class, 0));
        assertEquals("<<Amount>> * 2", readDoubled.getExpression().toString());
        assertEquals(Collections.EMPTY_LIST, ((DataItemImpl) readDoubled).getReasonsUnusable());
        // Country alone is unusable, with one reason.
        assertEquals(1, ((DataItemImpl) ShopMaps.item(read, "Country")).getReasonsUnusable().size());
        // the other items on its table stay usable
        DataSelection query = DataSelectionFactory.newDataSelection(read);
        query.addResultItem(ShopMaps.item(read, "Name"), Role.COLUMN);
        // A query using only other items is valid; adding Country gives one reason.
        assertEquals(Collections.EMPTY_LIST, query.getReasonsNotValid());
        query.addResultItem(ShopMaps.item(read, "Country"), Role.COLUMN);
        assertEquals(1, query.getReasonsNotValid().size());
    }

    /** An item of the query whose table was removed from the map is not usable: it is orphaned. */
    @Test
    public void itemOfRemovedTableIsOrphaned() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Orphans");
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        DataItemReference country = query.newDataItemReference(ShopMaps.item(map, "Country"));
        query.addBusinessItem(country);
        query.addResultItem(country, Role.COLUMN);
        query.addResultItem(ShopMaps.item(map, "Amount"), Role.COLUMN);
        assertEquals(Collections.EMPTY_LIST, query.getReasonsNotValid());
        // Removes the map's first table; the Country reference then reports itself orphaned, so it
        // is Country's table.
        map.removeDataSource((DataSource) map.getObjects(true, DataSourceTable.class).get(0));
        // The first reason is the one for that reference.
        Reason reason = (Reason) query.getReasonsNotValid().get(0);
        assertEquals(Reason.REASON_NOT_USABLE_IN_QUERY, reason.getReason());
        assertEquals(Reason.SUBREASON_OBJECT_IS_ORPHANED, reason.getSubReason());
    }
}
