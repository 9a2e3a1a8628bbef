/*
 * Keeps its values in a private list that is copied at each boundary, on set, on get and on clone,
 * so no caller shares the backing list. Writing saves the values as related objects under
 * "LookupValues", and reading consumes that same name with LookupValue as the type and passes the
 * result through setValuesList.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A lookup whose values are a fixed list of LookupValues kept with the data item.
 */
public class LookupList extends AbstractModelItem implements Lookup {

    private List _values = new ArrayList();

    public LookupList() {
    }

    public LookupList(List values) {
        // Goes through the setter so that a null list is handled the same way.
        setValuesList(values);
    }

    /** The values (LookupValue), in order; a copy. */
    public List getValuesList() {
        return new ArrayList(_values);
    }

    public void setValuesList(List values) {
        // Null becomes an empty list, so _values is never null, which getIdentityString and clone
        // depend on; after setValuesList(null) the identity string is "LookupList[0]".
        _values = values == null ? new ArrayList() : new ArrayList(values);
    }

    public Object clone() throws CloneNotSupportedException {
        // super.clone copies only the field reference, so without the next line the two lookups
        // would share and change one list; the LookupValue objects themselves are still shared.
        LookupList copy = (LookupList) super.clone();
        copy._values = new ArrayList(_values);
        return copy;
    }

    public String getIdentityString() {
        return "LookupList[" + _values.size() + "]";
    }

    protected String getDefinitionElementName() {
        return "LookupList";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObjects(_values, thisElement, writingContext, "LookupValues");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        // Routed through setValuesList, so the list the holder returns is copied, not kept.
        List values = riHolder.consumeObjects("LookupValues", LookupValue.class);
        setValuesList(values);
    }

    /** Changes of the objects it refers to change nothing in it. */
    public void propertyChange(PropertyChangeEvent event) {
    }
}
