/*
 * Prints a FilterItem tree to standard output for debugging and registers every item of such a
 * tree with a BusinessModel. Printing walks left and right filters depth-first, indenting each
 * level and guarding against cycles with a map of groups already expanded. Registration also
 * recurses through both children, adding each item only when the model does not already contain
 * it.
 */
package com.ralnoro.dataselectors.filters.tree;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.HashMap;
import java.util.Map;

public class IQUtil {

	private IQUtil() {
		super();
	}

	/**
	 * Prints the tree staring at the parameter node.
	 * @param root  The node to start at.
	 */
	public static void printTree(FilterItem root){
		// A fresh map per call means cycle detection never carries over between separate
		// printouts.
		printTree(root,"","ROOT-",new HashMap());
	}
	
	/*
	 * Recursive helper method used to print the tree.
	 * @param root
	 * @param spacer
	 * @param prefix
	 * @param visited
	 */
	private static void printTree(FilterItem root, String spacer, String prefix, Map visited){
		
		System.out.println("_DEBUG_:" + spacer + prefix + toDebugNodeString(root));
		if(root instanceof CompoundFilter){
			CompoundFilter filter = (CompoundFilter)root;
			if(filter.getLeftFilter() != null || filter.getRightFilter() != null){				
				// A group met a second time is reported instead of expanded, which stops endless
				// recursion when filters link back to an ancestor.
				if(visited.get(root) != null){
					System.out.println("_DEBUG_:" + spacer + "  RECURSIVE NODE LINK <stopping here>");
				}else{
					visited.put(root,Boolean.TRUE);
					// A null child still gets a line, printed by toDebugNodeString as an EMPTY
					// node, so a one-child group shows its missing side.
					printTree(filter.getLeftFilter(),spacer + "  ","L-",visited);
					printTree(filter.getRightFilter(),spacer + "  ","R-",visited);
				}				
			}
		}
	}
	
	
    private static String toDebugNodeString(FilterItem node){
        String value = null;
        if(node == null){
            value = "NODE: <EMPTY>  [" + Utils.toString(node) + "]";
        }else if(node instanceof CompoundFilter){
            CompoundFilter cf = (CompoundFilter)node;
            // GROUP marks a compound with no relation type, the single-child form.
            String NOT = "",CONDITION = "GROUP ";
            if(cf.isNegated()){
                NOT = "NOT ";
            }
            if(cf.getRelationType() != null){
                CONDITION = cf.getRelationType() + " ";
            }
            // The hash code lets the same node be matched across lines.
            value = "NODE: " + NOT + CONDITION + "  [" + Utils.toString(node) + "] (id=" + node.hashCode() + ")";
        }else{
            ExpressionInterface expr = node.getExpression();
            if(expr != null){
                value = "LEAF: " + Utils.toString(expr) + " (id=" + node.hashCode() + ")";
            }else{
                value = "LEAF: <EMPTY>  [" + Utils.toString(node) + "]  (id=" + node.hashCode() + ")";
            }
        }
        return value;
    }    
	
    public static int addFilterItemsToBusinessModel(BusinessModel model, FilterItem root)
	throws MetadataException
	{
		return addFilterItemsToBusinessModel(model, root, true);
	}
    
    public static int addFilterItemsToBusinessModel(BusinessModel model, FilterItem root, boolean includeBaseModels)
    throws MetadataException{
    	int count = 0;
    	if(model != null && root != null){
    		if(root instanceof CompoundFilter){
    			CompoundFilter cf = (CompoundFilter)root;
    			// Children are added before their parent, so a new group's items precede it in the
    			// model.
    			count+= addFilterItemsToBusinessModel(model,cf.getLeftFilter(),includeBaseModels);
    			count+= addFilterItemsToBusinessModel(model,cf.getRightFilter(),includeBaseModels);
    		}
    		// The count covers only newly added items: a group with two new leaves returns 3, or 2
    		// if one leaf was already present.
    		if(!model.contains(includeBaseModels,root)){
    			model.addBusinessItem(root);
    			count++;
    		}
    	}
    	return count;
    }
    
    
    
}
