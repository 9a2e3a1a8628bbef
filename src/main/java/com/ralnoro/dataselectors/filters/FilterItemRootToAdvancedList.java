package com.ralnoro.dataselectors.filters;

import com.ralnoro.dataselectors.filters.tree.LogicTreeToFilterItemTransform;
import com.ralnoro.dataselectors.filters.tree.LogicTreeToStepModelTransform;
import com.ralnoro.dataselectors.filters.tree.OLAPFilterToLogicTreeTransform;
import com.ralnoro.dataselectors.filters.tree.SimpleFilterLogicTree;
import com.ralnoro.dataselectors.filters.tree.SimpleFilterLogicTreeAdapter;
import com.ralnoro.util.transforms.TransformInterface;

/** Wraps a FilterItem root, that is a rooted tree of FilterItem objects, and presents an editable 
 * List interface on the OLAP filter tree.
 */
public class FilterItemRootToAdvancedList extends AbstractFilterItemSimpleListBase {

  /**
   * Null until a tree is set; every list operation below checks it and falls back to the base list
   * or a null/false result while it is null.
   */
  SimpleFilterLogicTreeInterface _filterLogicTree = null;
  
   /** ctor */
  public FilterItemRootToAdvancedList(FilterItemListInterface filterItemList, Object rootFilterItem, boolean enforceAsAllSameType, FilterObjectFactoryInterface filterObjectFactory, boolean useStepModel) {
    super(filterItemList);
    
    SimpleFilterLogicTree simpleLogic = new SimpleFilterLogicTree();
    
    TransformInterface inTransform;
    TransformInterface outTransform;
    
    // Both branches read the OLAP filter the same way; the flag only chooses whether commits write
    // a step model or a FilterItem tree.
    if (useStepModel) {
      inTransform = new OLAPFilterToLogicTreeTransform(filterObjectFactory, filterItemList);
      outTransform = new LogicTreeToStepModelTransform(filterObjectFactory);
    }
    else {
      inTransform = new OLAPFilterToLogicTreeTransform(filterObjectFactory, filterItemList);
      outTransform = new LogicTreeToFilterItemTransform(filterObjectFactory);
    }
    
    SimpleFilterLogicTreeAdapter tree = new SimpleFilterLogicTreeAdapter(simpleLogic, inTransform, outTransform);
    // The root must be loaded before setFilterLogicTree, which refreshes and checks the node list
    // and throws if any condition is not understood.
    tree.setFilterObject(rootFilterItem);
    
    setFilterLogicTree(tree);

  }
  
  /**
   * Uses a ready-made tree as is; it is validated the same way as in the other constructor and may
   * be null.
   */
  public FilterItemRootToAdvancedList(FilterItemListInterface filterItemList, SimpleFilterLogicTreeInterface filterTree){
    super(filterItemList);
    setFilterLogicTree(filterTree);
  }
    
  /** commit changes back to FilterItem root.
    * @return true if the commit succeeded, false otherwise.
    */
  public boolean commitChanges(){
    if (_filterLogicTree != null) {
      return _filterLogicTree.commitTree();
    }
    else return false;
  }
  
  /** @returns the root FilterItem of the tree */
  public Object getRootFilterObject(){
    if (_filterLogicTree != null) {
      return _filterLogicTree.getRootFilterItem();
    }
    return null;
  }
  
  /** Sets the leaf node.  
   * @param index the index into the understood leaf list which is the node to replace.
   * @param testNode the Node object.
   * @return the leaf object replaced.
   */
  protected Object setTestNodeAt(int index, FilterLogicTestNodeInterface testNode){
    if (_filterLogicTree != null) {
      Object result = _filterLogicTree.setLeafAt(index, testNode);
      // The cached test node list is re-read after every edit so the base class indexes against
      // the tree's current leaves.
      _filterTestNodeList = _filterLogicTree.getUnderstoodTestNodeList();
      return result;
    }
    return null;
  }
  
  /** Deletes the node from the tree.  
   * @param index the index to delete.
   * @return the Node object deleted.
   */
  protected Object removeTestNodeAt(int index){
    if (_filterLogicTree != null) {
      Object result = _filterLogicTree.removeLeafAt(index);
      _filterTestNodeList = _filterLogicTree.getUnderstoodTestNodeList();
      return result;
    }
    return null;
  }
  
  /** Adds the node into the tree.
   * @param index    the index into the understood filter list to add.
   * @param testNode the Node object to insert.
   */
  protected void addTestNodeAt(int index, FilterLogicTestNodeInterface testNode){
    if (_filterLogicTree != null) {
      _filterLogicTree.addLeafAt(index, testNode);
      _filterTestNodeList = _filterLogicTree.getUnderstoodTestNodeList();
    }
  }
  
  /** gets the node from the tree.
   * @param index    the index into the understood filter list to get.
   * @return testNode the Node object from the tree.
   */
  protected Object getTestNodeAt(int index){
    return super.getTestNodeAt(index);
  }
  
  /** Returns the internal SimpleFilterLogicTreeInterface object. 
   * @return the internal filter logic tree.  
   */
  public SimpleFilterLogicTreeInterface getFilterLogicTree(){
    return _filterLogicTree;
  }
  
  /** Sets a new SimpleFilterLogicTreeInterface into the object.
    * @param newTree the new filter logic tree to set. 
    * @return the old filter logic tree.
    * @throws IllegalArgumentException if not all of the nodes in the newTree are understood. 
    */
  public SimpleFilterLogicTreeInterface setFilterLogicTree(SimpleFilterLogicTreeInterface newTree){
    // The field is replaced before validation, so a tree that throws here stays installed.
    SimpleFilterLogicTreeInterface oldTree = _filterLogicTree;
    _filterLogicTree = newTree;
    if (_filterLogicTree != null) {
      // Refresh first, since the understood check and the cached list both depend on the current
      // node list.
      _filterLogicTree.refreshNodeList();
      if (!_filterLogicTree.areAllNodesUnderstood()) {
        throw new IllegalArgumentException("Cannot load filter from Data Selection because not all conditions in filter understood");
      }
      // The cached list is left unchanged when the new tree is null, so it may still hold the old
      // tree's nodes.
      _filterTestNodeList = _filterLogicTree.getUnderstoodTestNodeList();
    }
    
    return oldTree;
  }
  
  public boolean isEmpty() {
    return size() == 0;
  }
  
  public int size() {
    if (_filterLogicTree != null) {
      // Reads the tree's list each time rather than the cache, so the size follows the tree even
      // without a refresh.
      return _filterLogicTree.getUnderstoodTestNodeList().size();
    } else {
      return super.size();
    }
  }
  
  /**
   * With no tree this does nothing; the base list is not cleared.
   */
  public void clear() {
    if (_filterLogicTree != null) {
      _filterLogicTree.clear();
      _filterTestNodeList = _filterLogicTree.getUnderstoodTestNodeList();
    }
  }
}
