/*
 * Gives each OLAP filter step an integer action type, persisted as the actionType attribute. It
 * also holds shared helpers for the subclasses' expression lists: in-place resource replacement
 * and deep cloning. Subclasses extend writeDefinition and consumeAttributes by calling these
 * versions first. They add their own checks to getReasonsUnusable by overriding
 * accumulateReasonsItemItselfIsUnusable, which adds nothing here.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base of the OLAP filter steps: the action type that tells how the step's set combines with
 * what the previous steps produced, and helpers for the expressions that filters hold.
 */
public abstract class BaseFilter extends AbstractModelItem implements StepFilterInterface {

    public static final String EVENT_ACTION_TYPE_CHANGED = "Action type changed";

    /**
     * The subclasses' list setters pass this to ensureProperArgumentTypes as the only allowed
     * element type.
     */
    protected static final Class[] VALID_TYPES_ANY_EXPRESSION = {ExpressionInterface.class};

    private int _actionType;

    protected BaseFilter() {}

    public int getActionType() {
        return _actionType;
    }

    public void setActionType(int actionType) {
        changeableCheck();
        _actionType = actionType;
        // Fires its own EVENT_ACTION_TYPE_CHANGED rather than the general definition event that
        // the subclass setters use.
        fireChangeEvent(EVENT_ACTION_TYPE_CHANGED);
    }

    /** The action type for messages. */
    protected Object actionTypeMessageFormatter() {
        return new Integer(_actionType);
    }

    /** The expression to hold once oldResource is replaced by newResource. */
    protected ExpressionInterface singleReplaceResources(ExpressionInterface expression, BusinessModelResource oldResource,
                                                         BusinessModelResource newResource, BusinessModel model, boolean recursive)
            throws MetadataException {
        return (ExpressionInterface)Utils.replaceResource(expression, oldResource, newResource, model, recursive);
    }

    /** Replaces oldResource by newResource in each expression of the list. */
    protected void replaceResourcesInList(List expressions, BusinessModelResource oldResource, BusinessModelResource newResource,
                                          BusinessModel model, boolean recursive) throws MetadataException {
        // The null test sits in the loop condition, so a null list is skipped instead of throwing.
        // Elements that are not expressions stay in place unchanged.
        for (int i = 0; expressions != null && i < expressions.size(); i++) {
            Object obj = expressions.get(i);
            if (obj instanceof ExpressionInterface) {
                // Uses set at the same index, so the list keeps its length and order.
                expressions.set(i, singleReplaceResources((ExpressionInterface)obj, oldResource, newResource, model, recursive));
            }
        }
    }

    /** Clones of the expressions of the list. */
    protected static List cloneReferencedExpressionList(List expressions) throws CloneNotSupportedException {
        // Sizes the copy to the input, and a null input gives an empty list rather than null. For
        // example, a list of two expressions and one string yields two expression clones followed
        // by the same string object.
        List out = new ArrayList(expressions == null ? 0 : expressions.size());
        for (int i = 0; expressions != null && i < expressions.size(); i++) {
            Object obj = expressions.get(i);
            out.add(obj instanceof ExpressionInterface ? ((ExpressionInterface)obj).clone() : obj);
        }
        return out;
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {}

    public List getReasonsUnusable() {
        // A fresh list is built on each call; an empty result means the hook reported nothing
        // against the item.
        List reasons = new ArrayList();
        accumulateReasonsItemItselfIsUnusable(reasons);
        return reasons;
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setIntAttr(thisElement, "actionType", _actionType);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // A missing actionType attribute reads as 0.
        _actionType = attrsProvider.consumeIntAttr("actionType", 0);
    }

    public String toString() {
        return getIdentityString();
    }
}
