/*
 * Covers DataSelection life cycle: writing a query to XML and reading it back against a saved map,
 * look-through copies, refusal of XML that is not a query, role-change events and validity with
 * many categories. Each test builds its own session and shop map. The round trip compares the two
 * queries' XML and then runs the read query to check it works on its own map objects.
 */
package com.ralnoro.iquery.metadata.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.w3c.dom.Element;

public class DataSelectionFactoryTest {

    @Test
    public void selectionWrittenToXmlReadsBackEqual() throws Exception {
        SessionContextInterface session = ShopMaps.newSession();
        InformationMapImpl map = ShopMaps.newShopMap(session, "Queried shop");
        // The map is saved before the query is written; the query read back ends up with a
        // different map object, checked below.
        map.save(ShopMaps.shopFolder(session), "saved", null);
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        DataItemReference name = query.newDataItemReference(ShopMaps.item(map, "Name"));
        name.setSortDirection(DataItemActionType.SORT_DESCENDING);
        query.addBusinessItem(name);
        query.addResultItem(name, Role.COLUMN);
        query.addResultItem(ShopMaps.item(map, "Amount"), Role.COLUMN);
        query.setFilters(map.getObjects(true, FilterItem.class));
        query.setSortOrderPrecedence(Collections.singletonList(name));

        // The query writes itself as a child of a bare Report element.
        Element written = query.write(newParent());
        DataSelection read = DataSelectionFactory.readDataSelection(written,
            Collections.EMPTY_MAP, map.getMetadataService(), session);
        String xml = ((AbstractBusinessModel) query).toXML(2);
        // Both sides print at the same indent, so any field lost in the round trip shows as a text
        // difference.
        assertEquals(xml, ((AbstractBusinessModel) read).toXML(2));
        BusinessModel readMap = read.getBusinessModel();
        assertNotSame(map, readMap);
        // Items of the read query are those of the read map, not of the first one.
        assertEquals(ShopMaps.item(readMap, "Amount"), read.getResultItems(Role.COLUMN).get(1));
        assertEquals(readMap.getObjects(true, FilterItem.class), read.getFilters());
        assertEquals(Collections.EMPTY_LIST, read.getReasonsNotValid());
        BusinessQueryToTableModelAdapter rows = new BusinessQueryToTableModelAdapter(read);
        // The map's filter leaves two US customers, and the descending sort on Name puts the later
        // name first with its 35.25.
        assertEquals(2, rows.getRowCount());
        assertEquals("Bo Chen 35.25", rows.getValueAt(0, 0) + " " + rows.getValueAt(0, 1));
    }

    @Test
    public void lookThroughSelectionCopiesAndOtherElementsAreRefused() throws Exception {
        SessionContextInterface session = ShopMaps.newSession();
        InformationMapImpl map = ShopMaps.newShopMap(session, "Looked-through shop");
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        query.addResultItem(ShopMaps.item(map, "Amount"), Role.COLUMN);
        // A look-through query's copy stays a look-through query over the same base query object.
        DataSelection copy = DataSelectionFactory.newLookThroughDataSelection(query).copy();
        assertTrue(copy instanceof LookThroughDataSelection);
        assertSame(query, copy.getBaseModel());
        try {
            // A map's own XML is not a query, so reading it as one throws a MetadataException.
            DataSelectionFactory.readDataSelection(map.write(newParent()), null, map.getMetadataService(), session);
            fail();
        } catch (MetadataException expected) {
        }
    }

    private static Element newParent() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Report");
    }

    /** A listener of the query told of a role change already sees the item in its new role. */
    @Test
    public void roleChangeListenersSeeTheNewRoles() throws Exception {
        final DataSelection query = DataSelectionFactory.newDataSelection(ShopMaps.newShopMap(ShopMaps.newSession(), "Roles"));
        query.addResultItem(ShopMaps.item(query.getBusinessModel(), "Country"), Role.COLUMN);
        query.addResultItem(ShopMaps.item(query.getBusinessModel(), "Amount"), Role.COLUMN);
        final List rowCounts = new ArrayList();
        // The listener reads the query's roles while the event is being sent.
        query.addListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                try {
                    rowCounts.add(Integer.valueOf(query.getResultItems(Role.ROW).size()));
                } catch (MetadataException e) {
                    // propertyChange cannot throw a checked exception, so the MetadataException is
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            }
        });
        query.setResultItemRole(ShopMaps.item(query.getBusinessModel(), "Country"), Role.ROW);
        // At least one event came, and none saw zero row items, so the query changes the role
        // before telling listeners.
        assertTrue(rowCounts.toString(), !rowCounts.isEmpty() && !rowCounts.contains(Integer.valueOf(0)));
    }

    /** A query of over 31 categories without totals is valid, however its total type was made. */
    @Test
    public void manyCategoriesWithoutTotalsAreValid() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Wide shop");
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        // Thirty-two references of the same Country item, one more than 31.
        for (int i = 0; i < 32; i++) {
            DataItemReference country = query.newDataItemReference(ShopMaps.item(map, "Country"));
            query.addBusinessItem(country);
            query.addResultItem(country, Role.COLUMN);
        }
        query.addResultItem(ShopMaps.item(map, "Amount"), Role.COLUMN);
        // The total type is built at run time, so the value equals the literal without being the
        // same String object.
        query.setTotalType(new StringBuilder("TOTAL_").append("NONE").toString(), Role.COLUMN);
        assertEquals(Collections.EMPTY_LIST, query.getReasonsNotValid());
    }
}
