package com.ralnoro.dataselectors.qualifiers;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.swing.dataselectors.editors.QualifiersEditorInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The qualifier editor's model for an OLAP query: the hierarchies of the query that a
 * measure filter can be qualified by (all but the filtered item's), and the member chosen
 * for each, by position.
 */
public class QualifiersSelectorAdapter implements QualifiersEditorInterface {

    private final BusinessQuery query;
    private String skipItemID;
    private String itemName;
    /**
     * Integer position to unique member name; insertion order is kept.
     */
    private final Map selected = new LinkedHashMap();
    private final Map texts = new LinkedHashMap();

    public QualifiersSelectorAdapter(BusinessQuery query) {
        this.query = query;
    }

    public BusinessQuery getBusinessQuery() {
        return query;
    }

    public void skipItem(String itemID) {
        skipItemID = itemID;
    }

    /** @return the id of the item not offered for qualifying */
    public String getSkipItem() {
        return skipItemID;
    }

    public void initialValues(Map values) {
        // Replaces every earlier choice; a null map leaves no choice at all.
        selected.clear();
        if (values != null) {
            // The entries are copied in, so later changes to the caller's map do not reach this
            // one.
            selected.putAll(values);
        }
    }

    public void itemName(String name) {
        itemName = name;
    }

    /** @return the shown name of the qualified item */
    public String getItemName() {
        return itemName;
    }

    public Map selectedValues() {
        // A copy, so changing the returned map does not change the choices.
        return new LinkedHashMap(selected);
    }

    /** Chooses the member (by unique name) at the position; null removes the choice. */
    public void setSelectedValue(int position, String uniqueMemberName) {
        if (uniqueMemberName == null) {
            selected.remove(Integer.valueOf(position));
        } else {
            selected.put(Integer.valueOf(position), uniqueMemberName);
        }
    }

    /** Sets a text of the editor (its title, labels), by name. */
    public void setText(String name, String text) {
        texts.put(name, text);
    }

    /** @return the text of the editor by name, or null */
    public String getText(String name) {
        return (String) texts.get(name);
    }

    /**
     * @return the hierarchy result items of the query that can qualify: all but the one whose
     * id or dimension is the skipped item
     */
    public List getQualifierItems() {
        // A new list on each call, in the order of the query's result items.
        List items = new ArrayList();
        Iterator it = query.getResultItems().iterator();
        while (it.hasNext()) {
            DataItem item = (DataItem) it.next();
            // Only hierarchy items can qualify.
            if (!StructureOfDataItem.STRUCTURE_HIERARCHY.equals(item.getStructure())) {
                continue;
            }
            // Both stay null if reading fails, and a null never equals the skipped id, so such an
            // item is kept unless the part that was read matches.
            String id = null;
            String dimension = null;
            try {
                id = item.getID();
                dimension = BusinessQueryOLAPUtil.getDimensionName(query.getBusinessModel(), item);
            } catch (Exception e) {
                // an item whose id or dimension cannot be read is told apart by what was read
            }
            // With no skipped item, every hierarchy item is offered; a match on either the item id
            // or the dimension name leaves the item out.
            if (skipItemID == null || !(skipItemID.equals(id) || skipItemID.equals(dimension))) {
                items.add(item);
            }
        }
        return items;
    }
}
