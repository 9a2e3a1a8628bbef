/*
 * Shared base of data items and data item references. It checks result set IDs for name syntax and
 * for uniqueness within the item's business model. It manages the step list through StepManager,
 * on the list that a subclass exposes through getStepsTrusted and setStepsTrusted. It derives a
 * structure from the type of an expression. Step edits follow the pattern of the other setters:
 * changeableCheck, then the change, then the listening update and a change event.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.impl.ObjectUtilities;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.StepManager;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of data items and data item references: result set ID rules and the
 * aggregation test.
 */
public abstract class AbstractDataItem extends AbstractBusinessModelObject {

    protected AbstractDataItem() {}

    protected AbstractDataItem(AbstractBusinessModel model) {
        super(model);
    }

    /**
     * A result set ID is valid when it is a name (a letter or underscore, then letters, digits
     * or underscores) and no other data item of the item's model uses it.
     */
    static boolean isValidResultSetID(String id, DataItem item) throws MetadataException {
        // Examples: _sales1 passes the syntax test, 1sales fails at the first character, and
        // sales-1 fails at the hyphen.
        if (id == null || id.length() == 0) {
            return false;
        }
        if (!Character.isLetter(id.charAt(0)) && id.charAt(0) != '_') {
            return false;
        }
        for (int i = 1; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return false;
            }
        }
        // An item not in a business model is judged by syntax alone.
        AbstractModel model = item instanceof AbstractModelItem ? ((AbstractModelItem)item).getModel() : null;
        if (model instanceof AbstractBusinessModel) {
            List items = ((AbstractBusinessModel)model).getObjects(false, DataItem.class);
            for (int i = 0; i < items.size(); i++) {
                DataItem other = (DataItem)items.get(i);
                // The comparison ignores case, so Sales collides with an existing sales; the item
                // itself and unresolved items are skipped.
                if (other != item && !other.isUnresolved() && id.equalsIgnoreCase(other.getResultSetID())) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean isAggregationDefinedInExpression(DataItem item) {
        return ObjectUtilities.isAggregationDefinedInExpression(item);
    }

//---------------------------------------
//Steps

    /** The item's own list of steps (not a copy). */
    protected abstract List getStepsTrusted();

    protected abstract void setStepsTrusted(List steps);

    public void addStep(StepInterface step) throws MetadataException {
        changeableCheck();
        // StepManager edits the item's own list in place; listening to the new step makes its
        // changes reach this item as change events.
        StepManager.addStep(step, getStepsTrusted());
        listenTo(step);
        fireChangeEvent("The step list has changed");
    }

    public StepInterface getStep(int stepNumber) {
        return StepManager.getStep(stepNumber, getStepsTrusted());
    }

    public List getSteps() {
        return getSteps(false);
    }

    /** The item's own steps; subclasses that build on other items add theirs first. */
    public List getSteps(boolean includeSubStepList) {
        return StepManager.getSteps(getStepsTrusted());
    }

    public void removeStep(int stepNumber) {
        changeableCheck();
        // The removed step is no longer listened to, so its later changes do not reach this item.
        StepInterface removed = StepManager.removeStep(stepNumber, getStepsTrusted());
        removeListeningTo(removed);
        fireChangeEvent("The step list has changed");
    }

    public void setSteps(List steps) throws MetadataException {
        changeableCheck();
        // The old steps are copied before the list is replaced, so moveListeningTo can move
        // listening from them to the new ones; the item keeps the fresh list own, not the caller's
        // list.
        List old = new ArrayList(getStepsTrusted());
        List own = new ArrayList();
        StepManager.setSteps(steps, own);
        setStepsTrusted(own);
        moveListeningTo(old, own);
        fireChangeEvent("The step list has changed");
    }

//---------------------------------------
//Structure and type

    /** The structure of a data item whose expression is the given one. */
    static StructureOfDataItem getStructure(ExpressionInterface expression) {
        // The first matching test wins: a data item gives its own structure, and a fraction of
        // total takes its numerator's structure through recursion.
        if (expression instanceof DataItem) {
            return ((DataItem)expression).getStructure();
        }
        if (expression instanceof FractionOfTotalExpression) {
            return getStructure(((FractionOfTotalExpression)expression).getNumerator());
        }
        if (expression instanceof Level) {
            return StructureOfDataItem.STRUCTURE_LEVEL;
        }
        if (expression instanceof Hierarchy) {
            return StructureOfDataItem.STRUCTURE_HIERARCHY;
        }
        if (expression instanceof Dimension) {
            return StructureOfDataItem.STRUCTURE_DIMENSION;
        }
        if (expression instanceof Measure || (expression instanceof com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression
                && ((com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression)expression).isMeasure())) {
            return StructureOfDataItem.STRUCTURE_MEASURE;
        }
        // Anything else, null included, counts as a relational column.
        return StructureOfDataItem.STRUCTURE_COLUMN;
    }

}
