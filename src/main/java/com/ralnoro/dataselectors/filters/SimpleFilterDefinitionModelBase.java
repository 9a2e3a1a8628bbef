/*
 * Keeps a filter's label and description apart from its root filter object until commit, and hands
 * the filter's conditions to a list editor model. The getters fall back to the root object's own
 * label and description while nothing has been set here. commitChanges first commits the list
 * editor. Only when that succeeds does it write the pending label and description to the root, and
 * only when the root is a BusinessModelObject.
 */
package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.util.log.LoggerRepository;

/**
 * Base of the filter definition models: a label and description written to the root filter
 * object, and the filter list editor model of its conditions.
 */
public abstract class SimpleFilterDefinitionModelBase {

    /**
     * May be null; getRootFilterObject and commitChanges check for that rather than failing.
     */
    protected SimpleFilterListEditorModelInterface _listEditorModel;

    private String _filterLabel;
    private String _filterDescription;

    protected SimpleFilterDefinitionModelBase(SimpleFilterListEditorModelInterface listEditorModel) {
        _listEditorModel = listEditorModel;
    }

    public SimpleFilterListEditorModelInterface getFilterListEditorModel() {
        return _listEditorModel;
    }

    public Object getRootFilterObject() {
        return _listEditorModel == null ? null : _listEditorModel.getRootFilterObject();
    }

    public String getFilterLabel() {
        // Only null falls back to the root's label, so an empty string set here still wins;
        // setting null again returns to the root's own label.
        if (_filterLabel == null && getRootFilterObject() instanceof BusinessModelObject) {
            return ((BusinessModelObject) getRootFilterObject()).getLabel();
        }
        return _filterLabel;
    }

    public void setFilterLabel(String label) {
        _filterLabel = label;
    }

    public String getFilterDescription() {
        if (_filterDescription == null && getRootFilterObject() instanceof BusinessModelObject) {
            return ((BusinessModelObject) getRootFilterObject()).getDescription();
        }
        return _filterDescription;
    }

    public void setFilterDescription(String description) {
        _filterDescription = description;
    }

    /** Commits the conditions, then writes the label and description to the root filter. */
    public boolean commitChanges() {
        // The conditions are committed first, so a failed condition commit leaves the root's label
        // and description untouched.
        if (_listEditorModel == null || !_listEditorModel.commitChanges()) {
            return false;
        }
        Object root = getRootFilterObject();
        // A root that is not a BusinessModelObject gets no label or description, yet the commit
        // still counts as successful.
        if (root instanceof BusinessModelObject) {
            BusinessModelObject filter = (BusinessModelObject) root;
            try {
                // Null means unchanged here, so the root keeps whatever label it already had.
                if (_filterLabel != null) {
                    filter.setLabel(_filterLabel);
                }
                if (_filterDescription != null) {
                    filter.setDescription(_filterDescription);
                }
            } catch (MetadataException e) {
                // The label may already be written when setting the description fails; the failure
                // is logged and reported as false.
                LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
                return false;
            }
        }
        return true;
    }
}
