/*
 * Runs business queries through QueryConnector on the example shop map: it checks the generated
 * physical code and the rows read back. Each test builds a fresh map and session, builds a query
 * with the query helper, then reads rows with the rows helper. One test points the database URL
 * system property at an empty in-memory database and clears it afterwards, so the other tests see
 * the default. Row strings are "category=amount" in the order the server returns them.
 */
package com.ralnoro.iquery.dataretrieval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.iom.local.Database;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class QueryConnectorTest {

    /** Sum of AMOUNT per country over ORDERS joined to CUSTOMERS, run on the compute server. */
    @Test
    public void sumsAmountPerCountryOnComputeServer() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        DataSelection query = query(map, "Country", "Amount");
        QueryConnector connector = new QueryConnector();
        String code = connector.getPhysicalQuery(query);
        // The code opens with a LIBNAME for the SHOP library and a PROC SQL that creates a WORK
        // table; the code itself is the assertion message, so a failure prints it.
        assertTrue(code, code.trim().startsWith("LIBNAME SHOP BASE;\nPROC SQL;\nCREATE TABLE WORK."));
        // Amount is summed, and ORDERS is joined to CUSTOMERS under the aliases table1 and table0.
        assertTrue(code, code.contains("SUM(table1.AMOUNT)") && code.contains("JOIN SHOP.CUSTOMERS table0 ON ("));
        // One row per country: ES sums to 210.00 and US to 235.75.
        assertEquals("[ES=210.00, US=235.75]", rows(connector, query).toString());
    }

    /** A filter on a category goes to WHERE, one on the measure to HAVING; a sorted reference orders the rows. */
    @Test
    public void filtersRestrictAndSortOrdersRows() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        DataSelection query = query(map, "Name", "Amount");
        // Builds Amount > 100 by hand; the constant's second argument is passed as it stands.
        SimpleConditionalExpression_Comparison over = new SimpleConditionalExpression_Comparison();
        over.setLeftExpression(ShopMaps.item(map, "Amount"));
        over.setComparisonOperator(ComparisonOperator.COMPARE_GT);
        over.setRightExpression(new ConstantExpression("100", 2));
        FilterItem big = query.newFilterItem();
        big.setExpression(over);
        // The map's own filters are kept and the amount filter is added after them.
        List filters = new ArrayList(map.getObjects(true, FilterItem.class));
        filters.add(big);
        query.setFilters(filters);
        QueryConnector connector = new QueryConnector();
        String code = connector.getPhysicalQuery(query);
        // The map's filter on Country lands in WHERE and the amount filter in HAVING on the sum,
        // so only one US customer, with 200.50, is left.
        assertTrue(code, code.contains("WHERE (table0.COUNTRY = 'US')") && code.contains("HAVING (SUM(table1.AMOUNT) > 100)"));
        assertEquals("[Ann Baker=200.50]", rows(connector, query).toString());

        // Clearing the filters and sorting on the Amount reference gives all three customers,
        // largest sum first: 210.00, 200.50, 35.25.
        query.setFilters(new ArrayList());
        DataItemReference amount = (DataItemReference) query.getResultItems().get(1);
        amount.setSortDirection(DataItemActionType.SORT_DESCENDING);
        query.setSortOrderPrecedence(Collections.singletonList(amount));
        assertEquals("[Carla Diaz=210.00, Ann Baker=200.50, Bo Chen=35.25]", rows(connector, query).toString());
    }

    /** A query on customer items alone joins no ORDERS: each customer comes once. */
    @Test
    public void customerItemsAloneJoinNoOrders() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        DataSelection query = query(map, "Name", "Country");
        QueryConnector connector = new QueryConnector();
        String code = connector.getPhysicalQuery(query);
        // With no Amount in the query, ORDERS is not named at all, so no join can repeat a
        // customer.
        assertTrue(code, code.contains("FROM SHOP.CUSTOMERS table0;") && !code.contains("ORDERS"));
        assertEquals("[Ann Baker=US, Bo Chen=US, Carla Diaz=ES]", rows(connector, query).toString());
    }

    /**
     * On a compute server without the tables, the code is still written (it is not run), and
     * the query fails with the error line of the server's log.
     */
    @Test
    public void serverErrorComesBackWithLogText() throws Exception {
        DataSelection query = query(ShopMaps.newShopMap(ShopMaps.newSession(), "Shop"), "Country", "Amount");
        // Points the compute server at an empty in-memory H2 database, so SHOP.ORDERS does not
        // exist there.
        System.setProperty(Database.URL_PROPERTY, "jdbc:h2:mem:empty");
        try {
            // Writing the code needs no tables, so this succeeds even on the empty database.
            assertTrue(new QueryConnector().getPhysicalQuery(query).contains("FROM SHOP.ORDERS table1"));
            new QueryConnector().retrieveQueryResultMap(Collections.singletonList(query));
            // Reached only if retrieval did not throw.
            fail();
        } catch (DataRetrievalException e) {
            // The message carries the server log's ERROR line, which starts after a line break.
            assertTrue(e.getMessage(), e.getMessage().contains("\nERROR: Table \"ORDERS\" not found"));
        } finally {
            // Clears the property even when an assertion fails, so later tests run against the
            // default database.
            System.clearProperty(Database.URL_PROPERTY);
        }
    }

    /** A query of these data items (Amount is summed), each as a reference of the query. */
    private static DataSelection query(InformationMapImpl map, String... labels) throws Exception {
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        for (int i = 0; i < labels.length; i++) {
            DataItemReference item = query.newDataItemReference(ShopMaps.item(map, labels[i]));
            query.addBusinessItem(item);
            query.addResultItem(item, Role.COLUMN);
        }
        return query;
    }

    /** The rows of the query's result, as category=amount. */
    private static List rows(QueryConnector connector, DataSelection query) throws Exception {
        // The result map is keyed by query ID; the one query asked for is taken back by its own
        // ID.
        ResultSetInterface result = (ResultSetInterface) connector.retrieveQueryResultMap(Collections.singletonList(query)).get(query.getID());
        ResultSet rs = (ResultSet) result.getResultSet();
        List rows = new ArrayList();
        while (rs.next()) {
            // Column 1 is the category and column 2 the amount, so this relies on the label order
            // given to the query helper.
            rows.add(rs.getString(1) + "=" + rs.getObject(2));
        }
        // Releases the result only after every row has been read into the list.
        connector.closeResult(result);
        return rows;
    }
}
