package com.ralnoro.dataselectors.filters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * Base of the filterable list models: the filterable objects of a data source, each made into
 * a filterable item with its own filter model, shown as a list.
 */
public abstract class AbstractFilterableListModel extends AbstractListModel implements FilterableListModelInterface {

    protected Object _dataSource;
    protected Object _initialFilterObject;
    /**
     * Set only by the last constructor; zero otherwise.
     */
    protected int environment;

    private List _filterableItems;

    protected AbstractFilterableListModel() {
    }

    protected AbstractFilterableListModel(Object dataSource) {
        _dataSource = dataSource;
    }

    protected AbstractFilterableListModel(Object dataSource, Object initialFilterObject) {
        _dataSource = dataSource;
        _initialFilterObject = initialFilterObject;
    }

    protected AbstractFilterableListModel(Object dataSource, int environment) {
        _dataSource = dataSource;
        this.environment = environment;
    }

    /** The objects of the data source that filters can be set on. */
    protected abstract List getFilterableObjects();

    /** The filterable item of an object, or null. */
    protected abstract FilterableItemInterface createFilterableItem(Object filterable);

    public Object getDataSource() {
        return _dataSource;
    }

    public Object getInitialFilterObject() {
        return _initialFilterObject;
    }

    /** The items, made once from the filterable objects. */
    public synchronized List getFilterableItems() {
        // Built on first use and cached; later changes to the filterable objects are not seen.
        // Synchronized so two callers cannot build it twice.
        if (_filterableItems == null) {
            _filterableItems = new ArrayList();
            List objects = getFilterableObjects();
            // A null object list gives an empty model.
            if (objects != null) {
                for (Iterator i = objects.iterator(); i.hasNext();) {
                    FilterableItemInterface item = createFilterableItem(i.next());
                    // Objects with no item are dropped, so indexes shift: for objects A, B, C
                    // where B gives null, A is at 0 and C at 1.
                    if (item != null) {
                        _filterableItems.add(item);
                    }
                }
            }
        }
        return _filterableItems;
    }

    public int getSize() {
        return getFilterableItems().size();
    }

    /**
     * An index outside the items throws IndexOutOfBoundsException.
     */
    public Object getElementAt(int index) {
        return getFilterableItems().get(index);
    }

    public void clearFilter(int index) {
        ((FilterableItemInterface) getFilterableItems().get(index)).clearFilter();
        fireContentsChanged(this, index, index);
    }

    /**
     * One event covers the whole range: three items fire contents changed for 0 to 2. An empty
     * model fires nothing, as 0 to -1 is no range.
     */
    public void clearAll() {
        int size = getSize();
        for (int i = 0; i < size; i++) {
            ((FilterableItemInterface) getFilterableItems().get(i)).clearFilter();
        }
        if (size > 0) {
            fireContentsChanged(this, 0, size - 1);
        }
    }
}
