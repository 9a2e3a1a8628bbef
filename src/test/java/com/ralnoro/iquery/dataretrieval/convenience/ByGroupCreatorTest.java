/*
 * Exercises by-group runs: a first query reads the by-group values, then a second query gets a
 * by-group filter whose value is set before each run, both on the shop tables and on the sales
 * cube. ByGroupData iterates the values as ByGroupRowData, giving a label for output and a value
 * for the filter. setByGroupValues must come after addByGroupToBusinessQuery, and each run reads
 * with the values last set. By-group items must be force formatted before they are added.
 */
package com.ralnoro.iquery.dataretrieval.convenience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.SalesCube;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class ByGroupCreatorTest {

    /** The distinct countries, sorted, are the by-group values; with the country as by-group, each value's run gives that group's names. */
    @Test
    public void readsByGroupValuesAndRowsOfEachGroup() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        QueryConnector connector = new QueryConnector();
        DataSelection values = query(map, "Country");
        // Distinct values sorted ascending give the by-group values in order: ES, then US.
        values.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
        ((DataItemReference) values.getResultItems().get(0)).setSortDirection(DataItemActionType.SORT_ASCENDING);
        values.setSortOrderPrecedence(values.getResultItems());
        ByGroupData groups = new ByGroupData(values.getResultItems(), resultSet(connector, values));

        DataSelection rows = query(map, "Name", "Country");
        DataItemReference country = (DataItemReference) rows.getResultItems().get(1);
        // Without forced formatting the item would be refused; see the last test.
        country.setFormattingForced(true);
        List added = ByGroupCreator.addByGroupToBusinessQuery(rows, Collections.singletonList(country));
        // The first filter added is the one recognised as the by-group filter.
        assertTrue(ByGroupCreator.isByGroupFilter(rows, (FilterItem) added.get(0)));
        StringBuffer out = new StringBuffer();
        while (groups.hasNext()) {
            ByGroupRowData group = (ByGroupRowData) groups.next();
            // Sets this group's value before the run; the filter map must read back the same
            // item-to-value pair.
            ByGroupCreator.setByGroupValues(rows, Collections.singletonMap(country, group.getValue(0)));
            assertEquals(Collections.singletonMap(country, group.getValue(0)), ByGroupCreator.getByGroupFilterMap(rows));
            ResultSet rs = resultSet(connector, rows);
            // The label is what is printed, while the value set above is what filters the rows.
            out.append(group.getLabel(0)).append(':');
            while (rs.next()) {
                out.append(' ').append(rs.getString(1));
            }
            out.append(';');
        }
        // ES has one customer and US two; each group ends with a semicolon.
        assertEquals("ES: Carla Diaz;US: Ann Baker Bo Chen;", out.toString());
    }

    /** Two by-groups chain as one compound filter ahead of the query's own filter; both values restrict the rows. */
    @Test
    public void chainsTwoByGroupsBeforeQueryFilters() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        DataSelection rows = query(map, "Name", "Country");
        // The map's own filter is set first, so the by-group filter goes ahead of it.
        rows.setFilters(new ArrayList(map.getObjects(true, FilterItem.class)));
        List items = rows.getResultItems();
        ((DataItemReference) items.get(0)).setFormattingForced(true);
        ((DataItemReference) items.get(1)).setFormattingForced(true);
        // Two by-group items give a list of two: a compound filter holding both by-groups, then
        // the map's filter.
        List filters = ByGroupCreator.addByGroupToBusinessQuery(rows, items);
        assertEquals(2, filters.size());
        assertTrue(filters.get(0) instanceof CompoundFilter);
        Map values = new HashMap();
        // Values are keyed by the references themselves, so the map read back compares equal only
        // with the same objects.
        values.put(items.get(0), "Bo Chen");
        values.put(items.get(1), "US");
        // Both values must hold at once, so only one row is left.
        ByGroupCreator.setByGroupValues(rows, values);
        assertEquals(values, ByGroupCreator.getByGroupFilterMap(rows));
        ResultSet rs = resultSet(new QueryConnector(), rows);
        assertTrue(rs.next());
        assertEquals("Bo Chen", rs.getString(1));
        assertTrue(!rs.next());
    }

    /** On a cube: the hierarchy's members, on columns, are the by-group values; the by-group, a slicer, gives each member's measure. */
    @Test
    public void slicesCubeByEachByGroupValue() throws Exception {
        DataSelection values = SalesCube.query();
        DataItem geography = (DataItem) values.getResultItems(Role.ROW).get(0);
        // The first column item is removed and geography moves from rows to columns, so this query
        // lists the hierarchy's members on columns alone.
        values.removeResultItem((DataItem) values.getResultItems(Role.COLUMN).get(0));
        values.removeResultItem(geography);
        values.addResultItem(geography, Role.COLUMN);
        ByGroupData groups = new ByGroupData(Collections.singletonList(geography), new BusinessQueryToOLAPDataSetAdapter(values));

        DataSelection cells = SalesCube.query();
        DataItem byGroup = (DataItem) cells.getResultItems(Role.ROW).get(0);
        cells.removeResultItem(byGroup);
        // The by-group item stays in the cells query, but hidden, so it slices rather than adds an
        // axis.
        cells.addResultItem(byGroup, Role.HIDDEN);
        ByGroupCreator.addByGroupToBusinessQuery(cells, Collections.singletonList(byGroup));
        StringBuffer out = new StringBuffer();
        while (groups.hasNext()) {
            ByGroupRowData group = (ByGroupRowData) groups.next();
            ByGroupCreator.setByGroupValues(cells, Collections.singletonMap(byGroup, group.getValue(0)));
            // A new adapter is built for each value, so each slice runs with the value just set.
            BusinessQueryToOLAPDataSetAdapter slice = new BusinessQueryToOLAPDataSetAdapter(cells);
            // The first cell of the slice is that member's measure.
            out.append(group.getLabel(0)).append('=').append(slice.getCells(0, 0)[0]).append(';');
        }
        // Members come in cube order, US before ES, not sorted; the cube's measure prints as a
        // double, 210.0.
        assertEquals("US=235.75;ES=210.0;", out.toString());
    }

    /** A by-group item that is not force formatted is refused before any filter is added; a null value is refused. */
    @Test
    public void refusesUnformattedItemAndNullValue() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        DataSelection rows = query(map, "Name", "Country");
        DataItemReference country = (DataItemReference) rows.getResultItems().get(1);
        try {
            // Country is not force formatted, so the call throws and its message names the item.
            ByGroupCreator.addByGroupToBusinessQuery(rows, Collections.singletonList(country));
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Country"));
        }
        // No filter was left behind by the refused call.
        assertEquals(0, rows.getFilters().size());
        country.setFormattingForced(true);
        ByGroupCreator.addByGroupToBusinessQuery(rows, Collections.singletonList(country));
        try {
            // A null value is refused with a MetadataException whose message holds the item's
            // string form.
            ByGroupCreator.setByGroupValues(rows, Collections.singletonMap(country, null));
            fail();
        } catch (MetadataException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(country.toString()));
        }
    }

    /**
     * Same as the query builder used with the connector: each label becomes a reference of the
     * query, added as a business item and a column.
     */
    private static DataSelection query(InformationMapImpl map, String... labels) throws Exception {
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        for (int i = 0; i < labels.length; i++) {
            DataItemReference item = query.newDataItemReference(ShopMaps.item(map, labels[i]));
            query.addBusinessItem(item);
            query.addResultItem(item, Role.COLUMN);
        }
        return query;
    }

    private static ResultSet resultSet(QueryConnector connector, DataSelection query) throws Exception {
        // The result map is keyed by query ID; the result set is returned unclosed.
        ResultSetInterface result = (ResultSetInterface) connector.retrieveQueryResultMap(Collections.singletonList(query)).get(query.getID());
        return (ResultSet) result.getResultSet();
    }
}
