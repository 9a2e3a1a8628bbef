/*
 * Saves shop maps to the example repository and reads them back by path through the metadata
 * service, as different identities. The readMap helper turns an absolute path into a PathUrl on
 * the session's repository; saveWithUSCustomersOnly adds the USCustomersOnly filter set and saves;
 * countryAmounts reads a map as a named user and builds a Country and Amount table. Each test
 * saves a map under its own label in the Shop folder, so readers find it by that name. Name
 * checks, replace-on-resave and lookup errors are checked as well.
 */
package com.ralnoro.iquery.metadata.business.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataService;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.services.information.MetadataServer;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.junit.Test;

public class InformationMapImplTest {

    private static InformationMap readMap(SessionContextInterface session, String path) throws Exception {
        // The session's auth repository is cast to MetadataServer to build the path URL.
        MetadataServer server = (MetadataServer) session.getUserContext().getAuthRepository();
        return ((IntelligentQueryMetadataService) IntelligentQueryMetadataServiceFactory.newService())
            .getInformationMap(session, PathUrl.newPathUrlFromAbsolutePath(server, path));
    }

    @Test
    public void savedMapReadsBackByPath() throws Exception {
        SessionContextInterface session = ShopMaps.newSession();
        InformationMapImpl map = ShopMaps.newShopMap(session, "Saved shop");
        map.save(ShopMaps.shopFolder(session), "first save", null);

        // The path may carry the type in parentheses; other tests read by the bare name.
        InformationMap read = readMap(session, "/Shared Data/Shop/Saved shop(InformationMap)");
        assertNotSame(map, read);
        // The read map is a new object with the same XML and no unresolved resources.
        assertEquals(map.toXML(2), ((InformationMapImpl) read).toXML(2));
        assertEquals(Collections.EMPTY_LIST, read.getUnresolvedResources());

        DataSelection query = DataSelectionFactory.newDataSelection(read);
        query.addResultItem(ShopMaps.item(read, "Country"), Role.COLUMN);
        query.addResultItem(ShopMaps.item(read, "Amount"), Role.COLUMN);
        BusinessQueryToTableModelAdapter rows = new BusinessQueryToTableModelAdapter(query);
        assertEquals(2, rows.getRowCount());
        // Row 1 is US, with 235.75.
        assertEquals("US 235.75", rows.getValueAt(1, 0) + " " + rows.getValueAt(1, 1));
    }

    /**
     * The example repository grants the group US sales (ann) read access to the maps of Shop under
     * the condition USCustomersOnly, a filter set of the map; it denies guest; others read all.
     */
    @Test
    public void permissionConditionRestrictsRowsOfAnIdentity() throws Exception {
        SessionContextInterface session = ShopMaps.newSession();
        InformationMapImpl map = ShopMaps.newShopMap(session, "Secured shop");
        // The filter-set rule is on the map's first table, using the map's own filters.
        saveWithUSCustomersOnly(map, session, 0, map.getObjects(true, FilterItem.class));
        // Countries each identity should see, space-ended; null means the read was refused.
        String[][] countriesSeen = { { "tester", "ES US " }, { "ann", "US " }, { "guest", null } };
        for (int i = 0; i < countriesSeen.length; i++) {
            InformationMap read = readMap(new UserContext(countriesSeen[i][0], Locale.US).getSessionContext(),
                "/Shared Data/Shop/Secured shop");
            DataSelection query = DataSelectionFactory.newDataSelection(read);
            query.addResultItem(ShopMaps.item(read, "Country"), Role.COLUMN);
            query.addResultItem(ShopMaps.item(read, "Amount"), Role.COLUMN);
            String countries = "";
            try {
                BusinessQueryToTableModelAdapter rows = new BusinessQueryToTableModelAdapter(query);
                for (int row = 0; row < rows.getRowCount(); row++) {
                    countries += rows.getValueAt(row, 0) + " ";
                }
            } catch (IllegalStateException refused) {
                countries = null;
            }
            // The identity is the assertion message, so a failure names whose view was wrong.
            assertEquals(countriesSeen[i][0], countriesSeen[i][1], countries);
        }
    }

