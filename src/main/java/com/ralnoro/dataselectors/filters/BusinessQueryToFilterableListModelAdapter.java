package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An adapter to enable a business query to provide the
 * <code>FilterableListModelInterface</code>.
 */
public class BusinessQueryToFilterableListModelAdapter extends AbstractFilterableListModel {

	/**
	 * Construct a BusinessQueryToFilterableListModelAdapter with no business query or initial filter object.
	 */
	public BusinessQueryToFilterableListModelAdapter ()
	{
		super();
	}
	
	/**
	 * Construct a BusinessQueryToFilterableListModelAdapter with the specified business query.  
	 * @param dataSource The business query to be used as the data source for the filterable list model.
	 */
	public BusinessQueryToFilterableListModelAdapter (BusinessQuery dataSource)
	{
		super(dataSource);
	}

	/**
	 * Construct a BusinessQueryToFilterableListModelAdapter attached to the specified BusinessQuery and wired 
	 * to display a particular initial filter object.
	 * @param dataSource The business query to be used as the data source for the 
	 * filterable list model.
	 * @param initialFilterObject The initial filter object to be looked for and 
	 * displayed, this is typically either a DataItem or BusinessQuery object.
	 */
	public BusinessQueryToFilterableListModelAdapter (BusinessQuery dataSource, Object initialFilterObject)
	{
		super(dataSource, initialFilterObject);
	}

	/**
	 * Construct an BusinessQueryToFilterableListModelAdapter attached to the specified BusinessQuery and 
	 * the specified environment.
	 * @param dataSource The business query to be used as the data source for the 
	 * filterable list model.
	 * @param environment The environment value passed on to the filter models.
	 */
	public BusinessQueryToFilterableListModelAdapter (BusinessQuery dataSource, int environment)
	{
		super(dataSource, environment);
	}
	
	/**
	 * Get the list of Detached Filterable Objects from the model.  This list will
	 * correspond to the items in the list model before any filtering occurs.
	 * If the data source is an OLAP business query then the result items 
	 * of that business query will be used to build the returned list with the following rules:
	 * <ul>
	 * <li> Only result items that support a member filter step are included.
	 * <li> Measures (data items with a structure equal to StructureOfDataItem.STRUCTURE_MEASURE)
	 * 		are not included.
	 * </ul>
	 * Otherwise a business query data source is wrapped in a java.util.List and returned.
	 * If the data source is not a business query then null is returned.
	 *
	 * @return A list of the filterable objects in the model.
	 */
	protected List getFilterableObjects ()
	{
		List filterables = null;
		// The instanceof test already rejects null, so the null check is redundant but harmless;
		// any other data source type yields null.
		if( (_dataSource != null) && (_dataSource instanceof BusinessQuery) )
		{
			BusinessQuery bq = (BusinessQuery) _dataSource;
			// For OLAP queries each result item becomes its own filterable entry; for relational
			// queries the whole query is one entry.
			if( bq.getInputStructure().isOLAP() )
			{
				filterables = new ArrayList(); 
				List objects = bq.getResultItems();
				if( objects != null )
				{
					Iterator iterator = objects.iterator();
					while( iterator.hasNext() )
					{
						DataItem item = (DataItem) iterator.next();
						// Measures are excluded even if they support a member filter step, and the
						// order of result items is kept.
						if( item.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE && item.isActionSupported( DataItemActionType.STEP_MEMBER_FILTER) )
						{
							filterables.add(item);
						}
					}
				}
			}
			else
			{
				// just return a list with the one BusinessQuery in it
				filterables = Collections.singletonList( (BusinessQuery)_dataSource );
			}
		}
		return filterables;
	}

