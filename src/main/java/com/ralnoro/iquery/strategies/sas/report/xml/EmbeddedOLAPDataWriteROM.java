/*
 * Serializes an OLAP data set into a new DOM subtree under a caller's element. write builds the
 * root element, lets writeAxis add one child per axis, then adds one child per cell; setIfPresent
 * and writeNames skip null values. setResultSetDate must be called before write for the date to
 * appear. An OLAPException outside the axis lookup aborts the whole write, and since the root is
 * appended only at the end, the parent is then left untouched.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a multidimensional result into the report XML, in the form that
 * EmbeddedOLAPDataReadROM reads back: &lt;EmbeddedData type="OLAP" date= cube= query=&gt;
 * with an &lt;Axis number=&gt; per axis (its Dimension, Hierarchy, Level and Header names,
 * then its Tuples of Members) and a &lt;Cell&gt; per cell (value, formatted value).
 */
public class EmbeddedOLAPDataWriteROM {

    private final OLAPDataSetInterface _dataSet;
    /**
     * Optional; when null the date attribute is left out.
     */
    private Date _resultSetDate;

    /**
     * The data set is queried during write, not here, so it must still be usable when write is
     * called.
     */
    public EmbeddedOLAPDataWriteROM(OLAPDataSetInterface dataSet) {
        _dataSet = dataSet;
    }

    public void setResultSetDate(Date resultSetDate) {
        // Kept until write, which stores it as milliseconds since the epoch; e.g. a date one and a
        // half seconds after the epoch is written as "1500".
        _resultSetDate = resultSetDate;
    }

    /** Adds the EmbeddedData element of the result to the parent element. */
    public Element write(Element parentElement) throws ExecutionException {
        // Nodes are created by the parent's own document because the DOM refuses to append a node
        // that belongs to another document.
        Document document = parentElement.getOwnerDocument();
        Element data = document.createElement(EmbeddedData.ELEMENT_EMBEDDED_DATA);
        data.setAttribute(EmbeddedData.ATTR_TYPE, EmbeddedOLAPDataReadROM.TYPE_OLAP);
        if (_resultSetDate != null) {
            data.setAttribute(EmbeddedData.ATTR_DATE, Long.toString(_resultSetDate.getTime()));
        }
        try {
            // A null cube name or query leaves the attribute absent rather than writing an empty
            // value.
            setIfPresent(data, EmbeddedOLAPDataReadROM.ATTR_CUBE, _dataSet.getCubeName());
            setIfPresent(data, EmbeddedOLAPDataReadROM.ATTR_QUERY, _dataSet.getQueryStatement());
            ResultSetMetadataInterface metadata = _dataSet.getResultSetMetadata();
            // Axes are requested in number order from 0, and the loop stops at the first gap: if
            // axis 1 is null, axis 2 is not written even when the metadata holds it.
            for (int axisNumber = 0; axisNumber < EmbeddedOLAPDataReadROM.MAX_AXES; axisNumber++) {
                AxisInterface axis;
                try {
                    axis = metadata.getAxis(axisNumber);
                }
                catch (OLAPException e) {
                    // Here an OLAPException only marks the end of the axes; it does not fail the
                    // write.
                    break;
                }
                if (axis == null) {
                    break;
                }
                data.appendChild(writeAxis(document, axis));
            }
            long count = _dataSet.getCellCount();
            // A count of zero or less writes no cell elements.
            if (count > 0) {
                // Both ranges are inclusive, so a count of 6 asks for cells 0 through 5, and cells
                // are written in that order.
                Object[] values = _dataSet.getCells(0, count - 1);
                String[] formatted = _dataSet.getFormattedCells(0, count - 1);
                // Bounded by the values array, so a shorter or null formatted array is handled by
                // the guard below.
                for (int i = 0; i < values.length; i++) {
                    Element cell = document.createElement(EmbeddedOLAPDataReadROM.ELEMENT_CELL);
                    // A missing cell gets no text, yet its formatted value, if any, is still
                    // written.
                    if (values[i] == null) {
                        cell.setAttribute(EmbeddedData.ATTR_MISSING, "true");
                    }
                    else {
                        // Only Number values are marked as numeric; e.g. a Double 12.5 becomes
                        // text "12.5" with the numeric type, while a String gets no type
                        // attribute.
                        if (values[i] instanceof Number) {
                            cell.setAttribute(EmbeddedData.ATTR_TYPE, EmbeddedOLAPDataReadROM.CELL_NUMBER);
                        }
                        cell.setTextContent(values[i].toString());
                    }
                    if (formatted != null && i < formatted.length && formatted[i] != null) {
                        cell.setAttribute(EmbeddedOLAPDataReadROM.ATTR_FORMATTED, formatted[i]);
                    }
                    data.appendChild(cell);
                }
            }
        }
        catch (OLAPException e) {
            // The resource key supplies the message, and the original exception is kept as the
            // cause.
            throw new ExecutionException(e, IQDataServicesResourceBundle
                    .getStringResource("EmbeddedOLAPDataWriteROM.write.OLAPException.txt"));
        }
        parentElement.appendChild(data);
        return data;
    }

