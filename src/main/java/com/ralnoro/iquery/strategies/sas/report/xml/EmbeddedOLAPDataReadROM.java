/*
 * Rebuilds a read-only in-memory OLAP data set from an OLAP EmbeddedData element, all inside the
 * constructor. It first rejects any element that isValidEmbeddedDataElement refuses, then walks
 * the direct children once. Each Axis becomes an Axis object through readAxis, which fills its
 * name lists through readNames and its tuples through readMember. Each Cell adds one value and one
 * formatted string at the same index in two parallel lists. The axes, in document order, form the
 * result set metadata, the cells fill positions 0 to n-1, and the data set takes its cube name and
 * query from attributes.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.embedded.Axis;
import com.ralnoro.storage.olap.embedded.OLAPDataSet;
import com.ralnoro.storage.olap.embedded.ResultSet;
import com.ralnoro.storage.olap.embedded.ResultSetMetadata;
import com.ralnoro.storage.olap.embedded.Tuple;
import com.ralnoro.storage.olap.embedded.TupleElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a multidimensional result that EmbeddedOLAPDataWriteROM kept in the
 * report XML back into an in-memory OLAP data set.
 */
public class EmbeddedOLAPDataReadROM {

    public static final String TYPE_OLAP = "OLAP";
    public static final String ELEMENT_AXIS = "Axis";
    public static final String ELEMENT_TUPLE = "Tuple";
    public static final String ELEMENT_MEMBER = "Member";
    public static final String ELEMENT_CELL = "Cell";
    public static final String ELEMENT_DIMENSION = "Dimension";
    public static final String ELEMENT_HIERARCHY = "Hierarchy";
    public static final String ELEMENT_LEVEL = "Level";
    public static final String ELEMENT_HEADER = "Header";
    public static final String ATTR_CUBE = "cube";
    public static final String ATTR_QUERY = "query";
    public static final String ATTR_NUMBER = "number";
    public static final String ATTR_LEVEL = "level";
    public static final String ATTR_DEPTH = "depth";
    public static final String ATTR_SPAN = "span";
    public static final String ATTR_CHILDREN = "children";
    public static final String ATTR_DRILLED = "drilled";
    public static final String ATTR_FORMATTED = "formatted";
    public static final String CELL_NUMBER = "number";
    /** Axes beyond this number are not written. */
    public static final int MAX_AXES = 64;

    private final OLAPDataSet _dataSet;
    private final Date _resultSetDate;

    public EmbeddedOLAPDataReadROM(Element element) throws ExecutionException {
        // Checking first makes an element of another type, such as a Relational one, fail with the
        // invalid-element message before any parsing.
        if (!isValidEmbeddedDataElement(element)) {
            throw new ExecutionException(IQDataServicesResourceBundle
                    .getStringResource("EmbeddedOLAPDataReadROM.InvalidElement.txt"));
        }
        String date = element.getAttribute(EmbeddedData.ATTR_DATE);
        // As in EmbeddedData, an absent date gives null and any other value is read as epoch
        // milliseconds.
        _resultSetDate = date.length() == 0 ? null : new Date(Long.parseLong(date));
        try {
            List axes = new ArrayList();
            List values = new ArrayList();
            List formatted = new ArrayList();
            // Only direct children are read; elements other than Axis and Cell are ignored.
            for (Node kid = element.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
                if (!(kid instanceof Element)) {
                    continue;
                }
                Element kidElement = (Element) kid;
                if (ELEMENT_AXIS.equals(kidElement.getTagName())) {
                    axes.add(readAxis(kidElement));
                }
                else if (ELEMENT_CELL.equals(kidElement.getTagName())) {
                    // A missing cell stores null whatever its text; a cell with type "number" is
                    // parsed as a Double, and any other cell keeps its text.
                    boolean missing = "true".equals(kidElement.getAttribute(EmbeddedData.ATTR_MISSING));
                    String text = kidElement.getTextContent();
                    values.add(missing ? null
                            : CELL_NUMBER.equals(kidElement.getAttribute(EmbeddedData.ATTR_TYPE)) ? (Object) Double.valueOf(text) : text);
                    // hasAttribute tells an absent formatted value (null) from an empty one (""),
                    // and exactly one entry is added per cell, which keeps the formatted list
                    // aligned with the values.
                    formatted.add(kidElement.hasAttribute(ATTR_FORMATTED) ? kidElement.getAttribute(ATTR_FORMATTED) : null);
                }
            }
            ResultSet resultSet = new ResultSet();
            // Axes are placed in the order their elements appear, not sorted by their number
            // attribute.
            resultSet.setResultSetMetadata(new ResultSetMetadata((AxisInterface[]) axes.toArray(new AxisInterface[axes.size()])));
            // With no Cell elements both cell setters are skipped, and the result set holds axes
            // only.
            if (!values.isEmpty()) {
                // Cells fill indexes 0 to n-1 in document order; for example, five Cells give the
                // range 0 to 4.
                resultSet.setCells(0, values.size() - 1, values.toArray());
                resultSet.setFormattedCells(0, formatted.size() - 1, (String[]) formatted.toArray(new String[formatted.size()]));
            }
            _dataSet = new OLAPDataSet(resultSet);
            _dataSet.setCubeName(element.getAttribute(ATTR_CUBE));
            _dataSet.setQueryStatement(element.getAttribute(ATTR_QUERY));
            _dataSet.setReadOnly(true);
        }
        catch (OLAPException e) {
            // Only OLAPException is wrapped here; a NumberFormatException from parsing an
            // attribute or a cell passes out unwrapped.
            throw new ExecutionException(e, IQDataServicesResourceBundle
                    .getStringResource("EmbeddedOLAPDataReadROM.InvalidElement.txt"));
        }
    }

