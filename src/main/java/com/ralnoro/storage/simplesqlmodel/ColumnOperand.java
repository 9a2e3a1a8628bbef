/*
 * Represents a table column inside a where-clause condition and persists it as the columnName and
 * format attributes. Its SQL is the bare column name written into the statement text with no
 * parameters, and only the caller's context decides whether the name is double-quoted.
 */
package com.ralnoro.storage.simplesqlmodel;

import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;

/**
 * A column of the table as operand; its name is quoted in the SQL when the context asks for it.
 */
public class ColumnOperand extends AbstractPersistence implements OperandInterface {

    private static final long serialVersionUID = 1L;

    private String columnName;
    /**
     * Stored and persisted with the column, but not read when the SQL is built.
     */
    private String format;

    public ColumnOperand() {
    }

    public ColumnOperand(String columnName) {
        this.columnName = columnName;
    }

    public ColumnOperand(String columnName, String format) {
        this.columnName = columnName;
        this.format = format;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Ignores the context, so the name comes back unquoted even when quoting is asked for.
     */
    public String getOperandAsString(Map context) {
        return columnName;
    }

    /** The column name as SQL, quoted (with doubled quotes inside) when the context asks. */
    public static String toSQLName(String name, Map context) {
        // Quoting applies only when the context holds exactly Boolean.TRUE under NEED_QUOTING; a
        // null context or any other value leaves the name as it is. For my"col the result is
        // "my""col". The name must not be null when quoting applies, since replace is called on
        // it.
        if (context != null && Boolean.TRUE.equals(context.get(NEED_QUOTING))) {
            return '"' + name.replace("\"", "\"\"") + '"';
        }
        return name;
    }

    public List getSQLPieces(Map context) {
        return Collections.singletonList(new SQLText(toSQLName(columnName, context)));
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        columnName = provider.consumeAttr("columnName");
        format = provider.consumeAttr("format");
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        XmlUtil.setAttr(element, "columnName", columnName);
        XmlUtil.setAttr(element, "format", format);
    }

    public String toString() {
        return String.valueOf(columnName);
    }
}
