/*
 * Represents a filter of a business model: a condition expression with its label, plus the filter
 * cascades attached to it. Data items and prompts are found through the resources that the
 * expression references. getCascades can also gather cascades from the expression and from filters
 * reached through the definition, without duplicates. The expression and cascades are written as
 * related objects; the version 1 reader restores only the expression. A filter with no expression
 * reports itself unusable.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainer;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A filter of a business model: a condition (expression) with its label, and the filter
 * cascades that make prompts depend on it.
 */
public class FilterItemImpl extends AbstractBusinessModelObject implements FilterItem {

    private ExpressionInterface _expression;
    /**
     * This filter's own cascades; cloning and setCascades give this filter a list of its own.
     */
    private List _cascades = new ArrayList();

    /** Constructor for the persistence framework. */
    public FilterItemImpl() {}

    FilterItemImpl(AbstractBusinessModel model) {
        super(model);
    }

    protected String getDefaultIDPrefix() {
        return "Filter";
    }

    protected String getDefinitionElementName() {
        return "Filter";
    }

    public ExpressionInterface getExpression() {
        // unresolvedCheck runs before the expression is returned.
        unresolvedCheck();
        return _expression;
    }

    public void setExpression(ExpressionInterface expression) throws MetadataException {
        changeableCheck();
        // Listening moves from the old expression to the new one before the field changes, so
        // changes to the old expression no longer reach this filter.
        moveListeningTo(_expression, expression);
        _expression = expression;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /** The data items that the condition uses. */
    public List getDataItems(int flags) {
        // The final true is passed on to getResources along with the caller's flags.
        return getResources(DataItem.class, flags, true);
    }

    /** The prompts that the condition uses. */
    public List getPrompts(int flags) {
        return getResources(Prompt.class, flags, true);
    }

    /** The filter cascades of this filter; with recursive, those of its condition and of the filters it is made of. */
    public List getCascades(boolean recursive) {
        // Starts from a copy, so the caller may change the result freely.
        List out = new ArrayList(_cascades);
        if (recursive) {
            // Only an expression that is itself a FilterCascadeContainer adds its cascades, and it
            // is asked recursively.
            if (_expression instanceof FilterCascadeContainer) {
                addButNoDuplicates(out, ((FilterCascadeContainer) _expression).getCascades(true));
            }
            // Filter items found anywhere below this one in the definition add their direct
            // cascades; addButNoDuplicates keeps any cascade from being listed twice.
            List filters = getRecursivelyReferencedItemsInDownwardDefinition(null, null, FilterItemImpl.class);
            for (int i = 0; i < filters.size(); i++) {
                addButNoDuplicates(out, ((FilterItemImpl)filters.get(i))._cascades);
            }
        }
        return out;
    }

    public void setCascades(List cascades) throws MetadataException {
        changeableCheck();
        // Keeps a defensive copy, so later changes to the caller's list do not change this filter.
        _cascades = getDefensiveCopy(cascades);
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.add(_expression);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        _expression = (ExpressionInterface)replace(_expression, oldObject, newObject);
        replaceInList(_cascades, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // Adds a reason naming this filter when it has no expression.
        if (_expression == null) {
            reasons.add(new com.ralnoro.iquery.metadata.business.Reason(this, 2, 16, "FilterItemNoExpression.fmt.txt", new String[]{getIdentityString()}));
        }
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_expression, thisElement, writingContext, "Expr");
        writeRelatedObjects(_cascades, thisElement, writingContext, "FilterCascades");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _expression = (ExpressionInterface)riHolder.consumeObject("Expr");
        // Cascades are read from the "FilterCascades" element with no type argument.
        _cascades = riHolder.consumeObjects("FilterCascades", null);
    }

    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        // Definitions in version 1 format carry only the expression under "Expr"; the cascades
        // keep their current value.
        _expression = (ExpressionInterface)v1_readItemUnderSubelement(thisElement, readingContext, "Expr", new Class[]{ExpressionInterface.class});
    }

    public Object clone() throws CloneNotSupportedException {
        FilterItemImpl clone = (FilterItemImpl)super.clone();
        // The cascade list is copied so the clone and the original do not share one list.
        clone._cascades = new ArrayList(_cascades);
        return clone;
    }
}
