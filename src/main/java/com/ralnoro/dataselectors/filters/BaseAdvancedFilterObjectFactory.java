package com.ralnoro.dataselectors.filters;

import com.ralnoro.dataselectors.calculateditems.BaseCalculatedItemAdapter;
import com.ralnoro.dataselectors.filters.timebased.IQRelativeTimeFilterUtil;
import com.ralnoro.dataselectors.filters.timebased.TimeCondition;
import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeBasedFilterAdapter;
import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeBasedFilterAdapterDataSource;
import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeBasedFilterAdapterInterface;
import com.ralnoro.entities.AttributeType;
import com.ralnoro.entities.AttributeTypeFactory;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.log.fs.ServicesLogFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A set of common/shared methods used to support Advanced Filters. DefaultFilterObjectFactory supports the base
 * Advanced Filter definitions.
 */
public class BaseAdvancedFilterObjectFactory extends BaseFilterObjectFactory {
	protected BusinessQuery _businessQuery = null;
	private CommonLoggerInterface log;

	public BaseAdvancedFilterObjectFactory(FilterBaseModelData baseModel) {
		// For use only in a BusinessModel situation (No query, and no query
		// scope)
		super(baseModel, ResourceScope.BUSINESS_SCOPE);
		ServicesLogFactory f = new ServicesLogFactory(
				_businessModel == null ? null : _businessModel.getSession());
		log = LoggerRepository.getLogger(getClass()
				.getName(), f);
		log.debug("_DEBUG_:BusinessModel only Constructor");
	}

	public BaseAdvancedFilterObjectFactory(FilterBaseModelData baseModel,
			ResourceScope scope) {
		super(baseModel, scope);
		
		ServicesLogFactory f = new ServicesLogFactory(
				_businessModel == null ? null : _businessModel.getSession());
		log = LoggerRepository.getLogger(getClass()
				.getName(), f);
		log.debug("_DEBUG_:BusinessModel and Scope Constructor");
	}

	public BaseAdvancedFilterObjectFactory(BusinessQuery businessQuery,
			FilterBaseModelData baseModel, ResourceScope scope) {
		this(baseModel, scope);
		_businessQuery = businessQuery;
		ServicesLogFactory f = new ServicesLogFactory(
				_businessModel == null ? null : _businessModel.getSession());
		log = LoggerRepository.getLogger(getClass()
				.getName(), f);
		log.debug("_DEBUG_:BusinessQuery and Scope Constructor");
	}

	/**
	 * Gets DataItems in the current BusinessModel that are applicable to
	 * filtering.
	 * 
	 * @return List of DataItem objects.
	 */
	public List getEligibleFilterItems(boolean includeBaseModels) {
		log.debug("_DEBUG_:getEligibleFilterItems: ENTERing method...");
		List items = null;
		if (_businessModel != null) {
			// Passing 1 includes items from base models, 0 restricts to this model; the DataItem
			// class is resolved lazily and cached in a static field.
			items = _businessModel.getObjects(includeBaseModels ? 1 : 0,
					(_dataItemClass == null) ? (_dataItemClass = classForName("com.ralnoro.iquery.metadata.business.DataItem"))
							: _dataItemClass);

			if (items != null) {
				// Iterates backwards so that removing an element does not shift the indices still
				// to be visited.
				for (int i = items.size() - 1; i >= 0; i--) {
					// References are dropped here; findMatchingFilterItem resolves them back to
					// their base item when needed.
					if (items.get(i) instanceof DataItemReference) {
						items.remove(i);
					} else if (!((DataItem) items.get(i)).isUsableInQuery()) {
						items.remove(i);
					} else if (log.isDebugEnabled()) {
						DataItem di = (DataItem) items.get(i);
						DataItemActionType aType = di.getUsage();
						log.debug(new StringBuffer().append(
								"_DEBUG_: DataItem[").append(di.getLabel())
								.append("] usage: ").append(
								aType.getPersistentForm()).toString());
					}
				}
			}
		}
		return items;
	}

	public FilterQualifierListInterface getQualifiers(List itemList) {
		List listOfItems = new ArrayList();
		if (itemList != null) {
			Iterator iter = itemList.iterator();
			while (iter.hasNext()) {
				DataItem dataItem = (DataItem) iter.next();
				if (dataItem != null) {
					StructureOfDataItem structure = dataItem.getStructure();
					// Only OLAP items can act as qualifiers; relational items are skipped.
					if (structure.isOLAP()) {
						String itemName = dataItem.getLabel();
						listOfItems.add(new DefaultFilterQualifier(itemName,
								dataItem));
					}
				}
			}
		}
		// Callers treat null as "no qualifiers"; an empty list would still make getQualifiedItem
		// short-circuit, but null avoids building the wrapper.
		if (listOfItems.size() == 0) {
			return null;
		}
		FilterQualifierListInterface result = new DefaultFilterQualifierList(
				listOfItems);
		return result;
	}

	/**
	 * Gets List of FilterItemInterface objects deemed suitable for use in
	 * designing a filter when creating a DefaultFilterModel.
	 */
	public List getFilterableItems(boolean includeBaseModels, Map filterItemLoookup) {
		List listOfItems = new ArrayList();

		if (_businessModel == null) {
			return listOfItems;
		}

		List items = getEligibleFilterItems(includeBaseModels);

		if (items == null) {
			return listOfItems;
		}

		FilterQualifierListInterface qualifiers = getQualifiers(items);

		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			DataItem dataItem = (DataItem) iter.next();

			if (dataItem != null) {
				FilterItemInterface filterItem = null;
				filterItem = convertToFilterableItem(dataItem, qualifiers);

				if (filterItem != null) {
					listOfItems.add(filterItem);
					if (filterItemLoookup != null) {
						filterItemLoookup.put(dataItem, filterItem);
					}
				} else {
					if (log.isDebugEnabled()) {
						log
								.warn(new StringBuffer()
										.append(
												"_DEBUG_:### Could not convert DataItem to FilterItemInterface (class = ")
										.append(dataItem.getClass().getName())
										.append(" for ").append(
												dataItem.getLabel()).append(
												" [").append(dataItem).append(
												"])").toString());
					}
				}

			}
		}

