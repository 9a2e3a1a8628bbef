/*
 * Checks that BusinessQueryToTableModelAdapter presents a query on the Shop information map as a
 * table model. It must name its columns by the items' labels and reorder rows through sort. The
 * cells helper reads one row, or the headers, as a string of cells each ended by a bar.
 */
package com.ralnoro.storage.iquery;

import static org.junit.Assert.assertEquals;

import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import org.junit.Test;

public class BusinessQueryToTableModelAdapterTest {

    /** The sum of Amount per country as a table model, with the items' labels; a sort on a column orders the rows. */
    @Test
    public void showsQueryRowsAndSortsThem() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        String[] labels = { "Country", "Amount" };
        // Each label adds one reference, both as a business item and as a COLUMN result item, so
        // the column order follows the array.
        for (int i = 0; i < labels.length; i++) {
            DataItemReference item = query.newDataItemReference(ShopMaps.item(map, labels[i]));
            query.addBusinessItem(item);
            query.addResultItem(item, Role.COLUMN);
        }
        BusinessQueryToTableModelAdapter table = new BusinessQueryToTableModelAdapter(query);
        assertEquals("Country|Amount|", cells(table, -1));
        // sort takes parallel arrays: the internal NAME of column 1 (Amount) and a direction code
        // of 1 for it. US 235.75 then comes before ES 210.00, so code 1 gives descending order.
        // The amounts come back with two decimals.
        table.sort(new String[] { (String) table.getColumnInfo(1, "NAME") }, new int[] { 1 });
        assertEquals("US|235.75|ES|210.00|", cells(table, 0) + cells(table, 1));
    }

    /** The cells of a row, or the column names for row -1. */
    private static String cells(BusinessQueryToTableModelAdapter table, int row) {
        StringBuffer out = new StringBuffer();
        for (int col = 0; col < table.getColumnCount(); col++) {
            out.append(row < 0 ? table.getColumnName(col) : String.valueOf(table.getValueAt(row, col))).append('|');
        }
        return out.toString();
    }
}
