package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.storage.iquery.BusinessQueryAdapter;

/**
 * An adapter that is used to wrap a BusinessQuery object and to provide a mechanism for editing
 * only SIMPLE global filters that aren't part of a compound filter.
 */
public class BusinessQueryToSimpleFilterListEditorModelAdapter extends SimpleFilterListEditorModelBase implements SimpleFilterListEditorModelInterface {

	public BusinessQueryToSimpleFilterListEditorModelAdapter ()
	{
		super (null);
	}
	
	public BusinessQueryToSimpleFilterListEditorModelAdapter (BusinessQuery businessQuery, FilterBaseModelData baseModel)
	{
		super (new BusinessQueryFilterItemToSimpleLogicListAdapter(businessQuery, baseModel));
	}

	/**
	 * Construct a BusinessQueryToSimpleFilterListEditorModelAdapter with the business query of the specified adapter and the specified baseModel.
	 * @param businessQueryAdapter  The businessQuery adapter to be used as the data source for this model.
	 * @param baseModel The FilterBaseModelData that this filter model will use to gather most of its filter editing UI.
	 */	
	public BusinessQueryToSimpleFilterListEditorModelAdapter (BusinessQueryAdapter businessQueryAdapter, FilterBaseModelData baseModel)
	{
		this( businessQueryAdapter.getModel(), baseModel);
	}

	/**
	 * Construct a BusinessQueryToSimpleFilterListEditorModelAdapter with the businessQuery from the provider and the specified baseModel.
	 * @param bqProvider  The provider of the business query to be used as the data source for this model.
	 * @param baseModel The FilterBaseModelData that this filter model will use to gather most of its filter editing UI.
	 */	
	public BusinessQueryToSimpleFilterListEditorModelAdapter (BusinessQueryProviderInterface bqProvider, FilterBaseModelData baseModel)
	{
		this( bqProvider.getBusinessQuery(), baseModel);
	}

    /**
     * Set the indicated FilterLogicTestNodeInterface as the current selection.
     * If there is no current selection index (-1) the node is added to the
     * filter list and selected, otherwise it replaces the node at the current
     * selection index within the filter list.
     * @param value The FilterLogicTestNodeInterface to be set.
     */
    public void setSelection (FilterLogicTestNodeInterface value)
    {
        // -1 means no current selection, so the node is appended and becomes the selected last
        // entry.
        if( _selectionIndex == -1 ) {
            // The index is only moved when the add succeeds, so a failed add keeps the selection
            // at -1.
            if( addSelection(value) ) {
                _selectionIndex = _filterLogicList.getFilterList().size()-1;
            }
        } else {
        	// This sets the node directly in the list returned by getFilterList().
        	_filterLogicList.getFilterList().set(_selectionIndex, value);
        	
            // The selection model is rebuilt from the stored node so it reflects the replaced
            // entry.
            FilterLogicTestNodeInterface initialSelection = (FilterLogicTestNodeInterface )_filterLogicList.getFilterList().get(_selectionIndex);
            _selectionModel = getChangableSelectionModel(initialSelection);
        }
    }

    /**
     * The business query data filters will be updated with user changes if commitChanges( ) is invoked.
     * @return true if successful.
     */

    public boolean commitChanges()
    {   	
        // Without an adapter nothing can be committed, so false is returned.
        if( _adapter == null ) return false;
        
        return _adapter.commitChanges();
    }
    
	/**
	 * Method for model to identify the root filter object associated with
	 * the current selection model.  The filter object may be a FilterItem 
	 * from the cluster item for a global filter or an a filter contained in 
	 * a DataItem.
	 */
	public Object getRootFilterObject ()
	{	
		return _adapter.getRootFilterObject();
	}

	 /**
     *  Add a selected item to the filter list.  
     *  @param value A FilterLogicTestNodeInterface to add.
     *  @return true iff it is successfully added
     *
     */
    public boolean addSelection (FilterLogicTestNodeInterface value)
    {
        boolean success = _filterLogicList.getFilterList().add(value);
        return success;
    }
    
    /**
     *  Remove the currently selected item according to FilterLogicList.getFilterList()
     */
    public void removeSelection ()
    {
        // Callers must have a valid selection; with -1 the list's remove throws an index
        // exception.
        _filterLogicList.getFilterList().remove(_selectionIndex);
        
        // After removal there is no selection, and the selection model is reset to an empty test
        // node.
        _selectionIndex = -1;
        
        _selectionModel = new DefaultFilterLogicTestNode();
    }
  
    /**
     * Master listmodels should expose a count of the number of sub items to be
     * selected from.   This may be somewhat or wholly different from the number
     * of objects listed as selections in a view.
     * @return The number of subitems available for selection within the master list.
     */
    public int getSelectionCount ()
    {
        return _filterLogicList.getFilterList().size();
    }
}
