package com.ralnoro.dataselectors.filters.tree;

import com.ralnoro.dataselectors.filters.AbstractFilterLogicBaseNode;
import com.ralnoro.dataselectors.filters.DefaultFilterLogicTestNode;
import com.ralnoro.dataselectors.filters.DefaultFilterLogicTree;
import com.ralnoro.dataselectors.filters.FilterConditionInterface;
import com.ralnoro.dataselectors.filters.FilterItemInterface;
import com.ralnoro.dataselectors.filters.FilterItemListInterface;
import com.ralnoro.dataselectors.filters.FilterLogicBaseNodeInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeInterface;
import com.ralnoro.dataselectors.filters.FilterObjectFactoryInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.transforms.TransformException;
import com.ralnoro.util.transforms.TransformInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Translates a {@link com.ralnoro.iquery.metadata.business.FilterItem} into a logic tree.<br>
 * The resulting tree is built using node types defined in the <tt>com.ralnoro.dataselectors.filters</tt> package.<br>
 * This class utilizes a {@link FilterObjectFactoryInterface} to provide
 * the logic components that compose the logic tree.
 */
public class FilterItemToLogicTreeTransform implements TransformInterface{

	FilterObjectFactoryInterface factory;
	
	FilterItemListInterface filterItemList;
	
	private CommonLoggerInterface log = null;
	
	
	/**
	 * Constructor.
	 */
	public FilterItemToLogicTreeTransform() {
		this(null);
	}
	
	/**
	 * Constructor.
	 * @param factory
	 */
	public FilterItemToLogicTreeTransform(FilterObjectFactoryInterface factory) {
		this(factory, null);
	}
	
   	/**
   	 * Constructor.
   	 * @param factory   {@link FilterObjectFactoryInterface} instance used to locate components of the logic tree.
   	 * @param filterItemList The list of filter items and filter tables that apply to this filterItem
   	 */
    public FilterItemToLogicTreeTransform(FilterObjectFactoryInterface factory, FilterItemListInterface filterItemList) {		
		log = LoggerRepository.getLogger(this.getClass().getName(), null);
		this.factory = factory;
		this.filterItemList=filterItemList;
	}		
	
	
	 /**
     * Gets the underlying {@link FilterObjectFactoryInterface} instance
     * used to vend component parts of the logic tree.
     * 
     * @return The {@link FilterObjectFactoryInterface} instance used to vend
     * tree component parts.
     */
    public FilterObjectFactoryInterface getFactory() {
        return factory;
    }
    /**
     * Sets the underlying {@link FilterObjectFactoryInterface} instance
     * used to vend component parts of the logic tree.
     * 
     * @param factory The {@link FilterObjectFactoryInterface} instance used
     * to vend tree component parts.
     */
    public void setFactory(FilterObjectFactoryInterface factory) {
        this.factory = factory;
    }	
	

