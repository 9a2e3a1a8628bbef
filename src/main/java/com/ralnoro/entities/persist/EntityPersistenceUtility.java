/*
 * Converts entities to XML text and back. toXML builds a DOM document through write, which emits
 * each attribute's descriptor fields and its values through writeValue, then serializes it without
 * an XML declaration. createEntityFromXML parses the text and hands the root element to read,
 * which rebuilds descriptors and values. The sqlType code written for each attribute decides,
 * through readValue, which Java type each value text becomes on the way back. Both directions wrap
 * failures in unchecked exceptions.
 */
package com.ralnoro.entities.persist;

import com.ralnoro.MissingValues;
import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeTypeFactory;
import com.ralnoro.entities.AttributeTypeInterface;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;

import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Writes entities as XML and reads them back. An entity is an Entity element with one Attribute
 * element per attribute (its name, type, label, description, flags, default and configuration),
 * holding one Value element per value; a missing value is marked missing="true".
 */
public final class EntityPersistenceUtility {

    private EntityPersistenceUtility() {
    }

    /** The XML text of the entity. */
    public static String toXML(EntityInterface entity) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(write(entity, doc));
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            // Any failure here becomes an IllegalStateException: building the DOM, a
            // RemoteException from the entity inside write, or the transform. Callers therefore
            // handle no checked exceptions.
            throw new IllegalStateException("Cannot write the entity: " + e.getMessage(), e);
        }
    }

    /** The Entity element of the entity, made in the document. */
    public static Element write(EntityInterface entity, Document doc) throws RemoteException {
        Element e = doc.createElement("Entity");
        AttributeDescriptorInterface[] descriptors = entity.getAttributeDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            AttributeDescriptorInterface d = descriptors[i];
            Element a = doc.createElement("Attribute");
            a.setAttribute("name", d.getName());
            a.setAttribute("type", d.getType().getName());
            // The SQL type code is stored so that read can rebuild the attribute type and convert
            // each value text with readValue.
            a.setAttribute("sqlType", String.valueOf(d.getType().getSQLType()));
            // The label is written only when it differs from the name, so read sets a label only
            // in that case.
            if (d.getLabel(null) != null && !d.getLabel(null).equals(d.getName())) {
                a.setAttribute("label", d.getLabel(null));
            }
            setIfNotNull(a, "description", d.getDescription(null));
            a.setAttribute("required", String.valueOf(d.isRequired()));
            a.setAttribute("visible", String.valueOf(d.isVisible()));
            // A default is written only when one was explicitly set, so read restores a default
            // only then.
            if (d.isDefaultValueHasBeenSet()) {
                setIfNotNull(a, "default", d.getStringDefault());
            }
            setIfNotNull(a, "configuration", d.getConfigurationXML());
            Object value = entity.getAttribute(d.getName());
            // The list flag makes read return a List even for zero or one Value; without it read
            // keeps only the first Value. A null value writes no Value element at all.
            if (value instanceof Collection) {
                a.setAttribute("list", "true");
                for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
                    a.appendChild(writeValue(it.next(), doc));
                }
            } else if (value != null) {
                a.appendChild(writeValue(value, doc));
            }
            e.appendChild(a);
        }
        return e;
    }

    private static void setIfNotNull(Element e, String name, String value) {
        if (value != null) {
            e.setAttribute(name, value);
        }
    }

    private static Element writeValue(Object value, Document doc) {
        Element v = doc.createElement("Value");
        if (value instanceof MissingValues) {
            v.setAttribute("missing", "true");
            // The toString text of a missing value is what read passes to MissingValues.get to
            // restore it.
            v.setTextContent(value.toString());
        } else if (value instanceof Date) {
            // Dates are written as epoch milliseconds, for example 0 for the epoch itself.
            // readValue parses them back for DATE, TIME and TIMESTAMP codes.
            v.setTextContent(String.valueOf(((Date) value).getTime()));
        } else {
            v.setTextContent(String.valueOf(value));
        }
        return v;
    }

    /** Reads the entity of the XML text; null for null or blank text. */
    public static EntityInterface createEntityFromXML(String xml) {
        // Text that is only whitespace also returns null rather than failing to parse.
        if (xml == null || xml.trim().length() == 0) {
            return null;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
            return read(doc.getDocumentElement());
        } catch (Exception e) {
            // Parse errors and errors raised in read, such as a non-numeric sqlType or value, all
            // surface as IllegalArgumentException.
            throw new IllegalArgumentException("Cannot read the entity: " + e.getMessage(), e);
        }
    }

    /** Reads the entity of an Entity element. */
    public static EntityInterface read(Element element) {
        Entity entity = new Entity();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"Attribute".equals(n.getNodeName())) {
                continue;
            }
            Element a = (Element) n;
            // Without sqlType the code is VARCHAR, so the values and default come back as plain
            // strings.
            int sqlType = a.hasAttribute("sqlType") ? Integer.parseInt(a.getAttribute("sqlType")) : Types.VARCHAR;
            AttributeTypeInterface type = AttributeTypeFactory.getAttributeType(a.hasAttribute("type") ? a.getAttribute("type") : null, sqlType);
            AttributeDescriptor d = new AttributeDescriptor(a.getAttribute("name"), type);
            if (a.hasAttribute("label")) {
                d.setLabel(a.getAttribute("label"), (Locale) null);
            }
            if (a.hasAttribute("description")) {
                d.setDescription(a.getAttribute("description"), (Locale) null);
            }
            // A missing required attribute reads as false. A missing visible attribute reads as
            // true, because only the exact text "false" hides the attribute.
            d.setRequired(Boolean.valueOf(a.getAttribute("required")).booleanValue());
            d.setVisible(!"false".equals(a.getAttribute("visible")));
            if (a.hasAttribute("default")) {
                d.setDefault(readValue(a.getAttribute("default"), sqlType));
            }
            if (a.hasAttribute("configuration")) {
                d.setConfigurationXML(a.getAttribute("configuration"));
            }
            List values = new ArrayList();
            for (Node c = a.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element && "Value".equals(c.getNodeName())) {
                    Element v = (Element) c;
                    // Values marked missing skip readValue, so their text is never parsed as a
                    // number or date.
                    values.add("true".equals(v.getAttribute("missing")) ? MissingValues.get(v.getTextContent())
                        : readValue(v.getTextContent(), sqlType));
                }
            }
            // Example: two Value children without list="true" keep only the first. With the flag,
            // no Value children give an empty list rather than null.
            Object value = "true".equals(a.getAttribute("list")) ? values : values.isEmpty() ? null : values.get(0);
            entity.addAttribute(d, value);
        }
        return entity;
    }

    private static Object readValue(String text, int sqlType) {
        switch (sqlType) {
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.NUMERIC: case Types.DECIMAL:
                // Text that does not parse throws NumberFormatException, which createEntityFromXML
                // turns into IllegalArgumentException; defaults take the same path.
                return Double.valueOf(text);
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
                return Integer.valueOf(text);
            case Types.BIGINT:
                return Long.valueOf(text);
            case Types.BOOLEAN: case Types.BIT:
                return Boolean.valueOf(text);
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
                try {
                    // Date text that is not a number is kept as the raw string instead of failing.
                    return new Date(Long.parseLong(text.trim()));
                } catch (NumberFormatException e) {
                    return text;
                }
            default:
                return text;
        }
    }
}
