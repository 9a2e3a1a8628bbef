package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.storage.iquery.BusinessQueryAdapter;

import java.util.List;

/**
 * An adapter that is used to wrap a BusinessQuery object and to provide a mechanism for editing
 * the attributes of that object's simple global filters.
 */
public class BusinessQueryToSimpleFilterDefinitionModelAdapter extends SimpleFilterDefinitionModelBase implements SimpleFilterDefinitionModelInterface {

	protected BusinessQuery _businessQuery = null; // cache the bq
	SimpleFilterListEditorModelInterface _delegatedListEditorModel = null;
	
	public BusinessQueryToSimpleFilterDefinitionModelAdapter (BusinessQuery businessQuery, FilterBaseModelData baseModel) 
	{
		// The list editor model is built here from the same query and base model and handed to the
		// base class.
		super( new BusinessQueryToSimpleFilterListEditorModelAdapter(businessQuery, baseModel) );
		_businessQuery = businessQuery;
	}
	
	/**
	 * Construct a BusinessQueryToSimpleFilterDefinitionModelAdapter with the business query of the specified adapter and the specified baseModel.
	 * @param businessQueryAdapter  The businessQuery adapter to be used as the data source for this model.
	 * @param baseModel The FilterBaseModelData that this filter model will use to gather most of its filter editing UI.
	 */	
	public BusinessQueryToSimpleFilterDefinitionModelAdapter (BusinessQueryAdapter businessQueryAdapter, FilterBaseModelData baseModel)
	{
		this( businessQueryAdapter.getModel(), baseModel);
	}

	/**
	 * Construct a BusinessQueryToSimpleFilterDefinitionModelAdapter with the businessQuery from the provider and the specified baseModel.
	 * @param bqProvider  The provider of the business query to be used as the data source for this model.
	 * @param baseModel The FilterBaseModelData that this filter model will use to gather most of its filter editing UI.
	 */	
	public BusinessQueryToSimpleFilterDefinitionModelAdapter (BusinessQueryProviderInterface bqProvider, FilterBaseModelData baseModel)
	{
		this( bqProvider.getBusinessQuery(), baseModel);
	}
	
	/**
	 * Return the root filter object if it is a FilterItem, otherwise the first
	 * filter of the business query, or null if there is none.
	 */
	public FilterItem getFilterItemCommitted ()
	{	
		Object obj = getRootFilterObject();
		// A root object that is not a FilterItem falls back to the first filter of the query; the
		// instanceof test also covers null.
		if( obj == null || !(obj instanceof FilterItem) )
		{
			// _businessQuery is not checked for null here, unlike in commitChanges.
			List filters = _businessQuery.getFilters();
			if( filters != null && filters.size() > 0 )
			{
				obj = filters.get(0);
			}
		}
		if( obj != null && obj instanceof FilterItem )
		{
			return (FilterItem) obj;
		}
		return null;
	}

	/**
	 * the business query data filters will be updated with user changes if commitChanges( ) is invoked.
	 * @return true if successful
	 */

	public boolean commitChanges() {
		// Without a business query there is nowhere to commit, so false is returned before the
		// base class runs.
		if (_businessQuery == null) 
			return false;

		return super.commitChanges();
	}
	
	

}
