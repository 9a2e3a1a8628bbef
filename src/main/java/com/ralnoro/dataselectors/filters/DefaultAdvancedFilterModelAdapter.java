package com.ralnoro.dataselectors.filters;

import com.ralnoro.dataselectors.filters.timebased.RelativeTimeFilterData;
import com.ralnoro.dataselectors.filters.tree.IQUtil;
import com.ralnoro.dataselectors.filters.tree.SimpleFilterLogicTreeAdapter;
import com.ralnoro.datatypes.BaseRangeDataType;
import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.entities.AttributeTypeFactory;
import com.ralnoro.entities.AttributeTypeInterface;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainerUpdater;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.prompts.definitions.BaseDefinitionRangeInterface;
import com.ralnoro.prompts.definitions.OLAPMemberNameDefinitionInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.SelectableDefinitionInterface;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionInterface;
import com.ralnoro.prompts.definitions.shared.SharedPromptDefinition;
import com.ralnoro.prompts.util.iquery.PromptIQueryUtil;
import com.ralnoro.prompts.valueprovider.dynamic.iq.DataItemValueProvider;
import com.ralnoro.prompts.valueprovider.dynamic.iq.IQRelationalDataItemValueProvider;
import com.ralnoro.prompts.valueprovider.dynamic.iq.OLAPDataItemValueProvider;
import com.ralnoro.prompts.valueprovider.dynamic.iq.RelationalDataItemValueProvider;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.prompt.PersistenceFactoryWithServices;
import com.ralnoro.services.information.metadata.prompt.PromptsPersistUtil;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.iquery.IQUeryUtil;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.storage.valueprovider.workspace.ColumnValueProvider;
import com.ralnoro.swing.dataselectors.editors.ExpressionValueEditorInterface;
import com.ralnoro.swing.dataselectors.editors.FilterItemEditorInterface;
import com.ralnoro.swing.dataselectors.editors.PromptValueEditorInterface;
import com.ralnoro.swing.dataselectors.editors.QualifiersEditorInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * DefaultAdvancedFilterModelAdapter is a default model adapter that can be use
 * by the AdvancedFilterEditor user interface without the need to provide a
 * custom model adapter.
 * 
 * @see com.ralnoro.dataselectors.filters.AdvancedFilterModelInterface
 */