	/**
	 * A utility method to allow subclasses to create a FilterableItemInterface from a filterable object in the list.
	 * @param filterable The object from which to create a FilterableItemInterface.
	 * @return A FilterableItemInterface created based on the filterable object, null if one could not be created.
	 */
	protected FilterableItemInterface createFilterableItem (Object filterable)
	{
		DefaultFilterableItem item = null;

		// Objects that are neither a BusinessQuery nor a DataItem get no item, and null is
		// returned.
		if( filterable instanceof BusinessQuery )
		{
			BusinessQuery bq = (BusinessQuery) filterable;
			String label = null;
			String description = null;
			BusinessModel bm = bq.getBusinessModel();
			if( bm != null )
			{
				label = bm.getLabel();
				description = bm.getDescription();
			}
			// wrap the business query  with an Advanced Filter Model and create an label and description from the business model if one was present
			AdvancedFilterModelInterface filterModel = new FilterableItemAdvancedFilterModelAdapter(bq, environment);
			item = new DefaultFilterableItem(label, description, bq, filterModel);
		}
		else
			if( filterable instanceof DataItem )
			{
				DataItem dataItem = (DataItem) filterable;
				String label = dataItem.getLabel();
				String description = dataItem.getDescription();
				// wrap the data source and the data item with an Advanced Filter Model
				AdvancedFilterModelInterface filterModel = new FilterableItemAdvancedFilterModelAdapter((BusinessQuery)_dataSource, dataItem, environment);
				item = new DefaultFilterableItem(label, description, dataItem, filterModel);
			}
		
		return item;
	}

    /**
     * Commit the current changes to all of the items.  Instruct the filter models for all items to commit their current changes.
     *
     * @return true if successful.
     */
	public boolean commitChanges ()
	{
		List filterables = getFilterableItems();
		boolean commitOk = false;
		// With no items, nothing is committed and the result is false, not true.
		if( filterables != null && filterables.size() > 0 )
		{
			// Every item is committed even after one fails, so a single failure does not leave
			// later items uncommitted.
			boolean allCommit = true;
			Iterator iterator = filterables.iterator();
			while( iterator.hasNext() )
			{
				FilterableItemInterface item = (FilterableItemInterface)iterator.next();
				AdvancedFilterModelInterface model = item.getFilterModel();
				if( model instanceof FilterableItemAdvancedFilterModelAdapter )
				{
					FilterableItemAdvancedFilterModelAdapter adapter = (FilterableItemAdvancedFilterModelAdapter)model;
					if( !adapter.fullCommit() ) allCommit = false;
				}
				else
				{
					if( !model.commitChanges() ) allCommit = false; 
				}
			}
			commitOk = allCommit;
		}
		return commitOk;
	}

    /**
     * Cancel the current changes to all of the items.  
     * Instruct the filter model for all items to discard or cancel all filter nodes for the items.  
     */
	public void cancel ()
	{
		List filterables = getFilterableItems();
		if( filterables != null && filterables.size() > 0 )
		{
			Iterator iterator = filterables.iterator();
			while( iterator.hasNext() )
			{
				FilterableItemInterface item = (FilterableItemInterface)iterator.next();
				AdvancedFilterModelInterface model = item.getFilterModel();
				if( model instanceof FilterableItemAdvancedFilterModelAdapter )
				{
					// The inner adapter's own cancel only restores the snapshot, so fullCancel is
					// needed to cancel through the base adapter.
					FilterableItemAdvancedFilterModelAdapter adapter = (FilterableItemAdvancedFilterModelAdapter)model;
					adapter.fullCancel();
				}
				else
				{
					model.cancel();
				}
			}
		}
	}

    /**
     * Clear the current filters for the item at the specified index.
     * @param index The index of the filterable item.
     */
	public void clearFilter (int index)
	{
		super.clearFilter(index);
	}


	/*
	 * Filter model that uses a business query to create filters.
	 */
	private class FilterableItemAdvancedFilterModelAdapter extends BusinessQueryToAdvancedFilterModelAdapter 
	{
		/**
		 * Deep copy of the logic tree taken at construction, at each per-item commit and after
		 * clear; cancel restores from it.
		 */
		SimpleFilterLogicTreeInterface _savedTree = null;
		
		public FilterableItemAdvancedFilterModelAdapter (BusinessQuery businessQuery)
		{
			super(businessQuery);
			// The snapshot must be taken after the base constructor has built _logicTree, or it
			// would hold no tree.
			_saveTree();
		}
			
		public FilterableItemAdvancedFilterModelAdapter (BusinessQuery businessQuery, int environment)
		{
			super(businessQuery, environment);
			_saveTree();
		}
	
