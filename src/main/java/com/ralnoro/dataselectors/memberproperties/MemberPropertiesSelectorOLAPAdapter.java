/*
 * Lets a member properties selector show and change the member properties of an OLAP query's
 * hierarchy and level result items. getProperties returns the list given to setProperties or, if
 * none was given, builds "id|name" texts from the query. commit groups the texts by data item id
 * and writes each item's names back, then has the provider refresh the query. The query is fetched
 * from the provider on each call, so it always reflects the provider's current query.
 */
package com.ralnoro.dataselectors.memberproperties;

import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.impl.DataItemImpl;
import com.ralnoro.iquery.metadata.business.impl.DataItemReferenceImpl;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The member properties selector model of an OLAP query. Each hierarchy or level result
 * item keeps the names of the member properties shown for it; the selector reads and
 * writes them as texts "dataItemID|propertyName".
 */
public class MemberPropertiesSelectorOLAPAdapter implements MemberPropertiesSelectorInterface {

    /** Separates the data item id from the property name in a property text. */
    public static final String SEPARATOR = "|";

    private final BusinessQueryProviderInterface provider;
    private String expandedLevel;
    /**
     * Null until setProperties; while null, getProperties reads from the query, and
     * setProperties(null) returns to that.
     */
    private List properties;

    public MemberPropertiesSelectorOLAPAdapter(BusinessQueryProviderInterface provider) {
        this.provider = provider;
    }

    /** @return the adapter of the provider's query */
    public static MemberPropertiesSelectorInterface createDefaultAdapter(BusinessQueryProviderInterface provider) {
        // Each call returns a new adapter with no chosen properties.
        return new MemberPropertiesSelectorOLAPAdapter(provider);
    }

    public void setExpandedLevel(String expandedLevel) {
        this.expandedLevel = expandedLevel;
    }

    public String getExpandedLevel() {
        return expandedLevel;
    }

    public void setProperties(List properties) {
        this.properties = properties;
    }

    public List getProperties() {
        if (properties != null) {
            // The stored list itself is returned, so changes to it alter what commit writes.
            return properties;
        }
        List current = new ArrayList();
        Iterator it = memberItems().iterator();
        while (it.hasNext()) {
            DataItem item = (DataItem) it.next();
            try {
                List names = item.getMemberProperties();
                for (int i = 0; names != null && i < names.size(); i++) {
                    // For example, item D1 with properties Caption and Key gives "D1|Caption" and
                    // "D1|Key".
                    current.add(item.getID() + SEPARATOR + names.get(i));
                }
            } catch (Exception e) {
                // A failing item is logged and skipped, and the other items are still read.
                LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            }
        }
        return current;
    }

    /** The hierarchy and level result items of the query. */
    private List memberItems() {
        List items = new ArrayList();
        Iterator it = provider.getBusinessQuery().getResultItems().iterator();
        while (it.hasNext()) {
            DataItem item = (DataItem) it.next();
            StructureOfDataItem structure = item.getStructure();
            // Items of other structures are skipped, so their properties are neither read nor
            // written.
            if (StructureOfDataItem.STRUCTURE_HIERARCHY.equals(structure)
                    || StructureOfDataItem.STRUCTURE_LEVEL.equals(structure)) {
                items.add(item);
            }
        }
        return items;
    }

    public Map commit() {
        Map info = new HashMap();
        try {
            // the chosen property names of each item
            Map byItem = new HashMap();
            // With no list set, commit writes the query's own current properties back.
            List chosen = getProperties();
            for (int i = 0; i < chosen.size(); i++) {
                String text = String.valueOf(chosen.get(i));
                // The split is at the first separator, so "D1|a|b" gives id D1 and name "a|b".
                int at = text.indexOf(SEPARATOR);
                // at > 0 needs a non-empty id; texts without a separator, or starting with it, are
                // ignored.
                if (at > 0) {
                    String id = text.substring(0, at);
                    List names = (List) byItem.get(id);
                    if (names == null) {
                        names = new ArrayList();
                        byItem.put(id, names);
                    }
                    // Duplicate texts give duplicate names for the item.
                    names.add(text.substring(at + SEPARATOR.length()));
                }
            }
            BusinessQuery query = provider.getBusinessQuery();
            Iterator it = memberItems().iterator();
            while (it.hasNext()) {
                DataItem item = (DataItem) it.next();
                // An item with no chosen properties gets an empty list, which clears them. Ids
                // that match no member item are dropped, and items of neither class below are left
                // unchanged.
                List names = (List) byItem.get(item.getID());
                if (item instanceof DataItemReferenceImpl) {
                    ((DataItemReferenceImpl) item).setMemberProperties(names == null ? new ArrayList() : names);
                }
                else if (item instanceof DataItemImpl) {
                    ((DataItemImpl) item).setMemberProperties(names == null ? new ArrayList() : names);
                }
            }
            // Runs once, after every item is updated, on the query fetched before the writes.
            provider.refreshBusinessQuery(query);
        } catch (Exception e) {
            LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            // Items updated before the failure keep their new properties, and the refresh may not
            // have run.
            info.put("EXCEPTION_OCCURRED", e);
        }
        // An empty map means the commit succeeded.
        return info;
    }
}
