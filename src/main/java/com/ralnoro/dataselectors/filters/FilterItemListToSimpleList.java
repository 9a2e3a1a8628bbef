package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.business.FilterItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An adapter that turns a list of FilterItems into a simple filter list.
 */
public class FilterItemListToSimpleList extends AbstractFilterItemSimpleListBase
{
	
	/**
	 * Construct a FilterItemListToSimpleList that represents the specified list of FilterItems
	 * in a simple filter list model.  Only the filter items for which the factory can create
	 * a test node are included, so the number of entries in the simple filter list may be zero.
	 * @param listOfFilterItems The list of FilterItem objects for the root of a filter logic tree
	 * @param filterItemList The FilterItemListInterface passed to the base class and used to create the test nodes.
	 * @param enforceAsAllSameType Not used by this implementation.
	 * @param filterObjectFactory An instance of FilterObjectFactoryInterface that this class can use to create
	 * and remove FilterItems from the list.
	 */
	public FilterItemListToSimpleList (List listOfFilterItems, FilterItemListInterface filterItemList, boolean enforceAsAllSameType, FilterObjectFactoryInterface filterObjectFactory)
	{
		super( filterItemList );

		_filterObjectFactory = filterObjectFactory;
		
		// _filterItemsList and _filterTestNodeList stay parallel: entry i of one matches entry i
		// of the other.
		_filterItemsList = new ArrayList();
		// keep only the filter items for which a test node can be created
		Iterator iter = listOfFilterItems.iterator();
		while( iter.hasNext() )
		{
			Object obj = iter.next();
			if( obj instanceof FilterItem )
			{
				FilterItem filter = (FilterItem) obj;
				// Items the factory cannot turn into a test node are skipped entirely, so the list
				// may be shorter than the input or empty.
				FilterLogicTestNodeInterface testNode = _filterObjectFactory.newTestNode( filter, filterItemList );
				if( testNode != null)
				{					
					_filterItemsList.add( filter );
					_filterTestNodeList.add(testNode);
				}
			}
		}		
	}
	
	/**
	 * This adapter has no filter logic list.
	 *
	 * @return null
	 */
	public FilterLogicListInterface getFilterLogicList()
	{
		return null;
	}

	/**
	 * Commit the changes that can be applied.
	 * @return True if successful.
	 */
	public boolean commitChanges ()
	{
		// the filters of removed test nodes leave the model only now, so a cancel before this keeps them.
		for(int index=0; index < _removedFilterItems.size(); index++)
		{
			_filterObjectFactory.removeFilterItem( _removedFilterItems.get(index) );
		}
		_removedFilterItems.clear();
		// Stops at the first failed update, so earlier filters stay updated and later ones are not
		// touched.
		for(int index=0; index < _filterItemsList.size(); index++)
		{
			// update the filters from the available testnode representations.
			FilterLogicTestNodeInterface testNode = (FilterLogicTestNodeInterface)getTestNodeAt(index);
			FilterItem filterItem = (FilterItem) _filterItemsList.get( index );
			boolean ok = _filterObjectFactory.updateSimpleFilterFromTestNode( filterItem, testNode );
			if( !ok ) return false;
		}
		return true;
	}

	/**
	 * @see com.ralnoro.dataselectors.filters.FilterLogicTestNodeListInterface#getRootFilterObject()
	 */
	public Object getRootFilterObject ()
	{
		return _filterItemsList;
	}

	protected Object setTestNodeAt(int index, FilterLogicTestNodeInterface testNode)
	{
		return super.setTestNodeAt(index, testNode);
	}
	
	protected Object removeTestNodeAt(int index)
	{
		// The filter item is removed from the list before the test node, keeping the two lists
		// aligned; commitChanges removes it from the factory.
		FilterItem filterItem = (FilterItem) _filterItemsList.get(index);
		_filterItemsList.remove(index);
		_removedFilterItems.add( filterItem );
		
		return super.removeTestNodeAt(index);
	}
	
	protected void addTestNodeAt(int index, FilterLogicTestNodeInterface testNode)
	{
		FilterItem filterItem = _filterObjectFactory.newFilterItem();
		// Without a new filter item the test node is not added either, so the lists stay parallel.
		if( filterItem == null )
		{
			return;
		}
		_filterItemsList.add(index, filterItem);
		super.addTestNodeAt(index, testNode);
	}

	protected Object getTestNodeAt(int index)
	{
		return super.getTestNodeAt( index );
	}
	
	FilterObjectFactoryInterface _filterObjectFactory = null;
	
	List _filterItemsList = null;

	List _removedFilterItems = new ArrayList();
}
