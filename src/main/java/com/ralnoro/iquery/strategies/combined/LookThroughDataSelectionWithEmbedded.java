/*
 * Extends a look-through query with a saved result, held in an XMLIntelligentQuery, and a flag
 * telling whether that result is valid. The static reader picks the V2 or V1 reading path by model
 * version; both overridden read hooks pass the embedded element to setEmbeddedElement, which
 * stores it and marks it valid only when the factory accepts it, then give the saved query this
 * query's ID. write nests the query and, while valid, the saved result under one wrapper element;
 * getFastestStrategy gives null until a valid result is set.
 */
package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionReadingContext;
import com.ralnoro.iquery.metadata.business.impl.LookThroughDataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.ReadingContextV2;
import com.ralnoro.iquery.strategies.sas.report.xml.XMLIntelligentQuery;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A look-through query that, like DataSelectionWithEmbedded, can also be
 * answered from the result saved with it in the report XML.
 */
public class LookThroughDataSelectionWithEmbedded extends LookThroughDataSelectionImpl
        implements DataSelectionWithEmbeddedInterface {

    /**
     * Starts invalid; in this class only setEmbeddedElement changes it, and only towards valid.
     */
    private CombinedDataSelectionState _combinedDataSelectionState = new CombinedDataSelectionState(this);
    private XMLIntelligentQuery _xmlIntelligentQuery = new XMLIntelligentQuery();
    /**
     * Returned by retrieveStrategyClassName in place of the superclass's value, which stays
     * reachable through getFreshestStrategy.
     */
    private String _strategyClassName = "com.ralnoro.iquery.strategies.combined.DataSelectionEmbeddedStrategy";

    public LookThroughDataSelectionWithEmbedded() {
        super();
    }

    /**
     * The saved result and its state are not taken from baseDataSelection: the field initializers
     * give this copy a new, invalid one.
     */
    public LookThroughDataSelectionWithEmbedded(DataSelectionWithEmbedded baseDataSelection) {
        super(baseDataSelection);
    }

    public LookThroughDataSelectionWithEmbedded(SessionContextInterface session,
            IntelligentQueryMetadataServiceInterface service) {
        super(session, service);
    }

    /** Reads a look-through query and the saved result (the embedded element, may be null). */
    public static LookThroughDataSelectionWithEmbedded readInNewLookThroughDataSelectionWithEmbedded(
            SessionContextInterface session, IntelligentQueryMetadataServiceInterface iqService,
            Element dataSelectionElement, Element embeddedDataElement, Map reuseModels) throws MetadataException {
        LookThroughDataSelectionWithEmbedded out = new LookThroughDataSelectionWithEmbedded(session, iqService);
        ModelVersion version = getModelVersionAttr(dataSelectionElement, "ver");
        // A version the V2 reader accepts gets a ReadingContextV2 carrying the embedded element
        // and the models to reuse; otherwise the V1 context carries the same two.
        if (out.checkModelVersion(version)) {
            ReadingContextV2 readingContext = new ReadingContextV2(out, embeddedDataElement);
            readingContext.setModelsToReuse(reuseModels);
            // readV2 is overridden below, so this call also applies the embedded element.
            out.readV2(dataSelectionElement, readingContext);
        }
        else {
            out.readV1(dataSelectionElement, new DataSelectionReadingContext(out, embeddedDataElement, reuseModels));
        }
        return out;
    }

    public void setEmbeddedElement(Element embeddedDataElement) {
        // An element the factory rejects is ignored, leaving any earlier saved result and its
        // state as they were.
        if (CombinedDataSelectionFactory.isValidEmbeddedDataElement(embeddedDataElement)) {
            _xmlIntelligentQuery.setElement(embeddedDataElement);
            _combinedDataSelectionState.transitionToEmbeddedValid();
        }
    }

    public String retrieveStrategyClassName() {
        return _strategyClassName;
    }

    public void setStrategyClassName(String className) {
        _strategyClassName = className;
    }

    public String getFreshestStrategy() {
        return super.retrieveStrategyClassName();
    }

    public String getFastestStrategy() {
        return _combinedDataSelectionState.isEmbeddedValid() ? _xmlIntelligentQuery.retrieveStrategyClassName() : null;
    }

    public XMLIntelligentQuery getXMLIntelligentQuery() {
        return _xmlIntelligentQuery;
    }

    public void setID(String id) throws MetadataException {
        super.setID(id);
        // Keeps the saved result's query under the same ID as this query.
        if (_xmlIntelligentQuery != null) {
            _xmlIntelligentQuery.setID(id);
        }
    }

    protected void readDefinitionV1(Element dataSelectionElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(dataSelectionElement, readingContext);
        Element embeddedDataElement = ((DataSelectionReadingContext) readingContext).getEmbeddedDataElement();
        if (embeddedDataElement != null) {
            setEmbeddedElement(embeddedDataElement);
            // Done after setEmbeddedElement so the saved query ends with this query's ID; it runs
            // even when the element was rejected.
            _xmlIntelligentQuery.setID(getID());
        }
    }

    protected void readV2(Element dataSelectionElement, ReadingContextV2 readingContext) throws MetadataException {
        super.readV2(dataSelectionElement, readingContext);
        Element embeddedDataElement = readingContext.getEmbeddedDataElement();
        if (embeddedDataElement != null) {
            setEmbeddedElement(embeddedDataElement);
            _xmlIntelligentQuery.setID(getID());
        }
    }

    /** Writes the query, and its saved result while that is valid, under one element. */
    public Element write(Element parentElement) throws MetadataException {
        // The query is written inside the wrapper first, then the saved result beside it, so both
        // are read back from one element.
        Element dualElement = newSubelement(parentElement, "LookThroughDataSelectionWithEmbedded");
        super.write(dualElement);
        // While the state is invalid the saved result is left out of the XML entirely.
        if (_xmlIntelligentQuery != null && _combinedDataSelectionState.isEmbeddedValid()) {
            _xmlIntelligentQuery.write(dualElement);
        }
        return dualElement;
    }
}
