/*
 * Exposes an information map's filter items as an advanced logic list and tree, built through a
 * filter object factory. Each constructor sets the factory and base model, passes the environment
 * to the factory, and then reads the filter list at once, so the factory must exist before
 * setEnvironment and readFilterList run. Committing goes through the logic list.
 */
package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;

import java.util.ArrayList;
import java.util.List;

public class BusinessModelFilterItemToAdvancedLogicListAdapter extends AbstractSimpleLogicListAdapterBase {
	protected FilterBaseModelData _baseModel = null;
	protected FilterObjectFactoryInterface _filterObjectFactory = null;
	
	protected SimpleFilterLogicTreeInterface _filterLogicTree;

	/**
	 * Only the constructor that takes an initial filter turns this off.
	 */
	boolean _useAllFilterItems = true;
	FilterItem _initialFilter = null;
	
	public BusinessModelFilterItemToAdvancedLogicListAdapter(FilterBaseModelData baseModel, FilterItem initialFilter, int environment) {
		// This constructor builds its own factory rather than taking one from the caller.
		_filterObjectFactory = new AdvancedBusinessModelFilterObjectFactory(baseModel);
		_baseModel = baseModel;
		_initialFilter = initialFilter;
		_useAllFilterItems = false;
		setEnvironment(environment);
		readFilterList();
	}
	
	public BusinessModelFilterItemToAdvancedLogicListAdapter(FilterBaseModelData baseModel, int environment) {
		this(new AdvancedBusinessModelFilterObjectFactory(baseModel), baseModel, environment);
	}

	public BusinessModelFilterItemToAdvancedLogicListAdapter(FilterObjectFactoryInterface filterObjectFactory, FilterBaseModelData baseModel, int environment) {
		_filterObjectFactory = filterObjectFactory;
		_baseModel = baseModel;
		setEnvironment(environment);
		readFilterList();
	}

	/**
	 * Without a business model only an empty item list is set, and the logic list and tree keep
	 * their earlier values. A model that is not an InformationMap fails the cast with a
	 * ClassCastException.
	 */
	void readFilterList() {
		BusinessModel businessModel = getBusinessModel();
		if (businessModel == null) {
			_filterItemList = new DefaultFilterItemList();
			return;
		}
		_filterItemList = new InformationMapToFilterItemListAdapter(_filterObjectFactory,(InformationMap) businessModel);
		List allFilters = new ArrayList();
		if (_useAllFilterItems) {
			allFilters = businessModel.getObjects(0, FilterItem.class);
		}else if (_initialFilter != null) {
			allFilters.add(_initialFilter);
		}		
		if (allFilters != null && allFilters.isEmpty()) {
		}
		_filterItemSimpleList = new FilterItemRootToAdvancedList(
				_filterItemList,
				_initialFilter,
				true,
				_filterObjectFactory,
				false);

		// The cast holds because _filterItemSimpleList was just created as a
		// FilterItemRootToAdvancedList.
		_filterLogicTree = ((FilterItemRootToAdvancedList)_filterItemSimpleList).getFilterLogicTree();
	}
	
	public SimpleFilterLogicTreeInterface getFilterLogicTree() {
		return _filterLogicTree;
	}
	
	/**
	 * Fails when there is no base model or when the logic list refuses its commit; with no logic
	 * list it reports success.
	 */
	public boolean commitChanges() {
		if (_baseModel == null) {
			return false;
		}
		if (_filterItemSimpleList != null && ! _filterItemSimpleList.commitChanges()) {
			return false;
		}
		return true;
	}

	public BusinessModel getBusinessModel() {
		if (_baseModel != null && _baseModel.model instanceof BusinessModel) {
			return (BusinessModel) _baseModel.model;
		}
		return null;
	}

	/**
	 * Changing the model does not re-read the filter list, so the item list and tree still reflect
	 * the earlier model.
	 */
	public void setBusinessModel(BusinessModel businessModel) {
		if (_baseModel == null) {
			_baseModel = new FilterBaseModelData(businessModel);
		}
		else {
			_baseModel.setModel(businessModel);
		}
	}

	public FilterObjectFactoryInterface getFilterObjectFactory() {
		return _filterObjectFactory;
	}

	public void setFilterObjectFactory(FilterObjectFactoryInterface filterObjectFactory) {
		_filterObjectFactory = filterObjectFactory;
	}
	
	/**
	 * Only a BaseFilterObjectFactory takes the environment; any other factory is left as it is.
	 */
	public void setEnvironment(int environment) {
		if (_filterObjectFactory != null && (_filterObjectFactory instanceof BaseFilterObjectFactory)) {
			((BaseFilterObjectFactory) _filterObjectFactory).setEnvironment(environment);
		}
	}

}
