package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModel;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the expressions of a model: an expression belongs to the business model that it is
 * written in, finds the resources it refers to, reports why it cannot be used, and replaces
 * resources within itself.
 */
public abstract class AbstractExpression extends AbstractModelItem implements ExpressionInterface {

    protected AbstractExpression() {}

    protected AbstractExpression(BusinessModel model) {
        // The model must be an AbstractModel, or the cast throws ClassCastException.
        super((AbstractModel)model);
    }

    public BusinessModel getBusinessModel() {
        // Null when there is no model or the model is not a business model.
        return getModel() instanceof BusinessModel ? (BusinessModel)getModel() : null;
    }

    /** Reasons that the expression, apart from what it refers to, cannot be used. */
    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        // An unresolved expression is reported with its identity string, so the message can name
        // it.
        if (isUnresolved()) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_IS_UNRESOLVED, "AbstractExpression.Unresolved.fmt.txt", new String[]{getIdentityString()}));
        }
    }

    /** Reasons that the prompts the expression uses cannot be used. */
    protected void accumulateReasonsPromptsAreUnusable(List reasons) {
        // Each prompt found that has no definition adds one reason.
        List prompts = getResources(Prompt.class, 0xffff, true);
        for (int i = 0; i < prompts.size(); i++) {
            Prompt prompt = (Prompt)prompts.get(i);
            if (prompt.getPromptDefinition() == null) {
                reasons.add(new Reason(this, 2, 16, "AbstractExpression.PromptWithoutDefinition.fmt.txt", new String[]{prompt.getIdentityString()}));
            }
        }
    }

    /** The reasons of this expression and of the resources it refers to. */
    public List getReasonsUnusable() {
        // The order is fixed: the expression's own reasons first, then its prompts, then those of
        // the resources it refers to.
        List reasons = new ArrayList();
        accumulateReasonsItemItselfIsUnusable(reasons);
        accumulateReasonsPromptsAreUnusable(reasons);
        List refs = getDirectlyReferencedItems();
        for (int i = 0; i < refs.size(); i++) {
            Object obj = refs.get(i);
            // The expression itself is skipped, so one that lists itself among its references does
            // not recurse without end.
            if (obj instanceof BusinessModelResource && obj != this) {
                reasons.addAll(((BusinessModelResource)obj).getReasonsUnusable());
            }
        }
        return reasons;
    }

    public boolean isUsableInQuery() {
        return getReasonsUnusable().isEmpty();
    }

    /**
     * Replaces oldResource by newResource where this expression refers to it directly; when
     * recursive, also within the expressions and items it refers to.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive)
            throws MetadataException {
        // The references are taken before any replacement, so the recursion below walks the
        // objects referenced before the change.
        List refs = getDirectlyReferencedItemsInDownwardDefinition();
        // Identity, not equals, decides whether oldResource is referenced directly.
        if (firstIndexOfUsingEqualsEquals(refs, oldResource) >= 0) {
            replaceDirectReferences(oldResource, newResource);
        }
        if (recursive) {
            for (int i = 0; i < refs.size(); i++) {
                Object obj = refs.get(i);
                // oldResource itself is not searched; only the other referenced expressions are.
                if (obj != oldResource && obj instanceof AbstractExpression) {
                    ((AbstractExpression)obj).replaceResource(oldResource, newResource, model, recursive);
                }
            }
        }
        // Fired even when nothing was replaced.
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** Clones of the expressions in the list; other entries are shared. */
    protected static List cloneReferencedExpressionList(List list) throws CloneNotSupportedException {
        // A null list gives an empty list.
        List out = new ArrayList(list == null ? 0 : list.size());
        for (int i = 0; list != null && i < list.size(); i++) {
            Object obj = list.get(i);
            // Only expressions are cloned; every other entry is the same object in both lists.
            out.add(obj instanceof AbstractExpression ? ((AbstractExpression)obj).clone() : obj);
        }
        return out;
    }
}
