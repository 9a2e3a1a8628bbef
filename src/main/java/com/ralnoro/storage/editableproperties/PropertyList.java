package com.ralnoro.storage.editableproperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of localizable properties, as in a properties file: properties with text
 * values, nested lists of properties, comments and blank lines. {@link #toString()} gives the
 * properties file text, nested keys being joined to their parent's key with a dot.
 */
public class PropertyList {

    /**
     * Entries keep the order they were added in. Duplicate keys are kept, and all of them are
     * written.
     */
    private final List entries = new ArrayList();

    /** Adds a property with a text value. */
    public void addProperty(String key, String value) {
        // A null value is written as "key=".
        entries.add(new Object[] { key, value });
    }

    /** Adds a nested list of properties under the key. */
    public void addProperty(String key, PropertyList nested) {
        // A nested list writes no line of its own. Its keys get this key and a dot in front, so
        // "label" under "title" is written "title.label=...".
        entries.add(new Object[] { key, nested });
    }

    /** Adds a comment line. */
    public void addComment(String comment) {
        entries.add(comment);
    }

    /** Adds a blank line. */
    public void addBlankLine() {
        entries.add(null);
    }

    /**
     * Returns the entries: Object[] {key, String or PropertyList} for a property, a String for
     * a comment, null for a blank line.
     */
    List getEntries() {
        // This is the live list, not a copy; PropertyMap reads it.
        return entries;
    }

    public String toString() {
        StringBuffer text = new StringBuffer();
        write(text, "");
        return text.toString();
    }

    private void write(StringBuffer text, String prefix) {
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            Object entry = it.next();
            if (entry == null) {
                text.append('\n');
            } else if (entry instanceof String) {
                // Keys, values and comments are written as given, with no escaping.
                text.append("# ").append(entry).append('\n');
            } else {
                Object[] property = (Object[]) entry;
                String key = prefix + property[0];
                if (property[1] instanceof PropertyList) {
                    ((PropertyList) property[1]).write(text, key + ".");
                } else {
                    text.append(key).append('=')
                            .append(property[1] == null ? "" : property[1]).append('\n');
                }
            }
        }
    }
}
