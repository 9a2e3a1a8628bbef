package com.ralnoro.dataselectors.sort;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.table.TableModel;

/**
 * Gives the sort selector model of a table model. The model of a table is kept while the
 * table lives, so the sort chosen in one showing of the selector is there in the next.
 */
public class SortSelectorModelFactory {

    /**
     * Keys are matched by the table model's equals and hashCode.
     */
    private static final Map adapters = new WeakHashMap();

    /** @return the sort selector model of the table model */
    public static synchronized SortSelectorInterface getAdapter(TableModel model) {
        SortSelectorAdapter adapter = (SortSelectorAdapter) adapters.get(model);
        // Only the first request makes an adapter; later ones get it back with the sort chosen
        // before.
        if (adapter == null) {
            adapter = new SortSelectorAdapter(model);
            adapters.put(model, adapter);
        }
        return adapter;
    }
}
