/*
 * Checks the Swing models built over a business query on the example Shop information map. These
 * are BusinessQueryToListModelAdapter and BusinessQueryToComboBoxModelAdapter, which can stand in
 * an array of the list type. Each test builds a query of customer names with namesQuery, reads it
 * through an adapter, then changes the query's filters in place. Calling refreshBusinessQuery
 * makes the adapter show the new result. The elements helper reads each element in index order, so
 * results compare as strings.
 */
package com.ralnoro.storage.iquery;

import static org.junit.Assert.assertEquals;

import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import java.util.ArrayList;
import java.util.List;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import org.junit.Test;

public class BusinessQueryToListModelAdapterTest {

    /** The customers' names as a list model; after a filter is added to the query, a refresh lists the US customers and tells the listeners. */
    @Test
    public void listsNamesAndRefreshesAfterFilter() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        DataSelection query = namesQuery(map);
        BusinessQueryToListModelAdapter list = new BusinessQueryToListModelAdapter(query);
        assertEquals("[Ann Baker, Bo Chen, Carla Diaz]", elements(list));
        // The listener is added after the first read, so events only collects what the refresh
        // fires.
        final List events = new ArrayList();
        list.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) { events.add(e); }
            public void intervalRemoved(ListDataEvent e) { events.add(e); }
            public void contentsChanged(ListDataEvent e) { events.add(e); }
        });
        // Every filter item of the map is set on the same query object the adapter was built from.
        query.setFilters(map.getObjects(true, FilterItem.class));
        list.refreshBusinessQuery(query);
        assertEquals("[Ann Baker, Bo Chen]", elements(list));
        // Only the last event is checked. It must be a CONTENTS_CHANGED from the adapter itself,
        // with upper index 1, the last index of the two remaining names.
        ListDataEvent last = (ListDataEvent) events.get(events.size() - 1);
        assertEquals(ListDataEvent.CONTENTS_CHANGED, last.getType());
        assertEquals(list, last.getSource());
        assertEquals(1, last.getIndex1());
    }

    /** A combo box model over the same query: the selected item is kept and read back. */
    @Test
    public void comboSelectsItem() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        BusinessQueryToComboBoxModelAdapter combo = new BusinessQueryToComboBoxModelAdapter(namesQuery(map));
        assertEquals("[Ann Baker, Bo Chen, Carla Diaz]", elements(combo));
        // Index 2 is the third name, Carla Diaz; getSelectedItem must give back that same element.
        combo.setSelectedItem(combo.getElementAt(2));
        assertEquals("Carla Diaz", String.valueOf(combo.getSelectedItem()));
    }

    /** A template text set on a list or combo box model still shapes its elements after a refresh reads a new result. */
    @Test
    public void templateTextIsKeptAcrossRefresh() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        DataSelection query = namesQuery(map);
        // Both adapters share one query object, so each pass first clears the filters that the
        // previous pass left on it.
        BusinessQueryToListModelAdapter[] lists = { new BusinessQueryToListModelAdapter(query),
            new BusinessQueryToComboBoxModelAdapter(query) };
        for (int i = 0; i < lists.length; i++) {
            query.setFilters(new ArrayList());
            // {0} is replaced by each name. The template takes effect on the next read, without a
            // refresh.
            lists[i].setTemplateText("Customer {0}");
            assertEquals("[Customer Ann Baker, Customer Bo Chen, Customer Carla Diaz]", elements(lists[i]));
            query.setFilters(map.getObjects(true, FilterItem.class));
            lists[i].refreshBusinessQuery(query);
            assertEquals("[Customer Ann Baker, Customer Bo Chen]", elements(lists[i]));
        }
    }

    /**
     * Uses the one data item labeled Name. The reference is both a business item and a COLUMN
     * result item, the same two steps the table test takes for each label.
     */
    private static DataSelection namesQuery(InformationMapImpl map) throws Exception {
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        DataItemReference name = query.newDataItemReference(ShopMaps.item(map, "Name"));
        query.addBusinessItem(name);
        query.addResultItem(name, Role.COLUMN);
        return query;
    }

    /**
     * Works through the ListModel interface, so it serves both adapters. String.valueOf turns a
     * null element into the text null.
     */
    private static String elements(ListModel list) {
        List out = new ArrayList();
        for (int i = 0; i < list.getSize(); i++) {
            out.add(String.valueOf(list.getElementAt(i)));
        }
        return out.toString();
    }
}
