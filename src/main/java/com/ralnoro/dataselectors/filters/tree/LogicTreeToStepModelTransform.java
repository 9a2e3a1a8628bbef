/*
 * Turns a filter logic tree back into OLAP filter steps by walking the nodes recursively. Each
 * node kind maps to one kind of step, and every step is built by the factory, which must be a
 * BaseFilterObjectFactory. Reference nodes hand back the step they were built from, so a round
 * trip through the reading transform keeps steps it could not take apart. The result is the step
 * for the root, or null for a null source.
 */
package com.ralnoro.dataselectors.filters.tree;

import com.ralnoro.dataselectors.filters.BaseFilterObjectFactory;
import com.ralnoro.dataselectors.filters.ConditionalRelationType;
import com.ralnoro.dataselectors.filters.FilterLogicBaseNodeInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTreeInterface;
import com.ralnoro.dataselectors.filters.FilterObjectFactoryInterface;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.util.transforms.TransformException;
import com.ralnoro.util.transforms.TransformInterface;

/**
 * Writes a filter logic tree as the filter step of an OLAP data item: a test node becomes a
 * filter step, an AND or OR node a compound step of its children, a NOT node a negated step
 * (or, over a member filter, that filter negated).
 */
public class LogicTreeToStepModelTransform implements TransformInterface {

    /**
     * Kept as the general interface but used as a BaseFilterObjectFactory. The type is checked on
     * every transform call, not in the constructor.
     */
    private final FilterObjectFactoryInterface factory;

    public LogicTreeToStepModelTransform(FilterObjectFactoryInterface factory) {
        this.factory = factory;
    }

    public Object transform(Object source) throws TransformException {
        if (source == null) {
            // A null source is not an error; it yields no step.
            return null;
        }
        // The factory is checked before the source type, so an unsuitable factory fails even for a
        // malformed source.
        if (!(factory instanceof BaseFilterObjectFactory)) {
            throw new TransformException("Steps need a BaseFilterObjectFactory");
        }
        FilterLogicBaseNodeInterface root;
        if (source instanceof FilterLogicTreeInterface) {
            root = (FilterLogicBaseNodeInterface) ((FilterLogicTreeInterface) source).getRoot();
        } else if (source instanceof FilterLogicBaseNodeInterface) {
            root = (FilterLogicBaseNodeInterface) source;
        } else {
            throw new IllegalArgumentException("Invalid class type! You must specify a FilterLogicTreeInterface.");
        }
        return processNode(root);
    }

    /**
     * Returns one step per node, recursing into children. A null node, for example a missing
     * child, yields null, which callers then add or return as it is.
     */
    protected StepInterface processNode(FilterLogicBaseNodeInterface node) throws TransformException {
        BaseFilterObjectFactory base = (BaseFilterObjectFactory) factory;
        if (node == null) {
            return null;
        }
        if (node instanceof FilterReferenceNode) {
            // The node's user object is returned as a StepInterface. Anything else stored there
            // fails with a ClassCastException.
            return (StepInterface) node.getUserObject();
        }
        if (node instanceof FilterLogicTestNodeInterface) {
            // the new step is empty: the node's condition and values are written into it
            StepInterface step = base.newFilterStep((FilterLogicTestNodeInterface) node);
            // The step is filled only after it is created, so its condition and values come
            // entirely from the test node.
            base.updateSimpleFilterFromTestNode(step, (FilterLogicTestNodeInterface) node);
            return step;
        }
        if (node instanceof NotNodeInterface) {
            // Only the first child is read; any further children of a NOT node are ignored.
            StepInterface child = processNode(node.getChildLogicNodeAt(0));
            CompoundStep step;
            // a member filter carries its own negation (the generator applies it as EXCEPT)
            if (child instanceof DataItemMemberFilter) {
                ((DataItemMemberFilter) child).setIsNegated(!((DataItemMemberFilter) child).isNegated());
                // No wrapper is made in this case: the member filter's own flag is toggled, so a
                // double NOT leaves it as it was.
                return child;
            }
            if (child instanceof CompoundStep) {
                // A compound child is reused, and its negation is flipped in place instead of
                // nesting it in a new compound.
                step = (CompoundStep) child;
            } else {
                step = base.newCompoundStep();
                step.addStep(child);
            }
            step.setNegated(!step.isNegated());
            return step;
        }
        if (node instanceof LogicalConditionNodeInterface) {
            ConditionalRelationType relation = ((LogicalConditionNodeInterface) node).getLogicalCondition();
            // Only OR maps to the OR form; any other relation, including null, is written as AND.
            String form = relation == ConditionalRelationType.OR
                ? com.ralnoro.iquery.metadata.expr.ConditionalRelationType.OR.getPersistentForm()
                : com.ralnoro.iquery.metadata.expr.ConditionalRelationType.AND.getPersistentForm();
            CompoundStep step = base.newCompoundStep();
            for (int i = 0; i < node.getChildCount(); i++) {
                if (i > 0) {
                    // The condition type is set before each child after the first is added, so a
                    // node with a single child never sets it.
                    step.setConditionType(form);
                }
                step.addStep(processNode(node.getChildLogicNodeAt(i)));
            }
            return step;
        }
        // Node kinds other than the five handled above make the whole transform fail.
        throw new TransformException("Illegal FilterLogicTreeInterface tree structure!");
    }
}
