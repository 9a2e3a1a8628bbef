package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.impl.ObjectUtilities;

import java.util.List;

/**
 * Common part of data items and data item references: result set ID rules and the
 * aggregation test.
 */
public abstract class AbstractDataItem extends AbstractBusinessModelObject {

    protected AbstractDataItem() {}

    protected AbstractDataItem(AbstractBusinessModel model) {
        super(model);
    }

    /**
     * A result set ID is valid when it is a name (a letter or underscore, then letters, digits
     * or underscores) and no other data item of the item's model uses it.
     */
    static boolean isValidResultSetID(String id, DataItem item) {
        if (id == null || id.length() == 0) {
            return false;
        }
        if (!Character.isLetter(id.charAt(0)) && id.charAt(0) != '_') {
            return false;
        }
        for (int i = 1; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return false;
            }
        }
        AbstractModel model = item instanceof AbstractModelItem ? ((AbstractModelItem)item).getModel() : null;
        if (model instanceof AbstractBusinessModel) {
            List items = ((AbstractBusinessModel)model).getObjects(false, DataItem.class);
            for (int i = 0; i < items.size(); i++) {
                DataItem other = (DataItem)items.get(i);
                if (other != item && !other.isUnresolved() && id.equalsIgnoreCase(other.getResultSetID())) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean isAggregationDefinedInExpression(DataItem item) {
        return ObjectUtilities.isAggregationDefinedInExpression(item);
    }
}
