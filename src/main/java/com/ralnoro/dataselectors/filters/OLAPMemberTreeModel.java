package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * The Tree Model representing OLAP member information in the tree.
 * <br>
 * The models built from a DataItem or a DimensionInterface use a deferred
 * retrieval root node, so that child nodes are loaded lazily.
 * <p>
 * <em>Note: the setRoot() method will discard any previous values held by
 * the tree model.</em>
 */
public class OLAPMemberTreeModel extends DefaultTreeModel
	implements FilterValuesInterface, OLAPMemberTreePathFactoryInterface
{
	/** The resource bundle key prefix for this class. */
	public static String RB_KEY = "OLAPMemberTreeModel.";

	// data
	protected transient String _label;
    /**
     * Holds only the root node once built, so paging through values yields at most one element,
     * the root.
     */
    protected Collection _itemValues = null;
    /**
     * Shared cursor across getNextValues calls; getFirstValues resets it to start over.
     */
    protected Iterator _itemValuesIterator = null;
    /**
     * Stays null when built from a dimension or node root until getTreePathNodeList(String) or
     * setMetadata supplies it.
     */
    protected MetadataInterface _metadata = null;

    /**
    * Constructs the typical entry for <code>DefaultTreeModel</code>.
    * <P>
    * @param root the root of the tree
	* @param asksAllowsChildren a boolean, false if any node can have children
	*		true if each node is asked to see if it can have children
    */
    public OLAPMemberTreeModel(OLAPMemberTreeNode root, boolean asksAllowsChildren)
    {
		super(root, asksAllowsChildren);
		// The label key comes from DefaultFilterValueList, not from this class's RB_KEY.
		_label = RB.getStringResource(DefaultFilterValueList.RB_KEY, "ListLabel.txt"); //$NON-NLS-1$
    }

    /**
    * Constructs the typical entry for <code>DefaultTreeModel</code>.
    * <P>
    * @param root the root of the tree
    */
    public OLAPMemberTreeModel(OLAPMemberTreeNode root)
    {
		this(root, false);
    }

	/**
	 * Constructor which builds filter information from DataItem, using a
	 *  deferred retrieval root node.
	 *
	 * @param item the root to load
	 * @param metadata the OLAPMetadata to associate with this model
	 * @throws MetadataException if metadata source problem
	 */
	public OLAPMemberTreeModel(DataItem item, MetadataInterface metadata) throws MetadataException
	{
		this(new OLAPMemberDeferredRetrievalTreeNode(item,metadata), false);
		// Set after this(...) because Java allows no statements before a constructor delegation.
		this._metadata = metadata;
	}

	/**
	 * Constructor which builds filter information from DataItem, using a
	 *  deferred retrieval root node with the specified level depth.
	 *
	 * @param item the root to load
	 * @param metadata the OLAPMetadata to associate with this model
	 * @param levelDepth the level to include
	 * @throws MetadataException if metadata source problem
	 */
	public OLAPMemberTreeModel(DataItem item, MetadataInterface metadata, int levelDepth) throws MetadataException
	{
		this(new OLAPMemberDeferredRetrievalTreeNode(item,metadata,levelDepth), false);
		this._metadata = metadata;
	}

	/**
	 * Constructor which builds filter information from DimensionInterface,
	 *  using a deferred retrieval root node.
	 *
	 * @param dimension the OLAP Dimension to load
	 * @throws OLAPException if OLAP storage problem
	 */
	public OLAPMemberTreeModel(DimensionInterface dimension) throws OLAPException
	{
		// Metadata is left null here; getTreePathNodeList(String) later reads it from the
		// dimension of the root.
		this(new OLAPMemberDeferredRetrievalTreeNode(dimension), false);
	}

    /**
     * Gets the Metadata associated with this Model.
	 *
	 * @return the OLAPMetadataInterface
     */
    public MetadataInterface getMetadata()
    {
		return _metadata;
    }

    /**
     * Sets the Metadata associated with this Model.
     *
	 * @param metadata MetadataInterface the metadata to associate
     */
    public void setMetadata(MetadataInterface metadata)
    {
		this._metadata = metadata;
    }

    /**
	 * Implements the inherited method.
	 *
     * @return boolean true if there are more values, false otherwise
     * @see FilterValuesInterface#hasMoreValues
     */
    public boolean hasMoreValues()
    {
		// Builds the value list lazily, so calling this before any fetch is valid.
		return _getValueIterator().hasNext();
    }

    /**
     * Returns a list of initial filter values.
     *
     * @param lThreshold the maximum number of values to retrieve; if zero
     *          or less, all remaining values are retrieved.
     * @return the next list of values to process.
	 * @exception DataRetrievalError an exception has occurred attempting to
	 *			retreive the data
     */
    public List getFirstValues(long lThreshold) throws DataRetrievalError
    {
		// reset the iterator to get the first list of values
		_itemValuesIterator = null;

		// now, return the first list of values
		return getNextValues(lThreshold);
    }

    /**
     * Returns a list of subsequent filter values.
     *
     * @param lThreshold the maximum number of values to retrieve; if zero
     *          or less, all remaining values are retrieved.
     * @return the next list of values to process.
	 * @exception DataRetrievalError an exception has occurred attempting to
	 *			retreive the data
     */
    public List getNextValues(long lThreshold) throws DataRetrievalError
    {
		// get the iterator
		_itemValuesIterator = _getValueIterator();

        // A threshold of 2 over the single-root list returns [root] and leaves the iterator
        // exhausted.
        List temp = new ArrayList();
        int i = 0;
        while (_itemValuesIterator.hasNext())
        {
			temp.add(_itemValuesIterator.next());
			i++;
			// Threshold zero or negative drains the iterator; a positive value stops after that
			// many items.
			if ((lThreshold>0) && (i>=lThreshold))
			{
				break;
			}
        }
		return temp;
    }

	/**
	 * Returns the iterator over the values, building the value list
	 *  from the root when needed.
	 */
    private Iterator _getValueIterator()
    {
		if (_itemValues==null)
		{
			// The value list is the root alone, wrapped read-only; children are not listed as
			// values.
			_itemValues = Collections.singletonList(this.getRoot());
			// Dropping the cursor forces a fresh iterator over the newly built list.
			_itemValuesIterator = null;
		}

		if (_itemValuesIterator==null)
		{
			_itemValuesIterator = _itemValues.iterator();
		}
		return _itemValuesIterator;
    }

    /**
     * Overrides DefaultTreeModel.setRoot().
     * <P>
     * Note: resets all internal references to retrieved values.
     * @param root the tree node to use as root.
     */
    public void setRoot(TreeNode root)
    {
		super.setRoot(root);
		// Clearing the list makes the next fetch rebuild it from the new root; the iterator is
		// reset by _getValueIterator.
		_itemValues = null;
    }

	/**
	 * Set the list label.
	 * 
	 * @param value list label.
	 */
	public void setListLabel(String value)
	{
		this._label = value;
	}

	/**
	 * Get the list label.
	 * 
	 * @return the list label.
	 */
	public String getListLabel()
	{
		return _label;
	}

	/**
	 * Produce a description of this list that can be used for debugging.
	 * 
	 * @return the string.
	 */
    public String toString()
    {
		return _label;
    }

	// compares two members by level depth
	private static final Comparator _levelDepthComparator =
		new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			try
			{
				int l1 = ((MemberInterface)o1).getLevel().getDepth();
				int l2 = ((MemberInterface)o2).getLevel().getDepth();
				// Subtraction is fine for level depths, which are small non-negative numbers, so
				// no overflow arises.
				return  (l1-l2);
			}
			catch (OLAPException e)
			{
				// A failed depth lookup is logged and the pair is treated as equal, leaving their
				// order unspecified rather than aborting the sort.
				LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
			}
			return 0;
		}
	};

	/**
	 * Based on the filter data, constructs an array of MemberInterface entities, ordered by
	 * level depth, that represent the member and its ancestors.
	 * 
	 * @param metadata the OLAP Metadata Interface
	 * @param cubeName the unique cube name
	 * @param memberName the unique member name
	 * @return an ordered array of MemberInterface entities representing the path for this node 
	 * @throws OLAPException if the members cannot be retrieved
	 */
	public static MemberInterface[] getMemberArrayForPathNodeList(MetadataInterface metadata,
		String cubeName, String memberName) throws OLAPException
	{
		// initialize the value to return
		MemberInterface[] members = null;

		// build the filter to use to qualify results
		Filter filter = new Filter();
		filter.setUniqueMemberName(memberName);
		// Ancestors plus self gives the full chain from the top level down to the member.
		filter.setTreeOperator(Filter.ANCESTORS_TREE_OPERATOR|Filter.SELF_TREE_OPERATOR);
		filter.setCubeName(cubeName);
	
		// now, get the members associated with the unique member name
		members = metadata.getMembers(filter,0,-1);

		// sort by the order of the levels
		java.util.Arrays.sort(members,0,members.length,_levelDepthComparator);

		// return the result
		return members;
	}

	/**
	 * Returns the starting depth to use for the returned Node List, taken from
	 * the level depth of the first child of the root.
	 * @param tree the OLAPTreeModel to examine
	 * @return the starting level depth
	 * @throws OLAPException if the tree path cannot be determined
	 */
	private static int _getStartingDepthForPathNodeList(OLAPMemberTreeModel tree)
	throws OLAPException
	{
		// Stays 0 for an empty root or when the first child is neither a tuple element nor a
		// member.
		int start_depth = 0;
		OLAPMemberTreeNode node = (OLAPMemberTreeNode) tree.getRoot();
		if ((node!=null) && (node.getChildCount()>0))
		{
			OLAPMemberTreeNode first = (OLAPMemberTreeNode) node.getChildAt(0);
			// Only the first child is checked, which assumes all children of the root sit on the
			// same level.
			if (first.getData() instanceof TupleElementInterface)
				start_depth = ((TupleElementInterface)first.getData()).getLevelDepth();			
			else if (first.getData() instanceof MemberInterface)
				start_depth = ((MemberInterface)first.getData()).getLevel().getDepth();
		}
		return start_depth;
	}

	/**
	 * Based on the filter data, constructs a list of nodes to represent the path from the Root node.
	 * <p>
	 * This method may fail to find the selected nodes in the tree, due to the tree's lazy 
	 * loading practices.  The tree path nodes are matched on the hierarchy/level/member
	 * unique names.
	 * <p>
	 * @param tree OLAPMemberTreeModel to populate the Node List from
	 * @param metadata the OLAP Metadata Interface
	 * @param cubeName the unique cube name
	 * @param memberName the unique member name
	 * @return an ordered java.util.List containing the tree path ( Note: ordering is from highest to lowest level),
	 *	or null if any argument is null
	 * @throws FilterException if the tree path cannot be found or is invalid
	 */
	public static List getTreePathNodeList(OLAPMemberTreeModel tree,
		MetadataInterface metadata, String cubeName, String memberName) throws FilterException
	{
		// quick validation.
		if ((tree==null) || (metadata==null) || 
			(cubeName==null) || (memberName==null))
			return null;
		
		// initialize the list to return
		List list = new ArrayList();

		// start the path at the root
		OLAPMemberTreeNode node = (OLAPMemberTreeNode)tree.getRoot();

		// add the first node
		list.add(node);

		// short-circuit when memberName is at the root
		if (node.getValue().equals(memberName))
			return list;
				
		// Any OLAP failure below is wrapped so callers deal only with FilterException.
		try {

			//*******************************************************************
			// get the member and its ancestors, ordered by level depth
			MemberInterface[] members = getMemberArrayForPathNodeList(metadata, cubeName, memberName);

			//*******************************************************************
			// if the root node is a Dimension, then the hierarchy and level
			//	nodes below it must be added first
			if (node.getUserObject() instanceof DimensionInterface)
			{
				// A dimension root has hierarchy and level nodes between it and the members, so
				// those must be in the path before matching members.
				fillMissingNodes(list,node,members);
			}

			//*******************************************************************
			// traverse the tree for the nodes that match the unique names
			//	of the members
			getTreePathNodeList(tree, members, list);
		}
		catch (OLAPException oe)
		{
			// The partly built list is discarded when this is thrown.
			throw new FilterException(oe);
		}
		return list;
	}

	/**
	 * Adds the hierarchy node and the level node below the root that match the
	 *  first member's hierarchy and level.
	 *
	 * @param list List of nodes that represent the selected path
	 * @param node OLAPTreeNode the root node to begin searching for the selected node
	 * @param members array of MemberInterface representing the selected node and its full path to the root
	 * @throws OLAPException if olap exception
	 */
	private static void fillMissingNodes(List list, OLAPMemberTreeNode node, MemberInterface[] members)
		throws OLAPException
	{
		// members[0] is the shallowest member after sorting, so its filter names the hierarchy and
		// level shown under the root; an empty array throws here.
		String hierarchyName = members[0].getFilter().getUniqueHierarchyName();
		String levelName = members[0].getFilter().getUniqueLevelName();
		String[] missing = { hierarchyName, levelName };
		for (int i=0;i<node.getChildCount();i++)
		{
			OLAPMemberTreeNode child = (OLAPMemberTreeNode)node.getChildAt(i);
			if (hierarchyName.equals(child.getValue()))
			{
				for (int j=0;j<child.getChildCount();j++)
				{
					OLAPMemberTreeNode child2 = (OLAPMemberTreeNode)child.getChildAt(j);
					if (levelName.equals(child2.getValue()))
					{
						// Both nodes are added only when the full hierarchy-level pair matches;
						// otherwise the list is left unchanged.
						list.add(child);
						list.add(child2);
						return;
					}
				}
			}
		}
	}

	/**
	 * Appends the path elements.
	 *
	 * @param tree OLAPTreeModel to populate the Node List from
	 * @param members MemberInterface array of members to process
	 * @param list List of nodes to append
	 * @throws OLAPException if an OLAP exception occurs
	 */
	public static void getTreePathNodeList(OLAPMemberTreeModel tree, MemberInterface[] members, List list)
		throws OLAPException
	{
		// get the starting node from the end of the node list
		OLAPMemberTreeNode node = (OLAPMemberTreeNode)list.get(list.size()-1);

		// members above this level depth are skipped
		int start_depth = _getStartingDepthForPathNodeList(tree);

		// loop through the members, descending into each matching child
		for (int i=0;(i<members.length)&&(node!=null);i++)
		{
			// skip pre-level entities
			if (members[i].getLevel().getDepth()<start_depth)
				continue;
				
			// cache the name
			String name = members[i].getUniqueName();

			// loop through the children, looking for a match to name
			Enumeration e = node.children();
			// When no child matches, node stays unchanged and the next member is searched under
			// the same parent, so unloaded branches are skipped rather than failing.
			while (e.hasMoreElements())
			{
				OLAPMemberTreeNode child = (OLAPMemberTreeNode)e.nextElement();
  			// Matches on getValue, which is the unique name for metadata-built nodes.
  			if (name.equals(child.getValue()))
  	    	{
  	    		// save off the child as the new parent node and append to list
  	    		node = child;
  	    		list.add(node);
  	    		break;
  	    	}
			}
		}
	}

	/**
	 * Based on the filter data, constructs a List to represent the path from the Root node.
	 *	Useful for expanding/selecting.
	 * <br> Note: wrapper method requires business model.
	 * @param dataItem the DataItem used to find the cube name
	 * @param memberName the unique name of the member to find
	 * @return the tree path, or null if the DataItem is null
	 * @throws FilterException if the tree path cannot be found or is invalid
	 */
	public List getTreePathNodeList(DataItem dataItem, String memberName)
		throws FilterException
	{
		// initialize the value to return
		List pathList = null;

		try
		{
			// if the DataItem is not null, then get the associated cube name
			//	and build the path
			if (dataItem!=null)
			{
				// A null cube name is passed on, and the static method then returns null.
				String cubeName = BusinessQueryOLAPUtil.getCubeName(
					dataItem.getBusinessModel(), dataItem);
				pathList = this.getTreePathNodeList(cubeName,memberName);
			}
		}
		catch (MetadataException e)
		{
			throw new FilterException(e);
		}

		// return the generated path
		return pathList;
	}

	/**
	 * Based on the filter data, constructs a List of nodes to represent the path from the Root node.
	 *	This method may fail to find the selected nodes in the tree, due to the tree's lazy loading practices.
	 *
	 * @param memberName the String representing the member unique name
	 * @param cubeName the String representing the Cube unique name
	 * @return an ordered java.util.List containing the tree path from the Root node ( Note: ordering is from highest to lowest level)
	 * @throws FilterException if the tree path cannot be found or is invalid
	 */
	public List getTreePathNodeList(String cubeName, String memberName)
		throws FilterException
	{
		//*******************************************************************
		// use static method
		return getTreePathNodeList(this, this._metadata, cubeName, memberName);
	}

	/**
	 * Based on the filter data, constructs a List of nodes to represent the path from the Root node.
	 * <br> NOTE: wrapper method, the cube name is taken from the root node.
	 *
	 * @param memberName the String representing the member unique name
	 * @return an ordered java.util.List containing the tree path from the Root node ( Note: ordering is from highest to lowest level)
	 * @throws FilterException if the tree path cannot be found or is invalid
	 */
	public List getTreePathNodeList(String memberName)
		throws FilterException
	{
		// If the root is neither a dimension nor a DataItem node, this stays null and the result
		// is null.
		String cubeName = null; // cannot build list without this!!

		try {

			// a dimension root provides the metadata and the cube name
			OLAPMemberTreeNode root = (OLAPMemberTreeNode)this.getRoot();
			if (root.getUserObject() instanceof DimensionInterface)
			{
				DimensionInterface dim = (DimensionInterface)root.getUserObject();
				// Overwrites any metadata set earlier with the dimension's own metadata.
				_metadata = dim.getMetadata();
				cubeName = dim.getCube().getName();
			}
			else
			{
				//	search for the cubeName from the DataItem in the root node
				cubeName = _getCubeNameFromRoot();
			}
		} catch (Exception e)
		{
			// The broad catch also wraps runtime errors such as a ClassCastException from a root
			// of another node type.
			throw new FilterException(e);
		}

		//*******************************************************************
		// use static method
		return getTreePathNodeList(this, this._metadata, cubeName, memberName);
	}

	/**
	 * Based on the filter data, constructs a List of nodes to represent the path from the Root node.
	 *	This method may fail to find the selected nodes in the tree, due to the tree's lazy loading practices.
	 *
	 * @param dataItem the filter item whose DataItem is used to find the cube name
	 * @param filterValue the FilterValueInterface to represent the node for the search
	 * @return the tree path, or null if either argument is null
	 * @throws FilterException if the tree path cannot be formed for the selected value
	 */
	public List getTreePathNodeList(FilterItemInterface dataItem, FilterValueInterface filterValue)
		throws FilterException
	{
		// Stays null when either argument is null, or when no cube or member name is found
		// downstream.
		List pathList = null; // aggregated list of nodes
		if ((dataItem!=null) && (filterValue!=null))
		{
			try {

				//	search for the cube name from DataItem
				String cubeName =_getCubeNameFromFilterItem(dataItem);

				//	search for the member name from filterValue
				String memberName = _getMemberNameFromFilterValue(filterValue);

				//*******************************************************************
				// use static method
				pathList = getTreePathNodeList(this, this._metadata, cubeName, memberName);

			} catch (MetadataException me)
			{
				throw new FilterException(me);
			}
		}
		return pathList;
	}

	/**
	 * Based on the filter data, constructs a List of nodes to represent the path from the Root node.
	 *	This method may fail to find the selected nodes in the tree, due to the tree's lazy loading practices.
	 * <br> Note: the cube name is taken from the DataItem of the root node.
	 *
	 * @param filterValue the FilterValueInterface to represent the node for the search
	 * @return the tree path, or null if the filter value is null
	 * @throws FilterException if the tree path cannot be formed for the selected value
	 */
	public List getTreePathNodeList(FilterValueInterface filterValue)
		throws FilterException
	{
		// Null is returned for a null filter value without touching the tree.
		List pathList;// aggregated list of nodes
		pathList = null;
		if (filterValue!=null)
		{
			try {

				//	search for the cube name from root
				String cubeName = _getCubeNameFromRoot();

				//	search for the member name from filterValue
				String memberName = _getMemberNameFromFilterValue(filterValue);

				//*******************************************************************
				// use static method
				pathList = getTreePathNodeList(this, this._metadata, cubeName, memberName);

			} catch (MetadataException me)
			{
				throw new FilterException(me);
			}
		}
		return pathList;
	}

