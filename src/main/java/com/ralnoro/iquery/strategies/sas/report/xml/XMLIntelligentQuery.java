package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A query whose result was saved into the report XML (its EmbeddedData
 * element): the XMLStrategy serves that result back without a server.
 */
public class XMLIntelligentQuery extends DataSelectionImpl {

    public static final String STRATEGY_CLASS_NAME = "com.ralnoro.iquery.strategies.sas.report.xml.XMLStrategy";

    private Element _element;
    private EmbeddedData _embeddedData;
    private EmbeddedOLAPDataResultSet _embeddedOLAPData;

    public XMLIntelligentQuery() {
        super();
    }

    public Element getElement() {
        return _element;
    }

    /** Takes the saved result; results served from an earlier element are dropped. */
    public void setElement(Element element) {
        _element = element;
        _embeddedData = null;
        _embeddedOLAPData = null;
    }

    public String retrieveStrategyClassName() {
        return STRATEGY_CLASS_NAME;
    }

    /** OLAP when the saved result is multidimensional, else relational. */
    public StructureOfData getInputStructure() {
        // Exactly one of the two flags is true: anything that is not a valid OLAP element reports
        // as relational.
        boolean isOLAP = EmbeddedOLAPDataReadROM.isValidEmbeddedDataElement(_element);
        return new StructureOfData(!isOLAP, isOLAP);
    }

    /** The saved result needs no information map, so only a missing result makes it invalid. */
    public List getReasonsNotValid() {
        return new ArrayList();
    }

    public boolean isEmbeddedDataCreated() {
        return getEmbeddedData() != null;
    }

    /** The tabular result of the element, read once; null when the element holds none. */
    public EmbeddedData getEmbeddedData() {
        // Built lazily and cached until setElement. While the element holds no valid tabular data,
        // null is returned and the check runs again on every call.
        if (_embeddedData == null && EmbeddedData.isValidEmbeddedDataElement(_element)) {
            _embeddedData = new EmbeddedData(_element);
        }
        return _embeddedData;
    }

    public EmbeddedOLAPDataResultSet getEmbeddedOLAPData() {
        return _embeddedOLAPData;
    }

    public void setEmbeddedOLAPData(EmbeddedOLAPDataResultSet embeddedOLAPData) {
        // Set from outside; setElement clears it.
        _embeddedOLAPData = embeddedOLAPData;
    }

    /** Writes the saved result (a copy of its element) under the parent element. */
    public Element write(Element parentElement) throws MetadataException {
        // With no saved result nothing is written and null is returned.
        if (_element == null) {
            return null;
        }
        // A deep copy into the parent's document: the held element stays in its own document and
        // is not moved.
        Node copy = parentElement.getOwnerDocument().importNode(_element, true);
        parentElement.appendChild(copy);
        return (Element) copy;
    }
}
