/*
 * Checks that FilterOptimizer builds a filter from a key source, either a query of customer keys
 * or a named table's key column, and that optimizeFilters turns a query using that filter into one
 * whose rows can be read. Each case makes a map from ShopMaps, an optimizer over that map and its
 * one key item, puts the filter from createFilter on a query that returns another item, and counts
 * the rows through BusinessQueryToTableModelAdapter. The second test makes and closes one
 * optimizer per table.
 */
package com.ralnoro.iquery.util;

import static org.junit.Assert.assertEquals;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import java.util.Collections;
import org.junit.Test;

public class FilterOptimizerTest {

    /** A filter standing for a query of customer keys (orders over 100) keeps the customers it returns. */
    @Test
    public void keyQueryFilterKeepsItsKeys() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Keyed shop");
        DataItem key = ShopMaps.item(map, "Customer Id");
        DataSelection keys = DataSelectionFactory.newDataSelection(map);
        keys.addResultItem(key, Role.COLUMN);
        // Amount > 100 is the key query's one filter, so its keys are those of customers with such
        // an order.
        SimpleConditionalExpression_Comparison over = new SimpleConditionalExpression_Comparison();
        over.setLeftExpression(ShopMaps.item(map, "Amount"));
        over.setComparisonOperator(ComparisonOperator.COMPARE_GT);
        over.setRightExpression(new ConstantExpression("100", 2));
        FilterItem big = keys.newFilterItem();
        big.setExpression(over);
        keys.setFilters(Collections.singletonList(big));

        // Customer Id is the only key item the optimizer is given, and it is the same item the key
        // query returns.
        FilterOptimizer optimizer = new FilterOptimizer(map, Collections.singletonList(key));
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        query.addResultItem(ShopMaps.item(map, "Name"), Role.COLUMN);
        // The last argument is false here and true in the negated test below; here the filter
        // keeps the customers the key query returns.
        query.setFilters(Collections.singletonList(optimizer.createFilter(keys, false)));
        // The rows are read from the selection that optimizeFilters returns, not from query
        // itself.
        BusinessQueryToTableModelAdapter rows = new BusinessQueryToTableModelAdapter(optimizer.optimizeFilters(query));
        assertEquals(2, rows.getRowCount());
        // Rows are read by index, so the two names must come in this order.
        assertEquals("Ann Baker Carla Diaz", rows.getValueAt(0, 0) + " " + rows.getValueAt(1, 0));
    }

    /**
     * A negated key list of ORDERS, a table that map items already read, leaves out every customer
     * with an order (all of them); one of PROSPECTS, whose keys no customer has, leaves them all.
     */
    @Test
    public void negatedKeyListOfTableKeepsUnkeyedRows() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Key-list shop");
        DataItem key = ShopMaps.item(map, "Customer Id");
        String[] tables = { "ORDERS", "PROSPECTS" };
        // Counts pair with tables by index: 0 rows for ORDERS, 3 for PROSPECTS.
        int[] counts = { 0, 3 };
        for (int i = 0; i < tables.length; i++) {
            FilterOptimizer optimizer = new FilterOptimizer(map, Collections.singletonList(key));
            DataSelection query = DataSelectionFactory.newDataSelection(map);
            query.addResultItem(key, Role.COLUMN);
            query.setFilters(Collections.singletonList(
                optimizer.createFilter(tables[i], "SHOP", Collections.singletonList("CUSTOMER_ID"), true)));
            BusinessQueryToTableModelAdapter rows = new BusinessQueryToTableModelAdapter(optimizer.optimizeFilters(query));
            assertEquals(tables[i], counts[i], rows.getRowCount());
            // With 0 rows there is no row 0 or 2 to read.
            if (counts[i] > 0) {
                assertEquals("1 3", rows.getValueAt(0, 0) + " " + rows.getValueAt(2, 0));
            }
            optimizer.close();
        }
    }
}