public class DefaultAdvancedFilterModelAdapter extends
		SimpleFilterListEditorModelBase implements AdvancedFilterModelInterface,
		PersistentFilterProviderModelInterface,
		SystemVariableProviderInterface,
		SearchValueProviderModelInterface,
		PromptValueProviderModelInterface {

	/*
	 * The business model associated with this adapter
	 */
	protected BusinessModel _businessModel = null;

	/*
	 * The business query associated with this adapter
	 */
	protected BusinessQuery _businessQuery = null;

	/*
	 * Returns the initial filter object used for this adapter
	 */
	protected Object _initialFilterObject = null;

	/*
	 * Returns the Simple Filter Logic Tree associated with this adapter
	 */
	protected SimpleFilterLogicTreeInterface _logicTree = null;

	/*
	 * The filter object factory
	 */
	protected FilterObjectFactoryInterface _filterObjectFactory = null;

	/*
	 * The prompt value editor
	 */
	protected PromptValueEditorInterface _promptValueEditor = null;

	/*
	 * The expression value editor
	 */
	protected ExpressionValueEditorInterface _expressionValueEditor = null;

	/*
	 * The filter Item editor
	 */
	protected FilterItemEditorInterface _filterItemEditor = null;

	/*
	 * The filter Qualifier editor
	 */
	protected QualifiersEditorInterface _filterQualifierEditor = null;

	/*
	 * Returns the map of prompt values used in this filter
	 */
	protected Map _promptMap = null;

	/*
	 * Returns the map of system variables (filter properties) used in this
	 * filter
	 */
	protected Map _systemVariableMap = null;

	/*
	 * Returns the new filter name
	 */
	protected String _filterLabel = null;

	/*
	 * Returns the new filter description
	 */
	protected String _filterDescription = null;

	/*
	 * Returns whether this is a new filter
	 */
	protected boolean _newFilter = true;

	/*
	 * Returns the locale registered with this adapter
	 */
	protected Locale _locale;

	/**
	 * The filter object to revert to in the event of a cancelation.
	 */
	protected Object _revertToFilterObject = null;

	/*
	 * The saved root filter object
	 */
	protected Object rootFilterObject;

	/*
	 * The environment for determining special cases
	 */
	protected int environment = 0;

	/*
	 * The shared prompt selector
	 */
	private PromptValueEditorInterface _sharedPromptSelector;

	/*
	 * enforcing prompt cascades
	 */
	private boolean _createCascadeRules;

	/*
	 * Model data for UI
	 */
	private FilterBaseModelData _baseModel;

	/**
	 * Maps (Dynamic) Value Providers with data items.
	 */
	private Map valueProviderMap = null;

	/*
	 * Cached expression util
	 */
	private static StringExpressionUtil _stringExpressionUtil = StringExpressionUtil
			.getInstance();

	/**
	 * Creates a new instance of the DefaultAdvancedFilterModelAdapter object.
	 * 
	 */
	public DefaultAdvancedFilterModelAdapter() {
		this((BusinessModel) null);
	}

	/**
	 * Creates a new instance of the DefaultAdvancedFilterModelAdapter object.
	 * This adapter is created without an initial filter so it will be useful to
	 * create new filters.
	 * 
	 * @param businessModel
	 *            a BusinessModel using this adapter
	 */
	public DefaultAdvancedFilterModelAdapter(BusinessModel businessModel) {
		this(businessModel, (Object)null);
	}

	/**
	 * Creates a new instance of the DefaultAdvancedFilterModelAdapter object.
	 * This adapter is created with an initial filter for editing.
	 * 
	 * @param businessModel
	 *            a BusinessModel using this adapter
	 * @param initialFilter
	 *            the initial filter object to use with this adapter
	 */
	public DefaultAdvancedFilterModelAdapter(BusinessModel businessModel,
			Object initialFilter) {
		// set the filter object before the model.
		_setInitialFilter(initialFilter);
		setModel(businessModel);
	}

	/**
	 * Creates a new instance of the DefaultAdvancedFilterModelAdapter object.
	 * This adapter is created without an initial filter so it will be useful to
	 * create new filters.
	 * 
	 * @param businessQuery
	 *            a BusinessQuery using this adapter
	 */
	public DefaultAdvancedFilterModelAdapter(BusinessQuery businessQuery) {
		this(businessQuery, (Object)null);
	}

	/**
	 * Creates a new instance of the DefaultAdvancedFilterModelAdapter object.
	 * This adapter is created with an initial filter for editing.
	 * 
	 * @param businessQuery
	 *            a BusinessQuery using this adapter
	 * @param initialFilter
	 *            the initial filter object to use with this adapter
	 */
	public DefaultAdvancedFilterModelAdapter(BusinessQuery businessQuery,
			Object initialFilter) {
		this(businessQuery, initialFilter, Locale.getDefault());
	}

	/**
	 * 
	 * Creates a new instance of the DefaultAdvancedFilterModelAdapter object.
	 * This adapter is created with an initial filter for editing.
	 * @param businessQuery
	 *            a BusinessQuery using this adapter
	 * @param initialFilter
	 *            the initial filter object to use with this adapter
	 * @param locale
	 *            that the filter definition to be presented in; e.g. the
	 *            locale that the resource filter expressions should be
	 *            displayed in.
	 */
	public DefaultAdvancedFilterModelAdapter(BusinessQuery businessQuery,
			Object initialFilter, Locale locale) {
		setLocale(locale);

		// set the filter object before the model.
		_setInitialFilter(initialFilter);

		setModel(businessQuery);
	}

	/**
	 * Creates a new instance of the DefaultAdvancedFilterModelAdapter object.
	 * This adapter is created with an initial filter for editing.
	 * 
	 * @param businessQuery
	 *            a BusinessQuery using this adapter
	 * @param initialFilter
	 *            the initial filter object to use with this adapter
	 * @param environment
	 *            the environment that this editor is in
	 */
	public DefaultAdvancedFilterModelAdapter(BusinessQuery businessQuery,
			Object initialFilter, int environment) {
		// set the filter object before the model.
		_setInitialFilter(initialFilter);

		// The environment is stored before setModel, because the list adapters are built with it.
		// Since the factory does not exist yet, it is passed on only through those adapters.
		setEnvironment(environment);

		setModel(businessQuery);
	}

	/**
	 * The base model data is created once. A query takes priority over a model, so the object is
	 * bound to whichever was set first when it was created; later setModel calls only rebind its
	 * model.
	 */
	protected synchronized FilterBaseModelData getBaseModel() {
		if (_baseModel == null) {
			if (_businessQuery != null) {
				_baseModel = new FilterBaseModelData(_businessQuery);
			} else {
				_baseModel = new FilterBaseModelData(_businessModel);
			}
		}
		return _baseModel;
	}

	/*
	 * Sets the BusinessModel model for this AdvancedFilterModelInterface adapter
	 * 
	 * @param model a BusinessModel using this adapter
	 */
	public void setModel(BusinessModel businessModel) {

		setBusinessModel(businessModel);

		// The base model data is created from the business model set just above. setModel then
		// binds it again, so a reused instance follows this model.
		FilterBaseModelData bmData = getBaseModel();
		bmData.setModel(businessModel);

		BusinessModelFilterItemToAdvancedLogicListAdapter adapter = null;

		// Only a FilterItem counts as an existing filter for a model. Any other initial object
		// starts a new filter, and _newFilter stays true.
		if (_initialFilterObject instanceof FilterItem) {
			adapter = new BusinessModelFilterItemToAdvancedLogicListAdapter(
					bmData, (FilterItem) _initialFilterObject, environment);
			_newFilter = false;
		} else {
			adapter = new BusinessModelFilterItemToAdvancedLogicListAdapter(
					bmData, environment);
		}
		_logicTree = adapter.getFilterLogicTree();
		_filterObjectFactory = adapter.getFilterObjectFactory();
		// The factory receives the shared base model data so its lookups use the same model and
		// resources that releaseMetadata frees.
		if (_filterObjectFactory instanceof BaseFilterObjectFactory) {
			((BaseFilterObjectFactory) _filterObjectFactory)
					.setFilterBaseModelData(bmData);
		}
		// The locale is pushed again because setLocale, called before this factory existed, could
		// not reach it.
		_filterObjectFactory.setLocale(_locale);
		setAdapter(adapter);
	}

	/**
	 * Sets the BusinessQuery model for this AdvancedFilterModelInterface adapter
	 * 
	 * @param businessQuery
	 *            a BusinessQuery using this adapter
	 */
	public void setModel(BusinessQuery businessQuery) {

		setBusinessQuery(businessQuery);
		FilterBaseModelData bmData = getBaseModel();
		// This dereferences the query, so a null BusinessQuery is not accepted here, unlike
		// setModel(BusinessModel).
		bmData.setModel(businessQuery.getBusinessModel());

		BusinessQueryFilterItemToAdvancedLogicListAdapter adapter = null;

		// Only a DataItem counts as an existing filter for a query, whereas the model path uses a
		// FilterItem.
		if (_initialFilterObject instanceof DataItem) {
			adapter = new BusinessQueryFilterItemToAdvancedLogicListAdapter(
					businessQuery, bmData, (DataItem) _initialFilterObject,
					environment);
			_newFilter = false;
		} else {
			adapter = new BusinessQueryFilterItemToAdvancedLogicListAdapter(
					businessQuery, bmData, environment, _locale);
		}

		_logicTree = adapter.getFilterLogicTree();
		_filterObjectFactory = adapter.getFilterObjectFactory();
		setAdapter(adapter);
	}

	/*
	 * This method sets the application data object for this Model.
	 * 
	 * @param data a user specified application-specific object. (can be null)
	 */
	public void setApplicationData(Object data) {
		super.setApplicationData(data);
		// Refresh the environment, which may depend on the application data.
		setEnvironment(getEnvironment());
	}

	/**
	 * Sets the initial advanced filter model object.
	 * 
	 * 
	 * @param filter
	 *            a model object of FilterItem or DataItem or other filterable
	 *            item.
	 */
	private void _setInitialFilter(Object filter) {
		_initialFilterObject = filter;
		// A filter item or step is already a revert target as given; a data item is reverted
		// through its filterable step, and any other object leaves nothing to revert to.
		if (filter instanceof FilterItem || filter instanceof StepInterface) {
			_revertToFilterObject = filter;
		} else if (filter instanceof DataItem) {
			_revertToFilterObject = getFilterableStep((DataItem) filter);
		} else {
			_revertToFilterObject = null;
		}

		// This must run after _initialFilterObject is set, because isCascadingPrompts reads it. It
		// also runs before setModel, so the cascade flag reflects the initial filter and not the
		// model.
		setEnforcePromptCascades(isCascadingPrompts());
	}

	/**
	 * Gets the bottom most filterable step.
	 * 
	 * 
	 * @param item
	 *            the data item.
	 * @return the topmost filterable step of the data item, or null if none.
	 */
	public static StepInterface getFilterableStep(DataItem item) {
		StepInterface step = null;

		int index = -1;
		if (item != null) {
			java.util.List stepList = item.getSteps();
			if (stepList != null) {

				// The walk starts at the last step and moves toward the first, so the result is
				// the step nearest the end of the list.
				index = stepList.size() - 1;

				while (index >= 0) {

					// A DataItemRankFilter may sit on top of another
					// step, so step down past those until a filterable
					// step is found.
					StepInterface aStep = (StepInterface) stepList.get(index);
					// A step of one of these filter types, or a compound step, ends the search and
					// is returned.
					if (aStep instanceof DataItemMemberFilter
							|| aStep instanceof DataItemMemberPropertiesFilter
							|| aStep instanceof DataItemTimeFilter
							|| aStep instanceof DataItemTimeRangeFilter
							|| aStep instanceof DataItemDataBasedFilter
							|| aStep instanceof CompoundStep) {
						step = aStep;
						break;
					} else if (!(aStep instanceof DataItemRankFilter)) {

						// Any other step type ends the search.

						step = null;
						break;
					}

					// Only a DataItemRankFilter reaches this point, so rank filters are stepped
					// over. For example, with steps [member filter, rank, rank], the walk checks
					// index 2, then 1, and returns the member filter at index 0.
					index--;
				}
			}
		}

		// This is null when the item is null, the step list is null or empty, every step is a rank
		// filter, or the first non-rank step found from the end is not a filterable type.
		return step;
	}

	/**
	 * Sets the current BusinessModel.
	 * 
	 * 
	 * @param model
	 *            a BusinessModel target for editing the filter.
	 */
	public void setBusinessModel(BusinessModel model) {
		_businessModel = model;
	}

	/**
	 * This method returns the current BusinessModel used when editing the
	 * filter.
	 * 
	 * 
	 * @return the BusinessModel target for editing the filter.
	 */
	public BusinessModel getBusinessModel() {
		return _businessModel;
	}

	/**
	 * Sets the current BusinessQuery.
	 * 
	 * 
	 * @param model
	 *            a BusinessQuery target for editing the filter.
	 */
	public void setBusinessQuery(BusinessQuery model) {
		_businessQuery = model;
		if (model != null) {
			_businessModel = model.getBusinessModel();
		}
	}

	/**
	 * This method returns the BusinessQuery provided on construction of this
	 * model adapter.
	 * 
	 * 
	 * @return the BusinessQuery target for editing the filter.
	 */
	public BusinessQuery getBusinessQuery() {
		return _businessQuery;
	}

	/**
	 * Sets the active selection in the model adapter. This selection will be
	 * the only selecetion in the filter logic tree.
	 * 
	 * @param value
	 *            a FilterLogicTestNodeInterface node containing a logical test
	 */
	public void setSelection(FilterLogicTestNodeInterface value) {
		// With no cursor, the value is appended and the cursor moves to the new last index.
		// Otherwise the current entry is replaced in place.
		if (_selectionIndex == -1) {
			if (addSelection(value)) {
				_selectionIndex = _filterLogicList.getFilterList().size() - 1;
			}
		} else {
			_filterLogicList.getFilterList().set(_selectionIndex, value);
			FilterLogicTestNodeInterface initialSelection = (FilterLogicTestNodeInterface) _filterLogicList
					.getFilterList().get(_selectionIndex);
			_selectionModel = getChangableSelectionModel(initialSelection);
		}
	}

	/**
	 * Specifies which cursor is active given the cursor index.
	 * 
	 * @param index
	 *            the cursor or selection index of the value in the list.
	 */
	public void setSelectionCursor(int index) {

		_selectionIndex = index;
		// A cursor of -1 means no selection, and an empty test node stands in for it.
		if (index == -1) {
			_selectionModel = new DefaultFilterLogicTestNode();
		} else {
			// With the advanced filter UI, we want a view of the
			// model that makes sense to the user. Since the user
			// has a very simple model, such as <dataItem> equals 1,000,
			// we want to appear to always edit the data item regardless of
			// how the code is implemented. The filter logic tree
			// holds this setup.

			if (_logicTree != null) {
				// When a logic tree exists the index refers to its understood test node list, not
				// to _filterLogicList, so the two lists must stay aligned with the index the UI
				// uses.
				_selectionModel = (FilterLogicTestNodeInterface) _logicTree
						.getUnderstoodTestNodeList().get(_selectionIndex);
			} else {
				_selectionModel = (FilterLogicTestNodeInterface) _filterLogicList
						.getFilterList().get(_selectionIndex);
			}
		}
	}

	/**
	 * Asks the editor model to process any user changes made to the current
	 * selection.
	 * 
	 * <p>If an editing component(s) was used to incrementally change any
	 * value(s) of the selection model, then this method should be called by the
	 * editor to commit the final changes to the model.
	 * 
	 * @return a boolean value indicating whether the applied changes were valid
	 *         or not.
	 */
	public boolean commitChanges() {
		boolean success = false;
		if (_adapter != null) {
			synchronized (this) {
				// The cached root is cleared before the adapter commits. getRootFilterObject then
				// asks the adapter for the freshly committed object instead of returning a stale
				// one.
				rootFilterObject = null;
				success = _adapter.commitChanges();
				if (success) {
					// The adapter's committed object is cached here, so later calls in this block,
					// and callers after the commit, see the same object unless it is replaced
					// below.
					rootFilterObject = getRootFilterObject();
					// The label and description are applied to the committed root before any
					// transplant. When the old filter is updated in place, it copies them from
					// this new object.
					applyFilterLabel();
					applyFilterDescription();

					Object newObject = getRootFilterObject();
					// Identity comparison is used here: if the adapter returned the very object it
					// was given, no transplant or swap is needed.
					if (newObject != _initialFilterObject) {
						FilterItem oldFilterItem = (_initialFilterObject instanceof FilterItem) ? (FilterItem) _initialFilterObject
								: null;
						FilterItem newFilterItem = (newObject instanceof FilterItem) ? (FilterItem) newObject
								: null;
						// The in-place path runs only when both objects are FilterItems of exactly
						// the same runtime class. A subclass match is not enough.
						if (oldFilterItem != null
								&& newFilterItem != null
								&& oldFilterItem.getClass() == newFilterItem
										.getClass()) {
							//
							// In the event here the editing expression
							// is the same class as the original
							// expression, this code will simply
							// do an in situ transplant of the
							// new information to
							// the original filter. In this case the
							// original filter item will be returned
							// as the rootFilterObject as a finishing
							// step.
							//

							if (oldFilterItem instanceof CompoundFilter) {
								// For compound filters the children, relation, and flags are
								// copied over. The expression is not copied, since a compound
								// filter's content is its left and right filters.
								CompoundFilter oldCF = (CompoundFilter) oldFilterItem;
								CompoundFilter newCF = (CompoundFilter) newFilterItem;
								try {
									oldCF.setLeftFilter(newCF.getLeftFilter());
									oldCF.setRightFilter(newCF.getRightFilter());
									oldCF.setRelationType(newCF
											.getRelationType());
									oldCF.setLabel(newCF.getLabel());
									oldCF
											.setDescription(newCF
													.getDescription());
									oldCF.setExtendedAttributes(newCF
											.getExtendedAttributes());
									oldCF.setIsHidden(newCF.isHidden());
									oldCF.setIsNegated(newCF.isNegated());
								} catch (MetadataException e) {
									// A metadata failure marks the commit as failed, but
									// rootFilterObject is still set to the old filter below, which
									// may be partly updated.
									success = false;
									LoggerRepository.getLogger(getClass()
											.getName(), null).error(
											e.getMessage(), e);
								}
							} else {
								try {
									oldFilterItem.setExpression(newFilterItem
											.getExpression());
									oldFilterItem
											.setLabel(newFilterItem.getLabel());
									oldFilterItem
											.setDescription(newFilterItem
													.getDescription());
									oldFilterItem
											.setExtendedAttributes(newFilterItem
													.getExtendedAttributes());
									oldFilterItem.setIsHidden(newFilterItem
											.isHidden());
									// The new filter's sub-filters are registered in the model
									// under the old item. The new item is then removed if the
									// model holds it, so only the original object remains.
									IQUtil.addFilterItemsToBusinessModel(
											_businessModel, oldFilterItem);
									if (_businessModel
											.contains(newFilterItem)) {
										_businessModel
												.removeBusinessItem(newFilterItem);
									}
								} catch (MetadataException e) {
									success = false;
									LoggerRepository.getLogger(getClass()
											.getName(), null).error(
											e.getMessage(), e);
								}
							}
							// The original object is returned as the root on this path, so callers
							// keep the same reference they started editing.
							rootFilterObject = oldFilterItem;
						} else {
							// In the event that the original filter
							// was different from the editing one,
							// they will need to be swapped.
							// The old one will need to be deleted
							// while the editting one will need to
							// be added to the model.

							if (newFilterItem != null) {
								// A failure here is only logged and does not change success,
								// unlike the in-place path.
								try {
									// Add any data item expression's filter
									// items.
									// Example: <something> between a and b
									//
									// where a, and b or other filter items.

									IQUtil.addFilterItemsToBusinessModel(
											_businessModel, newFilterItem);

								} catch (MetadataException e) {
									LoggerRepository.getLogger(getClass()
											.getName(), null).error(
											e.getMessage(), e);
								}
							}

							// The swap needs an old FilterItem. A brand-new filter (with no
							// initial FilterItem) skips the swap and deletion entirely.
							if (oldFilterItem != null
									&& newObject instanceof BusinessModelObject) {
								BusinessModelObject bmOld = (BusinessModelObject) oldFilterItem;
								BusinessModelObject bmNew = (BusinessModelObject) newObject;

								// The swap happens only when the IDs differ. If the new object
								// already carries the old ID, nothing is swapped or deleted.
								if (!bmNew.getIntraModelID().equals(
										bmOld.getIntraModelID())) {

									// swap id's so the new filter will take on
									// the id of the old one,
									// so that the filter ordering will be
									// preserved.

									_swapIntraModelIDs(bmOld, bmNew);

									// Remove the old filter item and its
									// hidden child filter items.

									deleteFilterItemAndChildren(oldFilterItem);
								}
							}
						}
					}

					// The root is read again because the in-place path may have replaced it with
					// the original filter.
					Object obj = getRootFilterObject();
					if (obj instanceof FilterItem) {
						FilterItem iqFilter = (FilterItem) obj;
						ExpressionInterface expression = iqFilter
								.getExpression();
						// Cascades are always reset to an empty list first. Cascading filters are
						// rebuilt only when enforcement is on, so turning enforcement off leaves
						// the filter with no cascades.
						if (expression instanceof FilterCascadeContainerUpdater) {
							((FilterCascadeContainerUpdater) expression)
									.setCascades(new ArrayList());
						}
						if (isEnforcingPromptCascades()) {
							// work directly against the FilterItem operations
							PromptIQueryUtil.applyCascadingFilters(iqFilter);

						}

					}

				}
			}
		}
		// Metadata resources are released on every path, including a failed or skipped commit and
		// when no adapter is set.
		releaseMetadata();
		return success;
	}

	/**
	 * Deletes the parent and, recursively, those of its child filter items
	 * that are hidden. Read-only items and items not contained in the business
	 * model are left alone.
	 * 
	 * @param parent
	 *            FilterItem object that may have children (can be null)
	 * @return a List object of the deleted objects.
	 */
	private List deleteFilterItemAndChildren(FilterItem parent) {

		// This is a breadth-first walk: children are appended, and the next item is taken from the
		// front of the list.
		java.util.List wasDeleted = new java.util.ArrayList();
		java.util.List mayBeDeleted = new java.util.ArrayList();

		if (parent != null) {
			mayBeDeleted.add(parent);
		}

		while (mayBeDeleted.isEmpty() == false) {
			Object o = mayBeDeleted.remove(0);
			if (o instanceof FilterItem) {
				FilterItem fi = (FilterItem) o;
				// Apart from the starting item, only hidden descendants are deleted. A visible
				// child stops the walk down that branch, and so does a read-only child or one
				// outside the model, because children are queued only after their parent is
				// actually removed.
				if (fi.isHidden() || parent == fi) {
					if (fi.isContainedInBusinessModel() && !fi.isReadOnly()) {
						_filterObjectFactory.removeFilterItem(o);
						wasDeleted.add(o);

						// If the filter item contains children,
						// all of the children will be added to the
						// list of filter items that "may"
						// be deleted.

						if (o instanceof CompoundFilter) {
							CompoundFilter cf = (CompoundFilter) o;

							if (cf.getLeftFilter() != null) {
								mayBeDeleted.add(cf.getLeftFilter());
							}

							if (cf.getRightFilter() != null) {
								mayBeDeleted.add(cf.getRightFilter());
							}
						}
					}
				}
			}
		}

		return wasDeleted;
	}

	/**
	 * When swapping an old filter with a new one with the same id ensures that
	 * the items keep the same order as before.
	 * 
	 * @param one
	 *            is the old object.
	 * @param two
	 *            is the new object.
	 */
	private void _swapIntraModelIDs(BusinessModelObject one,
			BusinessModelObject two) {
		// The old ID is captured first, because the old object is moved to a different ID before
		// the new object takes this one.
		String newID = one.getIntraModelID();

		try {
			// A throwaway filter item is created only to obtain an unused ID. This keeps the two
			// objects from holding the same ID at once.
			FilterItem tempFilter = _businessModel.newFilterItem();
			String tempID = tempFilter.getIntraModelID();
			one.setIntraModelID(tempID);
		} catch (MetadataException e) {
			try {
				// This fallback ID is used when no fresh filter item can be made. A failure here
				// is only logged, and the new object still takes the old ID.
				one.setIntraModelID("old_filter");
			} catch (InvalidIDException e1) {
				LoggerRepository.getLogger(getClass().getName(), null).error(
						e1.getMessage(), e1);
			}

		}

		try {
			two.setIntraModelID(newID);
		} catch (InvalidIDException e) {
			// This is not that important an exception to stop editing
			LoggerRepository.getLogger(getClass().getName(), null).error(
					e.getMessage(), e);
		}
	}

	/**
	 * Returns the root filter object, which should be a BusinessObject for
	 * most cases.
	 * 
	 * @return the current copied root filter model object (can be null).
	 */
	public synchronized Object getRootFilterObject() {
		// The cached root, set during commitChanges, takes priority. Before the first commit, or
		// while a commit is running, the adapter's current object is returned.
		if (rootFilterObject == null && _adapter != null) {
			return _adapter.getRootFilterObject();
		}
		return rootFilterObject;
	}

	private void releaseMetadata() {
		// getBaseModel creates the data object if it is missing, so this check only guards against
		// a null return.
		FilterBaseModelData bmData = getBaseModel();
		if (bmData != null) {
			bmData.releaseResources();
		}
	}

	/**
	 * Asks this model to undo any edits that were performed during the session.
	 * 
	 * The editor calls this method if it seems to be more desirable to cancel
	 * editting session and undo any command pattern action following the most
	 * recent checkpoint.
	 * 
	 */
	public void cancel() {
		if (_logicTree != null) {
			// The tree reverts to the object chosen in _setInitialFilter. This may be null for a
			// new filter or for an object that is not a filter, item, or step.
			_logicTree.cancel(_revertToFilterObject);
		}
		releaseMetadata();
	}

	/**
	 * Specifies the filter label string representing a new name that can be
	 * applied to the filter item.
	 * 
	 * The name is considered an optional value for this model. The model can
	 * utalize this value when committing edits.
	 * 
	 * 
	 * @param label
	 */
	public void setFilterLabel(String label) {
		_filterLabel = label;
	}

	/**
	 * Applies the label of the filter.
	 */
	protected void applyFilterLabel() {
		Object rootFilter = getRootFilterObject();
		if (rootFilter != null && rootFilter instanceof BusinessModelObject) {
			try {
				BusinessModelObject bmObj = (BusinessModelObject) rootFilter;
				bmObj.setLabel(_filterLabel);
			} catch (MetadataException e) {
				LoggerRepository.getLogger(getClass().getName(), null).error(
						e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the filter label string representing the new name of the filter
	 * item.
	 * 
	 * @return the string value of the filter label (can be null).
	 */
	public String getFilterLabel() {
		if (_filterLabel == null) {
			Object rootFilter = getRootFilterObject();
			if (rootFilter != null && rootFilter instanceof BusinessModelObject) {
				_filterLabel = ((BusinessModelObject) rootFilter).getLabel();
			}
		}
		return _filterLabel;
	}

	/**
	 * Sets the filter description that can be applied to the filter item.
	 * 
	 * The description is optional information that can be applied to the filter
	 * object.
	 * 
	 * 
	 * @param value
	 *            the new description fo the filter object.
	 */
	public void setFilterDescription(String value) {
		_filterDescription = value;
	}

	/**
	 * Applies the description.
	 */
	protected void applyFilterDescription() {
		Object rootFilter = getRootFilterObject();
		if (rootFilter != null && rootFilter instanceof BusinessModelObject) {
			try {
				BusinessModelObject bmObj = (BusinessModelObject) rootFilter;
				bmObj.setDescription(_filterDescription);
			} catch (MetadataException e) {
				LoggerRepository.getLogger(getClass().getName(), null).error(
						e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the filter description string representing the new name of the
	 * filter item's description.
	 * 
	 * @return the string value of the filter description (can be null).
	 */
	public String getFilterDescription() {
		if (_filterDescription == null) {
			Object rootFilter = getRootFilterObject();
			if (rootFilter != null && rootFilter instanceof BusinessModelObject) {
				_filterDescription = ((BusinessModelObject) rootFilter)
						.getDescription();
			}
		}
		return _filterDescription;
	}

	/**
	 * Adds an object selection logical test node to the internal list of
	 * selections.
	 * 
	 * @param value
	 *            a list object representing the selection data.
	 * @return the boolean value indicating that the addition was successful.
	 */
	public boolean addSelection(FilterLogicTestNodeInterface value) {
		return _filterLogicList.getFilterList().add(value);
	}

	/**
	 * Removes the currently selected node from the list.
	 */
	public void removeSelection() {
		// This expects a valid cursor. With _selectionIndex at -1 the list removal throws.
		_filterLogicList.getFilterList().remove(_selectionIndex);
		_selectionIndex = -1;
		_selectionModel = new DefaultFilterLogicTestNode();
	}

	/**
	 * Returns the filter logic query/selection tree for this model that is an
	 * instance of a SimpleFilterLogicTreeInterface
	 * 
	 * @return the SimpleFilterLogicTreeInterface selection tree object of the
	 *         filter model.
	 */
	public SimpleFilterLogicTreeInterface getSelectionTree() {
		return _logicTree;
	}

	/**
	 * Returns a copy of the filter logic selection tree for this model, set to
	 * the filter object of the given persistent filter.
	 * 
	 * @return the SimpleFilterLogicTreeInterface selection tree object, or null.
	 */
	public SimpleFilterLogicTreeInterface getSelectionTree(
			PersistentFilterInterface pFilter) {

		SimpleFilterLogicTreeInterface result = null;

		if (pFilter != null && _logicTree instanceof SimpleFilterLogicTreeAdapter) {
			// The tree is copied so that pointing it at another persistent filter leaves this
			// model's own tree untouched. Trees of any other type yield null.
			result = _logicTree.copy();
			((SimpleFilterLogicTreeAdapter) result).setFilterObject(pFilter
					.getFilterObject());
		}

		return result;

	}

	/**
	 * Returns a boolean value indicating whether this information map is an
	 * OLAP based information map or not.
	 * 
	 * @return the boolean value
	 */
	public boolean isOLAP() {
		boolean valid = false;
		if (_businessModel != null) {
			// The business model is checked before the query. setBusinessQuery also sets the
			// model, so with a query present this normally reads the model's structure.
			valid = _businessModel.getStructure().isOLAP();
		} else if (_businessQuery != null) {
			valid = _businessQuery.getInputStructure().isOLAP();
		}

		return valid;
	}

	/**
	 * Returns a boolean value indicating whether the original filter uses
	 * cascading prompts or not.
	 * 
	 * @return the boolean value indicating whether the filter is a cascading
	 *         prompt filter or not.
	 */
	public boolean isCascadingPrompts() {
		// OLAP models never report cascading. For relational models this is true only when the
		// initial object is a FilterItem with at least one cascade.
		boolean isCascading = false;

		// Cascade filter is not supported on OLAP
		if (!isOLAP() && (_initialFilterObject instanceof FilterItem)) {
			FilterItem iqFilter = (FilterItem) _initialFilterObject;
			List cascades = iqFilter.getCascades(true);
			if (cascades != null && cascades.size() > 0) {
				isCascading = true;
			}
		}

		return isCascading;
	}

	/**
	 * Returns the current prompted values in the filter expression
	 * 
	 * @return the List object containing all the prompted values.
	 */
	private List getPrompts() {

		List prompts = new ArrayList();

		// Examine the filter tree to determine prompt data
		SimpleFilterLogicTreeInterface tree = getSelectionTree();
		if (tree != null) {
			Object[] vals = new Object[2];
			// Only lists with two or more entries are examined. A filter with a single entry
			// contributes no prompts.
			List expressionInfo = Util.getExpressionInfo(tree,
					1, getLocale(), true);
			if (expressionInfo != null && expressionInfo.size() >= 2) {
				Iterator iter = expressionInfo.iterator();
				while (iter.hasNext()) {
					Map infoMap = (Map) iter.next();
					Object node = infoMap.get("Node");
					if (node instanceof FilterLogicTestNodeInterface) {
						FilterLogicTestNodeInterface testNode = (FilterLogicTestNodeInterface) node;
						List values = testNode.getTestValuesList();

						if ((values != null) && (values.size() > 0)) {

							// Only the first test value of each node is checked for a prompt.
							Prompt prompt = getPromptedValue(values.get(0));
							if (prompt != null) {
								prompts.add(prompt);
							}
						}
					}
				}
			}
		}

		return prompts;
	}

	/**
	 * Determines if the filter prompts should be cascaded. That is if the
	 * prompts should use the value selected from the previously evaluated
	 * prompt in the filter.
	 * 
	 * @return an int constant value indicating whether the prompts are
	 *         cascadable or not.
	 */

	public int isCascadable() {
		// If there are more than one prompt in a filter then the prompts
		// must be "matchable" to other prompt value providers.

		List promptList = getPrompts();
		// With fewer than two prompts, 1 is returned without checking any provider.
		int size = promptList.size();
		if (size < 2) {
			return 1;
		}

		// The first prompt with a column provider decides the result (2), and so does the first
		// shared prompt with a data item provider (4). If no prompt matches either rule, 0 is
		// returned.
		for (int i = 0; i < size; i++) {
			Prompt prompt = (Prompt) promptList.get(i);
			PromptDefinitionInterface definition = prompt
					.getPromptDefinition();
			if (definition instanceof ValueProviderDefinitionInterface) {
				ValueProviderInterface valueProvider = ((ValueProviderDefinitionInterface) prompt
						.getPromptDefinition()).getValueProvider();

				if (valueProvider instanceof ColumnValueProvider) {
					return 2;
				} else if (valueProvider instanceof DataItemValueProvider) {
					if (definition instanceof SharedPromptDefinition) {
						return 4;
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Returns a valid prompt based on the incoming the native value.
	 * 
	 * @return the prompt if applicable otherwise null.
	 */
	private Prompt getPromptedValue(Object value) {

		if (value != null) {
			if (value instanceof FilterValueInterface) {
				// Filter value wrappers are unwrapped, so both wrapped and bare prompts are
				// recognised.
				value = ((FilterValueInterface) value).getData();
			}

			// A ConstantExpression may hold a prompt name as its value;
			// resolve it to the matching prompt.

			if (value instanceof ConstantExpression) {
				String potentialName = ((ConstantExpression) value).getValue();
				// An unknown name yields null, which falls through to a null result.
				value = getPromptedValueByName(potentialName);
				if (value != null) {
					// The map entries are FilterValueInterface objects created by the filter
					// object factory, so this cast unwraps to the underlying native object.
					value = ((FilterValueInterface) value).getData();
				}
			}

			if (value instanceof Prompt) {
				return (Prompt) value;
			}
		}

		return null;
	}

	/**
	 * Sets the cascading prompts filter element. That is the editor will create
	 * filter expressions that ensures that the selected items from the
	 * previously evaluated prompt is used in the current prompt.
	 * 
	 * @param cascadePrompts
	 *            the boolean value to set whether cascading prompts should be
	 *            used or not.
	 */
	public void setEnforcePromptCascades(boolean cascadePrompts) {
		_createCascadeRules = cascadePrompts;
	}

	/**
	 * Returns the boolean value indicateing whether prompt cascading filter
	 * elements should be used or not.
	 * 
	 * @return the boolean value to set whether cascade prompts should be used
	 *         or not.
	 */
	public boolean isEnforcingPromptCascades() {
		return _createCascadeRules;
	}

	/**
	 * This method returns the UI editor that is designed to select shared
	 * prompts.
	 * 
	 * @return the current UI editor for selecting shared prompts (can be null).
	 */
	public PromptValueEditorInterface getSharedPromptSelector() {
		return _sharedPromptSelector;
	}

	/**
	 * This method sets the UI editor that is intended to select shared prompts.
	 * 
	 * @param sharedPromptSelector
	 *            the current UI editor selecting shared prompts (can be null).
	 */
	public void setSharedPromptSelector(
			PromptValueEditorInterface sharedPromptSelector) {
		_sharedPromptSelector = sharedPromptSelector;
	}

	/**
	 * This method gets the value editor for prompts.
	 * 
	 * @return the prompt editor interface registered for this model if so.
	 */
	public PromptValueEditorInterface getPromptValueEditor() {
		return _promptValueEditor;
	}

	/**
	 * This method sets the value editor for prompts.
	 * 
	 * @param promptValueEditor
	 *            the prompt editor interface to be registered for this model
	 *            (can be null).
	 */
	public void setPromptValueEditor(
			PromptValueEditorInterface promptValueEditor) {
		_promptValueEditor = promptValueEditor;
	}

	/**
	 * This method gets the value editor for expressions.
	 * 
	 * @return the current editor for expressions if so (can be null).
	 */
	public ExpressionValueEditorInterface getExpressionValueEditor() {
		return _expressionValueEditor;
	}

	/**
	 * This method sets the value editor for expressions.
	 * 
	 * @param expressionValueEditor
	 *            the expression editor interface to be registered for this
	 *            model.
	 */
	public void setExpressionValueEditor(
			ExpressionValueEditorInterface expressionValueEditor) {
		_expressionValueEditor = expressionValueEditor;
	}

	/**
	 * This method gets the filter item editor.
	 * 
	 * @return the FilterItemEditorInterface object if defined (can be null).
	 */
	public FilterItemEditorInterface getFilterItemEditor() {
		return _filterItemEditor;
	}

	/**
	 * This method sets the item editor for filters.
	 * 
	 * @param filterItemEditor
	 *            the custom filter item editor interface to be registered for
	 *            this model.
	 */
	public void setFilterItemEditor(FilterItemEditorInterface filterItemEditor) {
		_filterItemEditor = filterItemEditor;
	}

	/**
	 * This method gets the value editor for qualifiers.
	 * 
	 * @return the editor for qualifiers if set (can be null).
	 */
	public QualifiersEditorInterface getFilterQualifierEditor() {
		setFilterQualifierEditorInfo(getSelection());
		return _filterQualifierEditor;
	}

	/**
	 * This method determines the skipped item for the filter qualifier editor.
	 * 
	 * @param nativeItem
	 *            the native field where the filter qualifiers can be retrieved.
	 * @return the item ID if determined or null.
	 */
	protected String getFilterQualifierSkipID(Object nativeItem)
			throws FilterException {

		String itemID = null;

		if (nativeItem instanceof DataItem) {
			DataItem dataItem = (DataItem) nativeItem;
			try {
				itemID = dataItem.getID();

				// The ID read above is overwritten. Only the dimension name is returned, and any
				// failure is wrapped as a FilterException.
				itemID = BusinessQueryOLAPUtil.getDimensionName(_businessModel,
						dataItem);

			} catch (Exception e) {
				throw new FilterException(e);
			}

		}

		return itemID;
	}

	/**
	 * This method initializes the filter qualifier editor information based on
	 * the supplied test node.
	 * 
	 * @param testNode
	 *            the filter test node containing the qualifier data.
	 */
	public void setFilterQualifierEditorInfo(FilterLogicTestNodeInterface testNode) {
		if (_filterQualifierEditor != null && testNode != null) {
			FilterItemInterface item = testNode.getFilterItem();
			String itemID = null;
			if (item != null) {
				try {
					itemID = getFilterQualifierSkipID(item.getItem());
				} catch (FilterException e) {
					LoggerRepository.getLogger(getClass().getName(), null)
							.error(e.getMessage(), e);
				}
			}

			// Process each of the qualifiers for the field
			Map selectedQualifierMap = new java.util.HashMap();
			String qualifierLabel = null;
			List qualifiers = testNode.getFilterItemQualifiers();
			if (qualifiers != null && qualifiers.size() > 0) {
				FilterQualifierInterface primaryQualifier = (FilterQualifierInterface) qualifiers
						.get(0);
				List subQualifiers = null;

				// Hierarchy with a valid key:
				if (primaryQualifier.getQualifier() instanceof List) {
					qualifiers = (List) primaryQualifier.getQualifier();

					// Override the primary qualifier because this is a key at
					// member level:
					primaryQualifier = (FilterQualifierInterface) qualifiers
							.get(0);
				}

				// Every entry after the primary one is a sub-qualifier, keyed in the map by its
				// position starting at 0. For example, qualifiers [P, A, B] give {0: A, 1: B}.
				if (qualifiers.size() > 1) {
					subQualifiers = qualifiers.subList(1, qualifiers.size());
				}

				if (subQualifiers != null) {
					for (int i = 0; i < subQualifiers.size(); i++) {
						FilterQualifierInterface q = (FilterQualifierInterface) subQualifiers
								.get(i);
						java.lang.Object qObject = q.getQualifier();
						String memberName;
						if (qObject instanceof ExpressionInterface) {
							memberName = BaseFilterObjectFactory
									.getExpressionUtilText((ExpressionInterface) qObject);
						} else {
							memberName = q.getQualifierLabel();
						}

						selectedQualifierMap.put(new Integer(i), memberName);
					}
				}

				if (primaryQualifier != null) {
					qualifierLabel = primaryQualifier.getQualifierLabel();
				}
			}

			// Initialize the editor view
			_filterQualifierEditor.skipItem(itemID);
			_filterQualifierEditor.initialValues(selectedQualifierMap);
			_filterQualifierEditor.itemName(qualifierLabel);
		}
	}

	/**
	 * This method synchronizes the selected information on the filter qualifier
	 * editor with the incoming test node. This is designed to be used when an
	 * external editor is detected after a UI event has occured in the model.
	 * 
	 * The test node returned by this method can be used by the GUI to determine
	 * if a node has been replaced or updated.
	 * 
	 * @param testNode
	 *            the filter qualifier test node to receive the edited values.
	 * @return the test node that is being edited if the edit was successful.
	 */
	public FilterQualifierInterface applyFilterQualifierEditorChanges(
			FilterLogicTestNodeInterface testNode) {
		return applyFilterQualifierEditorChanges(testNode, null);
	}

	public FilterQualifierInterface applyFilterQualifierEditorChanges(
			FilterLogicTestNodeInterface testNode, Map selectedQualifierMap) {
		FilterQualifierInterface newQualifier = null;
		if (_filterQualifierEditor != null && testNode != null) {

			if (selectedQualifierMap == null) {
				selectedQualifierMap = _filterQualifierEditor
						.selectedValues();
			}

			List qualifierList = null;
			Set entrySet = selectedQualifierMap.entrySet();
			// The capacity leaves room for the primary qualifier plus one entry per selected
			// value.
			qualifierList = new ArrayList(entrySet.size() + 1);

			// Hiearchy is either going to be ID key at member level or
			// member name key at attribute level:
			List qList = testNode.getFilterItemQualifiers();
			FilterQualifierInterface primaryQualifier = null;

			// This descends through nested qualifier lists until it reaches a qualifier that does
			// not hold a list, which becomes the primary qualifier.
			while (qList != null) {
				if (qList.get(0) instanceof FilterQualifierInterface) {
					primaryQualifier = (FilterQualifierInterface) qList.get(0);
					if (primaryQualifier.getQualifier() instanceof List) {
						qList = (List) primaryQualifier.getQualifier();
					} else {

						// No nested qualifier list
						qList = null;
					}
				}
			}

			if (primaryQualifier != null) {
				// The primary qualifier is always first, followed by the selected values in the
				// map's iteration order.
				qualifierList.add(primaryQualifier);
			}

			Iterator i = entrySet.iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();

				String valueUniqueName = (String) entry.getValue();
				FilterQualifierInterface qualifier = ((BaseFilterObjectFactory) _filterObjectFactory)
						.createFilterQualifierFromNative(valueUniqueName);
				qualifierList.add(qualifier);
			}

			newQualifier = ((BaseFilterObjectFactory) _filterObjectFactory)
					.createFilterQualifierFromNative(qualifierList);

			// Only default nodes are updated in place. Other node types get the new qualifier only
			// through the return value.
			if (testNode instanceof DefaultFilterLogicTestNode) {
				((DefaultFilterLogicTestNode) testNode)
						.setFilterItemQualifiers(Collections
								.singletonList(newQualifier));
			}
		}
		return newQualifier;
	}

	/**
	 * This method initializes the prompt value editor information based on the
	 * supplied test node and value index. If no prompt value editor is defined,
	 * this method simply returns with no action.
	 * 
	 * @param testNode
	 *            the filter test node containing the prompt value data.
	 * @param valueIndex
	 *            the index of the filter value in the test list to edit.
	 */
	public void setPromptValueEditorInfo(FilterLogicTestNodeInterface testNode,
			int valueIndex) {
		setPromptValueEditorInfo(testNode, valueIndex, false);
	}

	/**
	 * This method initializes the prompt value editor information based on the
	 * supplied test node and value index. If no prompt value editor is defined,
	 * this method simply returns with no action.
	 * 
	 * @param testNode
	 *            the filter test node containing the prompt value data.
	 * @param valueIndex
	 *            the index of the filter value in the test list to edit.
	 * @param isRangePrompt
	 *            true if the prompt is a range prompt.
	 */
	public void setPromptValueEditorInfo(FilterLogicTestNodeInterface testNode,
			int valueIndex, boolean isRangePrompt) {
		setPromptValueEditorInfo(_promptValueEditor, testNode, valueIndex,
				isRangePrompt);
	}

	/**
	 * This method initializes the prompt value editor information based on the
	 * supplied test node and value index. If no prompt value editor is defined,
	 * this method simply returns with no action.
	 * 
	 * @param promptValueEditor
	 *            the editor to configure.
	 * @param testNode
	 *            the filter test node containing the prompt value data.
	 * @param valueIndex
	 *            the index of the filter value in the test list to edit.
	 * @param isRangePrompt
	 *            a boolean value indicating whether the prompt value is defined
	 *            as a range (true) or not (false).
	 */
	public void setPromptValueEditorInfo(PromptValueEditorInterface promptValueEditor,
			FilterLogicTestNodeInterface testNode, int valueIndex,
			boolean isRangePrompt) {
		if (promptValueEditor == null || testNode == null) {
			return; // nothing to do
		}

		// The node must have a filter item here, or this dereference fails.
		promptValueEditor.setPromptType(new Long(testNode.getFilterItem()
				.getItemType()).intValue());

		// Retreive the expression value
		Object expression = null;
		List valueList = testNode.getTestValuesList();
		if (valueList != null && valueList.size() > valueIndex) {
			Object obj = valueList.get(valueIndex);
			if (obj instanceof FilterValueInterface) {
				expression = ((FilterValueInterface) obj).getUnformattedValue();
			}

			expression = obj;
		}

		// Initialize the editor view
		List promptData = new ArrayList();
		// The editor expects this fixed order: test node, value, then the range flag.
		promptData.add(0, testNode);
		promptData.add(1, expression);
		promptData
				.add(2, ((isRangePrompt) ? Boolean.TRUE : Boolean.FALSE));
		promptValueEditor.setPromptData(promptData);
	}

	/**
	 * This method synchronizes the selected prompt information on the prompt
	 * value editor with the incoming test node and value index. This is
	 * designed to be used when an external editor is detected after a UI event
	 * has occured in the model.
	 * 
	 * The test node returned by this method can be used by the GUI to determine
	 * if a node has been replaced or updated.
	 * 
	 * @param testNode
	 *            the filter test node containing the prompt value data.
	 * @param valueIndex
	 *            the index of the filter value in the test list to edit.
	 * @return the test node that is being edited if the edit was successful.
	 */
	public FilterValueInterface applyPromptValueEditorChanges(
			FilterLogicTestNodeInterface testNode, int valueIndex) {
		return applyPromptValueEditorChanges(_promptValueEditor, testNode,
				valueIndex);
	}

	/**
	 * This method synchronizes the selected prompt information on the prompt
	 * value editor with the incoming test node and value index. This is
	 * designed to be used when an external editor is detected after a UI event
	 * has occured in the model.
	 * 
	 * The test node returned by this method can be used by the GUI to determine
	 * if a node has been replaced or updated.
	 * 
	 * @param promptValueEditor
	 *            the editor to configure.
	 * @param testNode
	 *            the filter test node to receive the edited values.
	 * @param valueIndex
	 *            the index of the filter value in the test list to edit.
	 * @return the test node that is being edited if the edit was successful.
	 */
	public FilterValueInterface applyPromptValueEditorChanges(
			PromptValueEditorInterface promptValueEditor, FilterLogicTestNodeInterface testNode,
			int valueIndex) {
		FilterValueInterface newValue = null;
		if (promptValueEditor != null && testNode != null) {
			Object newExpression = promptValueEditor.getPromptData();

			newValue = ((BaseFilterObjectFactory) _filterObjectFactory)
					.createFilterValueFromNative(newExpression);

			if (testNode instanceof DefaultFilterLogicTestNode) {
				// Retreive the expression value
				List oldList = testNode.getTestValuesList();
				if (oldList == null) {
					oldList = new ArrayList();
				}

				// The list is padded with nulls so that the index exists. For example, a list of
				// size 1 with index 3 grows to size 4 before the set.
				while (oldList.size() <= valueIndex) {
					oldList.add(null);
				}

				oldList.set(valueIndex, newValue);
				((DefaultFilterLogicTestNode) testNode).setTestValuesList(oldList);
			}
		}

		return newValue;
	}

	/**
	 * This method initializes the expression value editor information based on
	 * the supplied test node and value index. If no expression value editor is
	 * defined, this method simply returns with no action.
	 * 
	 * @param testNode
	 *            the filter test node containing the expression value data.
	 * @param valueIndex
	 *            the index of the filter value in the test list to edit.
	 */
	public void setExpressionValueEditorInfo(
			FilterLogicTestNodeInterface testNode, int valueIndex) {
		if (_expressionValueEditor != null && testNode != null) {

			List qList = testNode.getFilterItemQualifiers();
			int eType = 0;

			// For OLAP items with qualifiers, the qualified item's type is used instead of the
			// item's own type.
			if (isOLAP() && qList != null && qList.size() > 0) {
				eType = (int) testNode.getFilterItem().getQualifiedItem(qList)
						.getItemType();
			} else {
				eType = (int) testNode.getFilterItem().getItemType();
			}

			_expressionValueEditor.setExpressionType(eType);

			// Retrive the expression value
			Object expression = null;
			List valueList = testNode.getTestValuesList();
			if (valueList != null && valueList.size() > valueIndex) {
				Object obj = valueList.get(valueIndex);
				if (obj instanceof FilterValueInterface) {
					FilterValueInterface value = (FilterValueInterface) obj;
					// A value whose data type matches the editor type is passed as is; otherwise
					// its unformatted value is passed.
					if (value.getDataType() == eType) {
						expression = obj;
					} else {
						expression = value.getUnformattedValue();
					}
				} else {
					expression = obj;
				}
			}

			// Initialize the editor view
			_expressionValueEditor.setExpression(expression);
		}
	}

	/**
	 * This method synchronizes the selected expression information on the
	 * expression value editor with the incoming test node and value index. This
	 * is designed to be used when an external editor is detected after a UI
	 * event has occured in the model.
	 * 
	 * The test node returned by this method can be used by the GUI to determine
	 * if a node has been replaced or updated.
	 * 
	 * @param testNode
	 *            the filter test node containing the expression value data.
	 * @param valueIndex
	 *            the index of the filter value in the test list to edit.
	 * @return the test node that is being edited if the edit was successful.
	 */
	public FilterValueInterface applyExpressionValueEditorChanges(
			FilterLogicTestNodeInterface testNode, int valueIndex) {
		FilterValueInterface newValue = null;
		if (_expressionValueEditor != null && testNode != null) {
			Object newExpression = _expressionValueEditor.getExpression();

			// A null expression is ignored.

			if (newExpression != null) {
				newValue = ((BaseFilterObjectFactory) _filterObjectFactory)
						.createFilterValueFromNative(((FilterValueInterface) newExpression).getData());

				// Retrieve the expression value
				if (testNode instanceof DefaultFilterLogicTestNode) {
					List oldList = testNode.getTestValuesList();
					if (oldList == null) {
						oldList = new ArrayList();
					}
					while (oldList.size() <= valueIndex) {
						oldList.add(null);
					}
					oldList.set(valueIndex, newValue);
					((DefaultFilterLogicTestNode) testNode).setTestValuesList(oldList);
				}
			}
		}

		return newValue;
	}

	/**
	 * This method initializes the filter item editor information based on the
	 * supplied test node. If no filter item editor is defined, this method
	 * simply returns with no action.
	 * 
	 * @param testNode
	 *            the filter test node containing the filter item data.
	 */
	public void setFilterItemEditorInfo(FilterLogicTestNodeInterface testNode) {
		if (_filterItemEditor != null && testNode != null) {

			// Retrive the expression value
			Object input = null;

			if (testNode.getFilterItem() != null) {
				input = testNode.getFilterItem().getItem();
			}

			// References are resolved to their base data item before the expression check.
			if (input instanceof DataItemReference) {
				DataItemReference ref = (DataItemReference) input;
				input = ref.getBaseDataItem();
			}

			// Initialize the editor view
			FilterValueInterface fvi = null;
			if (input instanceof ExpressionInterface) {
				ExpressionInterface expression = (ExpressionInterface) input;

				Object value = expression;
				Object unformattedValue = expression;
				int dataType = expression.getExpressionType();

				FilterConditionInterface condition = testNode.getCondition();

				// A condition of the filter item editor type edits the
				// expression text itself; otherwise the editor receives a
				// formatted filter value.

				if (condition != null
						&& condition.getCondition() == FilterItemEditorInterface.class) {

					Object item = testNode.getFilterItem().getItem();
					if (item instanceof ResourceAwareStringExpression) {
						ResourceAwareStringExpression rase = (ResourceAwareStringExpression) item;
						try {
							expression = StringExpressionUtil.getInstance()
									.newExpression(_businessModel, rase
											.toString(),
											2, rase
													.getResourceScope());
							_filterItemEditor.setFilterItemData(expression);

						} catch (MetadataException e) {
							e.printStackTrace();
						}
					}
				} else {
					String formattedValue = null;
					try {
						formattedValue = StringExpressionUtil.getInstance()
								.getReadableText(expression);
					} catch (MetadataException me) {
						// leave null
					}
					Object format = null;
					fvi = new DefaultFilterValue(value, formattedValue,
							dataType, format, unformattedValue);
					_filterItemEditor.setFilterItemData(fvi);
				}
			} else {
				_filterItemEditor.setFilterItemData(null);
			}
		}
	}

	/**
	 * This method synchronizes the selected filter item information on the
	 * filter item editor with the incoming test node. The test node returned
	 * back to the model can be used by the GUI to determine if a node has been
	 * replaced or updated.
	 * 
	 * @param testNode
	 *            the filter test node to receive the edited values.
	 * 
	 * @return the expression that is being edited if the edit was successful.
	 */
	public FilterItemInterface applyFilterItemEditorChanges(
			FilterLogicTestNodeInterface testNode) {
		FilterItemInterface newItem = null;
		if (_filterItemEditor != null && testNode != null) {

			Object data = _filterItemEditor.getFilterItemData();
			if (data instanceof FilterValueInterface) {
				FilterValueInterface transport = (FilterValueInterface) data;
				FilterConditionInterface condition = testNode.getCondition();

				if (condition != null
						&& condition.getCondition() == FilterItemEditorInterface.class) {
					Object expressionData = transport.getData();
					FilterItemInterface item = testNode.getFilterItem();
					if (item instanceof DefaultFilterItem) {
						DefaultFilterItem defaultFilterItem = (DefaultFilterItem) item;
						defaultFilterItem.setItem(expressionData);
						defaultFilterItem.setItemLabel(expressionData.toString());
						newItem = item;
					} 
				} else if (transport.getFormattedValue() != null && transport.getData() instanceof StringExpression) {
					
					StringExpression exp = (StringExpression)transport.getData();
					String expText;
					try {
						expText = exp.getText();
					} catch (MetadataException e) {
						expText = null;
					}
					
					// Blank or unreadable expression text leaves the filter item unchanged and
					// returns null.
					if( expText != null && expText.trim().length() > 0) {
						FilterItemInterface oldItem = testNode.getFilterItem();
						// An equal expression keeps the existing item, so the node is not replaced
						// and null is not returned.
						if (oldItem != null
								&& _isEquivalentExpression(transport.getData(),
										oldItem.getItem())) {	
							newItem = oldItem;
						} else {
							newItem = ((BaseFilterObjectFactory) _filterObjectFactory)
								.createFilterItemFromNative(data, null);
	
							if (testNode instanceof DefaultFilterLogicTestNode) {
								((DefaultFilterLogicTestNode) testNode).setFilterItem(newItem);
							}
						}
					}
				}
			}
		}

		return newItem;
	}

	/**
	 * This method returns true if the given expressions are of the same
	 * instance or if the equals method of one supports the method on the other.
	 * 
	 * @param one
	 *            the object to test equals on.
	 * @param two
	 *            the object to be tested.
	 * @return true if the expressions are equal, otherwise false.
	 */
	private boolean _isEquivalentExpression(Object one, Object two) {
		return (one == null) ? (two == null) : one.equals(two);
	}

	/**
	 * This method sets the UI editor for filter qualifiers.
	 */
	public void setFilterQualifierEditor(
			QualifiersEditorInterface filterQualifierEditor) {
		_filterQualifierEditor = filterQualifierEditor;
	}

	/**
	 * Resets the model by clearing its internal values of all the filter items.
	 */
	public void clear() {
		clear(false);
	}

	/**
	 * Resets the model by clearing its internal values of all the filter items.
	 * 
	 * @param commit
	 *            the boolean value indicating whether the filter is to be a
	 *            commit or an internal reset.
	 */
	public void clear(boolean commit) {
		if (_logicTree != null) {
			// This clears only the tree and the cursor. The label, description, and prompt map
			// stay as they are.
			_logicTree.clear();
		}

		setSelectionCursor(-1);
	}

	/**
	 * This method determines if the incoming object represents an edited
	 * expression in the filter values or not.
	 * 
	 * @param value
	 *            the filter value that can be a FilterValueInterface value or
	 *            native object data type
	 * @return a boolean value indicating whether the data is valid(true) or not
	 *         (false).
	 */
	public boolean isEditedExpressionValue(Object value) {
		if (value == null) {
			return false;
		}

		Object o = null;
		if (value instanceof FilterValueInterface) {
			Object data = ((FilterValueInterface) value).getData();
			if (data == null) {
				return false;
			}
			o = data;
		} else {
			o = value;
		}

		boolean isEdited = false;

		if (o instanceof ResourceAwareStringExpression) {
			isEdited = true;
		}

		return isEdited;
	}

	/**
	 * This method determines if the incoming object represents a user created
	 * value for the filter expression value or not. If the FilterValueInterface
	 * reflects an expression or is a date then this method would return true.
	 * 
	 * @param value
	 *            the value to test.
	 * @return true if the expression is edited or if the value represents data
	 *         that can be user modeled (such as dates) otherwise false.
	 * 
	 */
	public boolean isUserCreatedValue(Object value) {

		if (value != null) {
			if (value instanceof FilterValueInterface) {
				Object filterValueData = ((FilterValueInterface) value)
						.getData();
				if (filterValueData instanceof StringExpression) {
					return true;
				} else if (filterValueData instanceof AbstractTimeValueExpression) {
					AbstractTimeValueExpression timeVal = (AbstractTimeValueExpression) filterValueData;
					// A time value with no explicit number is treated as user-modelled.
					Double valueAsNumber = timeVal.getExplicitDoubleValue();
					if (valueAsNumber == null) {
						return true;
					}
				} else if (((FilterValueInterface) value).getUnformattedValue() instanceof RelativeTimeFilterData) {
					return true;
				}
			} else if (value instanceof Date
					|| value instanceof RelativeTimeFilterData) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method takes the supplied filter data and determines if it is a
	 * quoted value or not. This is only necessary if the definition dictates
	 * that the filter value necessitates that the data should be quoted and the
	 * underlying data is a character.
	 * 
	 * @param value
	 *            the value to be tested.
	 * @return the boolean value reflecting the quotable nature of the value.
	 */
	public boolean isQuotedValue(Object value) {
		if (value != null && value instanceof FilterValueInterface) {
			// Only values whose data type is 3 and whose data is a constant count as quoted.
			if (((FilterValueInterface) value).getDataType() == 3L) {

				value = ((FilterValueInterface) value).getData();
				if (value instanceof ConstantExpression) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This method takes the supplied filter data and determines if it is a
	 * prompt value or not.
	 * 
	 * @param value
	 *            the value to be tested.
	 * @return the boolean value reflecting the prompted nature of the value.
	 */
	public boolean isPromptedValue(Object value) {

		if (value != null) {
			if (value instanceof FilterValueInterface) {
				value = ((FilterValueInterface) value).getData();
			}

			// A ConstantExpression may hold a prompt name as its value;
			// resolve it to the matching prompt.

			if (value instanceof ConstantExpression) {
				String potentialName = ((ConstantExpression) value).getValue();
				value = getPromptedValueByName(potentialName);
				if (value != null) {
					value = ((FilterValueInterface) value).getData();
				}
			}

			if (value instanceof Prompt) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method takes the supplied filter data and determines if it is a
	 * prompt range value or not.
	 * 
	 * @param value
	 *            the value to be tested.
	 * @return the boolean value reflecting the propmted range nature of the
	 *         value.
	 */
	public boolean isPromptedRangeValue(Object value) {
		if (value != null) {
			if (value instanceof FilterValueInterface) {
				value = ((FilterValueInterface) value).getData();
			}

			// A ConstantExpression may hold a prompt name as its value;
			// resolve it to the matching prompt.

			if (value instanceof ConstantExpression) {
				String potentialName = ((ConstantExpression) value).getValue();
				value = getPromptedValueByName(potentialName);
				if (value != null) {
					value = ((FilterValueInterface) value).getData();
				}
			}

			if (value instanceof Prompt) {
				PromptDefinitionInterface definition = ((Prompt) value)
						.getPromptDefinition();

				// The definition's runtime class is checked, so a null definition throws here.
				if (BaseDefinitionRangeInterface.class.isAssignableFrom(definition.getClass())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns a map of prompt values that can be applied to a test node.
	 * 
	 * @return the map of prompt values held by this model adapter.
	 */
	public Map getPromptValueMap() {
		if (_promptMap == null) {
			refreshPromptValueMap();
		}
		return _promptMap;
	}

	/**
	 * This method can be used to load the list to include the latest set of
	 * prompts.
	 */
	protected void refreshPromptValueMap() {
		// The map is filled only with labels not yet present. Entries are never removed, so
		// deleted prompts stay until the map is replaced.
		if (_promptMap == null) {
			_promptMap = new HashMap();
		}

		// Compile a list of all the data selectors defined in the Information
		// Map
		if (_businessModel != null) {
			List prompts = _businessModel.getObjects(
					3,
					Prompt.class);

			if (prompts != null) {
				Iterator i = prompts.iterator();

				while (i.hasNext()) {
					Prompt prompt = (Prompt) i.next();

					// Skip the reserved system identity prompt.
					if (IQUeryUtil.isSystemIdentityPrompt(prompt)) {
						continue;
					}

					// Keys always carry a leading ampersand, so lookups with or without it match.
					// For example, "Region" is stored as "&Region".
					String key = prompt.getLabel();
					// Prompt labels are assumed to be non-null here.
					if (!key.startsWith("&")) {
						key = "&" + key;
					}

					if (_promptMap.get(key) == null) {
						_promptMap
								.put(key, ((BaseFilterObjectFactory) _filterObjectFactory)
										.createFilterValueFromNative(prompt));
					}
				}
			}
		}
	}

	/**
	 * This method indicates if the selection property type Selectable definition 
	 * allows multiple values to be selected for a given prompt.
	 * 
	 * @param prompt the prompt to be tested
	 * @return true if the prompt allows multiple selected values, false otherwise.
	 */
	public static boolean isPromptMultipleSelection(Prompt prompt) {
		boolean isMultiValuedPrompt = false;
		
		if( prompt != null ) {
			PromptDefinitionInterface promptDefinition = prompt
					.getPromptDefinition();
			// This definition name is always treated as multi-valued, whatever its selection
			// settings.
			if( promptDefinition != null && "SAS.IdentityGroups".equals( promptDefinition.getPromptName() ) ) {
				/**
				 * If prompts definition is based on SAS.IdentityGroups, then the prompt 
				 * problably allows for multiple items to be selected. Thus, the prompt
				 * must be treated as one that supports multiple selected values.
				 */
				isMultiValuedPrompt = true;
			} else if (promptDefinition instanceof SelectableDefinitionInterface) {
				SelectableDefinitionInterface sdi = (SelectableDefinitionInterface) promptDefinition;
				// The prompt counts as multi-valued when its selection type is not SELECTION_SINGLE,
				// or its maximum value count is above 1 or negative. For example, a maximum of 1
				// with SELECTION_SINGLE is single-valued.
				if ((sdi.getSelectionType() != SelectableDefinitionInterface.SELECTION_SINGLE)
						|| (sdi.getMaximumValueCount() > 1)
						|| (sdi.getMaximumValueCount() < 0) ) {
					// If selection type is other than single, or maximum value is greater 
					// than one, or prompt defined with an unlimited number
					// of values (represented by maximumValueCount < 0) - then the 
					// prompt definition must be treated as one that supports multiple
					// selected values.
					isMultiValuedPrompt = true;
				}
			}
		}
		
		return isMultiValuedPrompt;
	}
	
	/**
	 * Returns a list of prompt values that can be applied to a test node.
	 * 
	 * @return the list of prompt values held by this model adapter.
	 */
	public List getPromptValueList(Object item) {

		ArrayList promptList = new ArrayList();

		if (_businessModel != null) {
			List prompts = _businessModel.getObjects(
					3,
					Prompt.class);

			if (prompts != null) {
				FilterLogicTestNodeInterface testNode = (item instanceof FilterLogicTestNodeInterface) ? (FilterLogicTestNodeInterface) item
						: null;

				Iterator i = prompts.iterator();

				while (i.hasNext()) {
					Prompt prompt = (Prompt) i.next();

					// Skip the reserved system identity prompt.
					if (IQUeryUtil.isSystemIdentityPrompt(prompt)) {
						continue;
					}
					
					PromptDefinitionInterface promptDefinition = prompt
							.getPromptDefinition();

					// Shared prompts whose definition cannot be loaded
					// from their folder are left out.
					if (promptDefinition instanceof SharedPromptDefinition
							&& _businessModel instanceof InformationMap) {
						// Loading the definition here only tests that it can be read. Any failure
						// drops the prompt from the list.
						try {
							InformationMap map = (InformationMap) _businessModel;
							SessionContextInterface sessionContext = map
									.getSession();
							UserContextInterface userContext = sessionContext
									.getUserContext();
							String location = ((SharedPromptDefinition) promptDefinition)
									.getSharedPromptLocation();
							PathUrl path = PersistenceFactoryWithServices
									.newPathUrlFromString(userContext, location);
							PromptsPersistUtil
									.getDefinitionFromFolder(path, userContext);
						} catch (Exception e) {
							// cannot connect to repository, don't add this
							// prompt to prompt list;
							continue;
						}
					}

					// Without a test node, every prompt that passes the identity and shared checks
					// is listed.
					if (testNode != null) {
						if (isOLAP()) {
							if (!(promptDefinition instanceof OLAPMemberNameDefinitionInterface)) {
								continue;
							}
						} else {
							boolean isMultiValuedPrompt = isPromptMultipleSelection(prompt);
							
							DataTypeInterface promptDataType = promptDefinition
									.getPromptDataType();

							boolean isValidPrompt = true;
							if (!isValidPromptType(testNode.getFilterItem(),
									promptDataType)) {

								// Prompts must match the data type.
								// See isValidPromptType
								isValidPrompt = false;
							}

							if (isValidPrompt
									&& promptDefinition.isDefaultValueSet()) {

								// A prompt with a default value must pass
								// the validation of its definition.

								Collection c = promptDefinition
										.validateDefinition(getLocale());
								isValidPrompt = c.isEmpty();
							}

							// Multi-valued prompts only fit conditions with a
							// variable argument count; range prompts are
							// left out.
							
							if ((isMultiValuedPrompt && testNode.getCondition().getConditionArgumentCount() != -1)
									|| !isValidPrompt
									|| (BaseRangeDataType.class).isAssignableFrom(promptDataType
											.getClass())) {
								continue;
							}
						}
					}

					promptList.add(((BaseFilterObjectFactory) _filterObjectFactory)
							.createFilterValueFromNative(prompt));
				}
			}
		}

		return promptList;
	}

	/**
	 * Returns a list of prompt range values that can be applied to a test node.
	 * 
	 * @param item
	 *            to get the list of prompts for its filter item.
	 * @return the list of prompt values held by this model adapter.
	 */
	public List getPromptRangeValueList(Object item) {

		ArrayList promptList = new ArrayList();

		FilterLogicTestNodeInterface testNode = (item instanceof FilterLogicTestNodeInterface) ? (FilterLogicTestNodeInterface) item
				: null;

		if (_businessModel != null) {
			List prompts = _businessModel.getObjects(
					3, Prompt.class);

			if (prompts != null) {
				Iterator i = prompts.iterator();

				while (i.hasNext()) {
					Prompt prompt = (Prompt) i.next();

					// Skip the reserved system identity prompt.
					if (IQUeryUtil.isSystemIdentityPrompt(prompt)) {
						continue;
					}
					
					if (testNode != null) {
						PromptDefinitionInterface promptDefinition = prompt
								.getPromptDefinition();
						DataTypeInterface promptDataType = promptDefinition
								.getPromptDataType();

						boolean isValidPrompt = true;
						if (!isValidPromptType(testNode.getFilterItem(),
								promptDataType)) {
							// Prompt must be a same data type
							isValidPrompt = false;
						}

						if (isValidPrompt
								&& !(BaseRangeDataType.class).isAssignableFrom(promptDataType
										.getClass())) {
							// Prompt must be a range prompt
							isValidPrompt = false;
						}

						if (isValidPrompt
								&& promptDefinition.isDefaultValueSet()) {

							// A prompt with a default value must pass the
							// validation of its definition.

							Collection c = promptDefinition
									.validateDefinition(getLocale());
							isValidPrompt = c.isEmpty();
						}

						if (isValidPrompt) {
							promptList
									.add(((BaseFilterObjectFactory) _filterObjectFactory)
											.createFilterValueFromNative(prompt));
						}
					} else {
						// Without a test node every prompt is listed.
						promptList
								.add(((BaseFilterObjectFactory) _filterObjectFactory)
										.createFilterValueFromNative(prompt));
					}
				}
			}
		}

		return promptList;
	}

	/**
	 * This method is designed to determine if the prompt type can be matched to
	 * that of its associated filter item.
	 * 
	 * @param filterItem
	 *            the filter item to be used in the test.
	 * @param promptDataType
	 *            the prompt data type to be tested.
	 * @return the logical value indicating whether the prompt has passed the
	 *         test.
	 */
	protected boolean isValidPromptType(
			FilterItemInterface filterItem,
			DataTypeInterface promptDataType) {
		boolean isValidPrompt = true;

		// Simple tests at this time

		if (filterItem == null || promptDataType == null) {
			isValidPrompt = false;
		}

		int filterItemSQLType = getFilterItemSQLType(filterItem); // Use
																	// constants
																	// from
																	// java.sql.Types
		if (isValidPrompt && promptDataType.getSQLType() != filterItemSQLType) {

			// An integer prompt is accepted for a double filter item.
			if (!(promptDataType.getSQLType() == java.sql.Types.INTEGER && java.sql.Types.DOUBLE == filterItemSQLType)) {
				isValidPrompt = false;
			}
		}

		return isValidPrompt;
	}

	/**
	 * Returns the SQL type used by the given item type value.
	 * 
	 * @param item
	 *            the item type value
	 * @return the SQL type.
	 */
	protected int getFilterItemSQLType(FilterItemInterface item) {

		int sqlType = java.sql.Types.JAVA_OBJECT;

		if (item != null) {
			long type = item.getItemType();
			// Item types 3 and 1 both map to VARCHAR, and unknown types map to JAVA_OBJECT, which
			// no prompt type equals.
			if (type == 3L || type == 1L) {
				sqlType = java.sql.Types.VARCHAR;
			} else if (type == 2L) {
				sqlType = java.sql.Types.DOUBLE;
			} else if (type == 4L) {
				sqlType = java.sql.Types.DATE;
			} else if (type == 5L) {
				sqlType = java.sql.Types.TIME;
			} else if (type == 6L) {
				sqlType = java.sql.Types.TIMESTAMP;
			} else if (type == 9L) {
				sqlType = java.sql.Types.BOOLEAN;
			}
			// Any other item type keeps JAVA_OBJECT.
		}

		return sqlType;
	}

	/**
	 * Returns the AttributeTypeInterface class to use when defining new OLAP
	 * attributes.
	 * 
	 * @param item
	 *            the item type value
	 * @return the AttributeTypeInterface constant.
	 */
	protected AttributeTypeInterface getFilterItemAttributeType(
			FilterItemInterface item) {

		AttributeTypeInterface at = null;

		// A null item returns null rather than the object type.
		if (item != null) {
			long type = item.getItemType();
			if (type == 3L || type == 1L) {
				at = AttributeTypeFactory.STRING_ATTRIBUTE_TYPE;
			} else if (type == 2L) {
				at = AttributeTypeFactory.DOUBLE_ATTRIBUTE_TYPE;
			} else if (type == 4L) {
				at = AttributeTypeFactory.DATE_ATTRIBUTE_TYPE;
			} else if (type == 5L) {
				at = AttributeTypeFactory.TIME_ATTRIBUTE_TYPE;
			} else if (type == 6L) {
				at = AttributeTypeFactory.TIMESTAMP_ATTRIBUTE_TYPE;
			} else if (type == 9L) {
				at = AttributeTypeFactory.BOOLEAN_ATTRIBUTE_TYPE;
			}
			// Any other item type is treated as an object.
			else {
				at = AttributeTypeFactory.OBJECT_ATTRIBUTE_TYPE;
			}
		}

		return at;
	}

	/**
	 * This method can be used to retrieve the prompt value by its aliased name.
	 * 
	 * @param name
	 *            the filter value name of the prompted value.
	 * @return the value to apply to the test node (may or may not be the same
	 *         type of object as the list returned by getPromptList).
	 */
	public FilterValueInterface getPromptedValueByName(String name) {
		FilterValueInterface promptedValue = null;
		if (name != null) {
			Map pMap = getPromptValueMap();

			if (!name.startsWith("&")) {
				name = "&" + name;
			}

			Object o = pMap.get(name);
			// A miss triggers one refresh and one retry. pMap is the same map object that the
			// refresh fills.
			if (o == null) {
				// Repopulate the map and try again
				refreshPromptValueMap();
				o = pMap.get(name);
				if (o == null) {
					// No prompt with this name was found
					return null;
				}

			}
			if (o instanceof FilterValueInterface) {
				promptedValue = (FilterValueInterface) o;
			} else if (o instanceof Prompt) {
				// Raw prompts found in the map are wrapped and stored back under their own label,
				// so the next lookup returns the wrapper.
				promptedValue = ((BaseFilterObjectFactory) _filterObjectFactory)
						.createFilterValueFromNative((Prompt) o);
				if (promptedValue != null
						&& promptedValue.getData() instanceof Prompt) {
					Prompt prompt = (Prompt) promptedValue.getData();

					String key = prompt.getLabel();
					if (!key.startsWith("&")) {
						key = "&" + key;
					}
					pMap.put(key, promptedValue);
				}
			}
		}
		return promptedValue;
	}

	/**
	 * This method is used to return the FilterObjectFactory that is being used
	 * by this adapter.
	 * 
	 * @return the factory to generate the IQ filter object model.
	 */
	public FilterObjectFactoryInterface getFilterObjectFactory() {
		return _filterObjectFactory;
	}

	/**
	 * This method is used by the UI to set the FilterObjectFactory.
	 * 
	 * @param factory
	 *            the factory to generate the IQ filter object model.
	 */
	public void setFilterObjectFactory(FilterObjectFactoryInterface factory) {

		_filterObjectFactory = factory;
	}

	/**
	 * Gets the maximum number of observations allowed to be qualified.
	 * 
	 * @return an integer enforcing the maximum limit allowed, or 10000 if no
	 *         filter object factory is set
	 */
	public int getMaxOutputObservations() {
		// 10000 is used only when no factory is set.
		int max = 10000;

		if (_filterObjectFactory != null) {
			max = _filterObjectFactory.getMaxOutputObservations();
		}
		return max;
	}

	/**
	 * Sets the maximum number of observations allowed to be qualified.
	 * 
	 * @param max -
	 *            an integer value resetting the maximum limit used to enforce
	 *            maximum limits
	 */
	public void setMaxOutputObservations(int max) {
		if (_filterObjectFactory != null) {
			_filterObjectFactory.setMaxOutputObservations(max);
		}
	}

	/**
	 * Gets the locale for display formats.
	 * 
	 * @return a Locale value for display formats.
	 */
	public Locale getLocale() {
		return _locale;
	}

	/**
	 * Sets the locale for display formats that can be used for formatting
	 * numbers/dates and times.
	 * 
	 * @param locale -
	 *            a valid Locale passed via the API.
	 */
	public void setLocale(Locale locale) {
		// Only a change of reference is forwarded to the factory. An equal but distinct Locale
		// object is still forwarded.
		if (locale != _locale) {
			_locale = locale;
			if (_filterObjectFactory != null) {
				_filterObjectFactory.setLocale(locale);
			}
		}
	}

	/**
	 * This method is designed to test a simple filter to determine whether the
	 * filter is valid for this data selector.
	 * @param testNode
	 *            to be saved.
	 * @return The boolean value representing whether the filer is valid.
	 * @throws FilterException
	 */
	public boolean isValidFilter(FilterLogicTestNodeInterface testNode)
			throws FilterException {

		boolean isValid = false;

		if (testNode != null) {

			// The factory must be a BaseAdvancedFilterObjectFactory, or this cast throws.
			ExpressionInterface newExpression = ((BaseAdvancedFilterObjectFactory) _filterObjectFactory)
					.newFilterExpression(testNode);

			if (newExpression != null) {

				IQDataServices dataService;
				try {

					dataService = IQDataServicesFactory.newService();

					FilterItem filterItem = _businessModel.newFilterItem();

					filterItem.setExpression(newExpression);

					// Any verification failure surfaces as a FilterException. A null expression
					// returns false without verifying.
					dataService.verify(filterItem);

					isValid = true;

				} catch (DataServicesException dse) {
					throw new FilterException(dse);
				} catch (MetadataException me) {
					throw new FilterException(me);
				}
			}
		}
		return isValid;
	}

	/**
	 * Returns a List of PersistentFilters that are available to this data
	 * selector.
	 * 
	 * @return a List of valid filters provided by this adapter (can be null).
	 */
	public java.util.List getPersistentFilterList() {
		java.util.List filters = null;

		if (_businessModel != null) {
			filters = new java.util.ArrayList();

			int flags = 0;

			// With a query present, flag 1 is added to the object lookup.
			if (_businessQuery != null) {
				flags |= 1;
			}

			List sourceList = _businessModel.getObjects(flags, FilterItem.class);

			FilterItem item;
			Iterator i = sourceList.iterator();

			while (i.hasNext()) {
				item = (FilterItem) i.next();

				if (isFilterImportable(item)) {

					if (item.isHidden() == false) {
						if (item.isUsableInQuery() == true) {
							String label = item.getLabel();
							String desc = item.getDescription();

							filters.add(new DefaultPersistentFilter(item, label,
									desc));
						}
					}
				}
			}
		}
		return filters;
	}

	/**
	 * This method is designed to test if a filter is importable that is, is
	 * compatible with the model.
	 * 
	 * @param item
	 *            to be tested before loading.
	 * @return The boolean value representing whether the filter is importable.
	 */
	protected boolean isFilterImportable(FilterItem item) {

		boolean importable = true;

		if (_businessQuery != null) {

			// The query-based check runs only for relational models. OLAP filters skip it and go
			// straight to the prompt check.
			if (_businessQuery.getBusinessModel().getStructure().isRelational()) {

				BusinessQueryToFilterItemListAdapter list = new BusinessQueryToFilterItemListAdapter(
						_filterObjectFactory, _businessQuery);

				FilterItemRootToAdvancedList filterItemList = new FilterItemRootToAdvancedList(
						list, item, true, _filterObjectFactory, false);

				List testNodeList = filterItemList.getFilterLogicTree()
						.getUnderstoodTestNodeList();

				importable = isFilterImportable(testNodeList);
			}
		}

		if (importable == true) {

			// determine if the prompt has a default value...
			List prompts = item
					.getPrompts(65535);
			Iterator j = prompts.iterator();

			while (j.hasNext()) {
				Prompt prompt = (Prompt) j.next();

				if (prompt.getPromptDefinition().isDefaultValueSet() == false) {
					importable = false;
					break;
				} else {
					// Checking stops at the reserved system identity prompt.
					if (IQUeryUtil.isSystemIdentityPrompt(prompt)) {
						break;
					}
				}
			}
		}

		return importable;

	}

	/**
	 * This method is designed to test if a filter is importable: date, time
	 * and datetime test nodes with a variable argument count need exactly one
	 * value.
	 * 
	 * @param testNodeList
	 *            to be tested before loading.
	 * @return The boolean value representing whether the filter is importable.
	 */
	protected boolean isFilterImportable(List testNodeList) {

		boolean importable = true;

		Iterator iter = testNodeList.iterator();

		while (iter.hasNext()) {

			FilterLogicTestNodeInterface element = (FilterLogicTestNodeInterface) iter
					.next();

			long type = element.getFilterItem().getItemType();

			// Only date, datetime, and time items (types 4, 6, 5) are checked. A null condition
			// rejects the filter, and only conditions with a variable argument count need exactly
			// one value.
			if (type == 4L
					|| type == 6L
					|| type == 5L) {

				FilterConditionInterface condition = element.getCondition();

				if (condition == null) {
					importable = false;
					break;
				} else if (element.getCondition()
						.getConditionArgumentCount() != -1) {
					continue;
				}

				List values = element.getTestValuesList();

				if (values == null || values.size() != 1) {
					importable = false;
					break;
				}
			}
		}

		return importable;
	}

	/**
	 * This method determines if the incoming object represents a system variable
	 * value for the filter expression value or not. If the FilterValueInterface
	 * reflects a property expression type then this method would return true.
	 * 
	 * @return false if the data doesn't contain system variables (properties)
	 *         otherwise true is returned.
	 */
	public boolean isSystemVariableValue(Object value) {
		if (value != null) {
			if (value instanceof FilterValueInterface) {
				value = ((FilterValueInterface) value).getData();
			}
			if (value instanceof SystemVariableInterface) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method is designed to return a list of system variables. A system
	 * variable typically represents a property value of the user or an
	 * associated resource. This method would only be applicable if the
	 * underlying information map is defined as a type "InformartionMap".
	 * 
	 * The signature currently returns as a list containing filter values that
	 * can be accepted by a UI layer.
	 * 
	 * @param item
	 *            to get the list of system variables for its filter item
	 * @return the non null list of system variables.
	 * @throws FilterException
	 *             if the identity driven property prompts cannot be read
	 */
	public java.util.List getSystemVariableValueList(Object item)
			throws FilterException {

		ArrayList svList = new ArrayList();

		// Identity-driven properties exist only on information maps. Other models return an empty
		// list.
		if (_businessModel != null && _businessModel instanceof InformationMap) {
			// In the informaton map, the identity driven properties are
			// treated as prompts. Each one is tested against the given
			// item before it is listed.

			InformationMap map = (InformationMap) _businessModel;
			List prompts = null;
			try {
				prompts = map.getIdentityDrivenPropertyPrompts();
			} catch (MetadataException ex) {
				throw new FilterException(ex);
			}
			if (prompts != null) {
				FilterLogicTestNodeInterface testNode = (item instanceof FilterLogicTestNodeInterface) ? (FilterLogicTestNodeInterface) item
						: null;
				Iterator i = prompts.iterator();

				while (i.hasNext()) {
					Prompt prompt = (Prompt) i.next();
					if (testNode != null
							&& prompt.getPromptDefinition() != null) {
						PromptDefinitionInterface promptDefinition = prompt
								.getPromptDefinition();

						boolean isMultiValuedPrompt = isPromptMultipleSelection(prompt);
						
						// A null condition does not exclude multi-valued prompts here, unlike
						// getPromptValueList.
						if ((isMultiValuedPrompt
								&& testNode.getCondition() != null
								&& testNode.getCondition().getConditionArgumentCount() != -1)
								|| isValidPromptType(testNode.getFilterItem(),
										promptDefinition.getPromptDataType()) == false) {
							continue;
						}
					}

					svList.add(((BaseFilterObjectFactory) _filterObjectFactory)
							.createFilterValueFromNative(prompt));
				}
			}
		}
		return svList;
	}

	/**
	 * Sets the environment that determines the behavior of this
	 * model.
	 * 
	 * @param environment
	 *            the behavior of this model (user by the supporting
	 *             filter factory implementation).
	 */
	public void setEnvironment(int environment) {
		this.environment = environment;
		if (_filterObjectFactory != null
				&& (_filterObjectFactory instanceof BaseFilterObjectFactory)) {
			((BaseFilterObjectFactory) _filterObjectFactory)
					.setEnvironment(environment);
		}
	}

	/**
	 * Returns the environment for this model's behavior.
	 * 
	 * @return the behavior of this model (user by the supporting
	 *             filter factory implementation).
	 */
	public int getEnvironment() {
		// An explicit non-zero environment wins. Otherwise the value is derived from the
		// application data.
		if (environment != 0) {
			return environment;
		} else {
			Object appData = getApplicationData();
			// Without an explicit environment, a test node map as
			// application data selects environment 2, anything else 1.
			if (appData instanceof FilterLogicTestNodeObjectMap) {
				return 2;
			} else {
				return 1;
			}
		}
	}

	//---------- Value Provider / Selection ---------
	private synchronized Map getValueProviderMap() {
		if (valueProviderMap == null) {
			valueProviderMap = new java.util.HashMap(4);
		}
		return valueProviderMap;
	}

	/**
	 * Gets the value provider for the given logical test node. The model
	 * resources determine the appropriate value provider (if anything).
	 * 
	 * @param testNode
	 *            the filter logic test node to use during evaluation.
	 * @param valueIndex
	 *            the index into the values list for the IFVI object.
	 * @return the value provider to use for selection.
	 */
	public com.ralnoro.storage.valueprovider.ValueProviderInterface getValueProvider(
			FilterLogicTestNodeInterface testNode, int valueIndex) {

		ValueProviderInterface provider = null;
		if (testNode != null) {

			Object item;

			if (testNode.getFilterItem() != null) {
				item = testNode.getFilterItem().getItem();
			} else {
				item = null;
			}

			DataItem dataItem = null;

			// Formatting expressions and references resolve to their data item. Resource-aware
			// expressions get an expression provider, which a data item lookup can then override.
			if (item instanceof DataItemFormattingExpression) {
				dataItem = ((DataItemFormattingExpression) item).getDataItem();
			} else if (item instanceof DataItemReference) {
				dataItem = ((DataItemReference) item)
						.getBaseDataItem();
			} else if (item instanceof DataItem) {
				dataItem = (DataItem) item;
			} else if (item instanceof ResourceAwareStringExpression) {
				provider = getValueProvider((ResourceAwareStringExpression) item);
			}

			// Allow lookups ...
			if (dataItem != null) {
				// The lookup type picks the provider: none, a dynamic provider, or a custom list.
				Lookup lookup = dataItem.getLookupType();
				if (lookup instanceof LookupNotAllowed) {
					// no lookup
				} else if (lookup instanceof LookupByDataItem) {
					provider = getDynamicValueProvider(dataItem);
				} else if (lookup instanceof LookupList) {
					provider = getCustomValueProvider(dataItem);
				}

			}
		}
		return provider;
	}

	/**
	 * Gets the dynamic value provider.
	 * 
	 * @param dataItem
	 *            the data item to use as the lookup context.
	 * @return the dynamic lookup.
	 */
	private com.ralnoro.storage.valueprovider.ValueProviderInterface getDynamicValueProvider(
			DataItem dataItem) {
		ValueProviderInterface provider = (ValueProviderInterface) getValueProviderMap()
				.get(dataItem);
		// A cached provider is reused only if it is a DataItemValueProvider. Otherwise a new one
		// is built and replaces the cache entry.
		if (!(provider instanceof DataItemValueProvider)) {

			if (isOLAP()) {
				provider = new OLAPDataItemValueProvider(dataItem);

				try {
					FilterBaseModelData bmData = getBaseModel();
					MetadataInterface metadata = bmData.createMetadata();
					((OLAPDataItemValueProvider) provider)
							.setUserMetadata(metadata);
				} catch (FilterException e) {
					LoggerRepository.getLogger(getClass().getName(), null)
							.error(e.getMessage(), e);
				}
				((OLAPDataItemValueProvider) provider).setThreshold(-1);
			} else {
				provider = new IQRelationalDataItemValueProvider(dataItem);

				((IQRelationalDataItemValueProvider) provider)
						.setValueDisplayed(true);
				((IQRelationalDataItemValueProvider) provider)
						.setTrimLabels(true);
				((IQRelationalDataItemValueProvider) provider)
						.setHonorFilters(true); // true ensures that all the
												// stuff keeps in sync

				((IQRelationalDataItemValueProvider) provider)
						.setThreshold(-1);
			}
			getValueProviderMap().put(dataItem, provider);
		}
		return provider;
	}

	/**
	 * Gets the custom value provider for the item's lookup list.
	 * 
	 * @param dataItem
	 *            the data item to use as the lookup context.
	 * @return null or a valid value provider.
	 */
	private com.ralnoro.storage.valueprovider.ValueProviderInterface getCustomValueProvider(
			DataItem dataItem) {
		ValueProviderInterface provider = (ValueProviderInterface) getValueProviderMap()
				.get(dataItem);

		// Custom lists are built only for relational models. On OLAP, the cached entry, possibly
		// null, is returned.
		if (!isOLAP()
				&& !(provider instanceof IQRelationalDataItemValueProvider)) {
			provider = new IQRelationalDataItemValueProvider(dataItem);
			((IQRelationalDataItemValueProvider) provider)
					.setValueDisplayed(true);
			((IQRelationalDataItemValueProvider) provider).setTrimLabels(true);
			((IQRelationalDataItemValueProvider) provider)
					.setHonorFilters(true); // true ensures that all the stuff
											// keeps in sync

			((IQRelationalDataItemValueProvider) provider).setThreshold(-1);
			getValueProviderMap().put(dataItem, provider);
		}

		return provider;
	}

	/**
	 * Gets the value provider for the incoming boolean expression. Values are
	 * distinct values from the underlying tables (assuming a relational model
	 * is associated with this model adapter).
	 * 
	 * @return the value provider object.
	 */
	private com.ralnoro.storage.valueprovider.ValueProviderInterface getValueProvider(
			ResourceAwareStringExpression rase) {
		ValueProviderInterface provider = null;

		if (rase != null) {
			provider = (ValueProviderInterface) getValueProviderMap().get(rase);
			// Only relational models get a provider. A parse failure returns null and caches
			// nothing, so the next call tries again.
			if (provider == null && isOLAP() == false) {
				try {
					ExpressionInterface exp = _stringExpressionUtil
							.newExpression(_businessModel, rase.getText(), rase
									.getExpressionType(),
									ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
					provider = new RelationalDataItemValueProvider();
					((RelationalDataItemValueProvider) provider)
							.setDataItemExpression(_businessModel, exp);
					((RelationalDataItemValueProvider) provider)
							.setValueDisplayed(true);
					getValueProviderMap().put(rase, provider);

				} catch (MetadataException e) {
					// no value provider for this expression
				}
			}
		}
		return provider;
	}
}
