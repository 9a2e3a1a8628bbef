/*
 * Parses a Relational EmbeddedData element once, at construction, into column metadata and rows of
 * typed values. The constructor walks only the direct element children. It collects each Column's
 * name, label and type into three parallel lists indexed by column position, and reads each Row
 * through readRow. Because readRow looks up the column types gathered so far, a Row uses only the
 * Column elements that come before it in document order. Numeric java.sql.Types values become
 * Doubles, other types stay text, and missing values become null.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A tabular result kept in the report XML:
 * &lt;EmbeddedData type="Relational" date="millis"&gt; with one &lt;Column name= label= type=&gt;
 * per column (type a java.sql.Types value) and one &lt;Row&gt; of &lt;Value&gt;s per row; a Value
 * with missing="true" is a missing value.
 */
public class EmbeddedData {

    public static final String ELEMENT_EMBEDDED_DATA = "EmbeddedData";
    public static final String ELEMENT_COLUMN = "Column";
    public static final String ELEMENT_ROW = "Row";
    public static final String ELEMENT_VALUE = "Value";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_DATE = "date";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_LABEL = "label";
    public static final String ATTR_MISSING = "missing";
    public static final String TYPE_RELATIONAL = "Relational";

    private final Element _element;
    private final List _columnNames = new ArrayList();
    private final List _columnLabels = new ArrayList();
    private final List _columnTypes = new ArrayList();
    private final List _rows = new ArrayList();
    private Date _resultSetDate;

    public EmbeddedData(Element element) {
        _element = element;
        String date = element.getAttribute(ATTR_DATE);
        // An absent or empty date attribute gives a null date; any other value is parsed as epoch
        // milliseconds, and non-numeric text throws NumberFormatException.
        _resultSetDate = date.length() == 0 ? null : new Date(Long.parseLong(date));
        NodeList kids = element.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node kid = kids.item(i);
            if (!(kid instanceof Element)) {
                continue;
            }
            Element kidElement = (Element) kid;
            if (ELEMENT_COLUMN.equals(kidElement.getTagName())) {
                _columnNames.add(kidElement.getAttribute(ATTR_NAME));
                _columnLabels.add(kidElement.getAttribute(ATTR_LABEL));
                String type = kidElement.getAttribute(ATTR_TYPE);
                // A Column without a type attribute counts as VARCHAR, so its values stay strings.
                _columnTypes.add(Integer.valueOf(type.length() == 0 ? Types.VARCHAR : Integer.parseInt(type)));
            }
            else if (ELEMENT_ROW.equals(kidElement.getTagName())) {
                _rows.add(readRow(kidElement));
            }
        }
    }

    private Object[] readRow(Element rowElement) {
        List values = new ArrayList();
        // getElementsByTagName finds Value elements at any depth under the row, not only its
        // direct children.
        NodeList kids = rowElement.getElementsByTagName(ELEMENT_VALUE);
        // Values beyond the number of columns known so far are dropped, and a row with fewer
        // Values gives a shorter array; for example, three columns and two Values give an
        // Object[2].
        for (int i = 0; i < kids.getLength() && i < _columnTypes.size(); i++) {
            Element value = (Element) kids.item(i);
            // missing="true" takes precedence over any text the Value holds.
            if ("true".equals(value.getAttribute(ATTR_MISSING))) {
                values.add(null);
            }
            else {
                values.add(toValue(value.getTextContent(), getColumnType(i)));
            }
        }
        return values.toArray();
    }

    /**
     * Every numeric type, integer types included, becomes a Double; for example, INTEGER text "42"
     * gives 42.0. Text that is not a number throws NumberFormatException.
     */
    private static Object toValue(String text, int sqlType) {
        switch (sqlType) {
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
                return Double.valueOf(text);
            default:
                return text;
        }
    }

    /** Whether the element holds tabular embedded data. */
    public static boolean isValidEmbeddedDataElement(Element element) {
        // Both the tag and the type attribute must match, so an OLAP EmbeddedData element is
        // refused here.
        return element != null && ELEMENT_EMBEDDED_DATA.equals(element.getTagName())
                && TYPE_RELATIONAL.equals(element.getAttribute(ATTR_TYPE));
    }

    public Element getElement() {
        return _element;
    }

    public Date getResultSetDate() {
        return _resultSetDate;
    }

    public int getColumnCount() {
        return _columnNames.size();
    }

    /** @param index from 0 */
    public String getColumnName(int index) {
        return (String) _columnNames.get(index);
    }

    public String getColumnLabel(int index) {
        return (String) _columnLabels.get(index);
    }

    /** The java.sql.Types value of the column. */
    public int getColumnType(int index) {
        return ((Integer) _columnTypes.get(index)).intValue();
    }

    /** The rows, each an Object[] of Doubles, Strings and nulls. */
    public List getRows() {
        // Returns the internal list itself, so changes made by a caller show in this object.
        return _rows;
    }
}
