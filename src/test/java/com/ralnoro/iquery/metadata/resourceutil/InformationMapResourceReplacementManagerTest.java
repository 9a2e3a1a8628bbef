/*
 * Checks that the replacement manager can repoint a map's data source and its columns at another
 * table. Replacements are recorded on the manager's resource manager, validated, then applied to
 * the map, and the map is afterwards queried to confirm it reads the new table. Validation runs
 * while one column is still mapped into a third table and must fail there; only after every column
 * pair is set are the replacements applied.
 */
package com.ralnoro.iquery.metadata.resourceutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.services.logging.LoggingService;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import java.util.List;
import org.junit.Test;

public class InformationMapResourceReplacementManagerTest {

    /**
     * The map's CUSTOMERS data source and its columns are pointed at PROSPECTS: the map's items
     * then query PROSPECTS. A column of another table is refused.
     */
    @Test
    public void dataSourcePointedAtOtherTableQueriesIt() throws Exception {
        // The same session builds the map and is handed to the manager.
        SessionContextInterface session = ShopMaps.newSession();
        InformationMapImpl map = ShopMaps.newShopMap(session, "Replaced shop");
        DataSourceTable customers = (DataSourceTable) map.getObjects(true, DataSourceTable.class).get(0);
        String server = customers.getServer().getLabel();
        // This data source serves only to reach the PROSPECTS table and its columns; the
        // replacement target is the physical table, not the data source itself.
        DataSourceTable prospects = map.newDataSourceTable(server, "Example Shop", "PROSPECTS");
        List from = customers.getColumns();
        List to = prospects.getTable().getColumns();
        InformationMapResourceReplacementManager manager = new InformationMapResourceReplacementManager(map, session,
            map.getMetadataService(), new LoggingService().getLogger("replacement"), false);
        MediatedResourceManager resources = manager.getResourceManager();
        resources.setReplacement(customers, prospects.getTable());
        // The table goes to PROSPECTS but this column to an ORDERS column, so the set is
        // inconsistent and validation must throw MetadataException.
        resources.setReplacement((PhysicalResource) from.get(0),
            (PhysicalResource) map.newDataSourceTable(server, "Example Shop", "ORDERS").getTable().getColumns().get(0));
        try {
            manager.validateReplacementSelections();
            fail();
        } catch (MetadataException expected) {
        }
        // Columns are paired by position, so both tables must list their columns in the same
        // order; setting the first column again overrides its ORDERS mapping.
        for (int i = 0; i < from.size(); i++) {
            resources.setReplacement((PhysicalResource) from.get(i), (PhysicalResource) to.get(i));
        }
        assertEquals(4, manager.replaceMapExternalDependencies().size());

        DataSelection query = DataSelectionFactory.newDataSelection(map);
        query.addResultItem(ShopMaps.item(map, "Name"), Role.COLUMN);
        query.addResultItem(ShopMaps.item(map, "Country"), Role.COLUMN);
        BusinessQueryToTableModelAdapter rows = new BusinessQueryToTableModelAdapter(query);
        // The row count and the values of the second row are those the test expects from
        // PROSPECTS, which shows the map's items now read the new table.
        assertEquals(3, rows.getRowCount());
        assertEquals("Eva Fink DE", rows.getValueAt(1, 0) + " " + rows.getValueAt(1, 1));
    }
}
