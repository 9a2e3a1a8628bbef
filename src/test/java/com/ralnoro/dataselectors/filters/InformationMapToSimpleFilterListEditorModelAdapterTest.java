/*
 * Checks that cancel on the filter list editor model over an information map undoes the additions
 * and removals made since the last commit.
 */
package com.ralnoro.dataselectors.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import java.util.Collections;
import org.junit.Test;

public class InformationMapToSimpleFilterListEditorModelAdapterTest {

    /** A condition added and cancelled, then the map's filter removed and cancelled: the map keeps its one filter, also after a commit. */
    @Test
    public void cancelDropsTheEditsSinceTheLastCommit() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        FilterItem usCustomers = (FilterItem) map.getObjects(0, FilterItem.class).get(0);
        InformationMapToSimpleFilterListEditorModelAdapter model =
            new InformationMapToSimpleFilterListEditorModelAdapter(new FilterBaseModelData(map), map);
        // Adds a node wrapping the first filter of the list, which the cancel that follows drops
        // again.
        model.addSelection(new DefaultFilterLogicTestNode((FilterLogicTestNodeInterface) model.getFilterLogicList().getFilterList().get(0)));
        model.cancel();
        model.setSelectionCursor(0);
        // Removes the map's one filter at cursor 0, which the second cancel brings back.
        model.removeSelection();
        model.cancel();

        assertEquals(1, model.getSelectionCount());
        assertEquals(Collections.singletonList(usCustomers), map.getObjects(0, FilterItem.class));
        // After both cancels the commit has no edits to write, so the map still holds the same
        // filter object with its expression.
        assertTrue(model.commitChanges());
        assertEquals(Collections.singletonList(usCustomers), map.getObjects(0, FilterItem.class));
        assertEquals("Country = 'US'", usCustomers.getExpression().toString());
    }
}