	/**
	 * {@inheritDoc}
	 * @see com.ralnoro.util.transforms.TransformInterface#transform(java.lang.Object)
	 */
	public Object transform(Object item) throws com.ralnoro.util.transforms.TransformException {
		// Stays null for a null input, so transform(null) returns null instead of throwing.
		DefaultFilterLogicTree tree = null;		
		if(item != null){
			if(!(item instanceof FilterItem)){
				throw new IllegalArgumentException("Invalid class type! You must specify a FilterItem.");
			}
			FilterItem filterItem = (FilterItem)item;
			boolean modifiable = true;
			
			log.debug("_DEBUG_: Beginning transform of FilterItem " + filterItem.getLabel());
			FilterLogicBaseNodeInterface root = null;
			
			// handle CompoundFilter and other single FilterItems.
			
			if(filterItem instanceof CompoundFilter){
				// CompoundFilter is tested first because it is itself a FilterItem; the broader
				// overload would otherwise take it and skip the left/right filter structure.
				root = transformFilter((CompoundFilter)filterItem);
			}else{
				root = transformFilter(filterItem);
			}
			
			log.debug("Transform complete, constructing tree...");
			
			modifiable = !filterItem.isReadOnly();
			// Compound filters get the four-argument tree constructor with both extra flags set to
			// true; plain filters use the two-argument form.
			if (filterItem instanceof CompoundFilter)
			{
				tree = new DefaultFilterLogicTree(root, modifiable, true, true);
			}
			else 
			{			
				tree = new DefaultFilterLogicTree(root,modifiable);
			}
		}		
		return tree;
	}
	/**
	 * Transforms the parameter {@link com.ralnoro.iquery.metadata.business.FilterItem} instance into
	 * the appropriate logic tree. This method recursively expands all nodes under
	 * the parameter FilterItem.
	 * <p>
	 * <A name="note-1"/>
	 * <b>NOTE: </b> It is important to note that this method assumes the parameter FilterItem
	 * can be either of the following types:<br> 
	 * <ul>
	 * 	<li><tt>CompoundFilter</tt></li>
	 * 	<li><tt>AbstractFilter</tt></li>		
	 * </ul>
	 * </p>	 
	 * @param fi  The FilterItem to transform
	 * @return The top node of the filter logic tree.
	 */	
	private AbstractFilterLogicBaseNode transformFilter(FilterItem fi) throws TransformException{
		
		// A plain FilterItem may still hold a compound expression, so the expression type, not the
		// item type, decides between a logic subtree and a single test node.
		ExpressionInterface expr = fi.getExpression();
		log.debug("Transforming FilterItem:",Utils.toString(expr));
		AbstractFilterLogicBaseNode newNode = null;
		
		if(expr instanceof MultipleConditionalExpression){
			MultipleConditionalExpression mcExpr = (MultipleConditionalExpression)expr;			
			newNode = transformMultipleConditionalExpression(mcExpr);
		}else if(expr instanceof CompoundConditionalExpression){
			CompoundConditionalExpression ccExpr = (CompoundConditionalExpression)expr;
			newNode = transformCompoundConditionalExpression(ccExpr);
		}else{	
			// The factory may decline to build a test node; the method then returns null and the
			// caller gets a tree with a null root.
			FilterLogicTestNodeInterface testNode = factory.newTestNode(fi,filterItemList);
			if(testNode != null){
				DefaultFilterLogicTestNode node = new DefaultFilterLogicTestNode(testNode);
				newNode = node;
			}
		}
		return newNode;
	}
	
	/**
	 * Called by <tt>{@link #transformMultipleConditionalExpression(MultipleConditionalExpression)}</tt>
	 * or <tt>{@link #transformCompoundConditionalExpression(CompoundConditionalExpression)}</tt>,
	 * this recursive method is used to transform an <tt>ExpressionInterface</tt> component
	 * of either a <tt>MultipleConditionalExpression</tt> or a <tt>CompoundConditionalExpression</tt>.
	 * @param expr
	 * @return
	 * @throws TransformException
	 */
	private AbstractFilterLogicBaseNode transformExpression(ExpressionInterface expr) throws TransformException{
		
		AbstractFilterLogicBaseNode node = null;
				
		if(expr instanceof MultipleConditionalExpression){
			node = transformMultipleConditionalExpression((MultipleConditionalExpression)expr);
		}else if(expr instanceof CompoundConditionalExpression){
			node = transformCompoundConditionalExpression ((CompoundConditionalExpression) expr);
		}else if(expr instanceof ConditionalExpression){
			node = transformSingularConditionalExpression((ConditionalExpression)expr);
		}else if(expr instanceof FunctionCall){
			node = transformFunctionCall((FunctionCall)expr);
		}
		else if(expr instanceof ResourceAwareStringExpression){
			// The editor interface class is looked up by name once and cached in the static field,
			// so this class needs no compile-time dependency on the swing editor package. If the
			// class is absent, loadClass throws NoClassDefFoundError here.
			FilterLogicTestNodeInterface testNode = factory.newTestNode(null,null,
					expr,
					null==filterItemEditorInterfaceClass?(filterItemEditorInterfaceClass = loadClass("com.ralnoro.swing.dataselectors.editors.FilterItemEditorInterface")):filterItemEditorInterfaceClass,
					false,
					null,
					filterItemList);
			node = new DefaultFilterLogicTestNode(testNode);
		}
		else{
			// Any other expression type aborts the whole transform rather than leaving a gap in
			// the tree.
			throw new TransformException("Unhandled expression type!!");
		}		
		return node;
	}
	
	/**
	 * Lazily filled by transformExpression; concurrent first calls may both load it, which only
	 * repeats the same lookup.
	 */
	static Class /*com.ralnoro.swing.dataselectors.editors.FilterItemEditorInterface*/ filterItemEditorInterfaceClass = null;
	