		return listOfItems;
	}

	/**
	 * Converts a given StringExpression to a filterable item
	 */
	public FilterItemInterface convertToFilterableItem(
			StringExpression stringExpression, String itemName,
			DataItem dataItem, FilterQualifierListInterface qualifiers) {

		if (log.isDebugEnabled()) {
			boolean isOlap = false;
			if (_businessModel != null && _businessModel.getStructure() != null) {
				isOlap = _businessModel.getStructure().isOLAP();
			}
			String msg = isOlap ? "<OLAP - StringExpression>"
					: "<Relational - StringExpression>";
			log.debug(new StringBuffer().append("_DEBUG_:   ")
					.append(msg).append(" Name = ").append(
							getExpressionUtilText(stringExpression)).toString());
		}
		DefaultFilterItem filterItem = null;
		FilterConditionListInterface conditions = null;
		// A bare resource-aware expression has no DataItem to ask for its structure, so conditions
		// follow the expression's own type; every other case, including a null DataItem with
		// another expression kind, goes through getConditionList, which returns null for a null
		// item.
		if (dataItem == null
				&& stringExpression instanceof ResourceAwareStringExpression) {
			// Without a DataItem the conditions follow the type of the
			// expression itself
			conditions = getRelationalConditions(stringExpression, false);
		} else {
			conditions = getConditionList(dataItem);
		}
		List possibleValues = null;
		boolean allowUserValues = true;

		List dataValues = getDataServiceValues(dataItem);

		filterItem = new DefaultFilterItem(itemName, conditions,
				allowUserValues, possibleValues, dataValues);

		if (filterItem != null) {
			if (dataItem != null) {
				filterItem.setItem(dataItem);
			} else {
				filterItem.setItem(stringExpression);
			}
			if (qualifiers != null) {
				filterItem.setQualifierList(qualifiers);
				FilterItemInterface qualifiedItem = getQualifiedItem(dataItem,
						filterItem, qualifiers);
				if (qualifiedItem != null) {
					filterItem.setQualifiedItem(qualifiedItem);
				}
			}
		}

		return filterItem;
	}

	/**
	 * Converts the given DataItem into a FilterItemInterface.
	 */
	public FilterItemInterface convertToFilterableItem(DataItem dataItem,
			FilterQualifierListInterface qualifiers) {
		DefaultFilterItem filterItem = null;
		String label = dataItem.getLabel();

		FilterConditionListInterface conditions = getConditionList(dataItem);
		boolean allowUserValues = true;

		// OLAP items get an OLAPFilterItem with character and numeric qualified items attached; a
		// time dimension additionally gets the shared time-based adapter as its single possible
		// value.
		if (dataItem.getStructure().isOLAP()) {
			List possibleValuesList = null;
			if (isTimeDimension(dataItem)) {
				possibleValuesList = new ArrayList();
				possibleValuesList.add(getOLAPTimeBasedFilterAdapter());
			}
			OLAPFilterItem olapFilterItem = new OLAPFilterItem(label,
					conditions, allowUserValues, possibleValuesList,
					(List) null);
			olapFilterItem
					.setCharacterQualifiedItem(getCharacterQualifiedItem());
			olapFilterItem.setNumericQualifiedItem(getNumericQualifiedItem());
			filterItem = olapFilterItem;
		} else {
			filterItem = new DefaultFilterItem(label, conditions,
					allowUserValues, (List) null, (List) null);
		}

		if (filterItem != null) {
			filterItem.setItem(dataItem);
			setFilterItemProperties(filterItem, dataItem);
			if (qualifiers != null) {
				filterItem.setQualifierList(qualifiers);
				FilterItemInterface qualifiedItem = getQualifiedItem(dataItem,
						filterItem, qualifiers);
				if (qualifiedItem != null) {
					filterItem.setQualifiedItem(qualifiedItem);
				}
			}
			DataItemActionType usage = dataItem.getUsage();
			Lookup lookup = dataItem.getLookupType();
			// The lookup type decides where values come from: none allowed means free entry only,
			// by-data-item means values are fetched from data, and a list means values come lazily
			// from the lookup list.
			if (lookup instanceof LookupNotAllowed) {
				filterItem.setUserValueAllowed(true);
			} else if (lookup instanceof LookupByDataItem) {
				FilterValuesInterface actualValues = getActualFilterValues(dataItem);
				if (actualValues != null) {
					filterItem.setActualValues(actualValues);
				}
			} else if (lookup instanceof LookupList) {
				FilterValuesInterface possibleValues = _getPossibleFilterValues(
						(LookupList) lookup, dataItem);
				if (possibleValues != null) {
					filterItem.setPossibleValues(possibleValues);
				}
			}
		}

		return filterItem;
	}

	public FilterItemInterface convertToFilterableItem(Column columnItem,
			String itemName, DataItem dataItem,
			FilterQualifierListInterface qualifiers) {
		DefaultFilterItem filterItem = null;

		List possibleValues = null;
		boolean allowUserValues = true;
		List dataValues = null;

		filterItem = new DefaultFilterItem(itemName,
				getRelationalConditions(columnItem), allowUserValues,
				possibleValues, dataValues);
		if (filterItem != null) {
			filterItem.setItem(dataItem);
			filterItem.setQualifierList(qualifiers);

			Lookup lookup = dataItem.getLookupType();

			if (lookup instanceof LookupNotAllowed) {
				filterItem.setUserValueAllowed(true);
			} else if (lookup instanceof LookupByDataItem) {
				FilterValuesInterface actualValues = getActualFilterValues(dataItem);
				if (actualValues != null) {
					filterItem.setActualValues(actualValues);
				}

			} else if (lookup instanceof LookupList) {
				FilterValuesInterface possibleFilterValues = _getPossibleFilterValues(
						(LookupList) lookup, dataItem);
				if (possibleFilterValues != null) {
					filterItem.setPossibleValues(possibleFilterValues);
				}
			}
		}
		return filterItem;
	}

	private FilterValuesInterface _getPossibleFilterValues(LookupList lookup,
			DataItem dataItem) {

		FilterValuesInterface values = null;
		String listLabel = null;

		// Lookup values are not read here; LookupDeferredRetrievalList defers reading the list
		// until its first retrieve.
		List possibleValues = new LookupDeferredRetrievalList(lookup, dataItem);
		values = new DefaultFilterValueList(possibleValues);
		if (listLabel != null) {
			((DefaultFilterValueList) values).setListLabel(listLabel);
		}

		return values;
	}

	private class LookupDeferredRetrievalList extends
			BaseFilterObjectFactory.DeferredRetrievalList {

		protected LookupList _lookup;

		public LookupDeferredRetrievalList(LookupList lookup, DataItem dataItem) {
			super(null, dataItem);
			_lookup = lookup;
		}

		public void retrieve() throws DataRetrievalError {
			if (isRetrieved()) {
				return;
			}

			// The flag is set before reading, so a failure while converting values is not retried
			// on the next call.
			_isRetrieved = true;
			List lookupValues = _lookup.getValuesList();

			// A lookup without a value list still yields an empty, retrieved list, so later calls
			// do not reach the lookup again.
			if (lookupValues != null) {
				_retrievedValues = new ArrayList(lookupValues.size());
				BaseAdvancedFilterObjectFactory.this.log.debug(new StringBuffer().append(
						"_DEBUG_: Number of actual values for  ").append(
						_dataItem.getLabel()).append(" = ").append(
						lookupValues.size()).toString());

				Iterator it = lookupValues.iterator();
				LookupValue fvalue = null;

				while (it.hasNext()) {
					fvalue = (LookupValue) it.next();

					Object foo = BaseAdvancedFilterObjectFactory.this.newFilterDataValue(fvalue, _dataItem);
					_retrievedValues.add(foo);
				}
			} else {
				// NEED A LABEL FOR THE ERROR LIST HERE
				_retrievedValues = new ArrayList();
				BaseAdvancedFilterObjectFactory.this.log.warn(new StringBuffer().append(
						"_DEBUG_:### No support for values of ").append(
						_dataItem.getLabel()).toString());
			}
		}
	}

	public synchronized FilterItemInterface getQualifiedItem(DataItem dataItem,
			FilterItemInterface filterItem,
			FilterQualifierListInterface qualifiers) {

		if (qualifiers == null || qualifiers.getFilterQualifierList() == null
				|| qualifiers.getFilterQualifierList().size() == 0) {
			return filterItem;
		}

		// The qualified item is created once and its type is taken from the qualifiers given on
		// that first call; later calls with other qualifiers get the same object and the same
		// type.
		if (_defaultQualifiedItem == null) {
			String label = null;
			FilterConditionListInterface conditions = new DefaultFilterConditionList(
					Arrays.asList(getDefaultOLAPMeasureConditions()));
			boolean allowUserValues = true;
			List possibleValues = null;
			List actualValues = null;

			_defaultQualifiedItem = new DefaultFilterItem(label, conditions,
					allowUserValues, possibleValues, actualValues);
			// The type comes from the first qualifier, unwrapped through nested lists and
			// FilterQualifierInterface, and falls back to 2 when that qualifier is not an
			// expression.
			long type = _getQualifiedItemType(qualifiers);
			((DefaultFilterItem) _defaultQualifiedItem).setItemType(type);
		}

		return _defaultQualifiedItem;
	}

	/**
	 * These three qualified-item prototypes are static and shared by every factory instance, while
	 * the getters that fill them are synchronized only on the instance; the first caller fixes the
	 * item type for all later callers.
	 */
	private static FilterItemInterface _defaultQualifiedItem = null;

	private static FilterItemInterface _defaultCharacterQualifiedItem = null;

	private static FilterItemInterface _defaultNumericQualifiedItem = null;

	public synchronized FilterItemInterface getCharacterQualifiedItem() {
		if (_defaultCharacterQualifiedItem == null) {
			Object[] conditionArray = { IS_EQUALS, IS_NOT_EQUALS };
			String label = null;
			FilterConditionListInterface conditions = new DefaultFilterConditionList(
					Arrays.asList(conditionArray));
			boolean allowUserValues = true;
			List possibleValues = null;
			List actualValues = null;

			_defaultCharacterQualifiedItem = new DefaultFilterItem(label,
					conditions, allowUserValues, possibleValues, actualValues);
			((DefaultFilterItem)  _defaultCharacterQualifiedItem).setItemType(3L);
		}

		return _defaultCharacterQualifiedItem;
	}

	public synchronized FilterItemInterface getNumericQualifiedItem() {
		if (_defaultNumericQualifiedItem == null) {
			String label = null;
			FilterConditionListInterface conditions = new DefaultFilterConditionList(
					Arrays.asList(getDefaultOLAPMeasureConditions()));
			boolean allowUserValues = true;
			List possibleValues = null;
			List actualValues = null;

			_defaultNumericQualifiedItem = new DefaultFilterItem(label,
					conditions, allowUserValues, possibleValues, actualValues);
			((DefaultFilterItem)  _defaultNumericQualifiedItem).setItemType(2L);
		}

		return _defaultNumericQualifiedItem;
	}

	private long _getQualifiedItemType(FilterQualifierListInterface qualifiers) {
		long type = 2L;

		Object qualifier = _getPrimaryQualifier(qualifiers);
		if (qualifier instanceof FilterQualifierInterface) {
			qualifier = ((FilterQualifierInterface) qualifier).getQualifier();
		}

		if (qualifier instanceof ExpressionInterface) {
			type = ((ExpressionInterface) qualifier).getExpressionType();
		}
		return type;
	}

	private Object _getPrimaryQualifier(FilterQualifierListInterface qList) {
		if (qList != null) {
			return _getPrimaryQualifier(qList.getFilterQualifierList());
		}
		return null;
	}

	/**
	 * Descends through nested lists, always taking element 0, until a non-list value is found; an
	 * empty list at any depth yields null.
	 */
	private Object _getPrimaryQualifier(List qualifiers) {
		Object qualifier = null;
		if (qualifiers != null && qualifiers.size() > 0) {
			qualifier = qualifiers.get(0);
			if (qualifier instanceof List) {
				qualifier = _getPrimaryQualifier((List) qualifier);
			}
		}
		return qualifier;
	}

	/**
	 * Gets the ActualFilterValues available to a DataItem. See
	 * BaseFilterObjectFactory for details.
	 * 
	 * @param item
	 *            The DataItem.
	 * @return A FilterValuesInterface that will be used as the actual values
	 *         for a FilterItemInterface.
	 */
	public FilterValuesInterface getActualFilterValues(DataItem item) {
		String listLabel = null;
		List list = null;

		StructureOfDataItem itemStructure = null;
		FilterValuesInterface result = null;

		if (item != null) {
			itemStructure = item.getStructure();

			// Only plain columns query the data service; dimensions, hierarchies and levels build
			// member tree models, and measures yield no values at all.
			if (itemStructure == StructureOfDataItem.STRUCTURE_COLUMN) {
				list = getDataServiceValues(item);
			} else if (itemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
				// Measures can't be used as filter data
				log.debug("_DEBUG_:Skipping measure data item "
						+ item.getLabel());
			} else if (itemStructure == StructureOfDataItem.STRUCTURE_DIMENSION
					|| itemStructure == StructureOfDataItem.STRUCTURE_HIERARCHY) {
				try {
					result = new OLAPMemberValueAndTreeModel(item,
							getMetadataInterface());
				} catch (Exception e) {
					// Any failure while building the OLAP model is rethrown as DataRetrievalError
					// with a localized message, keeping the original exception as the cause.
					throw new DataRetrievalError(RB
							.getStringResource("BaseFilterObjectFactory.",
									"ErrorGettingValues.txt", _locale), e);
				}
			} else if (itemStructure == StructureOfDataItem.STRUCTURE_LEVEL) {
				try {
					result = new OLAPLevelMemberTreeModel(item,
							getMetadataInterface());
				} catch (Exception e) {
					throw new DataRetrievalError(RB
							.getStringResource("BaseFilterObjectFactory.",
									"ErrorGettingValues.txt", _locale), e);
				}
			}
		}
		if (result == null && list != null) {
			result = new DefaultFilterValueList(list);
			if (listLabel != null) {
				((DefaultFilterValueList) result).setListLabel(listLabel);
			}
		}

		return result;
	}

	public List getMembersForOLAPItem(DataItem item) {

		// A step of -1 is passed through unchanged to the data service as the default.
		return getMembersForOLAPItem(item, -1);

	}

	public List getMembersForOLAPItem(DataItem item, int step) {
		IQDataServices dataService = initDataService(item.getBusinessModel());
		List list = null;
		// Measures return null; a data service failure is logged and also yields null.
		if (item.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
			try {
				list = dataService.getMembers(item, step);
			} catch (DataServicesException dse) {
				log.error(dse.getMessage(), dse);
			}
		}
		return list;
	}

	/**
	 * Creates a filter expression for the relational expression tree. Clients
	 * should use this to get an object that can be placed in the relational
	 * expression tree.
	 * 
	 * @param testNode
	 *            A FilterLogicTestNodeInterface object describing a test in a
	 *            filter.
	 * @return An expression that can be appended to an expression tree. (Can
	 *         return null).
	 */
	public ExpressionInterface newRelationalFilterExpression(
			FilterLogicTestNodeInterface testNode, Object itemObject,
			int exprType, Object conditionObject, boolean conditionNegated,
			List valueObjects) {

		ExpressionInterface expression = null;

		if (itemObject == null || conditionObject == null) {
			return null;
		}

		if (conditionObject instanceof FunctionNameID) {
			if (itemObject instanceof ExpressionInterface) {
				expression = newConditionalFunctionExpression(
						(ExpressionInterface) itemObject, exprType,
						(FunctionNameID) conditionObject, conditionNegated,
						valueObjects);
			} else {
				throw new IllegalArgumentException();
			}
		} else {
			// The editor interface class is compared by identity; such a condition means the item
			// already is the complete expression.
			if (conditionObject == ((_filterItemEditorInterfaceClass == null) ? (_filterItemEditorInterfaceClass = classForName("com.ralnoro.swing.dataselectors.editors.FilterItemEditorInterface"))
							: _filterItemEditorInterfaceClass)) {
				// This is an editor condition; the item is used as is
				if (itemObject instanceof ExpressionInterface) {
					expression = (ExpressionInterface) itemObject;
				} else {
					throw new IllegalArgumentException();
				}
			} else { // Normal condition
				expression = newConditionalExpression(testNode, itemObject,
						exprType, conditionObject, conditionNegated,
						valueObjects);
			}
		}

		return expression;
	}

	public ExpressionInterface newConditionalFunctionExpression(
			ExpressionInterface item, int exprType,
			FunctionNameID functionName, boolean functionNegated,
			List valueObjects) {

		ExpressionInterface expression = null;
		if (item == null || functionName == null) {
			return null;
		}

		try {
			ServerProperties srvProps = _businessModel.getServerProperties();
			Function function = srvProps.getFunctionByNameID(functionName);
			if (function != null) {
				List functionArgs = new ArrayList();
				functionArgs.add(item);

				// valueObjects must not be null here. A null entry keeps the typed constant
				// default; any other entry is cast to ExpressionInterface and fails with
				// ClassCastException if it is not one.
				for (int i = 0; i < valueObjects.size(); i++) {
					Object obj = valueObjects.get(i);
					ExpressionInterface valueExpr = newConstantExpression(exprType);

					if (obj instanceof ExpressionInterface) {
						valueExpr = (ExpressionInterface) obj;
					} else if (obj != null) {
						valueExpr = (ExpressionInterface) obj;
					}
					functionArgs.add(valueExpr);
				}

				expression = newConditionalFunctionExpression(function,
						functionArgs, functionNegated);
			}
		} catch (MetadataException e) {
			log.error(e.getMessage(), e);
		}

		return expression;
	}

	public ExpressionInterface newConditionalFunctionExpression(
			Function function, List functionArgs, boolean functionNegated) {

		ExpressionInterface expression = new FunctionCall(function,
				functionArgs);

		// Negation wraps the call in a compound expression with only a left side, since a
		// FunctionCall carries no negation flag of its own.
		if (functionNegated) {
			CompoundConditionalExpression negate = new CompoundConditionalExpression();
			negate.setIsNegated(true);
			negate.setLeftExpression(expression);
			expression = negate;
		}

		return expression;
	}

	/**
	 * Creates a filter component for the relational expression tree. Clients
	 * should use this to get a component that can be placed in the relational
	 * expression tree.
	 * 
	 * @param testNode
	 *            A FilterLogicTestNodeInterface object describing a test in a
	 *            filter.
	 * @return An expression that can be appended to an expression tree. (Can
	 *         return null).
	 */
	public ConditionalExpression newConditionalExpression(
			FilterLogicTestNodeInterface testNode) {

		FilterConditionInterface condition = testNode.getCondition();
		FilterItemInterface item = testNode.getFilterItem();
		List qualifiers = testNode.getFilterItemQualifiers();
		List values = testNode.getTestValuesList();

		if (item == null) {
			return null;
		}

		if (condition == null) {
			return null;
		}

		Object itemObject = item.getItem();
		int exprType = 0;
		if (itemObject instanceof ExpressionInterface) {
			exprType = ((ExpressionInterface) itemObject).getExpressionType();
		}
		// A DataItem is tested by its type without any forced formatting.
		if (itemObject instanceof DataItem) {
			DataItem di = ((DataItem) itemObject);
			exprType = di.getExpressionTypeIgnoringFormattingForced();
		}

		Object conditionObject = condition.getCondition();
		boolean conditionNegated = condition.isConditionObjectNegated();
		List valueObjects = _getExpressionListForValues(values, exprType);


		ConditionalExpression expression = newConditionalExpression(testNode,
				itemObject, exprType, conditionObject, conditionNegated,
				valueObjects);

		return expression;
	}

	private ConditionalExpression newConditionalExpression(
			FilterLogicTestNodeInterface testNode, Object itemObject,
			int exprType, Object conditionObject, boolean conditionNegated,
			List valueObjects) {
		ConditionalExpression expression = null;

		int otherExprType = exprType;


		// An IN test with exactly one value becomes an equality comparison, unless that value is a
		// prompt that allows multiple selection, which must stay an IN list.
		if (conditionObject == ((_simpleConditionalExpressionInClass == null) ? (_simpleConditionalExpressionInClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In"))
				: _simpleConditionalExpressionInClass)
				&& valueObjects.size() == 1) {
			boolean useEquals = true;

			Object val = valueObjects.get(0);
			if (val instanceof FilterValueInterface) {
				val = ((FilterValueInterface) val).getData();
			}

			if (val instanceof Prompt) {
				useEquals = !DefaultAdvancedFilterModelAdapter
						.isPromptMultipleSelection((Prompt) val);
			}
			if (useEquals) {
				conditionObject = ComparisonOperator.COMPARE_EQ;
			}
		}

		if (conditionObject instanceof ComparisonOperator) {
			ExpressionInterface leftExpr = (ExpressionInterface) itemObject;
			ExpressionInterface rightExpr;
			if (valueObjects != null && valueObjects.size() > 0) {
				rightExpr = (ExpressionInterface) valueObjects.get(0);
			} else {
				// With no values given the right side is a typed constant default, so the
				// comparison is always complete.
				rightExpr = newConstantExpression(otherExprType);
			}
			SimpleConditionalExpression_Comparison compExpr = new SimpleConditionalExpression_Comparison();
			compExpr.setComparisonOperator((ComparisonOperator) conditionObject);
			compExpr.setIsNegated(conditionNegated);
			compExpr.setLeftExpression(leftExpr);
			compExpr.setRightExpression(rightExpr);
			if (leftExpr instanceof DataItem) {
				DataItem di = (DataItem) leftExpr;
				// Each generated test turns forced formatting off for the compared DataItem,
				// matching the unformatted type used to choose its conditions and values.
				if (di.isFormattingForced()) {
					compExpr.setFormattingForcedOverridden(true);
					compExpr.setFormattingForcedOverrideValue(false);
				}
			}
			expression = compExpr;

		} else if (conditionObject == ((_simpleConditionalExpressionInClass == null) ? (_simpleConditionalExpressionInClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In"))
						: _simpleConditionalExpressionInClass)) {
			SimpleConditionalExpression_In inExpr = new SimpleConditionalExpression_In();
			inExpr.setIsNegated(conditionNegated);
			inExpr
					.setWhatToCompare(((ExpressionInterface) itemObject));
			inExpr.setComparisonList(valueObjects);
			if (itemObject instanceof DataItem) {
				DataItem di = (DataItem) itemObject;
				if (di.isFormattingForced()) {
					inExpr.setFormattingForcedOverridden(true);
					inExpr.setFormattingForcedOverrideValue(false);
				}
			}
			expression = inExpr;

		} else if (conditionObject == ((_simpleConditionalExpressionBetweenClass == null) ? (_simpleConditionalExpressionBetweenClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between"))
						: _simpleConditionalExpressionBetweenClass)) {
			ExpressionInterface leftExpr = newConstantExpression(otherExprType);
			ExpressionInterface rightExpr = newConstantExpression(otherExprType);
			if (valueObjects != null) {
				if (valueObjects.size() > 0) {
					leftExpr = (ExpressionInterface) valueObjects.get(0);

					// A range prompt supplies both bounds, so there is no
					// right expression.
					if (leftExpr instanceof Prompt 
							&& ((_baseDefinitionRangeInterfaceClass == null) ? (_baseDefinitionRangeInterfaceClass = classForName("com.ralnoro.prompts.definitions.BaseDefinitionRangeInterface"))
									: _baseDefinitionRangeInterfaceClass).isAssignableFrom(((Prompt)leftExpr).getPromptDefinition().getClass()))
					{
						rightExpr = null;
					}
				}

				if (valueObjects.size() > 1) {
					rightExpr = (ExpressionInterface) valueObjects.get(1);
				}
				
				// A range prompt supplies both bounds, so there is no
				// right expression.
				if (leftExpr instanceof Prompt && 
						((_baseDefinitionRangeInterfaceClass == null) ? (_baseDefinitionRangeInterfaceClass = classForName("com.ralnoro.prompts.definitions.BaseDefinitionRangeInterface"))
								: _baseDefinitionRangeInterfaceClass).isAssignableFrom(((Prompt)leftExpr).getPromptDefinition().getClass()))
				{
					rightExpr = null;
				}

			}
			SimpleConditionalExpression_Between betweenExpr = new SimpleConditionalExpression_Between();
			betweenExpr.setIsNegated(conditionNegated);
			betweenExpr
					.setWhatToCompare(((ExpressionInterface) itemObject));
			betweenExpr.setLeftExpression(leftExpr);
			betweenExpr.setRightExpression(rightExpr);
			if (itemObject instanceof DataItem) {
				DataItem di = (DataItem) itemObject;
				if (di.isFormattingForced()) {
					betweenExpr.setFormattingForcedOverridden(true);
					betweenExpr.setFormattingForcedOverrideValue(false);
				}
			}
			expression = betweenExpr;

		} else if (conditionObject == ((_testForNullClass == null) ? (_testForNullClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull"))
						: _testForNullClass)) {
			ExpressionInterface whatToCompare = (ExpressionInterface) itemObject;
			SimpleConditionalExpression_TestForNull nullExpr = new SimpleConditionalExpression_TestForNull();
			nullExpr.setIsNegated(conditionNegated);
			nullExpr.setWhatToCompare(whatToCompare);
			if (itemObject instanceof DataItem) {
				DataItem di = (DataItem) itemObject;
				if (di.isFormattingForced()) {
					nullExpr.setFormattingForcedOverridden(true);
					nullExpr.setFormattingForcedOverrideValue(false);
				}
			}
			expression = nullExpr;

		} else if (conditionObject == ((_containsClass == null) ? (_containsClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains"))
						: _containsClass)) {

			ExpressionInterface whatToCompare = (ExpressionInterface) itemObject;
			ExpressionInterface whatToContain;
			if (valueObjects != null && valueObjects.size() > 0) {
				whatToContain = (ExpressionInterface) valueObjects.get(0);
			} else {
				whatToContain = newConstantExpression(otherExprType);
			}

			SimpleConditionalExpression_Contains containsExpr;
			try {
				containsExpr = new SimpleConditionalExpression_Contains(
						_businessModel);

				containsExpr.setIsNegated(conditionNegated);
				containsExpr
						.setWhatToCompare(whatToCompare);
				containsExpr.setWhatToContain(whatToContain);
				if (itemObject instanceof DataItem) {
					DataItem di = (DataItem) itemObject;
					if (di.isFormattingForced()) {
						containsExpr.setFormattingForcedOverridden(true);
						containsExpr.setFormattingForcedOverrideValue(false);
					}
				}
				expression = containsExpr;

			} catch (MetadataException e) {
				expression = null;
			}

		} else if (conditionObject == ((_likeClass == null) ? (_likeClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like"))
				: _likeClass)) {
			ExpressionInterface whatToCompare = (ExpressionInterface) itemObject;
			ExpressionInterface patternExpr;
			if (valueObjects != null && valueObjects.size() > 0) {
				patternExpr = (ExpressionInterface) valueObjects.get(0);
			} else {
				patternExpr = newConstantExpression(otherExprType);
			}

			SimpleConditionalExpression_Like likeExpr = new SimpleConditionalExpression_Like();
			likeExpr.setIsNegated(conditionNegated);
			likeExpr.setWhatToCompare(whatToCompare);
			likeExpr.setPatternExpression(patternExpr);
			if (itemObject instanceof DataItem) {
				DataItem di = (DataItem) itemObject;
				if (di.isFormattingForced()) {
					likeExpr.setFormattingForcedOverridden(true);
					likeExpr.setFormattingForcedOverrideValue(false);
				}
			}
			expression = likeExpr;

		} else if (conditionObject instanceof TimeCondition) {
			TimeCondition timeCondition = (TimeCondition) conditionObject;
			ExpressionInterface exprItem = (ExpressionInterface) itemObject;
			expression = IQRelativeTimeFilterUtil.newFilterExpression(testNode,
					exprItem, timeCondition, valueObjects, exprType);
		} else {
			expression = null;
		}

		return expression;
	}

	private ExpressionInterface newOLAPFilterExpression(
			FilterLogicTestNodeInterface testNode, Object itemObject,
			int exprType, Object conditionObject, boolean conditionNegated,
			List valueObjects) {
		if (itemObject == null) {
			return null;
		}

		if (conditionObject == null) {
			return null;
		}

		ExpressionInterface expression = null;

		List qualifiers = testNode.getFilterItemQualifiers();
		// With qualifiers the test compares qualifier member names against the values; without
		// them it is a plain member list on the item.
		if (qualifiers != null && qualifiers.size() > 0) {
			// The qualifier members are compared against the test values.
			DataBasedFilterExpression filterExpression = new DataBasedFilterExpression();
			filterExpression.setWhatToFilter((ExpressionInterface) itemObject);
			filterExpression.setIsNegated(conditionNegated);

			List memberValues = valueObjects;
			List memberNames = getMemberListFromTestNodeQualifiers(testNode);
			filterExpression.setLeftExpression(memberNames);
			filterExpression.setRightExpression(memberValues);

			if (conditionObject instanceof ComparisonOperator) {
				filterExpression
						.setComparisonOperator((ComparisonOperator) conditionObject);
			}

			expression = filterExpression;
		} else {
			MemberFilterExpression memberExpression = new MemberFilterExpression();
			memberExpression
					.setWhatToCompare(((ExpressionInterface) itemObject));
			memberExpression.setIsNegated(conditionNegated);
			List members = getExpressionListFromTestNodeValues(testNode);
			try {
				memberExpression.setMemberNames(members,
						((DataItem) itemObject));
			} catch (MetadataException e) {
				memberExpression.setMemberNames(members);
			}
			expression = memberExpression;
		}

		return expression;
	}

	/**
	 * This takes a List of values and returns List containing
	 * ExpressionInterface equivalents. It transforms a list of literals and
	 * DataValuesInterface into a list of ExpressionInterface. It is used to
	 * create constants expressions from values so that they can be appended to
	 * a "literal expression tree". It converts FilterValueInterface objects as
	 * well.
	 * 
	 * @param values
	 *            List of values
	 * @param expressionType
	 *            The type of expression to create for the values
	 * @return List of ExpressionInterface objects
	 */
	private List _getExpressionListForValues(List values, int expressionType) {
		List valueObjects;

		if (values == null) {
			valueObjects = null;
		} else {
			valueObjects = new ArrayList();
			for (int i = 0; i < values.size(); i++) {
				Object value = values.get(i);

				// State -1 uses the two-argument conversion; 0 marks a ValueItem already turned
				// into a formatted value. State 1 is never set in this method.
				short state = -1; // Unknown encoding
				if (value instanceof ValueItem) {
					ValueItem vi = (ValueItem) value;
					// getLabel() is dereferenced, so a ValueItem with a null label throws
					// NullPointerException.
					FilterValueInterface fv = new DefaultFilterValue(vi, vi
							.getLabel().toString(), expressionType, null, vi
							.getValue());
					value = fv;
					state = 0; // Formatted
				}

				if (value instanceof FilterValueInterface) {
					FilterValueInterface filterValue = (FilterValueInterface) value;
					Object data = filterValue.getData();

					// Expression data is used as is; OLAP tuples and members become their name or
					// unique name as a string expression, falling back to the unformatted value
					// when the OLAP lookup fails.
					if (data instanceof ExpressionInterface) {
						value = data;
					} else if (data instanceof SystemVariableInterface) {
						value = ((SystemVariableInterface) data).getData();
					} else if (data instanceof TupleElementInterface) {
						TupleElementInterface tuple = (TupleElementInterface) data;
						try {
							value = newStringExpression(tuple.getName());
						} catch (OLAPException e) {
							value = newStringExpression(filterValue
									.getUnformattedValue().toString());
						}
					} else if (data instanceof MemberInterface) {
						MemberInterface member = (MemberInterface) data;
						try {
							value = newStringExpression(member
									.getUniqueName());
						} catch (OLAPException e) {
							value = newStringExpression(filterValue
									.getUnformattedValue().toString());
						}
					} else {
						value = filterValue.getUnformattedValue();
					}
				}
				if (!(value instanceof ExpressionInterface)) {
					switch (state) {
					case 0:
						value = createExpressionFromNative(value,
								expressionType, false);
						break;
					case 1:
						value = createExpressionFromNative(value,
								expressionType, true);
						break;
					default:
						value = createExpressionFromNative(value,
								expressionType);
					}
				}
				valueObjects.add(value);
			}
		}

		return valueObjects;
	}

	private AttributeType getAttrbuteType(int expressionType) {
		List jdbcTypes = ExpressionUtil.getJdbcTypes(expressionType);
		if (jdbcTypes == null) {
			return AttributeTypeFactory.STRING_ATTRIBUTE_TYPE;
		}
		// The last JDBC type listed for an expression type is taken as the preferred one; no
		// listing means a string attribute type.
		int last = jdbcTypes.size() - 1;
		Integer bestType = (Integer) jdbcTypes.get(last);
		int jdbcType = bestType.intValue();
		String labelType;
		{
			boolean isOlap = false;
			if (_businessModel != null
					&& _businessModel.getStructure() != null) {
				isOlap = _businessModel.getStructure().isOLAP();
			}
			labelType = BaseCalculatedItemAdapter.getExpressionTypeLabel(
					expressionType, isOlap);
		}
		AttributeType attributeType = new AttributeType(labelType, jdbcType);
		return attributeType;
	}

	/**
	 * Creates a filter expression for a test node.
	 * 
	 * Clients should use this to get an object that can be placed in the
	 * relational expression tree.
	 * 
	 * @param testNode
	 *            A FilterLogicTestNodeInterface object describing a test in a
	 *            filter.
	 * @return An expression that can be appended to an expression tree. (Can
	 *         return null).
	 */
	public ExpressionInterface newFilterExpression(
			FilterLogicTestNodeInterface testNode) {
		ExpressionInterface expression = null;

		FilterConditionInterface condition = testNode.getCondition();
		FilterItemInterface item = testNode.getFilterItem();

		if ((item == null) || (condition == null)) {
			return expression;
		}

		List values = testNode.getTestValuesList();
		Object itemObject = item.getItem();
		// The item type from the test node takes precedence; the expression's own type is used
		// only when that type is 0.
		int exprType = (int) getItemType(testNode);
		if (exprType == 0
				&& itemObject instanceof ExpressionInterface) {
			exprType = ((ExpressionInterface) itemObject).getExpressionType();
		}
		Object conditionObject = condition.getCondition();
		boolean conditionNegated = condition.isConditionObjectNegated();

		if (_businessModel != null) {
			if (_businessModel.getStructure().isOLAP()) {
				// The relative-time condition is matched by identity against this instance's
				// field, so only that exact object selects the time-filter path.
				if (condition == OLAP_RELATIVE_TIME) {
					expression = newOLAPTimeFilterExpression(itemObject, values);
				} else {
					// Values are converted to expressions here; without qualifiers the OLAP
					// builder reads member values from the test node itself.
					expression = newOLAPFilterExpression(testNode, itemObject,
                            exprType, conditionObject, conditionNegated,
                            _getExpressionListForValues(values, exprType));
                }
            } else if (_businessModel.getStructure().isRelational()) {
                List valueObjects;

                valueObjects = _getExpressionListForValues(values, exprType);

                expression = newRelationalFilterExpression(testNode, itemObject,
						exprType, conditionObject, conditionNegated, valueObjects);
            }
        }

		// If we failed to create an expression, call the super method to
		// attempt to code a filter expression.
		if (expression == null) {
			expression = super.newConditionalExpression(testNode);
		}

		return expression;
	}

	private ExpressionInterface newOLAPTimeFilterExpression(Object itemObject,
			List values) {
		// Only the first adapter with a handled show option produces an expression; values must
		// not be null.
		Iterator iter = values.iterator();
		while (iter.hasNext()) {
			Object value = iter.next();
			if (value instanceof FilterValueInterface) {
				FilterValueInterface
				fvi = (FilterValueInterface) value;
				if (fvi.getData() instanceof OLAPTimeBasedFilterAdapterInterface) {
					value = fvi.getData();
				}
			}
			if (value instanceof OLAPTimeBasedFilterAdapterInterface) {
				OLAPTimeBasedFilterAdapterInterface adapter = (OLAPTimeBasedFilterAdapterInterface) value;
				String showOption = adapter.getShowOption();
				// The show, select and period options are compared with equals.
				if (showOption.equals("NPERIODS")) {
					boolean firstPeriod = "STARTINGPERIOD".equals(adapter.getSelectOption())
							&& adapter.getStartingPeriodOption().equals(
									"FIRSTPERIOD");
					boolean lastPeriod = "ENDINGPERIOD".equals(adapter.getSelectOption())
							&& adapter.getEndingPeriodOption().equals(
									"LASTPERIOD");
					// Anchoring at the first or last period uses a first/last expression with a
					// search direction; otherwise N periods are counted from the selected member.
					if (firstPeriod || lastPeriod) {
						TimeFilterFirstLastPeriodsExpression expr = new TimeFilterFirstLastPeriodsExpression();
						expr.setWhatToCompare((ExpressionInterface)itemObject);
						// The number of periods must parse as an int, or NumberFormatException
						// propagates.
						expr.setnPeriods(Integer.parseInt(adapter.getNumberOfPeriods()));
						expr.setLevelName(adapter.getPeriodType());
						expr.setSearchDirection(firstPeriod ? "FORWARD" : "BACKWARD");
						return expr;
					} else {
						TimeFilterNPeriodsExpression expr = new TimeFilterNPeriodsExpression();
						expr.setWhatToCompare((ExpressionInterface)itemObject);
						expr.setnPeriods(Integer.parseInt(adapter.getNumberOfPeriods()));
						if ("STARTINGPERIOD".equals(adapter.getSelectOption())) {
							expr.setSearchDirection("FORWARD");
							expr.setDateMember(adapter.getSelectedStartingPeriod());
						} else {
							expr.setSearchDirection("BACKWARD");
							expr.setDateMember(adapter.getSelectedEndingPeriod());
						}
						return expr;
					}
				} else if (showOption.equals("ACROSS")) {
					// Ignore
				} else if (showOption.equals("RANGE")) {
					TimeRangeFilterExpression expr = new TimeRangeFilterExpression();
					expr.setWhatToCompare((ExpressionInterface)itemObject);
					// An open start or end (first or last period) leaves that bound unset, making
					// the range unbounded on that side.
					if (!adapter.getStartingPeriodOption().equals("FIRSTPERIOD")) {
						expr.setStartDateMember(adapter.getSelectedStartingPeriod());
					}
					if (!adapter.getEndingPeriodOption().equals("LASTPERIOD")) {
						expr.setEndDateMember(adapter.getSelectedEndingPeriod());
					}
					expr.setLevel(adapter.getPeriodType());
					return expr;
				}
			}
		}
		
		return null;
	}

	public boolean updateSimpleFilterFromTestNode(FilterItem filterItem,
			FilterLogicTestNodeInterface testNode) {

		String name = testNode.getFilterLabel();
		String description = testNode.getFilterDescription();
		ExpressionInterface result = null;
		result = newFilterExpression(testNode);
		if (result == null) {
			return false;
		}

		if (filterItem != null) {
			if (!updateSimpleFilter(filterItem, name, description, result)) {
				return false;
			}
		}

		if (_businessModel != null) {
			// The item is added even when null; the null check above guards only the update.
			addFilterItem(filterItem);
		}
		return true;
	}

	public boolean updateCompoundFilter(FilterItem filterItem, FilterItem left,
			FilterItem right, ConditionalRelationType relationType,
			boolean isNegated) {

		if (!(filterItem instanceof CompoundFilter)) {
			throw new IllegalArgumentException();
		}

		CompoundFilter compoundFilter = (CompoundFilter) filterItem;
		compoundFilter.setLeftFilter(left);
		compoundFilter.setRightFilter(right);
		compoundFilter.setIsNegated(isNegated);
		// A relation type is only meaningful with both sides present; with one side it is cleared.
		if (left != null && right != null) {
			compoundFilter.setRelationType(relationType);
		} else {
			compoundFilter.setRelationType(null);
		}
		if (_businessModel != null) {
			addFilterItem(compoundFilter);
		}
		return true;
	}

	/**
	 * Gets a list of testings (conditions) for a given DataItem. The condition
	 * list retuned can change significantly depending on whether or not the
	 * DataItem is an OLAP structure item.
	 */
	public FilterConditionListInterface getConditionList(DataItem item) {
		if (item == null) {
			return null;
		}

		if (item.getStructure().isOLAP()) {
			return getOLAPConditions(item);
		}
		return getRelationalConditions(item, false);
	}

	/**
	 * Constructs a list of conditions (tests) that can be applied to a given
	 * ExpressionInterface.
	 * 
	 * @param expression
	 *            The ExpressionInterface object being tested.
	 * @param forcedFormatting
	 *            If false, a DataItem with forced formatting is tested by its
	 *            type ignoring the forced formatting.
	 * @return A FilterConditionListInterface.
	 */
	public FilterConditionListInterface getRelationalConditions(
			ExpressionInterface expression, boolean forcedFormatting) {
		DefaultFilterConditionList model = new DefaultFilterConditionList();
		if (expression != null) {

			Object[] conditions = null;
			int exprType;
			boolean useForcedFormattingConditionSet;
			// Forced formatting is ignored only when asked to be; the DataItem is then typed by
			// its underlying type and the forced-formatting condition set is chosen.
			if (forcedFormatting == false && expression instanceof DataItem
					&& ((DataItem) expression).isFormattingForced()) {

				exprType = ((DataItem) expression)
						.getExpressionTypeIgnoringFormattingForced();
				useForcedFormattingConditionSet = true;
			} else {
				exprType = expression.getExpressionType();
				useForcedFormattingConditionSet = false;
			}

			log.debug(new StringBuffer().append(
					"_DEBUG_:Expression type: ").append(exprType).toString());
			// Types: 0 unknown, 3 character, 4 and 6 time-based, 5 time; anything else gets
			// numeric conditions.
			switch (exprType) {
			case 0: {
				conditions = getRelationalConditions(useForcedFormattingConditionSet);
				break;
			}
			case 3: {
				conditions = getRelationalCharacterConditions(useForcedFormattingConditionSet);
				break;
			}
			case 4:
			case 6: {
				conditions = getRelationalTimeBasedConditions();
				break;
			}
			case 5:
				conditions = getRelationalTimeConditions();
				break;
			default:
				conditions = getRelationalNumericConditions(useForcedFormattingConditionSet);
				break;
			}
			model.setConditionList(Arrays.asList(conditions));
		}
		return model;
	}

	/**
	 * Gets a list of testings (conditions) for relational filter testing.
	 * 
	 * @return Array of FilterConditions
	 */
	public FilterConditionInterface[] getRelationalConditions(
			boolean forcedFormatting) {
		FilterConditionInterface[] conditions = { IS_IN_LIST_OR_EQUAL_TO,
				IS_NOT_IN_LIST_OR_EQUAL_TO, IS_IN_LIST, IS_NOT_IN_LIST,
				IS_LESS_THAN, IS_LESS_THAN_OR_EQUAL, IS_GREATER_THAN,
				IS_GREATER_THAN_OR_EQUAL, IS_BETWEEN, IS_NOT_BETWEEN, IS_NULL,
				IS_NOT_NULL };
		// Is UNKNOWN a numeric or character ??? If so, add the appropriate
		// conditions here

		return conditions;
	}

	public FilterConditionInterface[] getRelationalCharacterConditions(
			boolean forcedFormatting) {
		FilterConditionInterface[] conditions = { IS_IN_LIST_OR_EQUAL_TO,
				IS_NOT_IN_LIST_OR_EQUAL_TO, IS_LESS_THAN, IS_LESS_THAN_OR_EQUAL,
				IS_GREATER_THAN, IS_GREATER_THAN_OR_EQUAL, IS_BETWEEN,
				IS_NOT_BETWEEN, CONTAINS, LIKE, IS_NULL, IS_NOT_NULL };

		return conditions;
	}

	public FilterConditionInterface[] getRelationalNumericConditions(
			boolean forcedFormatting) {
		FilterConditionInterface[] conditions = { IS_IN_LIST_OR_EQUAL_TO,
				IS_NOT_IN_LIST_OR_EQUAL_TO, IS_LESS_THAN, IS_GREATER_THAN,
				IS_LESS_THAN_OR_EQUAL, IS_GREATER_THAN_OR_EQUAL, IS_BETWEEN,
				IS_NOT_BETWEEN, IS_NULL, IS_NOT_NULL };

		return conditions;

	}

	public FilterConditionInterface[] getRelationalTimeConditions() {
		FilterConditionInterface[] conditions = { IS_IN_LIST_OR_EQUAL_TO,
				IS_NOT_IN_LIST_OR_EQUAL_TO, IS_BEFORE, IS_AFTER,
				IS_BEFORE_OR_EQUAL, IS_AFTER_OR_EQUAL, IS_BETWEEN,
				IS_NOT_BETWEEN, IS_NULL, IS_NOT_NULL };

		return conditions;

	}

	public FilterConditionInterface[] getRelationalTimeBasedConditions() {
		FilterConditionInterface[] conditions = { IS_EQUALS, IS_NOT_EQUALS,
				IS_BEFORE, IS_AFTER, IS_BEFORE_OR_EQUAL, IS_AFTER_OR_EQUAL,
				YEAR_TO_DATE, MONTH_TO_DATE, IS_BETWEEN_TIME, LAST_N_PERIODS,
				NEXT_N_PERIODS, IS_NULL, IS_NOT_NULL };

		return conditions;
	}

	public Object[] getDefaultOLAPNonMeasureConditions() {
		return new Object[] { OLAP_EQUAL_TO, OLAP_IS_NOT_EQUAL_TO };
	}

	public Object[] getOLAPTimeBasedConditions() {
		return new Object[] { OLAP_EQUAL_TO, OLAP_IS_NOT_EQUAL_TO,
				OLAP_RELATIVE_TIME };
	}

	public Object[] getDefaultOLAPMeasureConditions() {
		return new Object[] { IS_EQUALS, IS_NOT_EQUALS, IS_LESS_THAN,
				IS_GREATER_THAN, IS_LESS_THAN_OR_EQUAL,
				IS_GREATER_THAN_OR_EQUAL };
	}

	/**
	 * Gets a list of conditions for OLAP data items.
	 */
	public FilterConditionListInterface getOLAPConditions(DataItem item) {
		DefaultFilterConditionList model = new DefaultFilterConditionList();

		if (item != null) {
			Object[] conditions = null;
			log.debug(new StringBuffer().append(
					"_DEBUG_:OLAP Item structure: ").append(
					item.getStructure()).toString());
			if (item.getStructure() == StructureOfDataItem.STRUCTURE_DIMENSION
					|| item.getStructure() == StructureOfDataItem.STRUCTURE_HIERARCHY
					|| item.getStructure() == StructureOfDataItem.STRUCTURE_LEVEL) {

				// A time dimension in environment 1 with a query present gets only equality tests,
				// not the relative-time condition.
				if (isTimeDimension(item)
						&& !(environment == 1 && _businessQuery != null)) {
					conditions = getOLAPTimeBasedConditions();
				} else {
					conditions = getDefaultOLAPNonMeasureConditions();
				}

			} else if (item.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
				conditions = getDefaultOLAPMeasureConditions();
			}
			// Any other OLAP structure falls back to equality and inequality.
			if (conditions == null) {
				conditions = new Object[] { OLAP_EQUAL_TO, OLAP_IS_NOT_EQUAL_TO };
			}
			model.setConditionList(Arrays.asList(conditions));

		}
		return model;
	}

	/**
	 * Creates a filterLogicTestNode.
	 * 
	 * @param name
	 *            The name of the filter test. If null, the name will be
	 *            assigned.
	 * @param desc
	 *            The part of the test which is the description. May be null if
	 *            no need to specify description.
	 * @param item
	 *            The expression representing the item
	 * @param conditionObject
	 *            Should be a ComparisonOperator
	 * @param isNegated
	 *            Indicates if the condition object is negated
	 * @param values
	 *            A List containing values of objects or ExpressionInterface
	 *            objects.
	 * @param filterItemList
	 *            A list to where the new filter item will be added
	 * @return A FilterLogicTestNode.
	 */
	public FilterLogicTestNodeInterface newTestNode(String name, String desc,
			Object item, Object conditionObject, boolean isNegated,
			List values, FilterItemListInterface filterItemList) {

		DataItem dataItem;
		// A formatting wrapper is replaced by its DataItem, so lookups and conditions work on the
		// item itself.
		if (item instanceof DataItemFormattingExpression) {
			dataItem = ((DataItemFormattingExpression) item).getDataItem();
			item = dataItem;
		} else if (item instanceof DataItem) {
			dataItem = (DataItem) item;
		} else {
			dataItem = null;
		}

		FilterItemInterface filterLogicItem = findMatchingFilterItem(
				filterItemList, item);

		if (filterLogicItem == null) {
			// STRIP and UPCASE calls are unwrapped (one extra level for nested calls) and the test
			// is rebuilt on the first argument; args.get(0) throws if a call has no arguments.
			if (item instanceof FunctionCall) {
				FunctionCall func = (FunctionCall) item;
				List args = func.getArguments();
				if (func.getFunction().getFunctionNameID() == FunctionNameID.STRIP
						|| func.getFunction().getFunctionNameID() == FunctionNameID.UPCASE) {
					item = args.get(0);
					if (item instanceof FunctionCall) {
						FunctionCall fc = (FunctionCall) item;
						args = fc.getArguments();
					}

					if (args != null
							&& args.get(0) instanceof DataItemFormattingExpression) {
						return newTestNode(name, desc, args.get(0),
								conditionObject, isNegated, values,
								filterItemList);
					} else {
						return newTestNode(name, desc, args.get(0),
								conditionObject, isNegated, values,
								filterItemList);
					}
				}
			}
			filterLogicItem = convertToFilterItem(item, dataItem,
					filterItemList);
		}

		if (filterLogicItem == null) {
			return null;
		}

		List filterLogicQualifiers = null;
		FilterConditionInterface filterLogicCondition = null;

		// A relational equality test may be represented by the "IS IN"
		// condition, so that one is looked for first.
		if (!_businessModel.getStructure().isOLAP()
				&& conditionObject == ComparisonOperator.COMPARE_EQ) {
			filterLogicCondition = findMatchingConditionObject(filterLogicItem,
					(_simpleConditionalExpressionInClass == null) ? (_simpleConditionalExpressionInClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In"))
							: _simpleConditionalExpressionInClass, isNegated);
			if (filterLogicCondition == null) {
				filterLogicCondition = findMatchingConditionObject(
						filterLogicItem, conditionObject, isNegated);
			}
		} else {
			filterLogicCondition = findMatchingConditionObject(filterLogicItem,
					conditionObject, isNegated);
		}

		// Conditions not offered by the item may still match a fixed list of alternates; with no
		// match no test node is made.
		if (filterLogicCondition == null) {
			// Otherwise see if one of these alternate conditions matches
			List altConditions = Arrays.asList(new Object[] { ALT_CONTAINS,
					ALT_NOT_CONTAINS, ALT_LIKE, ALT_NOT_LIKE, IS_NOT_EQUALS,
					IS_EQUALS, CODE_BLOCK, IS_BETWEEN });
			DefaultFilterConditionList fcli = new DefaultFilterConditionList(
					altConditions);
			filterLogicCondition = findMatchingConditionObject(conditionObject,
					isNegated, fcli);
			if (filterLogicCondition == null) {
				return null;
			}
		}

		// A range prompt in a "between" test needs its own message format.
		if ((conditionObject instanceof SimpleConditionalExpression_Between
				|| conditionObject == ((_simpleConditionalExpressionBetweenClass == null) ? (_simpleConditionalExpressionBetweenClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between"))
						: _simpleConditionalExpressionBetweenClass))
				&& values.size() > 0
				&& values.get(0) instanceof Prompt) {
			Object value = values.get(0);
			if (((_baseDefinitionRangeInterfaceClass == null) ? (_baseDefinitionRangeInterfaceClass = classForName("com.ralnoro.prompts.definitions.BaseDefinitionRangeInterface"))
					: _baseDefinitionRangeInterfaceClass)
					.isAssignableFrom(((Prompt) value).getPromptDefinition()
							.getClass())) {
				filterLogicCondition
						.setConditionMessageFormat(RB
								.getStringResource(
										"DefaultFilterCondition.",
										"IS_BETWEEN_RANGEPROMPT.Format.notrans.txt"));
			}
		}
		
		long type = getAdjustedFilterItemType(filterLogicItem);
		String sasFormatText = DateAndTimeUtil.getFilterItemSASFormatText(filterLogicItem);

		List valuesList = null;

		if (values != null) {
			valuesList = new ArrayList(values.size());

			Iterator i = values.iterator();

			while (i.hasNext()) {
				Object v = i.next();
				if (v instanceof ValueItem) {
					valuesList.add(v);
				} else {
					FilterValueInterface filterValue;
					// Values for a DataItem with forced formatting are created without formatting,
					// matching the unformatted expressions built for the filter.
					if (dataItem != null && dataItem.isFormattingForced()) {
						filterValue = createFilterValueFromNative(v, type,
								sasFormatText, false);
					} else {
						filterValue = createFilterValueFromNative(v, type,
								sasFormatText);
					}
					valuesList.add(filterValue);
				}
			}
		}

		DefaultFilterLogicTestNode testNode = new DefaultFilterLogicTestNode(
				filterLogicItem, filterLogicQualifiers, filterLogicCondition,
				valuesList);

		if (name != null) {
			testNode.setFilterLabel(name);
		}
		if (desc != null) {
			testNode.setFilterDescription(desc);
		}

		return testNode;
	}

	/**
	 * Adds a FilterItemInterface now based on a given item. The item is
	 * converted to a FilterItemInterface for you and added to the list provided
	 * for by the caller.
	 */
	public FilterItemInterface convertToFilterItem(Object item,
			DataItem dataItem, FilterItemListInterface filterItemList) {
		FilterItemInterface newItem = null;
		if ((item instanceof ResourceAwareStringExpression)
				|| (item instanceof DataItem) || (item instanceof FunctionCall)
				|| (item instanceof DataItemFormattingExpression)) {
			ExpressionInterface expression = (ExpressionInterface) item;
			{
				String label = null;
				if (item instanceof DataItem) {
					label = ((DataItem) item).getLabel();
					// The label comes from the DataItem, but the item becomes its expression for
					// the string-expression path.
					item = ((DataItem) item).getExpression();
				} else {
					label = getExpressionUtilText(expression);
				}

				if (dataItem != null) {
					newItem = convertToFilterableItem(dataItem, null);
				} else {
					if (item instanceof DataItemFormattingExpression) {
						dataItem = ((DataItemFormattingExpression) item)
								.getDataItem();
					}
					newItem = convertToFilterableItem(
							(ExpressionInterface) item, label, dataItem, null);
				}
				if (filterItemList != null) {
					log.debug(new StringBuffer().append(
							"_DEBUG_:Adding new filter item to list: ").append(
							label).toString());
					filterItemList.getFilterItemList().add(newItem);
					// Filling the lookup lets later findMatchingFilterItem calls find this item
					// directly, without a list scan.
					if (filterItemList instanceof AbstractFilterItemListBase) {
						if (dataItem != null) {
							((AbstractFilterItemListBase) filterItemList)
									.addFilterItemToLookup(dataItem, newItem);
						} else {
							((AbstractFilterItemListBase) filterItemList)
									.addFilterItemToLookup(item, newItem);
						}
					}
				}
			}
		}

		return newItem;
	}

	/**
	 * This locates the FilterItemInterface object which corresponds to the
	 * itemObject. The itemObject should either be a DataItem or StringExpression
	 * so that an appropriate matching FilterItemInterface can be located (it
	 * doesn't make sense to use other objects as the basic "item" in a
	 * FilterItem). If no item can be located that matches, null is returned.
	 * 
	 * @param fili
	 *            FilterItemListInterface to search
	 * @param itemObject
	 *            The object from which a FilterItemInterface is sought. The
	 *            itemObject should be either a DataItem, StringExpression, or
	 *            wrapper (such as a DataItemFormattingExpression). Null can be
	 *            returned for other object types.
	 * @return The FilterItemInterface object found in
	 *         FilterItemListInterface that matches the itemObject. Or null.
	 */
	public FilterItemInterface findMatchingFilterItem(
			FilterItemListInterface fili, Object itemObject) {
		Object found = null;
		if (itemObject instanceof DataItemFormattingExpression) {
			DataItem dataItem = ((DataItemFormattingExpression) itemObject)
					.getDataItem();
			itemObject = dataItem;
		}

		if (fili instanceof FilterItemLookupInterface) {
			found = ((FilterItemLookupInterface) fili)
					.lookupFilterItem(itemObject);
		}
		if (found == null && itemObject instanceof DataItem && fili != null) {
			DataItem item;
			// A reference missing from the lookup is converted and added, so the returned item
			// always exists in the list.
			if (itemObject instanceof DataItemReference) {
				found = convertToFilterItem(itemObject, (DataItem) itemObject,
						fili);
			} else {
				List itemList = fili.getFilterItemList();
				Iterator i = itemList.iterator();
				while (i.hasNext()) {
					FilterItemInterface filterItem = (FilterItemInterface) i.next();
					Object candidate = filterItem.getItem();
					if (candidate instanceof DataItemReference
							&& itemObject.equals(((DataItemReference) candidate)
									.getBaseDataItem())) {
						DataItemReference ref;
						ref = (DataItemReference) candidate;
						item = (DataItem) itemObject;
						// A candidate reference matches its base item only if it is equivalent to
						// its parent.
						if (ref.isEquivalentToParent()) {
							found = filterItem;
							break;
						}
					} else if (candidate instanceof DataItem) {
						DataItem d1 = (DataItem) itemObject;
						DataItem d2 = (DataItem) candidate;
						String id1 = d1.getIntraModelID();
						String id2 = d2.getIntraModelID();
						// Plain items match on intra-model ID; two null IDs count as equal.
						if (id1 == id2 || (id1 != null && id1.equals(id2))) {
							found = filterItem;
							break;
						}
					}
				}
			}
		}
		return (FilterItemInterface) found;
	}

	/**
	 * Creates a filterLogicTestNode. This is a specialized version of the
	 * newTestNode() above. This version is used when OLAP level values (member
	 * names) from the itemObject are used to make additional tests for
	 * OLAPAttributeItems.
	 * 
	 * @param name
	 *            The name of the filter test. If null, the name will be
	 *            assigned.
	 * @param desc
	 *            The part of the test which is the description. May be null if
	 *            no need to specify description.
	 * @param item
	 *            The expression representing the item
	 * @param qualifiers
	 *            A List containing qualifiers. There should be at least one
	 *            qualifier. These qualifiers will be used to find a
	 *            qualifiedItem in the FilterItemInterface of the test node
	 *            returned.
	 * @param conditionObject
	 *            Should be a ComparisonOperator
	 * @param isNegated
	 *            Indicates if the condition object is negated
	 * @param values
	 *            A List containing values of objects or ExpressionInterface
	 *            objects.
	 * @param filterItemList
	 *            A list to where the new filter item will be added
	 * @return A FilterLogicTestNode.
	 */
	public FilterLogicTestNodeInterface newTestNode(String name, String desc,
			Object item, List qualifiers, Object conditionObject,
			boolean isNegated, List values,
			FilterItemListInterface filterItemList) {

		FilterItemInterface filterLogicItem = findMatchingFilterItem(
				filterItemList, item);
		if (filterLogicItem == null) {
			// add a new item to list?
			if ((item instanceof ResourceAwareStringExpression)
					|| (item instanceof DataItem)) {
				ExpressionInterface expression = (ExpressionInterface) item;
				String label = null;
				DataItem dataItem = null;

				if (item instanceof DataItem) {
					dataItem = (DataItem) item;
					label = dataItem.getLabel();
					item = dataItem.getExpression();
				} else {
					// An item that is neither a resource-aware expression nor a DataItem yields
					// null, not a new item.
					label = getExpressionUtilText(expression);
				}
				FilterQualifierListInterface qList = null;
				if (qualifiers != null) {
					qList = new DefaultFilterQualifierList(qualifiers);
				}
				FilterItemInterface newItem = convertToFilterableItem(
						(ExpressionInterface) item, label, dataItem, qList);
				if (filterItemList != null) {
					filterItemList.getFilterItemList().add(newItem);
				}
				filterLogicItem = newItem;

			} else {
				return null;
			}
		}

		FilterConditionInterface filterLogicCondition = null;

		// A relational equality test may be represented by the "IS IN"
		// condition.
		if (!_businessModel.getStructure().isOLAP()
				&& conditionObject == ComparisonOperator.COMPARE_EQ) {
			filterLogicCondition = findMatchingConditionObject(filterLogicItem,
					(_simpleConditionalExpressionInClass == null) ? (_simpleConditionalExpressionInClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In"))
							: _simpleConditionalExpressionInClass, isNegated,
					qualifiers);
		} else {
			filterLogicCondition = findMatchingConditionObject(filterLogicItem,
					conditionObject, isNegated, qualifiers);
		}
		if (filterLogicCondition == null) {
			return null;
		}

		long type = getAdjustedFilterItemType(filterLogicItem);
		String sasFormatText = DateAndTimeUtil.getFilterItemSASFormatText(filterLogicItem);
		List valuesList = null;
		if (values != null) {
			valuesList = new ArrayList(values.size());

			Iterator i = values.iterator();
			while (i.hasNext()) {
				Object v = i.next();

				FilterValueInterface filterValue = createFilterValueFromNative(
						v, type, sasFormatText);

				valuesList.add(filterValue);
			}
			values = null;
		}

		DefaultFilterLogicTestNode testNode = new DefaultFilterLogicTestNode(
				filterLogicItem, qualifiers, filterLogicCondition, valuesList);

		if (name != null) {
			testNode.setFilterLabel(name);
		}
		if (desc != null) {
			testNode.setFilterDescription(desc);
		}

		return testNode;
	}

	public FilterLogicTestNodeInterface newTestNode(DataItem dataItem,
			StepInterface filterObject, FilterItemListInterface filterItemList) {
		return newTestNode(_businessQuery, dataItem, filterObject,
				filterItemList);
	}

	public FilterLogicTestNodeInterface newTestNode(String name, String desc,
			TimeFilterExpression filterExpression,
			FilterItemListInterface filterItemList) {
		Object item = filterExpression.getWhatToCompare();
		FilterItemInterface filterLogicItem = findMatchingFilterItem(
				filterItemList, item);

		// The condition is the panel class; findMatchingConditionObject resolves it to the
		// relative-time condition, whose object is the same Class.
		Object conditionObject = (_olapRelativeTimeFilterPanelClass == null) ? (_olapRelativeTimeFilterPanelClass = classForName("com.ralnoro.swing.visuals.dataselectors.filters.OLAPRelativeTimeFilterPanel"))
				: _olapRelativeTimeFilterPanelClass;
		boolean isNegated = filterExpression.isNegated();
		List values = new ArrayList();
		// The adapter is shared per factory, so setting this expression replaces the one of any
		// earlier test node.
		OLAPTimeBasedFilterAdapterInterface adapter = getOLAPTimeBasedFilterAdapter();
		adapter.setFilterExpression(filterExpression);
		values.add(adapter);

		return newTestNode(name, desc, item, conditionObject, isNegated, values,
				filterItemList);
	}

	public FilterLogicTestNodeInterface newTestNode(String name, String desc,
			TimeRangeFilterExpression filterExpression,
			FilterItemListInterface filterItemList) {
		Object item = filterExpression.getWhatToCompare();
		FilterItemInterface filterLogicItem = findMatchingFilterItem(
				filterItemList, item);

		Object conditionObject = (_olapRelativeTimeFilterPanelClass == null) ? (_olapRelativeTimeFilterPanelClass = classForName("com.ralnoro.swing.visuals.dataselectors.filters.OLAPRelativeTimeFilterPanel"))
				: _olapRelativeTimeFilterPanelClass;
		boolean isNegated = filterExpression.isNegated();
		List values = new ArrayList();
		OLAPTimeBasedFilterAdapterInterface adapter = getOLAPTimeBasedFilterAdapter();
		adapter.setFilterExpression(filterExpression);
		values.add(adapter);

		return newTestNode(name, desc, item, conditionObject, isNegated, values,
				filterItemList);
	}

	/**
	 * Returns FilterConditionInterface by extracting the condition from a ResourceBundle.
	 * 
	 * @param key the key value used to get the Condition from the ResourceBundle
	 * @param nativeObject the condition object associated with the condition
	 * @param isNegated boolean flag indicating whether the Condition is negated
	 * @return a FilterCondtionInterface implementation corresponding to the ResourceBundle entry
	 */
	public static FilterConditionInterface getConditionFromRB(String key, Object nativeObject,boolean isNegated) {
		return getConditionFromRB(key, nativeObject, isNegated, null);
	}
	
	/**
	 * Returns FilterConditionInterface by extracting the condition from a ResourceBundle.
	 * 
	 * @param key the key value used to get the Condition from the ResourceBundle
	 * @param nativeObject the condition object associated with the condition
	 * @param isNegated boolean flag indicating whether the Condition is negated
	 * @param promptsAllowed boolean flag indicating whether Prompts are allowed
	 * @return a FilterCondtionInterface implementation corresponding to the ResourceBundle entry
	 */
	public static FilterConditionInterface getConditionFromRB(String key, Object nativeObject,boolean isNegated,boolean promptsAllowed) {
		return getConditionFromRB(key, nativeObject, isNegated,promptsAllowed, null);
	}

	/**
	 * Returns FilterConditionInterface object by extracting the condition from a ResourceBundle for a given locale.
	 * 
	 * @param key the key value used to get the Condition from the ResourceBundle
	 * @param nativeObject the condition object associated with the condition
	 * @param isNegated boolean flag indicating whether the Condition is negated
	 * @param locale the target locale of resulting FilterConditionInterface object
	 * @return a FilterCondtionInterface implementation corresponding to the ResourceBundle entry
	 */
	public static FilterConditionInterface getConditionFromRB(String key, Object nativeObject,boolean isNegated, Locale locale) {
		return getConditionFromRB(key, nativeObject, isNegated,true, locale);
	}

	/**
	 * Returns FilterConditionInterface object by extracting the condition from a ResourceBundle for a given locale.
	 * This is the core method used to retrieve a Condition from a ResourceBundle
	 * 
	 * @param key the key value used to get the Condition from the ResourceBundle
	 * @param nativeObject the condition object associated with the condition
	 * @param isNegated boolean flag indicating whether the Condition is negated
	 * @param promptsAllowed boolean flag indicating whether Prompts are allowed
 	 * @param locale the target locale of resulting FilterConditionInterface object
	* @return a FilterCondtionInterface implementation corresponding to the ResourceBundle entry
	 */
	public static FilterConditionInterface getConditionFromRB(String key, Object nativeObject, boolean isNegated,boolean promptsAllowed, Locale locale) {
		return DefaultAdvancedFilterCondition.getAdvancedConditionFromRB(key, nativeObject, isNegated,promptsAllowed, locale);
	}
	
	/**
	 * Returns FilterConditionInterface object by extracting the condition from a ResourceBundle for a given locale.
	 * 
	 * @param key the key value used to get the Condition from the ResourceBundle
	 * @param nativeObject the condition object associated with the condition
	 * @param isNegated boolean flag indicating whether the Condition is negated
	 * @param promptsAllowed boolean flag indicating whether Prompts are allowed
	 * @param isValueListAllowed boolean that indicates if value lists are allowed for the testing values of this logical test
   	 * @param isUserValueAllowed boolean that indicates if user values are allowed for the testing values of this logical test
   	 * @param locale the target locale of resulting FilterConditionInterface object
	 * @return a FilterCondtionInterface implementation corresponding to the ResourceBundle entry
	 */
	public static FilterConditionInterface getConditionFromRB(String key, Object nativeObject, boolean isNegated,boolean promptsAllowed, boolean isValueListAllowed, boolean isUserValueAllowed, Locale locale) {
		// The cast assumes the helper returns a DefaultAdvancedFilterCondition; any other type
		// throws ClassCastException.
		DefaultAdvancedFilterCondition condition = (DefaultAdvancedFilterCondition)DefaultAdvancedFilterCondition.getAdvancedConditionFromRB(key, nativeObject, isNegated,promptsAllowed, locale);
		condition.setValueListAllowed(isValueListAllowed);
		condition.setUserValueAllowed(isUserValueAllowed);
		return condition;
	}

    /**
	 * Standard conditions objects, which are also used in editors where the
	 * condition itself is undefined.
	 */
	public static final String RB_KEY = "BaseAdvancedFilterObjectFactory.";

	/**
	 * Instance fields initialise in textual order, so each condition built here sees whichever
	 * cached Class fields earlier initialisers have already filled; the lazy "== null ?
	 * classForName" idiom keeps every initialiser independent of that order.
	 */
	public FilterConditionInterface OLAP_EQUAL_TO = getConditionFromRB(
			RB_KEY + "OLAP_EQUAL_TO", ComparisonOperator.COMPARE_EQ, false);

	public FilterConditionInterface OLAP_IS_NOT_EQUAL_TO = getConditionFromRB(
			RB_KEY + "OLAP_IS_NOT_EQUAL_TO", ComparisonOperator.COMPARE_EQ,
			true);

	/**
	 * Conditions which are more specific for Advanced Filters.
	 */
	/**
	 * Get a Condition which represent "is in list or is equal to". The
	 * relational expression built is an "IN" test, or an equality test when
	 * only a single value is given.
	 */
	public FilterConditionInterface IS_IN_LIST_OR_EQUAL_TO = getConditionFromRB(
			RB_KEY + "IS_IN_LIST_OR_EQUAL_TO",
			_simpleConditionalExpressionInClass == null ? (_simpleConditionalExpressionInClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In"))
					: _simpleConditionalExpressionInClass, false);

	public FilterConditionInterface IS_NOT_IN_LIST_OR_EQUAL_TO = getConditionFromRB(
			RB_KEY + "IS_NOT_IN_LIST_OR_EQUAL_TO",
			_simpleConditionalExpressionInClass == null ? (_simpleConditionalExpressionInClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In"))
					: _simpleConditionalExpressionInClass, true);

	/**
	 * Additional conditions.
	 */
	public static final String RB_KEY2 = "DefaultAdvancedFilterCondition.";

	/**
	 * Get a FilterConditionInterface representing a "contains" condition. This
	 * is similar to the "LIKE" condition.
	 */
	public FilterConditionInterface CONTAINS = getConditionFromRB(RB_KEY2
			+ "CONTAINS", FunctionNameID.CONTAINS, false, true, false, true,
			(Locale) null);

	/**
	 * Get a FilterConditionInterface representing a "is not contains" or "does
	 * not contain" condition. This is the negated version of the "CONTAINS"
	 * condition.
	 */
	public FilterConditionInterface DOES_NOT_CONTAIN = getConditionFromRB(
			RB_KEY2 + "DOES_NOT_CONTAIN", FunctionNameID.CONTAINS,
			true, true, false, true, (Locale) null);

	/**
	 * Get a FilterConditionInterface representing a "is like" condition.
	 */
	public FilterConditionInterface LIKE = getConditionFromRB(RB_KEY2
			+ "LIKE", FunctionNameID.LIKE, false, true, false, true,
			(Locale) null);

	/**
	 * Get a FilterConditionInterface representing a "contains" condition done
	 * the Metadata LAyer (natively).
	 */
	public FilterConditionInterface ALT_CONTAINS = getConditionFromRB(RB_KEY2
			+ "CONTAINS",
			_containsClass == null ? (_containsClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains"))
					: _containsClass, false, true, false, true, (Locale) null);

	/**
	 * Get a FilterConditionInterface representing a "is not contains" or "does
	 * not contain" condition. This is the negated version of the "CONTAINS"
	 * condition.... done the Metadata LAyer (natively).
	 */
	public FilterConditionInterface ALT_NOT_CONTAINS = getConditionFromRB(
			RB_KEY2
					+ "DOES_NOT_CONTAIN",
			(_containsClass == null ? (_containsClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains"))
					: _containsClass), true, true, false, true, (Locale) null);

	/**
	 * Get a FilterConditionInterface representing a "like" condition done the
	 * Metadata LAyer (natively).
	 */
	public FilterConditionInterface ALT_LIKE = getConditionFromRB(RB_KEY2
			+ "LIKE",
			_likeClass == null ? (_likeClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like"))
					: _likeClass, false, true, false, true, (Locale) null);

	/**
	 * Get a FilterConditionInterface representing a "is not like" or "not like"
	 * condition. This is the negated version of the "LIKE" condition...done the
	 * Metadata LAyer (natively).
	 */
	public FilterConditionInterface ALT_NOT_LIKE = getConditionFromRB(RB_KEY2
			+ "IS_NOT_LIKE",
			_likeClass == null ? (_likeClass = classForName("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like"))
					: _likeClass, true, true, false, true, (Locale) null);

	/**
	 * Get a FilterConditionInterface representing an "is ..." relative time
	 * condition. This is a special condition made for OLAP relative time item
	 * filtering.
	 */
	public FilterConditionInterface OLAP_RELATIVE_TIME = getConditionFromRB(
			RB_KEY + "OLAP_RELATIVE_TIME",
			_olapRelativeTimeFilterPanelClass == null ? (_olapRelativeTimeFilterPanelClass = classForName("com.ralnoro.swing.visuals.dataselectors.filters.OLAPRelativeTimeFilterPanel"))
					: _olapRelativeTimeFilterPanelClass, false, false);

	/**
	 * Get a FilterConditionInterface representing an "is between, specifically
	 * within time," condition. This is a special condition made for item
	 * filtering.
	 */
	public FilterConditionInterface IS_BETWEEN_TIME = getConditionFromRB(
			RB_KEY2 + "IS_BETWEEN_TIME", TimeCondition.CONDITION_RANGE, false);

	public FilterConditionInterface YEAR_TO_DATE = getConditionFromRB(RB_KEY2
			+ "YEAR_TO_DATE", TimeCondition.CONDITION_YEAR_TO_DATE, false, false,
			false, true, (Locale) null);

	public FilterConditionInterface MONTH_TO_DATE = getConditionFromRB(RB_KEY2
			+ "MONTH_TO_DATE", TimeCondition.CONDITION_MONTH_TO_DATE, false, false,
			false, true, (Locale) null);

	public FilterConditionInterface LAST_N_PERIODS = getConditionFromRB(RB_KEY2
			+ "LAST_N_PERIODS", TimeCondition.CONDITION_LAST_N_PERIODS, false, false,
			false, true, (Locale) null);
	
	public FilterConditionInterface NEXT_N_PERIODS = getConditionFromRB(RB_KEY2
			+ "NEXT_N_PERIODS", TimeCondition.CONDITION_NEXT_N_PERIODS, false, false,
			false, true, (Locale) null);

	/*
	 * Classes are looked up by name so that this source compiles without a
	 * direct dependency on swing.
	 */
	static Class _dataItemClass;

	static Class _filterItemEditorInterfaceClass;

	static Class _simpleConditionalExpressionInClass;

	static Class _simpleConditionalExpressionBetweenClass;

	static Class _baseDefinitionRangeInterfaceClass;

	static Class _testForNullClass;

	static Class _containsClass;

	static Class _likeClass;

	static Class _olapRelativeTimeFilterPanelClass;

	public void setLocale(Locale locale) {
		super.setLocale(locale);
		// Only these conditions are relocalized; the other condition fields keep their locale.
		FilterConditionInterface[] conditions = { IS_IN_LIST_OR_EQUAL_TO,
				IS_NOT_IN_LIST_OR_EQUAL_TO, OLAP_EQUAL_TO,
				OLAP_IS_NOT_EQUAL_TO, OLAP_RELATIVE_TIME, CONTAINS, LIKE };
		for (int i = 0; i < conditions.length; i++) {
			conditions[i].setLocale(locale);
		}

	}

	protected OLAPTimeBasedFilterAdapter olapTimeBasedFilterAdapter;

	public OLAPTimeBasedFilterAdapterInterface getOLAPTimeBasedFilterAdapter() {
		if (olapTimeBasedFilterAdapter == null) {
			OLAPTimeBasedFilterAdapterDataSource dataSource = new OLAPTimeBasedFilterAdapterDataSource(
					_baseModel);

			olapTimeBasedFilterAdapter = new OLAPTimeBasedFilterAdapter(
					dataSource);
			// Environment 2 marks runtime use for the adapter; the adapter is built once, so later
			// environment changes do not reach it.
			olapTimeBasedFilterAdapter
					.setRuntime(getEnvironment() == 2);
		}
		return olapTimeBasedFilterAdapter;
	}

	/**
	 * Any class name that cannot be loaded becomes a NoClassDefFoundError carrying the original
	 * exception as its cause, so a missing class fails at first use instead of returning null into
	 * identity comparisons.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
