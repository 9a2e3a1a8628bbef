package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Adapts the filters of a BusinessQuery, or the filter steps of a single DataItem,
 * to an advanced filter logic list.
 */
public class BusinessQueryFilterItemToAdvancedLogicListAdapter
	extends BusinessQueryFilterItemToSimpleLogicListAdapter {
    /** the DataItem if this creating a list of DataItem steps */
    protected DataItem _dataItem = null;

    /** Logical Node tree representing the current query */
    protected SimpleFilterLogicTreeInterface _filterLogicTree;

    private int _stepIndex = 0;
    private CommonLoggerInterface log = null;

    /**
     * Constructor.
     *
     * @param model
     *                 the Data Model
     * @param baseModel
     *                 the Filter base model that contains all the wiring information for a particular application
     */
    public BusinessQueryFilterItemToAdvancedLogicListAdapter(BusinessQuery model, FilterBaseModelData baseModel) {
	// Delegates with a null data item, so the adapter edits the query's filter list rather than a
	// data item's steps.
	this(new AdvancedBusinessQueryFilterObjectFactory(model, baseModel), model, null);
    }

    /**
     * Constructor
     *
     * @param model
     * @param baseModel
     * @param environment
     */
    public BusinessQueryFilterItemToAdvancedLogicListAdapter(BusinessQuery model, FilterBaseModelData baseModel, int environment) {
	this(new AdvancedBusinessQueryFilterObjectFactory(model, baseModel), model, null, environment);
    }

    /**
     * Constructor
     *
     * @param model
     * @param baseModel
     * @param environment
     * @param locale
     */
    public BusinessQueryFilterItemToAdvancedLogicListAdapter(BusinessQuery model, FilterBaseModelData baseModel, int environment, Locale locale) {
	FilterObjectFactoryInterface objectFactory = new AdvancedBusinessQueryFilterObjectFactory(model, baseModel);
	objectFactory.setLocale(locale);

	log = LoggerRepository.getLogger(getClass().getName(), null);
	log.debug("ObjectFactory Constructor");
	_filterObjectFactory = objectFactory;
	_businessQuery = model;
	_dataItem = null;

	setEnvironment(environment);
	// The list is read only after the factory, query and data item fields are set, because
	// readFilterList uses all three; the environment is set first so the factory builds objects
	// with it.
	readFilterList();
    }

    /**
     * Additional Constructor.
     *
     * @param factory
     *                 the Filter object factory.
     */
    public BusinessQueryFilterItemToAdvancedLogicListAdapter(FilterObjectFactoryInterface factory, BusinessQuery model) {
	this(factory, model, null);
    }

    /**
     * Additional Constructor.
     *
     * @param model
     *            the Data Model
     * @param baseModel
     *            the Filter base model that contains all the wiring
     *            information for a particular application
     */
    public BusinessQueryFilterItemToAdvancedLogicListAdapter(
	    BusinessQuery model, FilterBaseModelData baseModel, DataItem dataItem) {
	this(new AdvancedBusinessQueryFilterObjectFactory(model, baseModel, dataItem), model, dataItem);
    }

    /**
     * Additional Constructor.
     *
     * @param model
     *            the Data Model
     * @param baseModel
     *            the Filter base model that contains all the wiring
     *            information for a particular application
     * @param dataItem
     * @param environment
     */
    public BusinessQueryFilterItemToAdvancedLogicListAdapter(
	    BusinessQuery model, FilterBaseModelData baseModel, DataItem dataItem, int environment) {
    	this(new AdvancedBusinessQueryFilterObjectFactory(model, baseModel, dataItem), model, dataItem, environment);
    }

    /**
     * Additional Constructor.
     *
     * @param factory
     *            the Filter object factory.
     * @param model
     *            the MetaData model
     * @param dataItem
     *            the DataItem (can be null!)
     */
    public BusinessQueryFilterItemToAdvancedLogicListAdapter(FilterObjectFactoryInterface factory, BusinessQuery model,
	    DataItem dataItem) {
	log = LoggerRepository.getLogger(getClass().getName(), null);
	log.debug("ObjectFactory Constructor");
	_filterObjectFactory = factory;
	_businessQuery = model;
	_dataItem = dataItem;
	readFilterList();
    }

    /**
     * Additional Constructor.
     *
     * @param factory
     *            the Filter object factory.
     * @param model
     *            the MetaData model
     * @param dataItem
     *            the DataItem (can be null!)
     * @param environment
     */
    public BusinessQueryFilterItemToAdvancedLogicListAdapter(FilterObjectFactoryInterface factory, BusinessQuery model,
	    DataItem dataItem, int environment) {
	log = LoggerRepository.getLogger(getClass().getName(), null);
	log.debug("ObjectFactory Constructor");
	_filterObjectFactory = factory;
	_businessQuery = model;
	_dataItem = dataItem;
	setEnvironment(environment);
	readFilterList();
    }

    /**
     * Takes the contents of the filter expression about the displayable list
     * and wraps it in a wrapper that contains a list of Root filter objects
     */
    void readFilterList() {
	// With no query there is nothing to read, so an empty list is used and no logic tree is built,
	// leaving getFilterLogicTree returning null.
	if (_businessQuery == null) {
	    _filterItemList = new DefaultFilterItemList();
	} else {
	    _filterItemList = new BusinessQueryToFilterItemListAdapter(_filterObjectFactory, _businessQuery);

	    Object rootFilterItem = null;
	    boolean useStepModel = false;
	    if (_dataItem == null) {
		List filters = _businessQuery.getFilters();
		if (filters != null && filters.size() > 0) {
		    // A single filter is used as the root only when it is a FilterItem; any other object
		    // leaves the root null.
		    if (filters.size() == 1) {
			// only use it if it's something we can deal with
			if (filters.get(0) instanceof FilterItem) {
			    rootFilterItem = filters.get(0);
			}
		    } else {
			// Need to merge all the filters into one...
			MultipleConditionalExpression multiFilterExpression = new MultipleConditionalExpression();
			// Several query filters are combined as one AND expression so the editor can show them
			// as a single root; entries that are not FilterItems are dropped from it.
			multiFilterExpression.setRelationType(ConditionalRelationType.AND);

			Iterator bqFiltersIter = filters.iterator();
			List expressionsList = new ArrayList();
			while (bqFiltersIter.hasNext()) {
			    Object filterItem = bqFiltersIter.next();
			    // only use it if it's something we can deal with
			    if (filterItem instanceof FilterItem) {
				expressionsList.add(((FilterItem) filterItem).getExpression());
			    }
			}

			multiFilterExpression.setExpressionList(expressionsList);
			try {
			    // If the business model cannot create the merged item, the error is logged and the
			    // root stays null instead of failing construction.
			    FilterItem multiFilterItem = _businessQuery.getBusinessModel().newFilterItem();
			    multiFilterItem.setExpression(multiFilterExpression);
			    rootFilterItem = multiFilterItem;
			} catch (MetadataException e) {
			  log.error(e.getMessage(), e);
			    rootFilterItem = null;
			}
		    }
		}
		// The list label and description come from the root filter only when one was found;
		// otherwise the inherited values are kept.
		if (rootFilterItem != null) {
		    FilterItem item = (FilterItem) rootFilterItem;
		    super.setFilterListLabel(item.getLabel());
		    super.setFilterListDescription(item.getDescription());
		}
	    } else {
		// With a data item, filters are edited as steps of that item rather than as query filters.
		useStepModel = true;

		// Look for existing step that can be used
		rootFilterItem = _dataItem;
		List stepList = _dataItem.getSteps();
		if (stepList != null && stepList.size() > 0) {
		    // default to the last filter in the list
		    // FIXME: need to understand how the ordering works for displaying a filter and determining its position
		    // For now we'll assume all filters must be at end of steps list
		    _stepIndex = stepList.size() - 1;
		    // Only the last step is checked: a known filter step type is edited in place, any
		    // other step makes the index point one past the end so the commit appends. For
		    // example, three steps ending in a non-filter step give index 3.
		    Object step = stepList.get(_stepIndex);
		    if (step instanceof CompoundStep
			|| step instanceof DataItemMemberFilter
			|| step instanceof DataItemDataBasedFilter
			|| step instanceof DataItemMemberPropertiesFilter
			|| step instanceof DataItemTimeRangeFilter
			|| step instanceof DataItemTimeNPeriodsFilter
			|| step instanceof DataItemTimeFirstLastPeriodsFilter) {
			// known filter step, so its position is reused
		    } else {
			// don't know this step, so we'll add as new filter
			_stepIndex++;
		    }
		}

		super.setFilterListLabel(_dataItem.getLabel());
		super.setFilterListDescription(_dataItem.getDescription());
	    }

	    // The adapter passes the step-model flag so the list builds steps or filter items to match
	    // the mode chosen above.
	    _filterItemSimpleList = new FilterItemRootToAdvancedList(_filterItemList, rootFilterItem, true,
		    _filterObjectFactory, useStepModel);

	    // Get the logical tree that represents the updated filter structures
	    _filterLogicTree = ((FilterItemRootToAdvancedList) _filterItemSimpleList).getFilterLogicTree();
	}
    }

    /**
     * Returns the root logical node in the filter list
     *
     * @return the basic logic tree that represents the filters in the business query.
     */
    public SimpleFilterLogicTreeInterface getFilterLogicTree() {
	return _filterLogicTree;
    }

    /**
     * Saves the filter changes back to the business query or the data item.
     */
    public boolean commitChanges() {
	// With no query nothing was read, so there is nothing to save and false is returned.
	if (_businessQuery == null) {
	    return false;
	}

	if (_dataItem == null) {
	    return _commitFilterItemChanges();
	} else {
	    return _commitStepItemChanges();
	}
    }

    /**
     * Saves the filter items to Business Query filter List.
     *
     * @return true if able to complete operation.
     */
    protected boolean _commitFilterItemChanges() {

	// The root was read from all the filters of the list, merged into one when there were
	// several, so it replaces them all; an emptied tree removes them all.
	List filters = _businessQuery.getFilters();
	if (filters == null) {
	    filters = new ArrayList();
	}

	FilterItem newRootFilter = null;
	if (_filterItemSimpleList != null) {
	    if (!_filterItemSimpleList.commitChanges()) {
		return false;
	    }

	    StructureOfData sod = _businessQuery.getInputStructure();
	    // The new root is taken only for relational input; on any other input the commit fails
	    // and the query's filters are left as they are.
	    if (sod != null && sod.isRelational()) {
		// Can only commit right now during relational queries
		Object obj = _filterItemSimpleList.getRootFilterObject();
		if (obj != null) {
		    if (obj instanceof FilterItem) {
			newRootFilter = (FilterItem) obj;
		    } else if (filters.size() > 0 && filters.get(0) instanceof FilterItem) {
			newRootFilter = (FilterItem) filters.get(0);
		    }
		}
	    } else {
		return false;
	    }
	}

	if (newRootFilter != null) {
	    if (filters.size() == 0) {
		filters.add(newRootFilter);
	    } else {
		filters.subList(1, filters.size()).clear();
		filters.set(0, newRootFilter);
	    }
	} else {
	    if (filters.size() > 0) {
		filters.clear();
	    }
	}

	// A failure to store the filters is only logged, so this method still returns true.
	try {
	    _businessQuery.setFilters(filters);
	} catch (Exception e) {
	    log.error(e.getMessage(), e);
	}

	return true;
    }

    /**
     * Saves the filter items to the Filter Step inside an Intelligent Query
     * DataItem
     *
     * @return true if able to complete operation.
     */
    protected boolean _commitStepItemChanges() {

	// The step at _stepIndex is replaced, added or removed; a null root from the list removes that
	// step, and an index outside the list makes the new step be appended.
	if (_dataItem != null) {
	    List steps = _dataItem.getSteps();
	    if (steps == null) {
		steps = new ArrayList();
	    }

	    StepInterface newFilterStep = null;
	    if (_filterItemSimpleList != null) {
		if (!_filterItemSimpleList.commitChanges()) {
		    return false;
		}

		Object obj = _filterItemSimpleList.getRootFilterObject();
		if (obj != null && obj instanceof StepInterface) {
		    newFilterStep = (StepInterface) obj;
		}
	    }

	    if (newFilterStep != null) {
		// The bounds check covers the case where _stepIndex points past the end, so the step is
		// added instead of set.
		if (_stepIndex < steps.size() && _stepIndex >= 0) {
		    steps.set(_stepIndex, newFilterStep);
		} else {
		    steps.add(newFilterStep);
		}
	    } else {
		if (_stepIndex < steps.size() && _stepIndex >= 0) {
		    steps.remove(_stepIndex);
		}
	    }

	    // Returns true only when the steps were stored; an exception is logged and false is
	    // returned.
	    try {
		_dataItem.setSteps(steps);
		return true;
	    } catch (Exception e) {
	      log.error(e.getMessage(), e);
	    }
	}

	return false;
    }
    
    /**
     * Set the current environment for the Filter factory, if appropriate
     * 
     * @param environment
     */
    public void setEnvironment(int environment) {
	// Only BaseFilterObjectFactory accepts an environment; other factories ignore the call.
	if (_filterObjectFactory != null) {
	    if (_filterObjectFactory instanceof BaseFilterObjectFactory) {
		((BaseFilterObjectFactory)_filterObjectFactory).setEnvironment(environment);
	    }
	}
    }
}