	/**
	 * Loads the named class, reporting a missing class as a {@link NoClassDefFoundError}.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
	
	
	private AbstractFilterLogicBaseNode transformFunctionCall(FunctionCall call) {
		
		AbstractFilterLogicBaseNode result = null;
		
		if(call != null){
			
			FilterLogicTestNodeInterface testNode = factory.newTestNode(null,null,call,filterItemList);
			DefaultFilterLogicTestNode node = new DefaultFilterLogicTestNode(testNode);
			result = node;
		}
		return result;
	}
	
	
	private AbstractFilterLogicBaseNode transformSingularConditionalExpression(ConditionalExpression expr) {
		
		AbstractFilterLogicBaseNode result = null;
		
		if(expr != null){			
			if(expr instanceof SimpleConditionalExpression_Comparison){
				FilterLogicTestNodeInterface testNode = factory.newTestNode(null,null,(SimpleConditionalExpression_Comparison)expr,filterItemList);
				DefaultFilterLogicTestNode node = new DefaultFilterLogicTestNode(testNode);
				result = node;
			}else if(expr instanceof SimpleConditionalExpression_In){
				FilterLogicTestNodeInterface testNode = factory.newTestNode(null,null, (SimpleConditionalExpression_In)expr,filterItemList);
				DefaultFilterLogicTestNode node = new DefaultFilterLogicTestNode(testNode);
				result = node;
			}
			else if (expr instanceof SimpleConditionalExpression_TestForNull ){
				FilterLogicTestNodeInterface testNode = factory.newTestNode(null,null,(SimpleConditionalExpression_TestForNull )expr,filterItemList);
				DefaultFilterLogicTestNode node = new DefaultFilterLogicTestNode(testNode);
				result = node;
			}else{
				// Conditional expressions with no dedicated factory overload are wrapped in a
				// fresh FilterItem so the FilterItem-based factory method can handle them. If
				// setting the expression fails, the error is logged and null is returned, which
				// drops this branch from the tree.
				FilterItem fi = factory.newFilterItem();
				try{
					fi.setExpression(expr);
					FilterLogicTestNodeInterface testNode = factory.newTestNode(fi,filterItemList);
					DefaultFilterLogicTestNode node = new DefaultFilterLogicTestNode(testNode);
					result = node;
				}catch(MetadataException e){
					log.error("Error setting FilterItem expression!",e);
				}
			}
		}
		return result;
	}

	private AbstractFilterLogicBaseNode transformMultipleConditionalExpression(MultipleConditionalExpression expr) throws TransformException{
		Object result = null;
		
		if(expr != null){
			ConditionalRelationType relationship = expr.getRelationType();
			LogicalConditionNode node = newLogicalConditionNode(expr,relationship,false);
			ExpressionInterface[] expressions = expr.getExpressions();
			// Unlike the compound case, null children are added here without a check.
			for(int i=0; i < expressions.length; i++){
				AbstractFilterLogicBaseNode child = transformExpression(expressions[i]);
				node.add(child);
			}
			
			// Negation becomes a NotNode above the AND/OR node, so NOT(a AND b) has the NOT as the
			// parent and the AND as its only child.
			if(expr.isNegated()){
				result = newNotNode(expr);					
				((AbstractFilterLogicBaseNode)result).add(node);
			}else{
				result = node;
			}
		}		
		return (AbstractFilterLogicBaseNode)result;		
	}
	
	
	private AbstractFilterLogicBaseNode transformCompoundConditionalExpression(CompoundConditionalExpression expr) throws TransformException{
		Object result = null;
		
		if(expr != null){
			CompoundConditionalExpression ccExpr = expr;
			ConditionalRelationType relationship =ccExpr.getRelationType();
			ExpressionInterface expressions[] = new ExpressionInterface[2];
			//if expressions are not specified they come back as null from the Model
			expressions[0]=ccExpr.getLeftExpression();
			expressions[1]=ccExpr.getRightExpression();
			// A null relation means the expression is a grouping with at most one operand. If only
			// the right side is set, it is moved to the left so that one operand is transformed
			// either way. With both sides null, transformExpression(null) throws "Unhandled
			// expression type".
			if ( null == relationship ){
				//adds one step under the top node for the single child.
				if (null != expressions[1] &&(null == expressions[0]))
				{
					expressions[0] = expressions[1];
				}
				AbstractFilterLogicBaseNode child = transformExpression(expressions[0]);
				if (child instanceof LogicalConditionNode)
				{
					((LogicalConditionNode)child).setExplicitlyCreated(true);
				}
				if(ccExpr.isNegated()){
					result = newNotNode(ccExpr);					
					((AbstractFilterLogicBaseNode)result).add(child);
				}
				else
				{
					result = child;
				}
			}
			else
			{
				LogicalConditionNode node = newLogicalConditionNode(ccExpr,relationship,false);
				for(int i=0; i < expressions.length;i++){			
					AbstractFilterLogicBaseNode child = transformExpression(expressions[i]);
					if(child != null){
						node.add(child);
					}
				}
							
				if(ccExpr.isNegated()){
					result = newNotNode(ccExpr);					
					((AbstractFilterLogicBaseNode)result).add(node);
				}else{
					result = node;
				}
			}			
		}		
		return (AbstractFilterLogicBaseNode)result;
	}
	
	
	/**
	 * Transforms the parameter CompoundFilter into the appropriate
	 * arrangement of filter nodes (LogicalConditionNodes, NotNodes, 
	 * TestNodes). This method determines whether the parameter
	 * CompoundFilter instance requires the use of a LogicalConditionFilter
	 * (AND/OR operators), a NotNode (NOT operator), or both.
	 * 
	 * @param cf The CompoundFilter instance to transform
	 * @return The top node of the filter logic tree rooted at the parameter CompoundFilter
	 */
	private AbstractFilterLogicBaseNode transformFilter(CompoundFilter cf)
	throws TransformException{
		return transform(cf, false);
	}
	
