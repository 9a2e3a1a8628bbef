package com.ralnoro.iquery.metadata.business.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reading context of a query (data selection): the references to the models that the query
 * is based on, and the models to use for them instead of reading them again.
 */
public class DataSelectionReadingContext extends ReadingContextV2 {

    /**
     * Never null: the setter substitutes an empty list.
     */
    private List _modelReferences = new ArrayList();

    public DataSelectionReadingContext(AbstractModel model, Map modelsToReuse) {
        super(model);
        setModelsToReuse(modelsToReuse);
    }

    public DataSelectionReadingContext(AbstractModel model, Element embeddedDataElement, Map modelsToReuse) {
        super(model, embeddedDataElement);
        setModelsToReuse(modelsToReuse);
    }

    List trustedGetModelReferences() {
        return _modelReferences;
    }

    void trustedSetModelReferences(List modelReferences) {
        // A null list becomes a new empty list. Any other list is kept as given, not copied.
        _modelReferences = modelReferences == null ? new ArrayList() : modelReferences;
    }

    /** The model to reuse for the reference, or null. */
    AbstractModel getModelToReuse(AbstractModelReference modelRef) {
        Map reuse = getModelsToReuse();
        // Looked up by reference equality, which means the same class and the same identity.
        return reuse == null ? null : (AbstractModel)reuse.get(modelRef);
    }

    /** The references of the models offered for reuse (for messages). */
    List getModelReferencesOfModelsToReuse() {
        Map reuse = getModelsToReuse();
        // A copy of the keys, empty when no models are offered.
        return reuse == null ? new ArrayList() : new ArrayList(reuse.keySet());
    }
}