    private Element writeAxis(Document document, AxisInterface axis) throws OLAPException {
        Element axisElement = document.createElement(EmbeddedOLAPDataReadROM.ELEMENT_AXIS);
        // The number comes from the axis itself, not from the loop index in write.
        axisElement.setAttribute(EmbeddedOLAPDataReadROM.ATTR_NUMBER, Integer.toString(axis.getAxisNumber()));
        writeNames(document, axisElement, EmbeddedOLAPDataReadROM.ELEMENT_DIMENSION, axis.getDimensionNames());
        writeNames(document, axisElement, EmbeddedOLAPDataReadROM.ELEMENT_HIERARCHY, axis.getHierarchyNames());
        writeNames(document, axisElement, EmbeddedOLAPDataReadROM.ELEMENT_LEVEL, axis.getUniqueLevelNames());
        writeNames(document, axisElement, EmbeddedOLAPDataReadROM.ELEMENT_HEADER, axis.getAxisHeaders());
        // Each tuple becomes a Tuple element with one Member child per tuple element, in tuple
        // order.
        for (int t = 0; t < axis.getTupleCount(); t++) {
            TupleInterface tuple = axis.getTuple(t);
            Element tupleElement = document.createElement(EmbeddedOLAPDataReadROM.ELEMENT_TUPLE);
            for (int e = 0; e < tuple.getTupleDepth(); e++) {
                TupleElementInterface member = tuple.getElement(e);
                Element memberElement = document.createElement(EmbeddedOLAPDataReadROM.ELEMENT_MEMBER);
                // Name, label and level are skipped when null; depth, span, child count and drill
                // state are always written.
                setIfPresent(memberElement, EmbeddedData.ATTR_NAME, member.getName());
                setIfPresent(memberElement, EmbeddedData.ATTR_LABEL, member.getLabel());
                setIfPresent(memberElement, EmbeddedOLAPDataReadROM.ATTR_LEVEL, member.getUniqueLevelName());
                memberElement.setAttribute(EmbeddedOLAPDataReadROM.ATTR_DEPTH, Integer.toString(member.getLevelDepth()));
                // String.valueOf never returns null, so this attribute is always written.
                setIfPresent(memberElement, EmbeddedData.ATTR_TYPE, String.valueOf(member.getType()));
                memberElement.setAttribute(EmbeddedOLAPDataReadROM.ATTR_SPAN, Integer.toString(member.getSpan()));
                memberElement.setAttribute(EmbeddedOLAPDataReadROM.ATTR_CHILDREN, Integer.toString(member.getChildCount()));
                memberElement.setAttribute(EmbeddedOLAPDataReadROM.ATTR_DRILLED, String.valueOf(member.isDrilledDown()));
                tupleElement.appendChild(memberElement);
            }
            axisElement.appendChild(tupleElement);
        }
        return axisElement;
    }

    /**
     * A null array writes nothing. A null entry still writes an empty element, so later names keep
     * their positions; e.g. {"Time", null} gives two elements, the second empty.
     */
    private static void writeNames(Document document, Element parent, String tag, String[] names) {
        for (int i = 0; names != null && i < names.length; i++) {
            Element name = document.createElement(tag);
            name.setTextContent(names[i] == null ? "" : names[i]);
            parent.appendChild(name);
        }
    }

    private static void setIfPresent(Element element, String attribute, String value) {
        if (value != null) {
            element.setAttribute(attribute, value);
        }
    }
}
