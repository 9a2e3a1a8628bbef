/*
 * Converts a filter logic tree, or a single node of one, into query filter metadata by walking it
 * recursively from the root. transform picks the root and hands it to processNode, which
 * dispatches on node type: test nodes become expressions through the factory, NOT nodes negate
 * their first child, and AND/OR nodes merge their children. Children that are all expressions are
 * merged into one flat expression, while any non-expression child forces a left-to-right chain of
 * compound filters. Every filter built along the way starts hidden and only the top-level result
 * is made visible. The factory must be set before any filter or test expression is created.
 */
package com.ralnoro.dataselectors.filters.tree;

import com.ralnoro.dataselectors.filters.BaseAdvancedFilterObjectFactory;
import com.ralnoro.dataselectors.filters.FilterLogicBaseNodeInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTreeInterface;
import com.ralnoro.dataselectors.filters.FilterObjectFactoryInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.transforms.TransformException;
import com.ralnoro.util.transforms.TransformInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LogicTreeToFilterItemTransform
  implements TransformInterface
{
  /**
   * Supplies the FilterItem and CompoundFilter objects and the test-node expressions; it stays
   * null after the no-argument constructor until setFactory is called.
   */
  FilterObjectFactoryInterface factory;
  
  private CommonLoggerInterface log = null;
  
  public LogicTreeToFilterItemTransform()
  {
    this(null);
  }
  
  public LogicTreeToFilterItemTransform(FilterObjectFactoryInterface factory)
  {
    // The logger is looked up by the concrete class name, so subclasses log under their own name.
    log = LoggerRepository.getLogger(getClass().getName(), null);
    this.factory = factory;
  }
  
  public FilterObjectFactoryInterface getFactory()
  {
    return factory;
  }
  
  public void setFactory(FilterObjectFactoryInterface factory)
  {
    this.factory = factory;
  }
  
  public Object transform(Object source)
    throws TransformException
  {
    Object result = null;
    // A null source yields null without logging; a source that is neither a tree nor a node throws
    // IllegalArgumentException rather than TransformException.
    if (source != null)
    {
      FilterLogicBaseNodeInterface root;
     	if ((source instanceof FilterLogicTreeInterface))
      {
        FilterLogicTreeInterface tree = (FilterLogicTreeInterface)source;
        root = (FilterLogicBaseNodeInterface)tree.getRoot();
      }
      else if ((source instanceof FilterLogicBaseNodeInterface))
      {
        root = (FilterLogicBaseNodeInterface)source;
      }
      else
      {
        throw new IllegalArgumentException("Invalid class type! You must specify a FilterLogicTreeInterface.");
      }
      log.debug("Beginning transform of FilterLogicTree: " + source, " (id=" + source.hashCode() + ")");
      if (result == null) {
        result = processNode(root);
      }
      // A bare expression at the root, such as a single test node or an all-expression AND/OR
      // node, is wrapped in a FilterItem carrying the root's label and description.
      if ((result instanceof ExpressionInterface)) {
        result = createFilterItem(root, (ExpressionInterface)result);
      }
    	// Only this outermost filter is made visible; every nested item and compound filter keeps
    	// the hidden flag it was given when created.
    	if ((result instanceof FilterItem))
      {
        FilterItem newItem = (FilterItem)result;
        newItem.setIsHidden(false);
      }
      log.debug("Transform complete.");
    }
    return result;
  }
  
  protected Object processNode(FilterLogicBaseNodeInterface root)
    throws TransformException
  {
    log.debug("_DEBUG_: Processing root logic node: " + root);
    Object result = null;
    // Reference nodes already hold a built object as their user object, which is returned as it is
    // without descending further. A null root gives null, while an unrecognised node type fails
    // the whole transform.
    if ((root instanceof FilterReferenceNode))
    {
      result = root.getUserObject();
    }
    else if ((root instanceof FilterLogicTestNodeInterface))
    {
      result = processTestNode((FilterLogicTestNodeInterface)root);
    }
    else if ((root instanceof LogicalConditionNodeInterface))
    {
      result = processLogicalConditionNode((LogicalConditionNodeInterface)root);
    }
  	else if ((root instanceof NotNodeInterface))
    {
      result = processNotNode((NotNodeInterface)root);
    }
    else if (root != null) {
      throw new TransformException("Illegal FilterLogicTreeInterface tree structure!");
    }
    return result;
  }
  
  /**
   * Negates only the first child. An existing CompoundFilter is wrapped in a new negated compound
   * filter with no relation and no right side, as is a plain FilterItem. A bare expression gets a
   * negated single-sided CompoundConditionalExpression. Any other result, including null, yields
   * null.
   */
  protected Object processNotNode(NotNodeInterface root)
    throws TransformException
  {
    Object result = null;
    Object child= processNode(root.getChildLogicNodeAt(0));
		if ((child instanceof CompoundFilter))
    {
      // newCompoundFilter() already leaves the relation null, because
      // convertLogicalCondition(null) returns null, so this branch needs no setRelationType call.
      CompoundFilter notFilter = newCompoundFilter();
			notFilter.setIsNegated(true);
			notFilter.setLeftFilter((FilterItem)child);
      notFilter.setRightFilter(null);
      result=notFilter;
    }
    else if ((child instanceof FilterItem))
    {
      CompoundFilter notFilter = newCompoundFilter();
			notFilter.setIsNegated(true);
			notFilter.setRelationType(null);
			notFilter.setLeftFilter((FilterItem)child);
      notFilter.setRightFilter(null);
      result = notFilter;
    }
    else if ((child instanceof ExpressionInterface))
    {
      log.debug("Creating CompoundConditionalExpression!");
			CompoundConditionalExpression expr = new CompoundConditionalExpression();
			expr.setRelationType(null);
			expr.setLeftExpression((ExpressionInterface)child);
      expr.setRightExpression(null);
      expr.setIsNegated(true);
      result = expr;
    }
    return result;
  }
 
  /**
   * Adds each expression to mce, recursively splicing in the members of any nested
   * MultipleConditionalExpression with the same relation type instead of nesting it. For example
   * AND(a, AND(b, c)) becomes AND(a, b, c), while an OR child inside an AND stays a single member.
   */
  private void addExpressions(MultipleConditionalExpression mce, List expressions)
  {
    for (Iterator i=expressions.iterator(); i.hasNext();)
    {
  		ExpressionInterface expr = (ExpressionInterface)i.next();
			if ((expr instanceof MultipleConditionalExpression) &&
					(((MultipleConditionalExpression)expr).getRelationType() == mce.getRelationType()))
			{
				addExpressions(mce, ((MultipleConditionalExpression)expr).getExpressionList());
			}
			else
      {
				mce.addExpression(expr);
      }
  	}
  }
  
  protected Object processLogicalConditionNode(LogicalConditionNodeInterface root)
    throws TransformException
  {
    Object result = null;
    int count = root.getChildCount();
    // A node with no children produces null.
    if (count > 0)
    {
      List childFilters = new ArrayList(count);
      // One child that is not an expression, including a null result, switches the whole node to
      // the compound filter chain below.
      boolean includesNonExpression = false;
      for (int i = 0; i < count; i++)
      {
        FilterLogicBaseNodeInterface childNode = root.getChildLogicNodeAt(i);
        Object child = processNode(childNode);
        if (!(child instanceof ExpressionInterface)) {
          includesNonExpression = true;
        }
        childFilters.add(child);
      }
      Object prev;
      Object child;
      if (!includesNonExpression)
      {
				// With only expressions, the children are merged into one expression that holds
				// all of them under the node's AND/OR relation.
				MultipleConditionalExpression mce = newMultipleConditionalExpression(root.getLogicalCondition());
        addExpressions(mce, childFilters);
        result = mce;
      }
      else
      {
        // Mixed children are folded from left to right, with the running result curr as the left
        // side of each new parent. For children [e1, f2, e3] under AND, step 1 wraps e1 in a
        // FilterItem and builds CompoundFilter(AND, e1-item, f2); step 2 wraps e3 and builds
        // CompoundFilter(AND, that filter, e3-item).
        Object curr = childFilters.get(0);
        for (int i = 1; i < count; i++)
        {
          prev = curr;
          child = childFilters.get(i);
          // Two adjacent expressions are paired into a binary expression instead of a filter. This
          // can only happen before the first non-expression child, since after that curr is a
          // CompoundFilter; for [e1, e2, f3] the pair becomes one expression that step 2 then
          // wraps.
          if (((prev instanceof ExpressionInterface)) && ((child instanceof ExpressionInterface)))
          {
            log.debug("_DEBUG_: Creating CompoundConditionalExpression!");
						CompoundConditionalExpression parent = new CompoundConditionalExpression();
						parent.setRelationType(convertLogicalCondition(root.getLogicalCondition()));
						parent.setLeftExpression((ExpressionInterface)prev);
            parent.setRightExpression((ExpressionInterface)child);
            curr = parent;
          }
          else
          {
            // Expressions on either side are wrapped in hidden FilterItems labelled from child
            // node i, because the compound filter's sides are set as FilterItems.
            if ((prev instanceof ExpressionInterface)) {
              prev = createFilterItem(root.getChildLogicNodeAt(i), (ExpressionInterface)prev);
            }
            if ((child instanceof ExpressionInterface)) {
              child = createFilterItem(root.getChildLogicNodeAt(i), (ExpressionInterface)child);
            }
            CompoundFilter parent = createCompoundFilter(root);
						parent.setLeftFilter((FilterItem)prev);
            parent.setRightFilter((FilterItem)child);
            curr = parent;
          }
        }
        result = curr;
      }
    }
    return result;
  }
  
  protected FilterItem createFilterItem(FilterLogicBaseNodeInterface node, ExpressionInterface expr)
    throws TransformException
  {
    FilterItem filter = newFilterItem();
    try
    {
      updateFilterItem(filter, node.getFilterLabel(), node.getFilterDescription(), expr);
    }
    catch (MetadataException e)
    {
      // A MetadataException from the setters is rethrown as a TransformException with the original
      // as its cause, so callers see one exception type.
      TransformException t = new TransformException();
      t.initCause(e);
      throw t;
    }
    return filter;
  }
  
  
  protected CompoundFilter createCompoundFilter(LogicalConditionNodeInterface node)
  {
    CompoundFilter filter = newCompoundFilter(node.getLogicalCondition());
    return filter;
  }
  
  protected Object processTestNode(FilterLogicTestNodeInterface testNode)
  {
    Object result = null;
    if (testNode != null) {
      result = newFilterExpression(testNode);
    }
    return result;
  }
  
  protected ConditionalRelationType convertLogicalCondition(com.ralnoro.dataselectors.filters.ConditionalRelationType type)
  {
    // Maps the tree's relation type onto the query metadata type of the same name; null or any
    // value other than AND and OR maps to null, which leaves the relation unset.
    ConditionalRelationType nativeType = null;
    if (type == com.ralnoro.dataselectors.filters.ConditionalRelationType.AND) {
      nativeType = ConditionalRelationType.AND;
    } else if (type == com.ralnoro.dataselectors.filters.ConditionalRelationType.OR) {
      nativeType = ConditionalRelationType.OR;
    }
    return nativeType;
  }
 
  
  protected boolean updateFilterItem(FilterItem filterItem, FilterLogicTestNodeInterface testNode)
  {
    // Returns true only when the item is non-null, the factory yields an expression for the test
    // node and the setters succeed; a MetadataException is swallowed and reported as false.
    if (filterItem != null)
    {
      String name = testNode.getFilterLabel();
      String description = testNode.getFilterDescription();
      ExpressionInterface result = newFilterExpression(testNode);
      if (result != null) {
        try
        {
          updateFilterItem(filterItem, name, description, result);
          return true;
        }
        catch (MetadataException e) {}
      }
    }
    return false;
  }
  
  protected void updateFilterItem(FilterItem filterItem, String name, String description, ExpressionInterface expr)
    throws MetadataException
  {
    filterItem.setLabel(name);
    filterItem.setDescription(description);
    filterItem.setExpression(expr);
  }
  
  protected FilterItem newFilterItem()
  {
    // Fails with NullPointerException if no factory has been set. Items start hidden, and
    // transform unhides only the final result.
    FilterItem filter = factory.newFilterItem();
    filter.setIsHidden(true);
    return filter;
  }
  
  protected CompoundFilter newCompoundFilter()
  {
    return newCompoundFilter(null);
  }
  
  protected CompoundFilter newCompoundFilter(com.ralnoro.dataselectors.filters.ConditionalRelationType relationship)
  {
    CompoundFilter filter = factory.newCompoundFilter();
    filter.setIsHidden(true);
    filter.setRelationType(convertLogicalCondition(relationship));
    return filter;
  }
  
  protected MultipleConditionalExpression newMultipleConditionalExpression()
  {
    MultipleConditionalExpression mce = new MultipleConditionalExpression();
    return mce;
  }
  protected MultipleConditionalExpression newMultipleConditionalExpression(com.ralnoro.dataselectors.filters.ConditionalRelationType relationship)
  {
    MultipleConditionalExpression mce = newMultipleConditionalExpression();
    mce.setRelationType(convertLogicalCondition(relationship));
    return mce;
  }
  
  protected ExpressionInterface newFilterExpression(FilterLogicTestNodeInterface testNode)
  {
    ExpressionInterface expression = null;
    if (testNode != null) {
      // The cast requires the factory to be a BaseAdvancedFilterObjectFactory; any other factory
      // implementation throws ClassCastException as soon as a test node is reached.
      expression = ((BaseAdvancedFilterObjectFactory)factory).newFilterExpression(testNode);
    }
    return expression;
  }
}