		public FilterableItemAdvancedFilterModelAdapter (BusinessQuery businessQuery, DataItem olapDataItem)
		{
			super(businessQuery, olapDataItem);
			_saveTree();
		}

		public FilterableItemAdvancedFilterModelAdapter (BusinessQuery businessQuery, DataItem olapDataItem, int environment)
		{
			super(businessQuery, olapDataItem, environment);
			_saveTree();
		}
		
		private void _saveTree ()
		{
			if( _logicTree != null )
			{
				_savedTree = (SimpleFilterLogicTreeInterface) _logicTree.copy(true);
			}
			else
			{
				_savedTree = null;
			}
		}

		private FilterLogicBaseNodeInterface _getRootCopy ()
		{
			FilterLogicBaseNodeInterface result = null;
			if( _savedTree == null )
			{
				result = null;
			}
			else
			{
				// The saved tree is copied again, so repeated cancels never share nodes with the
				// snapshot.
				SimpleFilterLogicTreeInterface copy = (SimpleFilterLogicTreeInterface) _savedTree.copy(true);
				result = copy.getRoot();
			}
			return result;
		}
  
        public void cancel ()
        {
        	// when cancel is pressed just reset the filters to a copy of the saved tree
            _logicTree.setRoot( _getRootCopy() );
        	_logicTree.refreshNodeList();
        }

        public boolean commitChanges ()
	    {
        	_saveTree();
	        return true;
	    }

	    public void clear (boolean commitable)
	    {
	    	super.clear(commitable);
			// after clearing, save a copy of the cleared tree
	    	_saveTree();
	    }
	    
	    
		public boolean fullCommit ()
		{
			// commits through the base adapter instead of only saving the tree
			return super.commitChanges();
		}

		public void fullCancel ()
		{
			// cancels through the base adapter instead of only restoring the saved tree
			super.cancel();
		}
		
		/**
	     * A utility method to return a List of PersistentFilter objects for all the filters 
	     * in the business model that match the initial filter object.
	     * @return A list of PersistentFilter objects that can be imported and copied by this filter model.
	     */
	    public List getPersistentFilterList ()
	    {
	    	List filters = null;
	    	if( _businessModel != null )
			{
	    		filters = new ArrayList();
	    		int flags = 0;
	    		if( _businessQuery != null )
	    		{	
	    			// Bit 1 is passed to getObjects only when a business query is present.
	    			flags |= 1;
	    		}
	    		List sourceList = _businessModel.getObjects(flags, FilterItem.class );
	    		Iterator iterator = sourceList.iterator();
	    		while( iterator.hasNext() )
	    		{
	    			FilterItem item = (FilterItem) iterator.next();
	    			if( canImportFilter(item) )
	    			{
	    				String label = item.getLabel();
	    				String desc = item.getDescription();
	    				filters.add( new DefaultPersistentFilter(item, label, desc ) );
	    			}
	    		}
			}	    	
	    	return filters;
	    }
	    
	    private boolean canImportFilter (FilterItem item)
	    {
			// skip hidden, compound, not usable in query, or filters that are not member, time or time range filters
			if( !item.isHidden() && item.isUsableInQuery() && !(item instanceof CompoundFilter) )
			{
				ExpressionInterface exp = item.getExpression();
				if( exp instanceof MemberFilterExpression || exp instanceof TimeFilterExpression || exp instanceof TimeRangeFilterExpression )
				{
					ExpressionInterface what = ((BaseFilterExpression)exp).getWhatToCompare();
					// Filters match by identity or equality of the compared expression, or, for
					// data items, by equality of their underlying expressions.
					if( what == _initialFilterObject || what.equals(_initialFilterObject) )
					{
						return true;
					}
					else if( (_initialFilterObject instanceof DataItem) && (what instanceof DataItem) )
					{
						DataItem di1 = (DataItem) what;
						DataItem di2 = (DataItem) _initialFilterObject;
						ExpressionInterface exp1 = di1.getExpression();
						ExpressionInterface exp2 = di2.getExpression();
						if( exp1 == exp2 || exp1.equals(exp2) )
						{
							return true;
						}
					}
				}
			}				
			return false;
	    }
	
	}

}
