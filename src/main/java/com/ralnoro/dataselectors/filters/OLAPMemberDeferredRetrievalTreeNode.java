/*
 * Builds a Swing tree of OLAP metadata whose children are fetched only when first needed. Each
 * node holds a value getter, chosen by its constructor from a dimension, hierarchy, level, member,
 * data item or tuple element, which can count children and, on first real access through doInit,
 * insert child nodes into this node. Those children are mostly deferred nodes with their own
 * getters, so the tree fills in one level at a time as it is browsed. The level-depth limit and
 * hierarchy structure are handed down from each node to the children it creates. Once loaded, the
 * children can also be paged out in batches through the filter-values methods.
 */
package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class OLAPMemberDeferredRetrievalTreeNode
  extends OLAPMemberTreeNode
  implements FilterValuesInterface
{
  private static final boolean DEBUG = false;
  /**
   * True once children have been loaded, or when there is nothing to load lazily; while false, the
   * guarded accessors below call doInit first.
   */
  boolean _initialized = false;
  /**
   * Source of this node's children; null means the node only ever holds children added to it
   * directly.
   */
  ValueGetter _getter;
  /**
   * Used by the data-item and tuple-element getters to look up members and hierarchies; only those
   * constructors set it.
   */
  MetadataInterface _metadata;
  /**
   * Shared with the getters: set by the tuple-element constructors or derived from a data item in
   * _getCubeName, then passed to child nodes.
   */
  String _cubeName;
  /**
   * Passed to every deferred child a getter creates; DataItemValueGetter may replace it with the
   * structure of the first member's hierarchy.
   */
  int _hierarchyStructure = 0;
  /**
   * Records the last value given to setLevelDepth; filtering reads the getter's own copy, not this
   * field.
   */
  int levelDepth;
  /**
   * Read-only view of the loaded children, set by doInit and walked by the paging methods.
   */
  protected Collection _values;
  /**
   * Cursor shared by getFirstValues, getNextValues and hasMoreValues, so their calls must be
   * interleaved in that order per listing.
   */
  protected Iterator _valuesIterator;
  
  /**
   * With no getter and the flag already set, the node acts as a plain node until setValueGetter
   * gives it a source.
   */
  OLAPMemberDeferredRetrievalTreeNode()
  {
    this._initialized = true;
  }
  
  public boolean getInitialized()
  {
    return this._initialized;
  }
  
  /**
   * Clearing the flag makes the next guarded access load from the new getter; children already
   * present are kept, and loaded ones are inserted from index 0, ahead of them.
   */
  void setValueGetter(ValueGetter getter)
  {
    this._getter = getter;
    this._initialized = false;
  }
  
  /**
   * The hierarchy's structure is recorded so the level nodes, and through them their members,
   * inherit it.
   */
  public OLAPMemberDeferredRetrievalTreeNode(HierarchyInterface hierarchy)
    throws OLAPException
  {
    super(hierarchy);
    this._getter = new HierarchyValueGetter(hierarchy);
    this._hierarchyStructure = hierarchy.getStructure();
  }
  
  public OLAPMemberDeferredRetrievalTreeNode(DimensionInterface dimension)
    throws OLAPException
  {
    super(dimension);
    this._getter = new DimensionValueGetter(dimension);
  }
  
  public OLAPMemberDeferredRetrievalTreeNode(LevelInterface level)
    throws OLAPException
  {
    super(level);
    this._getter = new LevelValueGetter(level);
  }
  
  /**
   * Overrides the default structure of 0 so members of this level inherit the caller's value.
   */
  public OLAPMemberDeferredRetrievalTreeNode(LevelInterface level, int hierarchyStructure)
    throws OLAPException
  {
    this(level);
    this._hierarchyStructure = hierarchyStructure;
  }
  
  public OLAPMemberDeferredRetrievalTreeNode(MemberInterface member)
    throws OLAPException
  {
    super(member);
    this._getter = new MemberValueGetter(member);
  }
  
  /**
   * Same as the member constructor, but with a structure that this node's member children will
   * inherit.
   */
  public OLAPMemberDeferredRetrievalTreeNode(MemberInterface member, int hierarchyStructure)
    throws OLAPException
  {
    this(member);
    this._hierarchyStructure = hierarchyStructure;
  }
  
  /**
   * The supplied children are used by the getter in place of a server query; a null array means
   * they are fetched as usual.
   */
  public OLAPMemberDeferredRetrievalTreeNode(MemberInterface member, MemberInterface[] children)
    throws OLAPException
  {
    super(member);
    this._getter = new MemberValueGetter(member, children);
  }
  
  /**
   * With useGetter false the node is a fixed container, marked loaded at once; _processPathMap
   * builds ancestor nodes this way and fills them itself.
   */
  public OLAPMemberDeferredRetrievalTreeNode(MemberInterface member, boolean useGetter)
    throws OLAPException
  {
    super(member);
    if (useGetter)
    {
      this._getter = new MemberValueGetter(member);
    }
    else
    {
      this._getter = null;
      this._initialized = true;
    }
  }
  
  public OLAPMemberDeferredRetrievalTreeNode(DataItem dataItem, MetadataInterface metadata)
    throws MetadataException
  {
    super(dataItem);
    this._metadata = metadata;
    this._getter = new DataItemValueGetter(dataItem);
  }
  
  /**
   * The depth goes only to the getter; the node's own levelDepth field stays 0.
   */
  public OLAPMemberDeferredRetrievalTreeNode(DataItem dataItem, MetadataInterface metadata, int levelDepth)
    throws MetadataException
  {
    this(dataItem, metadata);
    this._getter.setLevelDepth(levelDepth);
  }
  
  /**
   * Both the cube name and metadata are kept here because the tuple-element getter reads them from
   * this node when it queries children.
   */
  public OLAPMemberDeferredRetrievalTreeNode(TupleElementInterface element, MetadataInterface metadata, String cubeName)
    throws OLAPException
  {
    super(element);
    this._metadata = metadata;
    this._cubeName = cubeName;
    this._getter = new TupleElementValueGetter(element, cubeName);
  }
  
  public OLAPMemberDeferredRetrievalTreeNode(TupleElementInterface element, MetadataInterface metadata, String cubeName, int structure)
    throws OLAPException
  {
    this(element, metadata, cubeName);
    this._hierarchyStructure = structure;
  }
  
  /**
   * Expects a non-null getter; the getter's copy is what limits which children are loaded and how
   * deep the tree goes.
   */
  public void setLevelDepth(int levelDepth)
  {
    this.levelDepth = levelDepth;
    this._getter.setLevelDepth(levelDepth);
  }
  
  /**
   * Synchronized and re-checking the flag so two threads cannot both load children. The flag is
   * set before getValues runs, so a guarded accessor reached during insertion does not start a
   * second load; on failure it is reset so a later access retries, and the cause is wrapped in an
   * unchecked DataRetrievalError. Returns false only when there is no getter and the node was
   * never marked loaded.
   */
  protected synchronized boolean doInit()
  {
    if ((!this._initialized) && (this._getter != null)) {
      try
      {
        this._initialized = true;
        this._getter.getValues(this);
        // The inherited children vector stays null if the getter inserted nothing, which leaves
        // the paging cursor null too.
        if (this.children != null)
        {
          this._values = Collections.unmodifiableCollection(this.children);
          this._valuesIterator = this._values.iterator();
        }
      }
      catch (Exception e)
      {
        this._initialized = false;
        throw new DataRetrievalError(RB.getStringResource("BaseFilterObjectFactory.", "ErrorGettingValues.txt"), e);
      }
    }
    return this._initialized;
  }
  
  public Enumeration children()
  {
    if (!this._initialized) {
      doInit();
    }
    return super.children();
  }
  
  public TreeNode getChildAt(int childIndex)
  {
    if (!this._initialized) {
      doInit();
    }
    return super.getChildAt(childIndex);
  }
  
  /**
   * Before loading, the count comes from the getter so callers can learn it without building child
   * nodes; after loading, or with no getter, it is the real number of inserted children.
   */
  public int getChildCount()
  {
    if ((this._initialized) || (this._getter == null)) {
      return super.getChildCount();
    }
    return this._getter.getChildCount();
  }
  
  public int getIndex(TreeNode node)
  {
    if (!this._initialized) {
      doInit();
    }
    return super.getIndex(node);
  }
  
  /**
   * Not guarded: the parent link does not depend on lazily loaded children.
   */
  public TreeNode getParent()
  {
    return super.getParent();
  }
  
  /**
   * Asks the getter even after loading, so leafness follows the getter's answer rather than the
   * inserted children.
   */
  public boolean isLeaf()
  {
    if (this._getter != null) {
      return !this._getter.hasChildren();
    }
    return super.isLeaf();
  }
  
  /**
   * Not guarded, because the getters insert through this method while doInit is running.
   */
  public void insert(MutableTreeNode node, int index)
  {
    super.insert(node, index);
  }
  
  /**
   * Loading first makes the index refer to the same list the other accessors see.
   */
  public void remove(int index)
  {
    if (!this._initialized) {
      doInit();
    }
    super.remove(index);
  }
  
  public void remove(MutableTreeNode node)
  {
    if (!this._initialized) {
      doInit();
    }
    super.remove(node);
  }
  
  public void removeFromParent()
  {
    if (!this._initialized) {
      doInit();
    }
    super.removeFromParent();
  }
  
  /**
   * Not guarded, so attaching this node to a parent does not trigger a load.
   */
  public void setParent(MutableTreeNode node)
  {
    super.setParent(node);
  }
  
  /**
   * The enumeration visits each node's children() in turn, so a full traversal can load every
   * deferred node beneath this one.
   */
  public Enumeration breadthFirstEnumeration()
  {
    if (!this._initialized) {
      doInit();
    }
    return super.breadthFirstEnumeration();
  }
  
  public Enumeration depthFirstEnumeration()
  {
    if (!this._initialized) {
      doInit();
    }
    return super.depthFirstEnumeration();
  }
  
  public TreeNode getChildAfter(TreeNode aChild)
  {
    if (!this._initialized) {
      doInit();
    }
    return super.getChildAfter(aChild);
  }
  
  public TreeNode getChildBefore(TreeNode aChild)
  {
    if (!this._initialized) {
      doInit();
    }
    return super.getChildBefore(aChild);
  }
  
  public TreeNode getFirstChild()
  {
    if (!this._initialized) {
      doInit();
    }
    return super.getFirstChild();
  }
  
  public DefaultMutableTreeNode getFirstLeaf()
  {
    if (!this._initialized) {
      doInit();
    }
    return super.getFirstLeaf();
  }
  
  public TreeNode getLastChild()
  {
    if (!this._initialized) {
      doInit();
    }
    return super.getLastChild();
  }
  
  public DefaultMutableTreeNode getLastLeaf()
  {
    if (!this._initialized) {
      doInit();
    }
    return super.getLastLeaf();
  }
  
  /**
   * Counting leaves walks the subtree and asks each node isLeaf, which for deferred nodes is
   * answered by their getters.
   */
  public int getLeafCount()
  {
    if (!this._initialized) {
      doInit();
    }
    return super.getLeafCount();
  }
  
  public DefaultMutableTreeNode getNextLeaf()
  {
    if (!this._initialized) {
      doInit();
    }
    return super.getNextLeaf();
  }
  
  public DefaultMutableTreeNode getNextNode()
  {
    if (!this._initialized) {
      doInit();
    }
    return super.getNextNode();
  }
  
  public DefaultMutableTreeNode getPreviousLeaf()
  {
    if (!this._initialized) {
      doInit();
    }
    return super.getPreviousLeaf();
  }
  
  public DefaultMutableTreeNode getPreviousNode()
  {
    if (!this._initialized) {
      doInit();
    }
    return super.getPreviousNode();
  }
  
  public boolean isNodeChild(TreeNode aNode)
  {
    if (!this._initialized) {
      doInit();
    }
    return super.isNodeChild(aNode);
  }
  
  public Enumeration postorderEnumeration()
  {
    if (!this._initialized) {
      doInit();
    }
    return super.postorderEnumeration();
  }
  
  public Enumeration preorderEnumeration()
  {
    if (!this._initialized) {
      doInit();
    }
    return super.preorderEnumeration();
  }
  
  /**
   * Clearing the flag makes the next access call getValues again; most getters keep their fetched
   * arrays, so the rebuild usually reuses them rather than querying again, while LevelValueGetter
   * fetches its members each time.
   */
  public void removeAllChildren()
  {
    super.removeAllChildren();
    this._initialized = false;
  }
  
  /**
   * Strategy for one kind of source: getValues inserts child nodes at indices 0 to n-1 of the
   * given node, and getChildCount reports how many there would be without building them. As an
   * inner class it reads the outer node's metadata, cube name and structure.
   */
  abstract class ValueGetter
  {
    public abstract void getValues(MutableTreeNode paramMutableTreeNode)
      throws Exception;
    
    public abstract int getChildCount();
    
    /**
     * Subclasses that can answer more cheaply than a full count override this.
     */
    public boolean hasChildren()
    {
      return getChildCount() != 0;
    }
    
    /**
     * Maximum level depth of members to show; -1 means no limit. Dimension, hierarchy and level
     * getters hand it on only when above 0, the others when 0 or more.
     */
    public int levelDepth = -1;
    
    public void setLevelDepth(int levelDepth)
    {
      this.levelDepth = levelDepth;
    }
    
    ValueGetter() {}
  }
  
  /**
   * Yields one deferred hierarchy node per hierarchy of the dimension.
   */
  class DimensionValueGetter
    extends OLAPMemberDeferredRetrievalTreeNode.ValueGetter
  {
    DimensionInterface _dimension;
    HierarchyInterface[] _hierarchies;
    
    public DimensionValueGetter(DimensionInterface dimension)
    {
      this._dimension = dimension;
      this._hierarchies = null;
    }
    
    /**
     * Fetches the hierarchies once and caches them for both counting and loading.
     */
    private void _loadMembers()
      throws OLAPException
    {
      if ((this._hierarchies == null) && (this._dimension != null)) {
        this._hierarchies = this._dimension.getHierarchies();
      }
    }
    
    public void getValues(MutableTreeNode root)
      throws Exception
    {
      _loadMembers();
      for (int i = 0; i < this._hierarchies.length; i++)
      {
        OLAPMemberDeferredRetrievalTreeNode n = new OLAPMemberDeferredRetrievalTreeNode(this._hierarchies[i]);
        if (this.levelDepth > 0) {
          n.setLevelDepth(this.levelDepth);
        }
        root.insert(n, i);
      }
    }
    
    /**
     * OLAPException is wrapped as DataRetrievalError because this method cannot declare checked
     * exceptions.
     */
    public int getChildCount()
    {
      try
      {
        _loadMembers();
        return this._hierarchies.length;
      }
      catch (OLAPException e)
      {
        throw new DataRetrievalError(RB.getStringResource("BaseFilterObjectFactory.", "ErrorGettingValues.txt"), e);
      }
    }
  }
  
  /**
   * Yields one deferred level node per level of the hierarchy.
   */
  class HierarchyValueGetter
    extends OLAPMemberDeferredRetrievalTreeNode.ValueGetter
  {
    HierarchyInterface _hierarchy;
    LevelInterface[] _levels;
    
    public HierarchyValueGetter(HierarchyInterface hierarchy)
    {
      this._hierarchy = hierarchy;
      this._levels = null;
    }
    
    /**
     * Synchronized so concurrent count and load calls fetch the levels only once; a null result is
     * treated as zero levels.
     */
    private synchronized void loadValues()
      throws OLAPException
    {
      if (this._levels == null) {
        this._levels = this._hierarchy.getLevels();
      }
    }
    
    public void getValues(MutableTreeNode root)
      throws Exception
    {
      loadValues();
      if (this._levels != null) {
        for (int i = 0; i < this._levels.length; i++)
        {
          // Each level takes the outer node's structure so its member nodes inherit it in turn.
          OLAPMemberDeferredRetrievalTreeNode n = new OLAPMemberDeferredRetrievalTreeNode(this._levels[i], OLAPMemberDeferredRetrievalTreeNode.this._hierarchyStructure);
          if (this.levelDepth > 0) {
            n.setLevelDepth(this.levelDepth);
          }
          root.insert(n, i);
        }
      }
    }
    
    public int getChildCount()
    {
      try
      {
        loadValues();
        return this._levels != null ? this._levels.length : 0;
      }
      catch (OLAPException e)
      {
        throw new DataRetrievalError(RB.getStringResource("BaseFilterObjectFactory.", "ErrorGettingValues.txt"), e);
      }
    }
  }
  
  /**
   * Yields one deferred member node per member of the level; nothing is cached, so each load
   * fetches the members again.
   */
  class LevelValueGetter
    extends OLAPMemberDeferredRetrievalTreeNode.ValueGetter
  {
    LevelInterface _level;
    
    public LevelValueGetter(LevelInterface level)
    {
      this._level = level;
    }
    
    public void getValues(MutableTreeNode root)
      throws Exception
    {
      MemberInterface[] members = this._level.getMembers();
      for (int i = 0; i < members.length; i++)
      {
        OLAPMemberDeferredRetrievalTreeNode n = new OLAPMemberDeferredRetrievalTreeNode(members[i], OLAPMemberDeferredRetrievalTreeNode.this._hierarchyStructure);
        if (this.levelDepth > 0) {
          n.setLevelDepth(this.levelDepth);
        }
        root.insert(n, i);
      }
    }
    
    public int getChildCount()
    {
      try
      {
        // The count comes from the level itself, so counting does not fetch the members.
        return this._level.getMemberCount();
      }
      catch (OLAPException e)
      {
        throw new DataRetrievalError(RB.getStringResource("BaseFilterObjectFactory.", "ErrorGettingValues.txt"), e);
      }
    }
  }
  
  /**
   * Yields the children of a member, optionally limited to those at or above a level depth.
   */
  class MemberValueGetter
    extends OLAPMemberDeferredRetrievalTreeNode.ValueGetter
  {
    MemberInterface _member;
    MemberInterface[] _children;
    
    public MemberValueGetter(MemberInterface member)
    {
      this(member, null);
    }
    
    public MemberValueGetter(MemberInterface member, MemberInterface[] children)
    {
      this._member = member;
      this._children = children;
    }
    
    /**
     * Constructor that sets the depth limit directly.
     */
    public MemberValueGetter(MemberInterface member, int levelDepth)
    {
      this(member, (MemberInterface[])null);
      this.levelDepth = levelDepth;
    }
    
    /**
     * Runs only while _children is null. With a limit, keeps only children whose level depth is at
     * most the limit: with limit 2, children at depth 3 are all dropped and the array is empty.
     */
    private void loadData()
      throws OLAPException
    {
      if (this._children == null) {
        if (this.levelDepth < 0)
        {
          this._children = this._member.getChildren();
        }
        else
        {
          MemberInterface[] mem = this._member.getChildren();
          List l = new ArrayList();
          for (int i = 0; i < mem.length; i++) {
            if ((this.levelDepth < 0) || (mem[i].getLevel().getDepth() <= this.levelDepth)) {
              l.add(mem[i]);
            }
          }
          this._children = ((MemberInterface[])l.toArray(new MemberInterface[0]));
        }
      }
    }
    
    /**
     * getChildCount runs first so an empty member skips the loop; the loadData call after it is
     * then a no-op when the array is already cached.
     */
    public void getValues(MutableTreeNode root)
      throws Exception
    {
      if (getChildCount() > 0)
      {
        loadData();
        OLAPMemberTreeNode n = null;
        for (int i = 0; i < this._children.length; i++)
        {
          // A child with no children of its own becomes a plain node that never loads anything;
          // the others become deferred nodes carrying the structure and depth limit.
          if (this._children[i].getChildCount() == 0)
          {
            n = new OLAPMemberTreeNode(this._children[i]);
          }
          else
          {
            n = new OLAPMemberDeferredRetrievalTreeNode(this._children[i], OLAPMemberDeferredRetrievalTreeNode.this._hierarchyStructure);
            if (this.levelDepth >= 0) {
              ((OLAPMemberDeferredRetrievalTreeNode)n).setLevelDepth(this.levelDepth);
            }
          }
          root.insert(n, i);
        }
      }
    }
    
    /**
     * Uses the cached array when present; otherwise a member whose own level is already at or past
     * the limit is a leaf without asking the server, e.g. limit 2 and member at depth 2 gives
     * false. Otherwise the member's raw, unfiltered child count decides.
     */
    public boolean hasChildren()
    {
      if (this._children != null) {
        return this._children.length != 0;
      }
      try
      {
        if ((this.levelDepth >= 0) && (this._member.getLevel().getDepth() >= this.levelDepth)) {
          return false;
        }
        return this._member.getChildCount() != 0;
      }
      catch (OLAPException e)
      {
        throw new DataRetrievalError(RB.getStringResource("BaseFilterObjectFactory.", "ErrorGettingValues.txt"), e);
      }
    }
    
    /**
     * Counts the children that pass the depth filter. When some pass, loadData fetches, filters
     * and caches them, and that array's length is returned; when none pass, nothing is cached and
     * the next call asks again.
     */
    public int getChildCount()
    {
      if (this._children != null) {
        return this._children.length;
      }
      try
      {
        int count = 0;
        int childCount = this._member.getChildCount();
        // A childless member caches an empty array, so later calls answer without a query.
        if (childCount == 0)
        {
          count = 0;
          this._children = new MemberInterface[0];
        }
        else
        {
          MemberInterface[] mem = this._member.getChildren();
          List l = new ArrayList();
          for (int i = 0; i < mem.length; i++) {
            if ((this.levelDepth < 0) || (mem[i].getLevel().getDepth() <= this.levelDepth)) {
              l.add(mem[i]);
            }
          }
          count = l.size();
          if (count > 0)
          {
            loadData();
            count = this._children.length;
          }
        }
        return count;
      }
      catch (OLAPException e)
      {
        throw new DataRetrievalError(RB.getStringResource("BaseFilterObjectFactory.", "ErrorGettingValues.txt"), e);
      }
    }
  }
  
  /**
   * Derives the cube name from the item's business model and stores it in the shared field; a null
   * item just returns the current value.
   */
  String _getCubeName(DataItem item)
    throws MetadataException
  {
    if (item != null) {
      this._cubeName = BusinessQueryOLAPUtil.getCubeName(item.getBusinessModel(), item);
    }
    return this._cubeName;
  }
  
  /**
   * Yields the top-level values of a data item, fetched through the data services and optionally
   * filtered by level depth, as deferred tuple-element nodes.
   */
  class DataItemValueGetter
    extends OLAPMemberDeferredRetrievalTreeNode.ValueGetter
  {
    DataItem _item;
    List _members = null;
    
    public DataItemValueGetter(DataItem item)
    {
      this._item = item;
    }
    
    public DataItemValueGetter(DataItem item, int childrenDepth)
    {
      this._item = item;
      this.levelDepth = childrenDepth;
    }
    
    /**
     * Loads the members once; with limit 1, elements at depths 1 and 2 leave only the depth-1
     * element.
     */
    private void _loadMembers()
    {
      if (this._members == null)
      {
        IQDataServices iqds = new IQDataServices();
        try
        {
          if (this.levelDepth < 0)
          {
            this._members = iqds.getMembers(this._item, -1);
          }
          else
          {
            List temp = iqds.getMembers(this._item, -1);
            this._members = new ArrayList();
            int size = temp.size();
            for (int i = 0; i < size; i++)
            {
              TupleElementInterface tupleElem = (TupleElementInterface)temp.get(i);
              try
              {
                if (tupleElem.getLevelDepth() <= this.levelDepth) {
                  this._members.add(tupleElem);
                }
              }
              catch (OLAPException oe)
              {
                this._members = temp;
              }
            }
          }
        }
        catch (DataServicesException e)
        {
          throw new DataRetrievalError(RB.getStringResource("BaseFilterObjectFactory.", "ErrorGettingValues.txt"), e);
        }
        // The first element is looked up in the metadata to find its hierarchy's structure, which
        // all the child nodes then inherit; if that lookup fails, the element is removed from the
        // list.
        if (this._members.size() > 0)
        {
          TupleElementInterface tupleElem = (TupleElementInterface)this._members.get(0);
          try
          {
            if ((this.levelDepth < 0) || (tupleElem.getLevelDepth() <= this.levelDepth))
            {
              Filter filter = new Filter();
              String uniqueMemberName = tupleElem.getName();
              // The cube name is needed both for this filter and by the tuple-element children,
              // which receive it in getValues.
              OLAPMemberDeferredRetrievalTreeNode.this._cubeName = OLAPMemberDeferredRetrievalTreeNode.this._getCubeName(this._item);
              filter.setCubeName(OLAPMemberDeferredRetrievalTreeNode.this._cubeName);
              filter.setUniqueMemberName(uniqueMemberName);
              try
              {
                MemberInterface[] mList = OLAPMemberDeferredRetrievalTreeNode.this._metadata.getMembers(filter, 0, 1);
                if (mList.length > 0)
                {
                  filter = mList[0].getFilter();
                  HierarchyInterface[] hierarchies = OLAPMemberDeferredRetrievalTreeNode.this._metadata.getHierarchies(filter);
                  if (hierarchies.length > 0) {
                    OLAPMemberDeferredRetrievalTreeNode.this._hierarchyStructure = hierarchies[0].getStructure();
                  }
                }
              }
              catch (Exception e)
              {
                this._members.remove(tupleElem);
              }
            }
          }
          catch (Exception e)
          {
            throw new DataRetrievalError(RB.getStringResource("BaseFilterObjectFactory.", "ErrorGettingValues.txt"), e);
          }
        }
      }
    }
    
    /**
     * _loadMembers must run first, since it sets the cube name and structure each child node is
     * built with.
     */
    public void getValues(MutableTreeNode root)
      throws Exception
    {
      _loadMembers();
      for (int i = 0; i < this._members.size(); i++)
      {
        TupleElementInterface tupleElem = (TupleElementInterface)this._members.get(i);
        MutableTreeNode node = new OLAPMemberDeferredRetrievalTreeNode(tupleElem, OLAPMemberDeferredRetrievalTreeNode.this._metadata, OLAPMemberDeferredRetrievalTreeNode.this._cubeName, OLAPMemberDeferredRetrievalTreeNode.this._hierarchyStructure);
        if (this.levelDepth >= 0) {
          ((OLAPMemberDeferredRetrievalTreeNode)node).setLevelDepth(this.levelDepth);
        }
        root.insert(node, i);
      }
    }
    
    /**
     * Counting runs the same load, so even counting a data-item node queries the data service.
     */
    public int getChildCount()
    {
      _loadMembers();
      return this._members.size();
    }
  }
  
  /**
   * Yields the children of a tuple element, found by a metadata query with the children tree
   * operator.
   */
  class TupleElementValueGetter
    extends OLAPMemberDeferredRetrievalTreeNode.ValueGetter
  {
    TupleElementInterface _element;
    MemberInterface[] _members;
    
    public TupleElementValueGetter(TupleElementInterface element)
    {
      this._element = element;
      this._members = null;
    }
    
    /**
     * Writes the cube name into the outer node, where loadData and the child nodes read it.
     */
    public TupleElementValueGetter(TupleElementInterface element, String cubeName)
    {
      this._element = element;
      OLAPMemberDeferredRetrievalTreeNode.this._cubeName = cubeName;
      this._members = null;
    }
    
    public TupleElementValueGetter(TupleElementInterface element, int childrenDepth)
    {
      this._element = element;
      this._members = null;
      this.levelDepth = childrenDepth;
    }
    
    /**
     * Fetches once. The depth limit is checked against the first returned member only: if its
     * level is at or above the limit all are kept, otherwise none; with limit 2 and children at
     * depth 3 the result is empty.
     */
    private void loadData()
      throws OLAPException
    {
      if (this._members == null)
      {
        Filter filter = new Filter();
        filter.setUniqueMemberName(this._element.getName());
        filter.setTreeOperator(Filter.CHILDREN_TREE_OPERATOR);
        // The cube is added to the filter only when known.
        if (OLAPMemberDeferredRetrievalTreeNode.this._cubeName != null) {
          filter.setCubeName(OLAPMemberDeferredRetrievalTreeNode.this._cubeName);
        }
        MemberInterface[] temp = OLAPMemberDeferredRetrievalTreeNode.this._metadata.getMembers(filter, 0, -1);
        if ((this.levelDepth < 0) || ((temp != null) && (temp.length > 0) && (temp[0].getLevel().getDepth() <= this.levelDepth))) {
          this._members = temp;
        } else {
          this._members = new MemberInterface[0];
        }
      }
    }
    
    public void getValues(MutableTreeNode root)
      throws Exception
    {
      loadData();
      for (int i = 0; i < this._members.length; i++)
      {
        OLAPMemberDeferredRetrievalTreeNode n = new OLAPMemberDeferredRetrievalTreeNode(this._members[i], OLAPMemberDeferredRetrievalTreeNode.this._hierarchyStructure);
        if (this.levelDepth >= 0) {
          n.setLevelDepth(this.levelDepth);
        }
        root.insert(n, i);
      }
    }
    
    /**
     * Uses the cached array when present; otherwise an element already at or past the limit is a
     * leaf without a query, else the element's own child count decides.
     */
    public boolean hasChildren()
    {
      if (this._members != null) {
        return this._members.length != 0;
      }
      try
      {
        if ((this.levelDepth >= 0) && (this._element.getLevelDepth() >= this.levelDepth)) {
          return false;
        }
        return this._element.getChildCount() != 0;
      }
      catch (OLAPException e)
      {
        throw new DataRetrievalError(RB.getStringResource("BaseFilterObjectFactory.", "ErrorGettingValues.txt"), e);
      }
    }
    
    /**
     * An element at or past the limit counts 0 without a query; otherwise a positive raw count
     * triggers loadData, and the answer becomes the number that passed its depth check, which may
     * be 0. A zero raw count caches nothing, so later calls ask again.
     */
    public int getChildCount()
    {
      int count = 0;
      if (this._members != null) {
        return this._members.length;
      }
      try
      {
        if ((this.levelDepth >= 0) && (this._element.getLevelDepth() >= this.levelDepth)) {
          count = 0;
        } else {
          count = this._element.getChildCount();
        }
        if (count > 0)
        {
          loadData();
          count = this._members.length;
        }
        return count;
      }
      catch (OLAPException e)
      {
        throw new DataRetrievalError(RB.getStringResource("BaseFilterObjectFactory.", "ErrorGettingValues.txt"), e);
      }
    }
  }
  
  /**
   * Arranges a data item's values under their ancestors: each value's ancestors are found, and
   * shared ancestors become single container nodes with the values as leaves beneath them.
   */
  class LevelDataItemValueGetter
    extends OLAPMemberDeferredRetrievalTreeNode.ValueGetter
  {
    DataItem _item;
    List _members = null;
    Map _pathMap;
    MemberInterface _root = null;
    List _children = null;
    
    /**
     * The cube name is set on the outer node here because the ancestor queries in _loadPathMap use
     * it.
     */
    public LevelDataItemValueGetter(DataItem item)
      throws MetadataException
    {
      this._item = item;
      OLAPMemberDeferredRetrievalTreeNode.this._getCubeName(item);
    }
    
    private void _loadMembers()
    {
      if (this._members == null)
      {
        // Resetting the path map makes the getters rebuild it against the members loaded here.
        this._pathMap = null;
        IQDataServices iqds = new IQDataServices();
        try
        {
          if (this.levelDepth < 0)
          {
            this._members = iqds.getMembers(this._item, -1);
          }
          else
          {
            List temp = iqds.getMembers(this._item, -1);
            this._members = new ArrayList();
            int size = temp.size();
            for (int i = 0; i < size; i++)
            {
              TupleElementInterface tupleElem = (TupleElementInterface)temp.get(i);
              try
              {
                if (tupleElem.getLevelDepth() <= this.levelDepth) {
                  this._members.add(tupleElem);
                }
              }
              catch (OLAPException oe)
              {
                this._members = temp;
              }
            }
          }
        }
        catch (DataServicesException e)
        {
          throw new DataRetrievalError(RB.getStringResource("BaseFilterObjectFactory.", "ErrorGettingValues.txt"), e);
        }
      }
    }
    
    /**
     * Map key comparing by name only, so a tuple element and a metadata member with the same name
     * count as the same entry.
     */
    class ElementWrapper
    {
      Object _element;
      String _name;
      
      /**
       * Tuple elements are keyed by getName and members by getUniqueName; matching them relies on
       * these giving the same string.
       */
      public ElementWrapper(TupleElementInterface element)
        throws OLAPException
      {
        this._element = element;
        this._name = element.getName();
      }
      
      public ElementWrapper(MemberInterface element)
        throws OLAPException
      {
        this._element = element;
        this._name = element.getUniqueName();
      }
      
      public String getName()
      {
        return this._name;
      }
      
      public boolean equals(Object other)
      {
        if (((other instanceof ElementWrapper)) && (((ElementWrapper)other)._name.equals(this._name))) {
          return true;
        }
        return false;
      }
      
      public int hashCode()
      {
        return this._name.hashCode();
      }
    }
    
    /**
     * For each value not yet mapped, queries its ancestors and siblings. Members shallower than
     * the value form its path; everything else counts as a sibling and gets the same path, so
     * later siblings in the list are not queried again. E.g. value A at depth 3 with result R (1),
     * P (2), A, B (3) maps A and B to [R, P].
     */
    private Map _loadPathMap()
    {
      Map map = new HashMap(this._members.size());
      try
      {
        for (int i = 0; i < this._members.size(); i++)
        {
          TupleElementInterface tupleElem = (TupleElementInterface)this._members.get(i);
          ElementWrapper wrapper = new ElementWrapper(tupleElem);
          if (!map.containsKey(wrapper))
          {
            int level_depth = tupleElem.getLevelDepth();
            Filter filter = new Filter();
            filter.setUniqueMemberName(tupleElem.getName());
            filter.setTreeOperator(Filter.ANCESTORS_TREE_OPERATOR | Filter.SIBLINGS_TREE_OPERATOR);
            filter.setCubeName(OLAPMemberDeferredRetrievalTreeNode.this._cubeName);
            MemberInterface[] members = OLAPMemberDeferredRetrievalTreeNode.this._metadata.getMembers(filter, 0, -1);
            List path = new ArrayList(members.length);
            List siblings = new ArrayList(members.length);
            for (int j = 0; j < members.length; j++) {
              // The path keeps the query's order, which _processPathMap treats as root first.
              if (members[j].getLevel().getDepth() < level_depth)
              {
                path.add(members[j]);
                // Only the first shallower member seen over all queries is kept here.
                if (this._root == null) {
                  this._root = members[j];
                }
              }
              else
              {
                siblings.add(members[j]);
              }
            }
            Iterator j = siblings.iterator();
            while (j.hasNext()) {
              map.put(new ElementWrapper((MemberInterface)j.next()), path);
            }
            // The value itself is mapped explicitly, in case the query did not return it among the
            // siblings.
            map.put(new ElementWrapper(tupleElem), path);
          }
        }
        return map;
      }
      catch (OLAPException e)
      {
        throw new DataRetrievalError(RB.getStringResource("BaseFilterObjectFactory.", "ErrorGettingValues.txt"), e);
      }
    }
    
    /**
     * Merges the paths into shared nodes through treeMap. Ancestor nodes are built with useGetter
     * false, so they never load anything lazily and show only the members added here. An element
     * with an empty path is added as a top-level child.
     */
    private void _processPathMap()
    {
      this._children = new ArrayList();
      Map treeMap = new HashMap();
      try
      {
        for (int i = 0; i < this._members.size(); i++)
        {
          TupleElementInterface tupleElem = (TupleElementInterface)this._members.get(i);
          // Each value has an entry, because _loadPathMap mapped every one it visited.
          List pathMembers = (List)this._pathMap.get(new ElementWrapper(tupleElem));
          OLAPMemberTreeNode pNode = null;
          Iterator j = pathMembers.iterator();
          while (j.hasNext())
          {
            MemberInterface member = (MemberInterface)j.next();
            // treeMap shares ancestor nodes across values, so two values under [R, P] end up under
            // one R node and one P node.
            OLAPMemberTreeNode treeNode = (OLAPMemberTreeNode)treeMap.get(new ElementWrapper(member));
            if (treeNode == null)
            {
              treeNode = new OLAPMemberDeferredRetrievalTreeNode(member, false);
              treeMap.put(new ElementWrapper(member), treeNode);
              if (pNode != null) {
                pNode.add(treeNode);
              } else {
                this._children.add(treeNode);
              }
            }
            pNode = treeNode;
          }
          // The value becomes a plain leaf under its deepest ancestor.
          if (pNode != null) {
            pNode.add(new OLAPMemberTreeNode(tupleElem));
          } else {
            this._children.add(new OLAPMemberTreeNode(tupleElem));
          }
        }
      }
      catch (OLAPException e)
      {
        throw new DataRetrievalError(RB.getStringResource("BaseFilterObjectFactory.", "ErrorGettingValues.txt"), e);
      }
    }
    
    /**
     * The tree is built once; later calls insert the same cached node objects again.
     */
    public void getValues(MutableTreeNode root)
      throws Exception
    {
      _loadMembers();
      if (this._pathMap == null)
      {
        this._pathMap = _loadPathMap();
        _processPathMap();
      }
      for (int i = 0; i < this._children.size(); i++) {
        root.insert((MutableTreeNode)this._children.get(i), i);
      }
    }
    
    /**
     * Counting builds the whole tree, since the top-level count is the number of distinct first
     * ancestors plus any values with no ancestors; two values both under R give 1.
     */
    public int getChildCount()
    {
      _loadMembers();
      if (this._pathMap == null)
      {
        this._pathMap = _loadPathMap();
        _processPathMap();
      }
      return this._children == null ? 0 : this._children.size();
    }
  }
  
  /**
   * Loads if needed, resets the cursor to the first child, then returns the first batch.
   */
  public List getFirstValues(long lThreshold)
    throws DataRetrievalError
  {
    if (!this._initialized) {
      doInit();
    }
    if (this._values != null) {
      this._valuesIterator = this._values.iterator();
    }
    return getNextValues(lThreshold);
  }
  
  /**
   * Returns up to lThreshold children from the cursor, or all that remain when lThreshold is 0 or
   * less. With five children and a threshold of 3, calls return 3, then 2, then an empty list;
   * null is returned when no children were loaded.
   */
  public List getNextValues(long lThreshold)
    throws DataRetrievalError
  {
    if (!this._initialized) {
      doInit();
    }
    List temp = null;
    if (this._valuesIterator != null)
    {
      temp = new ArrayList();
      boolean keepGoing = true;
      for (int i = 0; (keepGoing) && (this._valuesIterator.hasNext()); i++)
      {
        temp.add(this._valuesIterator.next());
        if ((lThreshold > 0L) && (i + 1 >= lThreshold)) {
          keepGoing = false;
        }
      }
    }
    return temp;
  }
  
  /**
   * False when the node loaded no children, since the cursor is then null.
   */
  public boolean hasMoreValues()
  {
    if (!this._initialized) {
      doInit();
    }
    return this._valuesIterator == null ? false : this._valuesIterator.hasNext();
  }
  
  /**
   * The label shown in value lists is the node's own label.
   */
  public String getListLabel()
  {
    return getLabel();
  }
}
