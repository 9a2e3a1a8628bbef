/*
 * Supplies filter objects for a business query, optionally focused on one data item. Eligible
 * items are the query's result items, plus the model's own data items when the model is not OLAP.
 * Qualifiers come from the member properties of OLAP levels, and the set of relational conditions
 * is chosen from an expression's type code. A fixed list of alternate conditions is built once and
 * cached.
 */
package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdvancedBusinessQueryFilterObjectFactory extends
		BaseAdvancedFilterObjectFactory {

	private static boolean DEBUG = false; 

	
	/**
	 * Set only by the three-argument constructor; when it is not a measure it becomes the only
	 * eligible item.
	 */
	protected DataItem _dataItem = null;
	
	/**
	 * Stays null until getAlternateConditions builds it the first time.
	 */
	private List _alternateConditions = null;

	public AdvancedBusinessQueryFilterObjectFactory(
		BusinessQuery businessQuery,
		FilterBaseModelData baseModel) 
	{
		// Uses DEFAULT_SCOPE, while the business model factory uses business and physical scope.
		super(businessQuery, baseModel, BaseFilterObjectFactory.DEFAULT_SCOPE);
		LoggerRepository.getLogger(getClass().getName(), null).debug("_DEBUG_:AdvancedBusinessQueryFilterObjectFactory: BusinessQuery Constructor");
	}

	public AdvancedBusinessQueryFilterObjectFactory(
		BusinessQuery businessQuery,
		FilterBaseModelData baseModel, 
		DataItem dataItem) 
	{
		this(businessQuery, baseModel);
		_dataItem = dataItem;
		LoggerRepository.getLogger(getClass().getName(), null).debug("_DEBUG_:AdvancedBusinessQueryFilterObjectFactory: BusinessQuery & DataItem Constructor");
	}

	/**
	 * Returns null when there is no business query. Query result items come first in their own
	 * order, and model items are added after them with duplicates skipped through list.contains.
	 */
	public List getEligibleFilterItems(boolean includeBaseModels) {
		List list = null;
		if (_businessQuery != null) {
			list = new ArrayList();
			// A measure given as _dataItem does not narrow the list, so the full search below runs
			// instead.
			if (_dataItem != null && _dataItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE)					
			{
				list.add(_dataItem);
			}
			else {
				boolean olap = _businessModel.getStructure().isOLAP();
				List objects = _businessQuery.getResultItems();
				if (objects != null) {
					Iterator i = objects.iterator();
					while (i.hasNext()) {
						DataItem item = (DataItem) i.next();
						if (_isItemEligible(item, olap)) {
							list.add(item);
						}
					}
				}
				// For an OLAP model only the query's result items are offered.
				if (!olap) {
					objects = Utils.filterObjects(_businessModel, true, DataItem.class);
					if (objects != null) {
						Iterator i = objects.iterator();
						while (i.hasNext()) {
							DataItem item = (DataItem) i.next();
							if (_isItemEligible(item, olap) && !list.contains(item)) {
								list.add(item);
							}
						}
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * An item qualifies only if it is usable in a query, is not a fraction-of-total expression and
	 * is not a measure; an OLAP model also requires STEP_MEMBER_FILTER support.
	 */
	private boolean _isItemEligible(DataItem dataItem, boolean isOlap) {
		// first, check if it is usable in query
		if (dataItem.isUsableInQuery()) {
			if (dataItem.getExpression() instanceof FractionOfTotalExpression) {
				return false;
			}
			if (dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)
			{
				return false;
			}
			if (DEBUG) {
				System.out.println("_DEBUG_: Testing item for eligibility: " + 
									dataItem.getLabel() + ", olap=" + 
									isOlap + ", filter supported=" + 
									dataItem.isActionSupported(DataItemActionType.STEP_MEMBER_FILTER));
			}
			if (isOlap) {
				if (dataItem.isActionSupported(DataItemActionType.STEP_MEMBER_FILTER)) {
					return true;
				}
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads only the first selection item, taken as a hierarchy item, and only for an OLAP model.
	 * It creates one qualifier for each level and property pair, labelled in the factory's locale,
	 * and returns null when none are made.
	 */
	public FilterQualifierListInterface getQualifiers(List selectionItems) {
		FilterQualifierListInterface result = null;
		List list = null;
		if (selectionItems != null && !selectionItems.isEmpty()) // It is expecting only one selection
		{
			StructureOfData structure = _businessModel.getStructure();
			if (structure != null && structure.isOLAP()) {
				DataItem hierarchyItem = (DataItem) selectionItems.get(0);
				try {
					MetadataInterface metadata = getMetadataInterface();
					// The map is read as level keys mapped to lists of properties, and qualifiers
					// follow the map's key order.
					Map propMap = getLevelProperties(metadata, hierarchyItem);
					if (propMap != null) {
						list = new ArrayList();
						Set keys = propMap.keySet();
						Iterator k = keys.iterator();
						while (k.hasNext()) {
							LevelInterface level = (LevelInterface) k.next();
							List propertyList = (List) propMap.get(level);
							Iterator p = propertyList.iterator();
							while (p.hasNext()) {
								PropertyInterface property = (PropertyInterface) p.next();
								MemberPropertyQualifierData data =
									new MemberPropertyQualifierData(hierarchyItem, level, property);
								String label = data.createLabel(getLocale());
								DefaultFilterQualifier qualifier = new DefaultFilterQualifier(label, data);
								list.add(qualifier);
							} 
						}
					}
				} catch (FilterException fe) {
					// ignored, no qualifiers
				} catch (OLAPException oe) {
					// ignored, no qualifiers
				} finally {
					// Runs whether the metadata fetch worked or failed.
					releaseResources();
				}
			}
		}
		if (list != null && list.size() > 0) {
			result = new DefaultFilterQualifierList(list);
		}
		return result;
	}

	/**
	 * A null expression yields an empty condition list rather than null.
	 */
	public FilterConditionListInterface getRelationalConditions(ExpressionInterface expression, boolean forcedFormatting) {
		DefaultFilterConditionList model = new DefaultFilterConditionList();
		if (expression != null) {
			Object[] conditions = null;
			// even if forcedFormatting is false, it could be that the item is in fact
			// forced formatted.
			int exprType;

			boolean useForcedFormattingConditionSet;
			
			// Example: with forcedFormatting false and a DataItem that reports forced formatting,
			// the type ignoring forced formatting picks the set, and the forced-formatting variant
			// of that set is used.
			if (!forcedFormatting && (expression instanceof DataItem) && ((DataItem)expression).isFormattingForced()) {
				exprType = ((DataItem) expression).getExpressionTypeIgnoringFormattingForced();
				useForcedFormattingConditionSet = true;
			}
			else {
				exprType = expression.getExpressionType();
				useForcedFormattingConditionSet = false;
			}
			
			LoggerRepository.getLogger(getClass().getName(), null).debug("_DEBUG_:Generating relational conditions, Expression type: " + exprType);
			
			// Code 0 gets the general set, 3 the character set, 4 to 6 the time set, which takes
			// no forced-formatting flag, and every other code gets the numeric set.
			switch (exprType) {
			case 0:
				conditions = getRelationalConditions(useForcedFormattingConditionSet);
				break;
			case 3:
				conditions = getRelationalCharacterConditions(useForcedFormattingConditionSet);
				break;
			case 4:
			case 5:
			case 6:
				conditions = getRelationalTimeConditions();
				break;
			default:
				conditions = getRelationalNumericConditions(useForcedFormattingConditionSet);
				break;
			}
			
			// Arrays.asList gives a fixed-size list backed by the conditions array.
			model.setConditionList(Arrays.asList(conditions));
		}
		return model;
	}

	/**
	 * Returns a list of alternate conditions.
	 * @return List
	 */
	protected synchronized List getAlternateConditions() {
		// Because the method is synchronized, only one list is ever built. Every caller shares it,
		// and being from Arrays.asList it cannot grow or shrink.
		if (_alternateConditions == null) {
			_alternateConditions = 
				Arrays.asList(new Object[]{
					ALT_CONTAINS,
					ALT_NOT_CONTAINS,
					ALT_LIKE,
					ALT_NOT_LIKE,
					IS_NOT_EQUALS,
					IS_EQUALS,
					CODE_BLOCK});
		}
		return _alternateConditions;
	}

}
