/*
 * Holds an OLAP data item's sort criteria as a list of String arrays and deep-copies each array on
 * construction, in get and in clone, so no caller shares an array with this object. Writing wraps
 * each non-null criteria in a PersistenceProvider. Reading takes the list of String arrays back
 * from the holder under the same SortCriteria name.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * How an OLAP data item is sorted: a list of criteria, each an array of member unique names
 * along the hierarchy.
 */
public class OlapDataItemSortCriteria extends AbstractModelItem {

    private List _criteria = new ArrayList();

    public OlapDataItemSortCriteria() {}

    public OlapDataItemSortCriteria(List criteria) {
        _criteria = copy(criteria);
    }

    protected String getDefinitionElementName() {
        return "OlapDataItemSortCriteria";
    }

    private static List copy(List criteria) {
        List out = new ArrayList();
        for (int i = 0; criteria != null && i < criteria.size(); i++) {
            String[] one = (String[])criteria.get(i);
            // Null entries stay null; other arrays are cloned, which is a shallow copy of
            // immutable strings.
            out.add(one == null ? null : one.clone());
        }
        return out;
    }

    /** A copy of the criteria (String arrays). */
    public List get() {
        return copy(_criteria);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        List persistors = new ArrayList();
        for (int i = 0; i < _criteria.size(); i++) {
            // Null criteria are skipped, so they are not written.
            if (_criteria.get(i) != null) {
                persistors.add(PersistenceProvider.newProviderForWritingOneOlapQuerySortCriteria(_criteria.get(i)));
            }
        }
        writeRelatedObjects(persistors, thisElement, writingContext, "SortCriteria");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        _criteria = riHolder.consumeForeignObjects("SortCriteria", String[].class);
    }

    public Object clone() throws CloneNotSupportedException {
        OlapDataItemSortCriteria clone = (OlapDataItemSortCriteria)super.clone();
        clone._criteria = copy(_criteria);
        return clone;
    }
}
