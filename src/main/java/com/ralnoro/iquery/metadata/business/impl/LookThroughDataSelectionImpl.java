package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A query based on another query (its parent), whose items and filters it looks through to:
 * it starts from what the parent selects and adds its own definition on top.
 */
public class LookThroughDataSelectionImpl extends DataSelectionImpl implements LookThroughDataSelection {

    /** Constructor for the persistence framework. */
    public LookThroughDataSelectionImpl() {}

    public LookThroughDataSelectionImpl(DataSelectionImpl parent) {
        super(parent);
    }

    public LookThroughDataSelectionImpl(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service) {
        super(session, service);
    }

    protected String getDefinitionElementName() {
        return "LookThroughDataSelection";
    }

    /**
     * Reads a new look-through query from its XML element, with the version 2 or the version 1
     * reader as the element's model version requires; reuseModels maps the reference info of
     * models to the models to use for them.
     */
    public static DataSelection readInNewLookThroughDataSelection(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service,
                                                                  Element element, Map reuseModels) throws MetadataException {
        // The query is made first and then filled in place by the reader, so both readers work on
        // the same object that is returned.
        LookThroughDataSelectionImpl out = new LookThroughDataSelectionImpl(session, service);
        ModelVersion version = getModelVersionAttr(element, "ver");
        // When checkModelVersion accepts the element's version, the version 2 reader is used and
        // reuseModels goes to its reading context. Otherwise the version 1 reader receives
        // reuseModels through its own reading context.
        if (out.checkModelVersion(version)) {
            ReadingContextV2 readingContext = new ReadingContextV2(out);
            readingContext.setModelsToReuse(reuseModels);
            out.readV2(element, readingContext);
        }
        else {
            out.readV1(element, new DataSelectionReadingContext(out, reuseModels));
        }
        return out;
    }
}