    @Test
    public void savedCubeMapRunsByPath() throws Exception {
        InformationMap read = readMap(ShopMaps.newSession(), "/Shared Data/Shop/Shop sales");
        DataSelection query = DataSelectionFactory.newDataSelection(read);
        query.addResultItem(ShopMaps.item(read, "Geography"), Role.ROW);
        query.addResultItem(ShopMaps.item(read, "Amount"), Role.COLUMN);
        BusinessQueryToOLAPDataSetAdapter grid = new BusinessQueryToOLAPDataSetAdapter(query);
        // On axis 1, tuple 1 is ES.
        assertEquals("ES", grid.getResultSetMetadata().getAxis(1).getTuple(1).getElement(0).getLabel());
        // The cells from index 0 to the last are US then ES.
        assertArrayEquals(new Object[] { 235.75, 210.0 }, grid.getCells(0, grid.getCellCount() - 1));
    }

    @Test
    public void saveChecksNameAndReplacesTheSavedMap() throws Exception {
        SessionContextInterface session = ShopMaps.newSession();
        FolderInterface folder = ShopMaps.shopFolder(session);
        InformationMapImpl map = ShopMaps.newShopMap(session, "Resaved shop");
        try {
            // A map never saved has no place to save to, so save with a comment alone fails.
            map.save("never saved");
            fail();
        } catch (MetadataException expected) {
        }
        // An empty label and an over-long one must both be refused on save.
        String[] badNames = { "", "Shop map with a name of sixty-one characters, one too many..." };
        for (int i = 0; i < badNames.length; i++) {
            InformationMapImpl badMap = ShopMaps.newShopMap(session, "Bad shop");
            badMap.setLabel(badNames[i]);
            try {
                badMap.save(folder, "bad", null);
                fail(badNames[i]);
            } catch (MetadataException expected) {
            }
        }
        map.save(folder, "first", null);
        map.setDescription("second version");
        // A second save replaces the first: the folder holds one item of this name, and it reads
        // back with the new description.
        map.save("second");
        int copies = 0;
        for (Iterator it = folder.getItems().iterator(); it.hasNext();) {
            copies += "Resaved shop".equals(((MetadataInterface) it.next()).getName()) ? 1 : 0;
        }
        assertEquals(1, copies);
        InformationMap read = readMap(session, "/Shared Data/Shop/Resaved shop");
        assertEquals("second version", read.getDescription());
        try {
            // A table's path is not an information map, so reading it fails.
            readMap(session, "/Shared Data/Shop/CUSTOMERS");
            fail();
        } catch (MetadataException expected) {
        }
    }

    @Test
    public void dataSourceLookupNamesWhatIsMissing() throws Exception {
        SessionContextInterface session = ShopMaps.newSession();
        InformationMapImpl map = (InformationMapImpl) InformationMapImpl.newInformationMap(
            IntelligentQueryMetadataServiceFactory.newService(), session);
        String server = "ExampleApp - Logical Workspace Server";
        String[][] lookups = { { "No server", "Example Shop", "ORDERS" }, { server, "No library", "ORDERS" },
            { server, "Example Shop", "NO_TABLE" } };
        for (int i = 0; i < lookups.length; i++) {
            try {
                map.newDataSourceTable(lookups[i][0], lookups[i][1], lookups[i][2]);
                fail();
            } catch (MetadataException expected) {
                // lookups[i][i] takes the diagonal, the one bad part of each row: the server in
                // row 0, the library in row 1, the table in row 2, so the message must name it.
                assertTrue(expected.getMessage(), expected.getMessage().contains(lookups[i][i]));
            }
        }
    }