	/**
	 * Recursive worker for {@link #transformFilter(CompoundFilter)}; <tt>explicit</tt>
	 * indicates whether the new LogicalConditionNode should be initialized as an
	 * explicitly created node, as opposed to a metadata node.
	 */
	private AbstractFilterLogicBaseNode transform(CompoundFilter cf, boolean explicit) 
	throws TransformException
	{
		ConditionalRelationType relationship = cf.getRelationType();
		log.debug("Transforming CompoundFilter["+relationship+"]:",Utils.toString(cf));
		Object result = null;
		
		// Only counts of 1 and 2 are handled; a compound filter with no children falls through
		// both branches and yields null.
		int count = getChildCount(cf);
		if(count == 1){
			// this is a single child node
			if(relationship != null){
				throw new TransformException("Invalid filter model structure!");
			}
			result = processSingleChild(cf);
		}else if(count == 2){
			
			//a node with two children must have an AND or OR relationship
			if( relationship  == null){
			  throw new TransformException("Invalid filter model structure!");
			}
			
			//check to see if cf is the top of logic chain needing a negation node
			if (cf.isNegated()) {
				result = newNotNode(cf);
			}
			
			List childrenToProcess = new ArrayList();
			
			Stack groupParents = new Stack();
			groupParents.push(cf);
			FilterItem currCF = cf.getLeftFilter();
			//smash the hidden items
			while (currCF instanceof CompoundFilter) {
				CompoundFilter temp = (CompoundFilter)currCF;
				if (!temp.isNegated() && 
				temp.getRelationType()==relationship &&
				getChildCount(temp)>=2 && 
				temp.isHidden()) {
					groupParents.push(currCF);
					currCF = temp.getLeftFilter();
				}
				else
				{
					break;
				}
			}
			if(currCF!=null)
				childrenToProcess.add(currCF);
			// Popping the stack appends right children from the innermost parent outwards, which
			// keeps the original left-to-right order of the operands.
			while (!groupParents.isEmpty()) {
				CompoundFilter parent = (CompoundFilter)groupParents.pop();
				if(parent.getRightFilter()!=null)
					childrenToProcess.add(parent.getRightFilter());
			}	
			LogicalConditionNode node = newLogicalConditionNode(cf,relationship,explicit);
			int childCount = childrenToProcess.size();
			for (int i=0;i<childCount;i++) {
				FilterItem item = (FilterItem)childrenToProcess.get(i);
				AbstractFilterLogicBaseNode child = null;
				if(item instanceof CompoundFilter){
					// Nested compound filters are marked explicit, so only the top-level group is
					// built as a metadata node.
					child = transform((CompoundFilter)item,true);
				}
				else{
					child = transformFilter(item);
				}
				if(child != null){
					node.add(child);
				}
			}
			if(null == result){
				result = node;
			}
			else if(node != null){
				((AbstractFilterLogicBaseNode)result).add(node);
			}
		}
		
		
		return (AbstractFilterLogicBaseNode)result;
	}
	
	
	
	
	private AbstractFilterLogicBaseNode processSingleChild(CompoundFilter cf) throws TransformException{
		AbstractFilterLogicBaseNode root = null;
		if(cf.isNegated()){
			root = newNotNode(cf);
		}
		// get the child.
		FilterItem child = children(cf)[0];
		AbstractFilterLogicBaseNode childNode = null;
		if(child instanceof CompoundFilter){
			childNode = transform((CompoundFilter)child,true);
		}else{
			childNode = transformFilter(child);
		}
		
		if(null == root){
			root = childNode;
		}else if(childNode != null){
			// A null child under a NotNode leaves the NOT with no children.
			root.add(childNode);
		}
		return root;
	}
	
	
	
