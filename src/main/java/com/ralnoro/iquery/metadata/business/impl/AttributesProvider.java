package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/**
 * Hands the XML attributes of one element to the object being read, which consumes them by
 * name. Attributes left unconsumed are reported by getUnconsumedNames().
 */
public class AttributesProvider {

    /**
     * Maps attribute name to value. Consuming removes the entry, so whatever is left at the end
     * was never consumed.
     */
    private final Map _attrs = new HashMap();
    private final ReadingContextV2 _readingContext;

    public AttributesProvider(Attributes attrs, ReadingContextV2 readingContext) {
        _readingContext = readingContext;
        for (int i = 0; i < attrs.getLength(); i++) {
            String name = attrs.getQName(i);
            // When there is no qualified name, the local name is used instead. If two attributes
            // share a name, the last one's value wins.
            if (name == null || name.length() == 0) {
                name = attrs.getLocalName(i);
            }
            _attrs.put(name, attrs.getValue(i));
        }
    }

    /** The attribute's value, or null when absent. */
    public String consumeAttr(String name) {
        // Because the entry is removed, a second consume of the same name returns null.
        return (String)_attrs.remove(name);
    }

    public String consumeAttrAndInternResult(String name) {
        String value = consumeAttr(name);
        return value == null ? null : value.intern();
    }

    /** An absent attribute reads as the empty string (the writer leaves empty values out). */
    public String consumeAttrEmptyDefault(String name) {
        String value = consumeAttr(name);
        return value == null ? "" : value;
    }

    public boolean consumeBooleanAttr(String name, boolean defaultValue) {
        String value = consumeAttr(name);
        // Boolean.valueOf is true only for "true", in any case. Any other present value, such as
        // "yes", reads false, not the default.
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    public int consumeIntAttr(String name, int defaultValue) {
        String value = consumeAttr(name);
        // A value that is not numeric throws NumberFormatException instead of giving the default.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /** An int persisted as one of the mapping's strings. */
    public int consumeIntWrittenAsString(String name, MonotonicIntegerToStringMapping mapping, int defaultValue) {
        return mapping.intValue(consumeAttr(name), defaultValue);
    }

    /** The comma separated values as an array; null when the attribute is absent. */
    public String[] consumeCommaSeparatedString(String name) {
        List list = consumeCommaSeparatedStringAsList(name);
        // Also null when the attribute is present but has no tokens, for example "" or ",,".
        return list.isEmpty() ? null : (String[])list.toArray(new String[list.size()]);
    }

    /** The comma separated values as a list; empty when the attribute is absent. */
    public List consumeCommaSeparatedStringAsList(String name) {
        List out = new ArrayList();
        String value = consumeAttr(name);
        if (value != null) {
            // Empty tokens are skipped and each token is trimmed, so "a, ,b" gives [a, b].
            StringTokenizer st = new StringTokenizer(value, ",");
            while (st.hasMoreTokens()) {
                out.add(st.nextToken().trim());
            }
        }
        return out;
    }

    /** An aggregate function written by its full ID. */
    public com.ralnoro.iquery.metadata.serverprop.Function consumeFunction(String name) {
        String id = consumeAttr(name);
        return id == null ? null : ServerProperties.getFunctionByFullID(id);
    }

    public ArrayList consumeListOfCommaSeparatedFunctions(String name) {
        List ids = consumeCommaSeparatedStringAsList(name);
        ArrayList out = new ArrayList(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            Object f = ServerProperties.getFunctionByFullID((String)ids.get(i));
            // IDs with no known function are dropped without notice, so the list may be shorter
            // than the attribute.
            if (f != null) {
                out.add(f);
            }
        }
        return out;
    }

    public DataItemActionType getDataItemUsageWhenMissing() {
        // Without a reading context the usage reads as null, and setting it does nothing.
        return _readingContext == null ? null : _readingContext.getDataItemUsageWhenMissing();
    }

    public void setDataItemUsageWhenMissing(DataItemActionType usage) {
        if (_readingContext != null) {
            _readingContext.setDataItemUsageWhenMissing(usage);
        }
    }

    /** Names of the attributes nobody consumed. */
    public List getUnconsumedNames() {
        // A copy, in the HashMap's order, which is no particular order.
        return new ArrayList(_attrs.keySet());
    }
}