    /**
     * A filter set's rule on ORDERS whose filter names PROSPECTS, a table not joined to it, keeps
     * each order once, not once per prospect that meets the filter.
     */
    @Test
    public void filterSetRuleOnOtherTableKeepsEachRowOnce() throws Exception {
        SessionContextInterface session = ShopMaps.newSession();
        InformationMapImpl map = ShopMaps.newShopMap(session, "Prospects shop");
        DataSourceTable prospects = map.newDataSourceTable("ExampleApp - Logical Workspace Server", "Example Shop", "PROSPECTS");
        map.addDataSource(prospects);
        // The third item made from PROSPECTS is taken and relabelled so it does not clash with the
        // map's Country.
        DataItem country = (DataItem) map.newDataItems(prospects).get(2);
        country.setLabel("Prospect country");
        map.addBusinessItem(country);
        SimpleConditionalExpression_Comparison isGb = new SimpleConditionalExpression_Comparison();
        isGb.setLeftExpression(country);
        isGb.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
        isGb.setRightExpression(new ConstantExpression("GB", 3));
        FilterItem gb = map.newFilterItem();
        gb.setLabel("GB prospects");
        gb.setExpression(isGb);
        map.addBusinessItem(gb);
        // The rule goes on the map's second table, with the GB prospects filter.
        saveWithUSCustomersOnly(map, session, 1, Collections.singletonList(gb));

        BusinessQueryToTableModelAdapter rows = countryAmounts("ann", "/Shared Data/Shop/Prospects shop");
        // Both countries keep their full sums, 210.00 and 235.75, so no order was repeated or
        // dropped.
        assertEquals("210.00 235.75", rows.getValueAt(0, 1) + " " + rows.getValueAt(1, 1));
    }

    /** A filter set's rule on ORDERS that uses the map's US customers filter keeps the join to CUSTOMERS. */
    @Test
    public void filterSetRuleUsingJoinedTableKeepsTheJoin() throws Exception {
        SessionContextInterface session = ShopMaps.newSession();
        InformationMapImpl map = ShopMaps.newShopMap(session, "Orders shop");
        // The rule on the second table uses the map's US filter, so the join to CUSTOMERS must
        // stay.
        saveWithUSCustomersOnly(map, session, 1, map.getObjects(true, FilterItem.class));

        BusinessQueryToTableModelAdapter rows = countryAmounts("ann", "/Shared Data/Shop/Orders shop");
        // One row is left: US with 235.75.
        assertEquals("1 US 235.75", rows.getRowCount() + " " + rows.getValueAt(0, 0) + " " + rows.getValueAt(0, 1));
    }

    /** Saves the map with the filter set USCustomersOnly: one rule on its table of the given index, with the filters given. */
    private static void saveWithUSCustomersOnly(InformationMapImpl map, SessionContextInterface session, int table, List filters)
        throws Exception {
        FilterSetImpl usOnly = (FilterSetImpl) map.newFilterSet();
        // The ID is the name the permission condition looks for.
        usOnly.setIntraModelID("USCustomersOnly");
        usOnly.getFilterSetRules().put((FilterSetMember) map.getObjects(true, DataSourceTable.class).get(table),
            map.newFilterSetRuleItems(filters, false));
        map.addBusinessRule(usOnly);
        // Saved into the Shop folder, so readers find it by path under the map's label.
        map.save(ShopMaps.shopFolder(session), "secured", null);
    }

    /** Country and Amount of the map at the path, as the user reads them. */
    private static BusinessQueryToTableModelAdapter countryAmounts(String user, String path) throws Exception {
        // Reading through this user's session applies that user's permission condition.
        InformationMap read = readMap(new UserContext(user, Locale.US).getSessionContext(), path);
        DataSelection query = DataSelectionFactory.newDataSelection(read);
        query.addResultItem(ShopMaps.item(read, "Country"), Role.COLUMN);
        query.addResultItem(ShopMaps.item(read, "Amount"), Role.COLUMN);
        return new BusinessQueryToTableModelAdapter(query);
    }
}
