package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.business.FilterItem;

import java.util.List;

/** Wraps a FilterItem and presents an editable List interface on the filter tree.
 * The more advanced form uses a generic logic tree rather than the simpler, more restricted FilterItem tree.
 */
public class FilterItemRootToSimpleList extends AbstractFilterItemSimpleListBase {

  FilterItemSimpleTree _filterItemSimpleTree = null;
  List _filterItemsList = null;
  FilterObjectFactoryInterface _filterObjectFactory = null;
  
   /** ctor */
  public FilterItemRootToSimpleList(FilterItem rootFilterItem, FilterItemListInterface filterItemList, boolean enforceAsAllSameType, FilterObjectFactoryInterface filterObjectFactory){
    super(filterItemList);
    _filterObjectFactory = filterObjectFactory;
    // Building the tree with the same factory and type flag keeps reads and commits consistent;
    // the null check after it never triggers, since a constructor never returns null.
    _filterItemSimpleTree = new FilterItemSimpleTree(rootFilterItem, filterItemList, enforceAsAllSameType, _filterObjectFactory);
    if (_filterItemSimpleTree == null) return;
    _filterItemSimpleTree.refreshNodeList();
    // Refuses filters with any condition it cannot show as a simple list, rather than silently
    // dropping it.
    if (!_filterItemSimpleTree.areAllNodesUnderstood()) {
      throw new IllegalArgumentException("Cannot load filter from Data Selection because not all conditions in filter understood");
    }
    
    // Cached once here; unlike the advanced list, edits below do not re-read it.
    _filterTestNodeList = _filterItemSimpleTree.getUnderstoodTestNodeList();
    
  }
  
  /** commit changes back to FilterItem root.
    * @return true if the commit succeeded, false otherwise.
    */
  public boolean commitChanges(){
    if (_filterItemSimpleTree == null) return false;
    return _filterItemSimpleTree.commitTree();
  }
  
  /** @returns the root FilterItem of the tree */
  public Object getRootFilterObject(){
    if (_filterItemSimpleTree == null) return null;
    return _filterItemSimpleTree.getRootFilterItem();
  }
  
  /** Sets the leaf node.  
   * @param index the index into the understood leaf list which is the node to replace.
   * @param testNode the Node object.
   * @return the leaf object replaced.
   */
  protected Object setTestNodeAt(int index, FilterLogicTestNodeInterface testNode){
    if (_filterItemSimpleTree != null) {
      return _filterItemSimpleTree.setLeafAt(index, testNode);
    }
    else return null;
  }
  
  /** Deletes the node from the tree.  
   * @param index the index to delete.
   * @return the Node object deleted.
   */
  protected Object removeTestNodeAt(int index){
    if (_filterItemSimpleTree != null) {
      return _filterItemSimpleTree.removeLeafAt(index);
    }
    return null;
  }
  
  /** Adds the node into the tree.
   * @param index    the index into the understood filter list to add.
   * @param testNode the Node object to insert.
   */
  protected void addTestNodeAt(int index, FilterLogicTestNodeInterface testNode){
    if (_filterItemSimpleTree != null) {
      _filterItemSimpleTree.addLeafAt(index, testNode);
    }
  }
  
  /** gets the node from the tree.
   * @param index    the index into the understood filter list to get.
   * @return testNode the Node object from the tree.
   */
  protected Object getTestNodeAt(int index){
    return super.getTestNodeAt(index);
  }
}
