package com.ralnoro.storage.simplesqlmodel;

import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;

/**
 * A column of a table that a value provider reads: its name and the format its values are shown
 * in. A format that holds {@link #DEFAULT_FORMAT} stands for the column's own format, kept in the
 * table's metadata; what follows the marker and one space is the format to use without it.
 */
public class ColumnInfo extends AbstractPersistence {

    private static final long serialVersionUID = 1L;

    /** The marker of the column's own format. */
    public static final String DEFAULT_FORMAT = "<DEFAULT>";

    private String name;
    private String format;

    public ColumnInfo() {
    }

    public ColumnInfo(String name, String format) {
        this.name = name;
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The format, never null (empty when none is set). */
    public String getFormat() {
        // Callers get "" for no format, while the field itself stays null.
        return format == null ? "" : format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        name = provider.consumeAttr("name");
        format = provider.consumeAttr("format");
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        XmlUtil.setAttr(element, "name", name);
        // The raw field is written, not getFormat, so an unset format is passed on as null rather
        // than "".
        XmlUtil.setAttr(element, "format", format);
    }

    public String toString() {
        return String.valueOf(name);
    }
}
