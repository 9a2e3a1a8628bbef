/*
 * Reads a filter item or the filter step of a data item into a filter logic tree. Filter items are
 * handed to FilterItemToLogicTreeTransform; data items have their step walked recursively. A
 * compound step becomes a chain of AND or OR nodes, with a NOT node on top when the step is
 * negated. Any other step becomes the factory's test node, or a reference node holding the step
 * when the factory has no suitable node.
 */
package com.ralnoro.dataselectors.filters.tree;

import com.ralnoro.dataselectors.filters.AbstractFilterLogicBaseNode;
import com.ralnoro.dataselectors.filters.BaseFilterObjectFactory;
import com.ralnoro.dataselectors.filters.ConditionalRelationType;
import com.ralnoro.dataselectors.filters.DefaultFilterLogicTree;
import com.ralnoro.dataselectors.filters.FilterItemListInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeInterface;
import com.ralnoro.dataselectors.filters.FilterObjectFactoryInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.util.transforms.TransformException;
import com.ralnoro.util.transforms.TransformInterface;

import java.util.List;

/**
 * Reads the filter of a filter item, or the filter step of an OLAP data item (a member,
 * data-based, member property or time filter step, or a compound step of them), into a filter
 * logic tree. Steps that cannot be shown as tests become reference nodes.
 */
public class OLAPFilterToLogicTreeTransform implements TransformInterface {

    private final FilterObjectFactoryInterface factory;
    private final FilterItemListInterface filterItemList;

    public OLAPFilterToLogicTreeTransform(FilterObjectFactoryInterface factory, FilterItemListInterface filterItemList) {
        this.factory = factory;
        this.filterItemList = filterItemList;
    }

    public Object transform(Object item) throws TransformException {
        if (item == null) {
            return null;
        }
        if (item instanceof FilterItem) {
            return new FilterItemToLogicTreeTransform(factory, filterItemList).transform(item);
        }
        if (item instanceof DataItem) {
            if (!(factory instanceof BaseFilterObjectFactory)) {
                throw new TransformException("A data item's steps need a BaseFilterObjectFactory");
            }
            DataItem dataItem = (DataItem) item;
            StepInterface step = ((BaseFilterObjectFactory) factory).getFilterStep(dataItem);
            // A data item with no filter step still yields a tree, one with a null root.
            AbstractFilterLogicBaseNode root = step == null ? null : transformStep(dataItem, step);
            return new DefaultFilterLogicTree(root, true, true, true);
        }
        throw new IllegalArgumentException("Invalid class type! You must specify a FilterItem or a DataItem.");
    }

    /**
     * Returns the node for one step, or null when a compound step has no usable children.
     */
    private AbstractFilterLogicBaseNode transformStep(DataItem dataItem, StepInterface step) {
        AbstractFilterLogicBaseNode result;
        if (step instanceof CompoundStep) {
            CompoundStep compound = (CompoundStep) step;
            List steps = compound.getSteps();
            List conditions = compound.getStepsConditions();
            AbstractFilterLogicBaseNode current = null;
            for (int i = 0; i < steps.size(); i++) {
                // Null steps, and children that produce no node, are skipped without adding a
                // relation.
                AbstractFilterLogicBaseNode child = steps.get(i) == null ? null : transformStep(dataItem, (StepInterface) steps.get(i));
                if (child == null) {
                    continue;
                }
                if (current == null) {
                    current = child;
                    continue;
                }
                // The condition at i-1 joins step i to the steps before it. A missing or unknown
                // entry becomes AND. Relations apply left to right with no precedence: steps A, B,
                // C with conditions AND, OR give OR(AND(A,B),C).
                String form = i - 1 < conditions.size() ? (String) conditions.get(i - 1) : null;
                ConditionalRelationType relation = ConditionalRelationType.OR.getName().equalsIgnoreCase(form)
                    ? ConditionalRelationType.OR : ConditionalRelationType.AND;
                // The chain is extended only when the relation is the same and the node was made
                // for this compound (checked by identity). This keeps a node coming from a nested
                // compound from being merged with its siblings.
                if (current instanceof LogicalConditionNode && ((LogicalConditionNode) current).getLogicalCondition() == relation
                        && current.getUserObject() == compound) {
                    current.add(child);
                } else {
                    LogicalConditionNode node = new LogicalConditionNode(relation, false, compound);
                    node.add(current);
                    node.add(child);
                    current = node;
                }
            }
            result = current;
            // The NOT node also carries the compound as its user object. A negated compound with
            // no usable children stays null rather than becoming an empty NOT.
            if (result != null && compound.isNegated()) {
                NotNode not = new NotNode(compound);
                not.add(result);
                result = not;
            }
        } else {
            FilterLogicTestNodeInterface testNode = ((BaseFilterObjectFactory) factory).newTestNode(dataItem, step, filterItemList);
            // Any test node that is not an AbstractFilterLogicBaseNode, including null, becomes a
            // reference node holding the step itself.
            result = testNode instanceof AbstractFilterLogicBaseNode ? (AbstractFilterLogicBaseNode) testNode : new FilterReferenceNode(step);
        }
        return result;
    }
}