// <private helper methods>

	/**
	 * Returns the Cube Name associated with the filter item, using the
	 *	business model of its DataItem.
	 *
	 * @param filterItem the filter item being used for the search
	 * @throws MetadataException if the meta data does not exists or does not match the cube name
	 * @return the found cube name, or null
	 */
	private String _getCubeNameFromFilterItem(FilterItemInterface filterItem)
		throws MetadataException
	{
		// short-circuit execution when item is not a DataItem
		if (!(filterItem.getItem() instanceof DataItem))
			return null; // cannot do!

		// get the cube name based on the business model
		DataItem di = (DataItem)(filterItem.getItem());
		// Both the business model and the item come from the same DataItem.
		return BusinessQueryOLAPUtil.getCubeName(di.getBusinessModel(), di);
	}

	/**
	 * Returns the Cube Name associated with the root, using the
	 *	business model of the root's DataItem.
	 * @throws MetadataException if the meta data does not exists or does not match the cube name
	 * @return the found cube name, or null
	 */
	private String _getCubeNameFromRoot()
		throws MetadataException
	{
		// validate the root node data type
		OLAPMemberTreeNode root = (OLAPMemberTreeNode)this.getRoot();
		// Roots built from a dimension, member or other object yield null here.
		if (!(root.getData() instanceof DataItem))
			return null; // cannot do!

		// get the cube name based on the business model
		DataItem di = (DataItem)root.getData();
		return BusinessQueryOLAPUtil.getCubeName(di.getBusinessModel(), di);
	}

	/**
	 * Returns the member name from the unformatted value of the filterValue,
	 *	or null if there is none.
	 */
	private String _getMemberNameFromFilterValue(FilterValueInterface filterValue)
	{
		// A filter value with no unformatted value gives null, which later makes the path lookup
		// return null.
		String memberName = null; // always a unique value name
   		if (filterValue.getUnformattedValue()!=null)
   		{
			memberName =  filterValue.getUnformattedValue().toString();
		}
		return memberName;
	}
// </private helper methods>

}