	private boolean hasOnlyOneChild(CompoundFilter filter){
		return (1 == getChildCount(filter));
	}
	
	private int getChildCount(CompoundFilter filter){
		int count = 0;
		if(filter.getLeftFilter() != null){
			count++;
		}
		if(filter.getRightFilter() != null){
			count++;
		}
		return count;
	}
	
	private FilterItem[] children(CompoundFilter filter){
		List list = new ArrayList(2);
		if(filter.getLeftFilter() != null){
			list.add(filter.getLeftFilter());
		}
		if(filter.getRightFilter() != null){
			list.add(filter.getRightFilter());
		}
		return (FilterItem[])list.toArray(new FilterItem[0]);
	}
	
	
    private boolean hasOnlyOneChild(CompoundConditionalExpression ccExpr) {
        return (1 == getChildCount(ccExpr));
    }

    private int getChildCount(CompoundConditionalExpression ccExpr) {
        int count = 0;
        if(ccExpr.getLeftExpression() != null) {
            count++;
        }
        if(ccExpr.getRightExpression() != null) {
            count++;
        }
        return count;
    }

	
	// POINT CUT METHODS
	
	protected LogicalConditionNode newLogicalConditionNode(Object userObject, ConditionalRelationType relationship, boolean explicit){
	  	LogicalConditionNode node;	
	    // Compared by reference against the AND constant; any other value, including null, becomes
	    // an OR node.
	    if (ConditionalRelationType.AND==relationship)// treat it as AND node
	    {
	    	node=newLogicalConditionNode(userObject,com.ralnoro.dataselectors.filters.ConditionalRelationType.AND, explicit);
	    }
	    else	// treat other case as an Or Node
	    {
	    	node=newLogicalConditionNode(userObject,com.ralnoro.dataselectors.filters.ConditionalRelationType.OR, explicit);
	    } 
	    return node;
	}
	
	/**
	 * Factory method to create a new LogicalCondtionNode instance.
	 * @param userObject
	 * @param lc
	 * @param explicitlyCreated
	 * @return LogicalConditionNode
	 */
	protected LogicalConditionNode newLogicalConditionNode(Object userObject, com.ralnoro.dataselectors.filters.ConditionalRelationType lc, boolean explicitlyCreated){
		LogicalConditionNode node = new LogicalConditionNode(lc, explicitlyCreated, userObject);
		return node;				
	}
	
	protected NotNode newNotNode(Object userObject){
		NotNode node = new NotNode(userObject);
		return node;
	}
	
	protected FilterReferenceNode newFilterReferenceNode(Object userObject){
		FilterReferenceNode node = new FilterReferenceNode(userObject);
		return node;
	}
	
	/**
	 * The point-cut factory methods are protected so subclasses can supply their own node types.
	 */
	protected FilterLogicTestNodeInterface newTestNode(Object userObject,FilterItemInterface item,List qualifiers, FilterConditionInterface condition,List testValues){
		DefaultFilterLogicTestNode node = new DefaultFilterLogicTestNode(userObject);
		node.setFilterItem(item);
		node.setFilterItemQualifiers(qualifiers);
		node.setCondition(condition);
		node.setTestValuesList(testValues);
		return node;
	}
}
