/*
 * Writes a collection of prompt values as a list of persisted element values and reads it back as
 * an ArrayList of the plain values. ValueUtil turns each element into its own persisted form.
 */
package com.ralnoro.prompts.datatypes.values;

import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A persisted list of values; its value is a List of the plain values, each written as its
 * own persisted value.
 */
public class CollectionValue extends BasePersistedValue {

    private static final long serialVersionUID = 1L;

    public CollectionValue() {
    }

    public CollectionValue(Collection values) {
        // The collection is copied, so later changes to it do not reach the written value; null
        // stays null.
        setValue(values == null ? null : new ArrayList(values));
    }

    /**
     * Takes only a List; reading always sets an ArrayList.
     */
    public void setValue(List values) {
        super.setValue(values);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException {
        super.consumeRelatedObjects(holder);
        List values = new ArrayList();
        for (Iterator it = holder.consumeObjects("Values").iterator(); it.hasNext();) {
            // Each element is unwrapped to its plain value, in the written order.
            values.add(((BasePersistedValue) it.next()).getValue());
        }
        setValue(values);
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        List persisted = new ArrayList();
        Collection values = (Collection) getValue();
        // A null collection writes an empty list, which reads back as an empty list, not as null.
        if (values != null) {
            for (Iterator it = values.iterator(); it.hasNext();) {
                Object value = it.next();
                PersistenceInterface p = ValueUtil.getPersistableValue(value);
                if (p == null) {
                    // One element with no persisted form fails the whole collection.
                    throw new BackingStoreException("Cannot persist the value " + value);
                }
                persisted.add(p);
            }
        }
        writeRelatedObjects(persisted, element, writingContext, "Values");
    }
}