    private static Axis readAxis(Element axisElement) throws OLAPException {
        // The number attribute is required: an absent or non-numeric one throws
        // NumberFormatException.
        Axis axis = new Axis(Integer.parseInt(axisElement.getAttribute(ATTR_NUMBER)));
        axis.setDimensionNames(readNames(axisElement, ELEMENT_DIMENSION));
        axis.setHierarchyNames(readNames(axisElement, ELEMENT_HIERARCHY));
        axis.setUniqueLevelNames(readNames(axisElement, ELEMENT_LEVEL));
        axis.setAxisHeaders(readNames(axisElement, ELEMENT_HEADER));
        for (Node kid = axisElement.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
            if (kid instanceof Element && ELEMENT_TUPLE.equals(((Element) kid).getTagName())) {
                Tuple tuple = new Tuple();
                // getElementsByTagName collects Members at any depth under the tuple, in document
                // order, and each becomes one tuple element.
                NodeList members = ((Element) kid).getElementsByTagName(ELEMENT_MEMBER);
                for (int i = 0; i < members.getLength(); i++) {
                    tuple.addElement(readMember((Element) members.item(i)));
                }
                axis.addTuple(tuple);
            }
        }
        return axis;
    }

    private static TupleElement readMember(Element memberElement) {
        TupleElement member = new TupleElement(memberElement.getAttribute(EmbeddedData.ATTR_NAME));
        member.setLabel(memberElement.getAttribute(EmbeddedData.ATTR_LABEL));
        member.setUniqueLevelName(memberElement.getAttribute(ATTR_LEVEL));
        member.setLevelDepth(intAttribute(memberElement, ATTR_DEPTH));
        member.setSpan(intAttribute(memberElement, ATTR_SPAN));
        member.setChildCount(intAttribute(memberElement, ATTR_CHILDREN));
        member.setDrilledDown("true".equals(memberElement.getAttribute(ATTR_DRILLED)));
        // The type attribute is compared with the toString of four element types; an absent or
        // unmatched value leaves the member's type as the constructor set it.
        String type = memberElement.getAttribute(EmbeddedData.ATTR_TYPE);
        TupleElementType[] types = {TupleElementType.MEMBER, TupleElementType.MEASURE, TupleElementType.TOTAL,
                TupleElementType.SUBTOTAL};
        for (int i = 0; i < types.length; i++) {
            if (types[i].toString().equals(type)) {
                member.setType(types[i]);
            }
        }
        return member;
    }

    private static int intAttribute(Element element, String name) {
        String value = element.getAttribute(name);
        // An absent attribute reads as 0; a non-numeric one throws NumberFormatException.
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    /** The names kept as child elements of the axis, or null when it has none. */
    private static String[] readNames(Element axisElement, String tag) {
        List names = new ArrayList();
        // Only direct children with the given tag count, and each contributes its text content, in
        // document order.
        for (Node kid = axisElement.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
            if (kid instanceof Element && tag.equals(((Element) kid).getTagName())) {
                names.add(kid.getTextContent());
            }
        }
        return names.isEmpty() ? null : (String[]) names.toArray(new String[names.size()]);
    }

    /** Whether the element holds multidimensional embedded data. */
    public static boolean isValidEmbeddedDataElement(Element element) {
        // This uses the same tag as the Relational form, so only the type attribute tells the two
        // apart.
        return element != null && EmbeddedData.ELEMENT_EMBEDDED_DATA.equals(element.getTagName())
                && TYPE_OLAP.equals(element.getAttribute(EmbeddedData.ATTR_TYPE));
    }

    /**
     * The data set is built in the constructor and marked read-only there.
     */
    public OLAPDataSetInterface getOLAPDataSet() {
        return _dataSet;
    }

    public Date getResultSetDate() {
        return _resultSetDate;
    }
}
