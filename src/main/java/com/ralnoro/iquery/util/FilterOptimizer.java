/*
 * Rewrites a selection's filter tree so that placeholder filters become query structure. Each
 * placeholder is registered in the information map and mapped in _filterToValueMap to a
 * DataSelection or a list of data items, and negated ones are also kept in _negatedFilters.
 * optimizeFilters walks the compound filter tree: OR branches become UNION set operations, AND
 * branches become inner joins of DataSourceRelationalQuery wrappers to the subject table, and
 * negated placeholders become EXCEPT operations. Everything created goes into _createdObjects, so
 * the order of calls is: create filters, optimize and use the selection, then close().
 * addFilterAndExportFilterItem separately joins per-filter score queries to the subject table.
 */
package com.ralnoro.iquery.util;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationType;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * The filter optimizer rewrites queries whose filters stand for subqueries or
 * key lists. The application creates placeholder filters with createFilter();
 * optimizeFilters() then replaces those placeholders with set operations
 * (UNION for OR, EXCEPT for negated filters) and joins against derived tables
 * (DataSourceRelationalQuery) on the subject key items.
 * 
 * A placeholder filter is identified by the text of its string expression, so
 * filters with the same expression text are treated as the same filter.
 */
public class FilterOptimizer {
	/**
	 * Every filter, data item, data source and join made here is created in and registered with
	 * this map, and close() removes the tracked ones from it again.
	 */
	private InformationMap _informationMap;
	/**
	 * Key items shared with the caller's list, not copied. Many methods read get(0) to find the
	 * subject table, so the list must hold at least one item before filters are optimized or
	 * exported.
	 */
	private List _subjectItems;
	/**
	 * Value per placeholder: a DataSelection from the first createFilter overload, or a List of
	 * DataItems from the physical-table overloads. _getFilterValue reads it by expression-text
	 * equivalence, not only by key.
	 */
	private Map _filterToValueMap;
	/**
	 * Placeholders whose membership here routes them into EXCEPT set operations instead of unions
	 * or joins. Child optimizers receive this same list instance.
	 */
	private List _negatedFilters;
	/**
	 * Copied into INLINE_SETOPERATIONDATASELECTION on each UNION or EXCEPT set operation that the
	 * optimizer creates itself.
	 */
	private boolean _isSetOpInline;
	/**
	 * Set to true by the constructor and not changed in this class. While true, two filters count
	 * as the same when their string expressions have equal text.
	 */
	private boolean _isOptimizeEquivalentFilters;
	/**
	 * Source of each placeholder's expression text. It is post-incremented, so the first
	 * placeholder gets "0", the second "1", and so on.
	 */
	private int _filterIDIndex;
	/**
	 * Ownership list that close() walks. Sub-optimizers are also added, so closing this optimizer
	 * closes them in turn.
	 */
	private List _createdObjects;
	/**
	 * With the default Integer.MAX_VALUE an int reference count can never be greater, so set
	 * operations stay inlined unless a smaller limit is set.
	 */
	private int _maximumTableReferences = java.lang.Integer.MAX_VALUE;

	/**
	 * Off by default. When on, optimizeFilters trims the selected items before optimizing and
	 * restores them afterwards through _widenSelection.
	 */
	private boolean _isJoinWidened;

	/**
	 * Constructor for FilterOptimizer.
	 * @param informationMap -- containing the subqueries
	 * @param appFilterKeyDataItems -- application provided key list to the
	 * subqueries
	 */
	public FilterOptimizer(InformationMap informationMap,
			List appFilterKeyDataItems) {
		_informationMap = informationMap;
		// The caller's list is stored as given, so later changes to it are seen by every method
		// that reads _subjectItems.
		_subjectItems = appFilterKeyDataItems;
		_filterToValueMap = new HashMap();
		_negatedFilters = new ArrayList();
		_isSetOpInline = true;
		_isOptimizeEquivalentFilters = true;
		_filterIDIndex = 0;
		_createdObjects = new ArrayList();
		_isJoinWidened = false;
	}

	/**
	 * Creates a placeholder filter that stands for the given selection. The
	 * placeholder can be applied to a query and is replaced by the selection
	 * when the filters are optimized.
	 * 
	 * @param selection the DataSelection
	 * @param isNegated true if the filter selects all rows not included by the
	 * new filter, false otherwise
	 * @return the placeholder filter item
	 * @exception MetadataException
	 */
	public FilterItem createFilter(DataSelection selection, boolean isNegated)
			throws MetadataException {
		// The new filter is registered with the map and tracked so that close() removes it again.
		FilterItem returnItem = _informationMap.newFilterItem();
		_informationMap.addBusinessItem(returnItem);
		_createdObjects.add(returnItem);
		StringExpression stringExpression = new StringExpression();
		// The counter text is the placeholder's identity: with two earlier placeholders this one
		// gets "2", and any filter whose string expression reads "2" is treated as the same
		// filter.
		stringExpression.setText(_filterIDIndex++ + "");
		returnItem.setExpression(stringExpression);
		// The selection itself becomes the value, so the OR and AND paths treat this placeholder
		// as a subquery.
		_filterToValueMap.put(returnItem, selection);
		// A negated placeholder still has its value in the map; this list only decides whether it
		// is handled by EXCEPT.
		if (isNegated)
			_negatedFilters.add(returnItem);
		return returnItem;
	}

	/**
	 * Creates a placeholder filter that stands for the rows of a physical
	 * table.
	 * 
	 * @param physicalTableSasName the SAS name of the physical table
	 * @param physicalLibrarySasName the SAS name of the library
	 * @param isNegated true if the filter selects all rows not in the table
	 * @return the placeholder filter item
	 * @exception MetadataException
	 */
	public FilterItem createFilter(String physicalTableSasName,
			String physicalLibrarySasName, boolean isNegated)
			throws MetadataException {
		// A null column list is passed on to the four-argument overload, which hands it to
		// DataSelectionUtilities unchanged.
		return createFilter(physicalTableSasName, physicalLibrarySasName, null,
				isNegated);
	}

	/**
	 * Creates a placeholder filter that stands for the given columns of a
	 * physical table.
	 * 
	 * @param physicalTableSasName the SAS name of the physical table
	 * @param physicalLibrarySasName the SAS name of the library
	 * @param columnSASNames the SAS names of the columns, or null
	 * @param isNegated true if the filter selects all rows not in the table
	 * @return the placeholder filter item
	 * @exception MetadataException
	 */
	public FilterItem createFilter(String physicalTableSasName,
			String physicalLibrarySasName, List columnSASNames,
			boolean isNegated) throws MetadataException {
		FilterItem returnItem = _informationMap.newFilterItem();
		_informationMap.addBusinessItem(returnItem);
		_createdObjects.add(returnItem);
		StringExpression stringExpression = new StringExpression();
		// Same numbering scheme as the selection overload, so placeholders from all overloads
		// share one counter and never get the same text.
		stringExpression.setText(_filterIDIndex++ + "");
		returnItem.setExpression(stringExpression);
		// The value here is a list of data items for the table's columns, built against the
		// subject items and given the ownership list as well.
		List newDataItems = DataSelectionUtilities.getDataItemsForPhysicalTable(
				physicalTableSasName, physicalLibrarySasName, columnSASNames,
				_subjectItems, _createdObjects);
		_filterToValueMap.put(returnItem, newDataItems);
		if (isNegated)
			_negatedFilters.add(returnItem);
		return returnItem;
	}

	/**
	 * Creates a placeholder filter that stands for the given columns of a
	 * physical table whose keys are the alternate subject items. The table is
	 * mapped to the subject items through a join.
	 * 
	 * @param physicalTableSasName the SAS name of the physical table
	 * @param physicalLibrarySasName the SAS name of the library
	 * @param columnSASNames the SAS names of the columns, or null
	 * @param isNegated true if the filter selects all rows not in the table
	 * @param alternateSubjectItems the key items matching the physical table
	 * @return the placeholder filter item
	 * @exception MetadataException
	 */
	public FilterItem createFilter(String physicalTableSasName,
			String physicalLibrarySasName, List columnSASNames,
			boolean isNegated, List alternateSubjectItems)
			throws MetadataException {
		// Builds a selection that maps the alternate keys to the subject keys, wraps it as a
		// derived data source joined to the subject table, and stores references to its matching
		// columns as the placeholder's value.
		FilterItem returnItem = _informationMap.newFilterItem();
		_informationMap.addBusinessItem(returnItem);
		_createdObjects.add(returnItem);
		StringExpression stringExpression = new StringExpression();
		stringExpression.setText(_filterIDIndex++ + "");
		returnItem.setExpression(stringExpression);
		List newAlternateDataItems = DataSelectionUtilities
				.getDataItemsForPhysicalTable(physicalTableSasName,
						physicalLibrarySasName, columnSASNames,
						alternateSubjectItems, _createdObjects);
		DataSelection mappingSelection = DataSelectionFactory
				.newDataSelection(_informationMap);
		_createdObjects.add(mappingSelection);
		// Subject items are visible columns and the alternate table's items are hidden, so the
		// mapping query returns the subject keys only.
		mappingSelection.addResultItems(_subjectItems, Role.COLUMN);
		mappingSelection.addResultItems(newAlternateDataItems, Role.HIDDEN);
		for (Iterator it = _subjectItems.iterator(); it.hasNext();) {
			DataItem item = (DataItem) it.next();
			// This changes usage on the caller's own subject items, not on copies.
			item.setUsage(DataItemActionType.USAGE_DETAIL);
		}
		// The mapping selection becomes a derived data source whose columns are read back in the
		// loop below.
		DataSourceRelationalQuery unjoindDataSource = _informationMap
				.newDataSourceRelationalQuery(mappingSelection);
		_informationMap.addDataSource(unjoindDataSource);
		_createdObjects.add(unjoindDataSource);
		unjoindDataSource.setLabel("MapToSubject"); // NON-NLS
		DataSelection mappedSelection = DataSelectionFactory
				.newDataSelection(_informationMap);
		_createdObjects.add(mappedSelection);
		List columns = unjoindDataSource.getColumns();
		for (Iterator iter = columns.iterator(); iter.hasNext();) {
			Column column = (Column) iter.next();
			DataItem itemFromSelection = _informationMap.newDataItem();
			itemFromSelection.setExpression(column);
			String id = column.getSasName();
			itemFromSelection.setLabel(id);
			_informationMap.addBusinessItem(itemFromSelection);
			_createdObjects.add(itemFromSelection);
			for (Iterator it = _subjectItems.iterator(); it.hasNext();) {
				DataItem item = (DataItem) it.next();
				String rsId = item.getResultSetID();
				// The names are compared without case, so a derived column "CUSTID" matches a
				// subject item with result set ID "custid". Columns matching no subject item get a
				// data item but no reference in mappedSelection.
				if (rsId.equalsIgnoreCase(id)) {
					DataItem businessItem = mappedSelection.newDataItemReference(itemFromSelection);
					mappedSelection.addBusinessItem(businessItem);
					mappedSelection.addResultItem(businessItem, Role.COLUMN);
				}
			}
		}
		List keyColumns = new ArrayList();
		for (Iterator it = _subjectItems.iterator(); it.hasNext();) {
			DataItem keyItem = (DataItem) it.next();
			Column column = DataSelectionUtilities.getColumnFromItem(keyItem);
			keyColumns.add(column);
		}
		// The subject table is the owning table of the first key column; every key column is
		// joined against it.
		DataSourceTable subjectTable = (DataSourceTable) ((Column) keyColumns.get(0))
				.getOwningTable();
		// The inner join ties the derived query's columns to the subject table's key columns; all
		// join types are then allowed on it.
		Join join = DataSelectionUtilities.addNewJoin(unjoindDataSource,
				keyColumns, subjectTable, JoinType.INNER);
		join.setAllowedTypes(JoinTypeList.ALL_JOIN_TYPES);
		_createdObjects.add(join);
		// The value is the list of column references, so this placeholder takes the List branches
		// in the optimizer like the other physical-table overloads.
		List newDataItems = mappedSelection.getResultItems(Role.COLUMN);
		_filterToValueMap.put(returnItem, newDataItems);
		if (isNegated)
			_negatedFilters.add(returnItem);
		return returnItem;
	}

	/**
	 * Returns true if the passed-in filter is available to be optimized.
	 * 
	 * @param item
	 * @return boolean
	 */
	public boolean isFilterBeingOptimized(FilterItem item) {
		// This is a plain map key lookup; the text-based equivalence that _getFilterValue applies
		// is not used here.
		return _filterToValueMap.containsKey(item);
	}

	/**
	 * Returns true if optimizeFilters widens the optimized selection back to
	 * the originally selected items.
	 * 
	 * @return whether join widening is on
	 */
	public boolean isJoinWidening() {
		return _isJoinWidened;
	}

	/**
	 * Sets whether optimizeFilters widens the optimized selection back to the
	 * originally selected items.
	 * 
	 * @param widenJoin
	 */
	public void setJoinWidening(boolean widenJoin) {
		_isJoinWidened = widenJoin;
	}

	/**
	 * Returns whether the set operations created by the filter optimizer are
	 * marked as inline.
	 * 
	 * @return whether set operations are inline
	 */
	public boolean isSetOperationInline() {
		return _isSetOpInline;
	}

	/**
	 * Sets whether the set operations created by the filter optimizer are
	 * marked as inline.
	 * 
	 * @param isSetOpInline
	 */
	public void setSetOperationInline(boolean isSetOpInline) {
		_isSetOpInline = isSetOpInline;
	}

	/**
	 * Returns the maximum number of table references of an optimized
	 * selection. If a selection references more tables, its set operations are
	 * no longer inlined.
	 * 
	 * @return the maximum number of table references
	 */
	public int getMaximumTableReferences() {
		return _maximumTableReferences;
	}

	/**
	 * Sets the maximum number of table references of an optimized selection.
	 * If a selection references more tables, its set operations are no longer
	 * inlined.
	 * 
	 * @param maximumTableReferences the maximumTableReferences to set
	 */
	public void setMaximumTableReferences(int maximumTableReferences) {
		this._maximumTableReferences = maximumTableReferences;
	}

	/**
	 * Closes this FilterOptimizer and frees all MetaObjects that were created
	 * using this FilterOptimizer.
	 * 
	 * @exception MetadataException
	 */
	public void close() throws MetadataException {
		// Each object is removed in the way its kind needs: data sources and joins (as business
		// rules) from the map, other business items from the map, selections disposed, and
		// sub-optimizers closed recursively.
		for (Iterator it = _createdObjects.iterator(); it.hasNext();) {
			Object object = it.next();
			if (object instanceof DataSource) {
				_informationMap.removeDataSource((DataSource) object);
			} else if (object instanceof Join) {
				_informationMap.removeBusinessRule((Join) object);
			} else if (object instanceof BusinessItem) {
				_informationMap.removeBusinessItem((BusinessItem) object);
			} else if (object instanceof DataSelection) {
				((DataSelection) object).dispose();
			} else if (object instanceof FilterOptimizer) {
				((FilterOptimizer) object).close();
			}
		}
	}

	/**
	 * For each filter, creates an inner query on the table of the first
	 * filter's column that applies the filter and returns the subject items
	 * and the score column. Each inner query is wrapped in a DSRQ that is
	 * joined to the subject table of the output selection, and its score
	 * column is added to the output selection.
	 * 
	 * @param inputSelection the selection to extend, or null to create one on
	 *        the subject items
	 * @param filters the filters to export
	 * @param scoreColName the SAS name of the score column
	 * @return the output selection
	 * @exception MetadataException
	 */
	public DataSelection addFilterAndExportFilterItem(
			DataSelection inputSelection, List filters, String scoreColName)
			throws MetadataException {
		// Builds one inner query per filter on the table of the first filter's column. Each query
		// returns the subject keys and the score column and is wrapped as a derived data source
		// joined to the subject table. Its score column becomes a visible column of the output,
		// and its first column a hidden one.
		DataSelection outSelection = null;
		if (inputSelection == null) {
			outSelection = DataSelectionFactory
					.newDataSelection(_informationMap);
			outSelection.setQueryProperty(
					BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
			// A new output selection returns distinct subject keys, with each reference's result
			// set ID set from its column name.
			_addEquivalentResultItems(outSelection, _subjectItems, Role.COLUMN);
		} else {
			outSelection = inputSelection;
		}

		// an invalid selection can't be processed further
		if (!outSelection.isValid()) {
			// Checked before any wrapping or joins are added, so the caller gets the selection's
			// own reasons for being invalid.
			MetadataException me = _constructExceptionWithReasons(outSelection);
			throw me;
		}

		// a set operation is wrapped in a DSRQ that is joined to the subject
		// table
		if (outSelection instanceof SetOperationDataSelection) {
			// A set operation cannot take extra data sources directly, so it is wrapped as a
			// derived query and joined to the subject table on the key columns before the score
			// queries are attached.
			outSelection = DataSelectionUtilities.createDataSourceRelationalQuery(outSelection,_createdObjects);
			outSelection.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
			_joinSubjectWithDSRQ(outSelection);
		}
		// make sure filters is non trivial
		if (filters == null || filters.size() < 1) {
			// Both filter checks run after the set-operation wrapping above, so that wrapping has
			// already been created and tracked when they throw.
			throw new MetadataException(getMessageFormatter("FilterOptimizer.invalid.inputFilter.txt")); // NON-NLS
		}

		// make sure the first filter has data items
		FilterItem filter = (FilterItem) filters.get(0);
		List filterItems = filter.getDataItems(0);
		if (filterItems == null || filterItems.size() < 1) {
			throw new MetadataException(getMessageFormatter("FilterOptimizer.invalid.exportFilter.txt")); // NON-NLS
		}

		// make sure the filter's data item references a qualified column
		DataItem di1 = (DataItem) filterItems.get(0);
		// The qualified columns are collected from the first data item of the first filter only.
		List qualifiedColumns = di1.getResources(QualifiedColumn.class, 65535);
		if (qualifiedColumns == null || qualifiedColumns.size() < 1) {
			throw new MetadataException(getMessageFormatter("FilterOptimizer.filterDataItem.noQualColumn.txt")); // NON-NLS
		}

		// the score table is the data source of the first filter's column
		DataSourceTable scoringDST = ((QualifiedColumn) qualifiedColumns.get(0)).getDataSource();
		/*
		 * create one DSRQ per filter and join it to the subject table of the
		 * output selection
		 */
		Iterator filterIt = filters.iterator();
		while (filterIt.hasNext()) {
			FilterItem clientsFilter = (FilterItem) filterIt.next();
			DataSelection innerQuery = DataSelectionFactory.newDataSelection(_informationMap);
			_createdObjects.add(innerQuery);
			// Each inner query gets its own copy of the client's filter, added both as a business
			// item and to its filter list.
			FilterItem modelFilter = DataSelectionUtilities.copyFilter(innerQuery, clientsFilter);
			innerQuery.addDataSource(scoringDST);
			innerQuery.addBusinessItem(modelFilter);
			List modelFilters = innerQuery.getFilters();
			modelFilters.add(modelFilter);
			innerQuery.setFilters(modelFilters);
			innerQuery.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);

			// copy the subject items onto the inner query as result columns
			if (_subjectItems == null || _subjectItems.size() < 1) {
				throw new MetadataException(getMessageFormatter("FilterOptimizer.invalid.subjectList.txt")); // NON-NLS
			} else {
				Iterator iter = _subjectItems.iterator();
				while (iter.hasNext()) {
					DataItem subjItem = (DataItem) iter.next();
					// Each copy takes the subject item's result set ID, format and forced
					// formatting, so the inner query's key columns are named like the subject
					// items.
					DataItem newSubjItem = DataSelectionUtilities.getNearlyEquivalentDataItem(innerQuery, subjItem);
					_createdObjects.add(newSubjItem);
					newSubjItem.setResultSetID(subjItem.getResultSetID());
					newSubjItem.setFormat(subjItem.getFormat());
					newSubjItem.setFormattingForced(subjItem.isFormattingForced());
					newSubjItem.setUsage(DataItemActionType.USAGE_DETAIL);
					innerQuery.addResultItem(newSubjItem, Role.COLUMN);
				}
			}

			// now loop through the table columns, and make DataItems out of the
			// scoring column
			List scoringColumns = scoringDST.getColumns();
			Iterator iter = scoringColumns.iterator();
			while (iter.hasNext()) {
				QualifiedColumn sqc = (QualifiedColumn) iter.next();
				// make a DataItem from the scoreColumn for placing on
				// innerQuery
				if (scoreColName.equalsIgnoreCase(sqc.getSasName())) {
					DataItem innerScore = innerQuery.newDataItem();
					innerScore.setExpression(sqc);
					innerScore.setLabel(sqc.getLabel());
					innerScore.setResultSetID(sqc.getSasName());
					innerScore.setFormat(sqc.getSasFormat());
					innerScore.setUsage(DataItemActionType.USAGE_DETAIL);
					innerQuery.addBusinessItem(innerScore);
					innerQuery.addResultItem(innerScore, Role.COLUMN);
					break;
				}
			}

			// wrap the inner query in a DSRQ on the output selection
			DataSourceRelationalQuery dsrq = outSelection.newDataSourceRelationalQuery(innerQuery);
			outSelection.addDataSource(dsrq);
			_createdObjects.add(dsrq);

			// add the score columns of the dsrq to the outSelection
			List dsrqCols = dsrq.getColumns();
			// Every derived column named like the score column is exposed on the output; with
			// several filters the output gets one score column per filter.
			for (Iterator dsrqIt = dsrqCols.iterator(); dsrqIt.hasNext();) {
				Column dsrqCol = (Column) dsrqIt.next();
				if (_isaScoreCol(dsrqCol, scoreColName)) {
					DataItem outerScore = outSelection.newDataItem();
					outerScore.setExpression(dsrqCol);
					outerScore.setFormat(dsrqCol.getSasFormat());
					outerScore.setUsage(DataItemActionType.USAGE_DETAIL);
					outerScore.setLabel(dsrqCol.getLabel());
					outSelection.addBusinessItem(outerScore);
					outSelection.addResultItem(outerScore, Role.COLUMN);
					_createdObjects.add(outerScore);
				}
			}

			// collect the subject key columns
			List subjectKeyColumns = new ArrayList();
			for (Iterator iter2 = _subjectItems.iterator(); iter2.hasNext();) {
				DataItem item = (DataItem) iter2.next();
				subjectKeyColumns.add(DataSelectionUtilities.getColumnFromItem(item));
			}
			// join the dsrq to the subject table on the subject keys
			DataItem keyItem = (DataItem) _subjectItems.get(0);
			QualifiedColumn qc1 = DataSelectionUtilities.getColumnFromItem(keyItem);
			DataSourceTable subjectTable = qc1.getDataSource();
			Join join = DataSelectionUtilities.addNewJoin(dsrq, subjectKeyColumns, subjectTable, JoinType.INNER);
			_createdObjects.add(join);
			join.setAllowedTypes(JoinTypeList.ALL_JOIN_TYPES);

			// add the first dsrq column to the outSelection as a hidden item
			DataItem di = outSelection.newDataItem();
			_createdObjects.add(di);
			outSelection.addBusinessItem(di);
			// The derived query's first column is added with the hidden role, so each filter's
			// query stays part of the output without adding another visible column.
			QualifiedColumn qc = (QualifiedColumn) dsrq.getColumns().get(0);
			di.setExpression(qc);
			di.setFormat(qc.getSasFormat());
			di.setUsage(DataItemActionType.USAGE_DETAIL);
			di.setLabel(qc.getLabel());

			outSelection.addResultItem(di, Role.HIDDEN);

		}
		return outSelection;
	}

	/**
	 * Joins the first derived query among the selection's effective data sources to the subject
	 * table on all subject key columns, using an inner join that allows every join type. The
	 * subject table is the owning table of the first key column.
	 */
	private void _joinSubjectWithDSRQ(DataSelection outSelection) throws MetadataException {
		List keyColumns = new ArrayList();
		for (Iterator it = _subjectItems.iterator(); it.hasNext();) {
			DataItem keyItem = (DataItem) it.next();
			Column column = DataSelectionUtilities
					.getColumnFromItem(keyItem);
			keyColumns.add(column);
		}
		DataSourceTable subjectTable = (DataSourceTable) ((Column) keyColumns.get(0)).getOwningTable();
		List dataSources = outSelection.getEffectiveDataSources();
		// use the first DataSourceRelationalQuery of the selection
		DataSourceRelationalQuery dsrq = null;
		for (Iterator it = dataSources.iterator(); it.hasNext();) {
			Object potentialDSRQ = it.next();
			if (potentialDSRQ instanceof DataSourceRelationalQuery) {
				dsrq = (DataSourceRelationalQuery) potentialDSRQ;
				break;
			}
		}

		Join join = DataSelectionUtilities.addNewJoin(dsrq, keyColumns,
				subjectTable, JoinType.INNER);
		join.setAllowedTypes(JoinTypeList.ALL_JOIN_TYPES);
		_createdObjects.add(join);
	}
	
	/**
	 * Matches a column by name without case, so "Score" and "SCORE" both count as the score
	 * column.
	 */
	private boolean _isaScoreCol(Column column, String scoreColName) throws MetadataException {
		boolean isaScoreCol = false;
		if (column.getSasName().equalsIgnoreCase(scoreColName)) {
			isaScoreCol = true;
		}
		return isaScoreCol;
	}

	/**
	 * Method optimizeFilters. to optimize a data selection that includes
	 * metadata filters
	 * 
	 * @param selection
	 * @return returns the modified selection that optimizes metadata filters
	 * @exception MetadataException
	 */
	public DataSelection optimizeFilters(DataSelection selection)
			throws MetadataException {
		// The original selected items are kept so that widening can restore them after
		// optimization.
		List origSelectedItems = selection.getSelectedItems();

		if (isJoinWidening()) {
			for (Iterator it = origSelectedItems.iterator(); it.hasNext();) {
				SelectedItem selectedItem = (SelectedItem) it.next();
				DataItem item = selectedItem.getItem();
				// compare the tables too; items not matching a subject item are removed
				boolean compareTables = true;
				// With table comparison, only items on a subject column of the same table survive.
				// If the subject key is CUSTOMER.ID, then ORDERS.AMOUNT and ORDERS.ID are both
				// removed.
				int index = _indexOfSimilarItem(_subjectItems, item, compareTables);
				if (index == -1) {
					selection.removeSelectedItem(selectedItem);
				}
			}
		}

		// The two-argument overload is told to queue a replaced selection for release by close().
		DataSelection returnSelection = optimizeFilters(selection, true);

		if (isJoinWidening()) {
			// Widening puts the original column items back around the optimized selection and
			// marks the subject item.
			returnSelection = _widenSelection(returnSelection, origSelectedItems);
		}
		return returnSelection;
	}

	/**
	 * Core pass: reads the level and result set IDs first, rewrites the single compound filter or
	 * recurses into set-operation children, applies the table-reference limit, then restores
	 * result set IDs on the result.
	 */
	public DataSelection optimizeFilters(DataSelection selection, boolean removeOldSelectionFromaMap)
			throws MetadataException {
		DataSelection returnSelection = selection;

		// Captured before rewriting so that _fixResultSetIDs can copy join behavior 4 back from
		// these items.
		List selectedItems = selection.getSelectedItems();
		// subjectItems is the key list of expressions
		DataItem keyItem = (DataItem) _subjectItems.get(0);
		// this is the DataSourceTable that contains the key list
		DataSourceTable subjectTable = DataSelectionUtilities.getDataSourceFromItem(keyItem);

		// The level is empty when the selection has no filters or uses only the subject table.
		// Otherwise it lists the data sources new union or EXCEPT branches must also reference.
		List level = _getLevel(selection, subjectTable);

		// remember the original result set IDs so they can be restored afterwards
		List resultSetIDs = _getResultSetIDs(selection);

		// With no placeholders registered the filters stay as they are, but the reference limit
		// and ID restoration below still run.
		if (_filterToValueMap.size() > 0) {
			List filters = selection.getFilters();

			// the combined expression is built but not used further
			if (filters.size() > 1) {
				MultipleConditionalExpression mce = new MultipleConditionalExpression();
				mce.setRelationType(ConditionalRelationType.AND);
				mce.setIsNegated(false);
				Iterator fit = filters.iterator();
				while (fit.hasNext()) {
					FilterItem filterItem = (FilterItem) fit.next();
					mce.addExpression(filterItem.getExpression());
				}
			}

			/* a single filter is processed as a compound filter, wrapping it when needed */
			if (filters.size() == 1) {
				Object object = filters.get(0);
				CompoundFilter tempFilter;
				if(!(object instanceof CompoundFilter)) {
					tempFilter = _informationMap.newCompoundFilter();
					_informationMap.addBusinessItem(tempFilter);
					_createdObjects.add(tempFilter);
					tempFilter.setLeftFilter((FilterItem)object);
					object=tempFilter;
				}
				CompoundFilter compoundFilter = (CompoundFilter) object;

				// The selection's filters are cleared because the OR and AND paths put back the
				// simple filters they keep.
				selection.setFilters(new ArrayList());

				ConditionalRelationType type = compoundFilter.getRelationType();
				if (type == ConditionalRelationType.OR) {
					returnSelection = _optimizeOR(compoundFilter, selection,
							_subjectItems, level, subjectTable,
							_filterToValueMap, new ArrayList());
				} else {
					List simpleAndFilters = new ArrayList();
					// The count of negated leaves directly under AND nodes lets _optimizeAND tell
					// when its shared EXCEPT union holds all of them.
					_getSimpleANDFilters(simpleAndFilters, compoundFilter);
					int numberOfNegatedAndFilters = _getNumberOfNegatedANDFilters(simpleAndFilters);
					List innerUnionForExcept = new ArrayList();
					returnSelection = _optimizeAND(compoundFilter, selection,
							_subjectItems, level, subjectTable,
							_filterToValueMap, innerUnionForExcept,
							numberOfNegatedAndFilters);
				}
			}
			/*
			 * if top level of tree is a SetOperation, then we need to optimize
			 * the filters of each child selection separately
			 */
			else if (selection instanceof SetOperationDataSelection) {
				// Each child of a top-level set operation gets its own optimizer sharing this map
				// and negated list. Selections with several filters that are not set operations
				// leave this block unchanged.
				SetOperationDataSelection setOp = (SetOperationDataSelection) selection;
				boolean childrenChanged = false;
				List children = setOp.getDataSelections();
				for (ListIterator it = children.listIterator(); it.hasNext();) {
					DataSelection childSelection = (DataSelection) it.next();
					FilterOptimizer optimizer = new FilterOptimizer(
							_informationMap, _subjectItems);
					_createdObjects.add(optimizer);
					optimizer.setFilterToValueMap(_filterToValueMap);
					optimizer.setNegatedFilters(_negatedFilters);
					DataSelection optimizedSelection = optimizer
							.optimizeFilters(childSelection);
					// A changed child is swapped in place through the list iterator, so the
					// children keep their order.
					if (optimizedSelection != childSelection) {
						it.remove();
						it.add(optimizedSelection);
						childrenChanged = true;
					}
				}
				if (childrenChanged) {
					setOp.setDataSelections(children);
				}
			}
		}
		// The limit only changes inline properties inside the result; the same selection object is
		// returned.
		returnSelection=_checkForTableReferenceLimit(returnSelection);
		// The original selection is released by close() only when something else replaced it and
		// the caller asked for its removal.
		if(removeOldSelectionFromaMap && returnSelection != selection) {
			_createdObjects.add(selection);
		}
		_fixResultSetIDs(returnSelection, resultSetIDs, selectedItems);
		return returnSelection;
	}

	/**
	 * Replaces the joins of the selection with inner-join copies and sets the
	 * join behavior of every selected item.
	 * 
	 * @param ds the selection whose joins are narrowed
	 * @return true if the joins were narrowed
	 */
	public boolean narrowJoins(DataSelection ds) throws MetadataException {
		// Every selected item gets join behavior 3 and the effective joins are replaced by
		// inner-join clones that allow all join types. Only selections that support explicit join
		// paths are changed.
		boolean succeeded = false;
		if (ds instanceof ExplicitJoinPathSupport) {
			List selectedItems = ds.getSelectedItems();
			for (Iterator iter = selectedItems.iterator(); iter.hasNext();) {
				SelectedItem selectedItem = (SelectedItem) iter.next();
				// The join behavior is set before cloning, so it stays on the items even when a
				// clone fails and false is returned.
				selectedItem.setJoinBehavior(3);
			}

			List newJoins = new ArrayList();
			try {
				List joins = ds.getEffectiveJoinPath();
				for (Iterator iter = joins.iterator(); iter.hasNext();) {
					Join join = (Join) iter.next();
					Join newJoin = (Join) join.clone();
					JoinTypeList types = JoinTypeList.ALL_JOIN_TYPES;
					newJoin.setAllowedTypes(types);
					newJoin.setType(JoinType.INNER);
					newJoins.add(newJoin);
					_createdObjects.add(newJoin);
				}

				ExplicitJoinPathSupport joinPathSupport = (ExplicitJoinPathSupport) ds;
				joinPathSupport.setExplicitJoinPath(newJoins);
				succeeded = true;
			} catch (CloneNotSupportedException ce) {
				Logger
						.error(
								"Unable to clone a new join object because it is unsupported.", // NON-NLS
								getClass(), ce); // NON-NLS

				succeeded = false;
			}

		} else {
			Logger
					.debug(
							"The input data selection is not an instance of ExplicitJoinPathSupport and its joins cannot be narrowed, " // NON-NLS
									+ ds.getClass().getName(), getClass());
		}
		return succeeded;
	}

	/*
	 * Wraps the selection in an outer selection joined on the subject key if
	 * needed, and puts the original column items back on it
	 */
	private DataSelection _widenSelection(DataSelection selection, List originalSelectedItems) throws MetadataException {

		// Set operations and selections with joins are wrapped in a distinct derived query joined
		// to the subject table; a flat single-table selection is used as it is.
		DataSelection outerSelection = null;
		if (selection instanceof SetOperationDataSelection || !selection.getEffectiveJoinPath().isEmpty()) {
			outerSelection = DataSelectionUtilities.createDataSourceRelationalQuery(selection,_createdObjects);
			outerSelection.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
			_joinSubjectWithDSRQ(outerSelection);
		} else {
			outerSelection = selection;
		}

		/*
		 * Remove all column items from the outer selection and add the
		 * original column items back in their original order
		 */
		int subjectIndex = _fixWidenedSelection(originalSelectedItems, outerSelection);

		List newSelectedItems = outerSelection.getSelectedItems(Role.COLUMN);
		// subjectIndex counts column items only, so the lookup uses the column-role list.
		SelectedItem subjectItem = (SelectedItem) newSelectedItems.get(subjectIndex);

		subjectItem.setJoinBehavior(4);

		// prefix the subject label with a dot
		String label = subjectItem.getItem().getLabel();
		// Examples: "Customer" becomes ".Customer", a null label becomes ".", and ".Customer"
		// stays unchanged.
		if (label == null)
			label = ".";
		else if (!label.startsWith("."))
			label = "." + label;
		subjectItem.getItem().setLabel(label);
		return outerSelection;
	}

	/**
	 * Rebuilds the outer selection's column items in the original order: an item whose result set
	 * ID is on the outer selection is reused, any other is copied as a reference. Returns the
	 * position of the last reused item.
	 */
	private int _fixWidenedSelection(List originalSelectedItems, DataSelection outerSelection) throws MetadataException {

		int subjectIndex = 0;

		List originalSelectedItemsOnColumn = new ArrayList();
		List originalSelectionRSIDs = new ArrayList();
		for (Iterator it = originalSelectedItems.iterator(); it.hasNext();) {
			SelectedItem selectedItem = (SelectedItem) it.next();
			DataItem item = selectedItem.getItem();
			if (selectedItem.getRole() == Role.COLUMN) {
				originalSelectionRSIDs.add(item.getResultSetID());
				originalSelectedItemsOnColumn.add(selectedItem);
			}
		}

		List outerSelectionRSIDs = new ArrayList();
		List outerSelectedItems = outerSelection.getSelectedItems();
		for (Iterator it = outerSelectedItems.iterator(); it.hasNext();) {
			SelectedItem selectedItem = (SelectedItem) it.next();
			DataItem item = selectedItem.getItem();
			outerSelectionRSIDs.add(item.getResultSetID());
		}
		// All column items are removed first so the loop below can insert by index starting at 0.
		outerSelection.removeResultItems(outerSelection.getResultItems(Role.COLUMN));

		int index = 0;
		for (Iterator it = originalSelectedItemsOnColumn.iterator(); it.hasNext();) {
			SelectedItem selectedItem = (SelectedItem) it.next();

			DataItem originalSelectedItemOnColumn = selectedItem.getItem();
			String originalSelectedItemOnColumnRSID = originalSelectedItemOnColumn.getResultSetID();
			// Example: original column IDs [A, KEY, B] and an outer selection holding only KEY
			// give A copied at 0, KEY reused at 1, B copied at 2, and a returned index of 1.
			if (outerSelectionRSIDs.contains(originalSelectedItemOnColumnRSID)) {
				SelectedItem subjectItem = _getItemByResultSetID(outerSelectedItems, originalSelectedItemOnColumnRSID);
				outerSelection.insertSelectedItemAt(subjectItem, index);
				subjectIndex = index;
			} else {
				SelectedItem newItem = _copySelectedItem(outerSelection, selectedItem, originalSelectedItemOnColumnRSID);
				outerSelection.insertSelectedItemAt(newItem, index);
			}
			index++;
		}
		// Usage is adjusted after all items are back, so a copied aggregate item also switches the
		// detail items.
		_modifyItemUsageIfMeasurePresent(outerSelection);
		return subjectIndex;
	}

	/**
	 * If an aggregate item is selected, switches the detail items that support
	 * it to category usage.
	 * 
	 * @param outerSelection -
	 *        the info map we want to fix all result items for
	 */
	private void _modifyItemUsageIfMeasurePresent(DataSelection outerSelection) throws MetadataException {
		// Only items in detail usage that also support category usage are switched; without any
		// aggregate item nothing changes.
		if (_isMeasurePresent(outerSelection)) {
			List selectedItems = outerSelection.getSelectedItems();
			for (Iterator iter = selectedItems.iterator(); iter.hasNext();) {
				SelectedItem selectedItem = (SelectedItem) iter.next();
				DataItem dataItem = selectedItem.getItem();
				if(dataItem.getUsage()==DataItemActionType.USAGE_DETAIL && dataItem.isActionSupported(DataItemActionType.USAGE_CATEGORY)) {
					dataItem.setUsage(DataItemActionType.USAGE_CATEGORY);
				}
			}
		}
	}
	
	/**
	 * Stops at the first selected item in aggregate usage.
	 */
	private boolean _isMeasurePresent(DataSelection outerSelection) {
		boolean isMeasurePresent = false;
		List selectedItems = outerSelection.getSelectedItems();
		for (Iterator iter = selectedItems.iterator(); iter.hasNext();) {
			SelectedItem selectedItem = (SelectedItem) iter.next();
			DataItem dataItem = selectedItem.getItem();
			if(dataItem.getUsage()==DataItemActionType.USAGE_AGGREGATE) {
				isMeasurePresent=true;
				break;
			}
		}
		return isMeasurePresent;
	}

	/**
	 * Result set IDs are compared exactly, with case. The first match wins and null is returned
	 * when none matches; the only caller checks for the ID first.
	 */
	private SelectedItem _getItemByResultSetID(List outerSelectedItems, String originalSelectedItemOnColumnRSID) {
		SelectedItem item = null;
		for (Iterator it = outerSelectedItems.iterator(); it.hasNext();) {
			SelectedItem outerItem = (SelectedItem) it.next();
			String outerRSID = outerItem.getItem().getResultSetID();
			if (outerRSID.equals(originalSelectedItemOnColumnRSID)) {
				item = outerItem;
				break;
			}
		}
		return item;
	}

	/**
	 * Copy a SelectedItem (Column)
	 * 
	 * @param outerSelection
	 *        - the DataSelection to copy into
	 * @param selectedItem
	 *        - the SelectedItem to copy
	 * @param resultSetId -
	 *        the result set ID to give the copy
	 * @return a SelectedItem suitable for direct injection into a data
	 *         selection using api methods
	 * @throws MetadataException
	 */
	private SelectedItem _copySelectedItem(DataSelection outerSelection, SelectedItem selectedItem, String resultSetId)
			throws MetadataException {
		// The reference points at the base item so that a copy never points through another
		// reference.
		DataItem item = selectedItem.getItem();
		// this call is to protect us from nested businessItems
		DataItem baseItem = DataSelectionUtilities.getBaseItem(item);
		DataItemReference dir = outerSelection.newDataItemReference(baseItem);
		outerSelection.addBusinessItem(dir);

		Role role = selectedItem.getRole();
		dir.setResultSetID(resultSetId);
		dir.setUsage(item.getUsage());
		dir.setFormat(item.getFormat());
		// An aggregate item's function is first enabled on the reference if it is not supported
		// there, and then applied.
		if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
			Function aggrType = item.getAggregationType();
			if (aggrType != null && !dir.isAggregationTypeSupported(aggrType))
				dir.setAggregationTypeSupported(aggrType, true);
			dir.setAggregationType(aggrType);
		}
		SelectedItem newSelectedItem = new SelectedItem(dir, role);
		return newSelectedItem;
	}

	/**
	 * Turns an OR node into children of a UNION. Simple filters are ORed onto one child, each
	 * subquery value adds or flattens union children, nested ORs recurse into the same union,
	 * nested ANDs become new optimized children, and negated values become EXCEPT children.
	 * Returns the single child or the union.
	 */
	private DataSelection _optimizeOR(CompoundFilter filter,
			DataSelection parentSelection, List subjectItems, List level,
			DataSourceTable subjectTable, Map filterToValueMap,
			List unionChildSelections) throws MetadataException {

		DataSelection returnSelection = parentSelection;

		// Without any placeholder in the subtree, the whole OR node is kept as an ordinary filter.
		if (_isAnyChildInHashMap(filter, filterToValueMap)) {
			// if children are filters, then put them in resultSelect list
			// else if children are compound filters, then process them
			List simpleFilters = new ArrayList();
			List subqueryFilters = new ArrayList();
			List nestedFilters = new ArrayList();
			_splitFilters(filter, subqueryFilters, simpleFilters, nestedFilters,
					filterToValueMap);

			List negatedSubqueryFilters = new ArrayList();
			_splitSubqueryFilters(subqueryFilters, negatedSubqueryFilters);

			SetOperationDataSelection setOp = null;
			boolean firstSetOpSelectionRequiresFilter = false;
			// An existing parent set operation must be a UNION. Its simple filters go onto a new
			// leveled child built from the context selection.
			if (parentSelection instanceof SetOperationDataSelection) {
				SetOperationDataSelection parentSetOp = (SetOperationDataSelection) parentSelection;
				if (parentSetOp.getSetOperation() == SetOperationType.UNION) {
					setOp = parentSetOp;
					if (simpleFilters.size() > 0) {
						DataSelection contextSelectionForLeveling = _getContextSelection(parentSelection, unionChildSelections);
						DataSelection simpleSelection = _createLevedSelection(
								contextSelectionForLeveling, subjectItems, level,
								unionChildSelections, subjectItems);
						_orFiltersToSelection(simpleFilters, simpleSelection);
					}
				} else {
					throw new IQueryServicesRuntimeException(IQMetadataResourceBundle
							.getStringResource("FilterOptimizerUnionOnly.txt")); // NON-NLS
				}
			} else {
				// The parent becomes the union's first child and keeps the simple filters, and the
				// flag lets it be dropped later if no filter ends up on it.
				setOp = DataSelectionFactory.getInstance()
						.newSetOperationDataSelection(_informationMap);
				_copyQueryProperties(parentSelection, setOp);
				_createdObjects.add(setOp);
				setOp.setQueryProperty(
						BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION,
						_isSetOpInline);
				setOp.setSetOperation(SetOperationType.UNION);
				_levelSelection(null, parentSelection, level, subjectItems);
				unionChildSelections.add(parentSelection);
				_orFiltersToSelection(simpleFilters, parentSelection);
				firstSetOpSelectionRequiresFilter = true;
			}

			for (Iterator it = subqueryFilters.iterator(); it.hasNext();) {
				FilterItem subQueryFilter = (FilterItem) it.next();

				Object value = _getFilterValue(filterToValueMap, subQueryFilter);
				if (value instanceof DataSelection) {
					DataSelection selection = (DataSelection) value;
					_copyQueryProperties(parentSelection, setOp, unionChildSelections);
					// A UNION value is flattened: its children join this union directly and are
					// leveled against the parent.
					if (selection instanceof SetOperationDataSelection) {
						SetOperationDataSelection valueSetOp = (SetOperationDataSelection) selection;
						if (valueSetOp.getSetOperation().equals(SetOperationType.UNION)) {
							for (Iterator dsIt = valueSetOp.getDataSelections().iterator(); dsIt.hasNext();) {
								DataSelection childSelection = (DataSelection) dsIt.next();
								unionChildSelections.add(childSelection);
								_levelSelection(parentSelection, childSelection, level, subjectItems);

							}
						} else {
							// EXCEPT and INTERSECT values are wrapped and joined to the subject
							// table; other set operations are only wrapped and tracked here.
							if ((selection instanceof SetOperationDataSelection)
									&& (((SetOperationDataSelection) selection)
											.getSetOperation() == SetOperationType.EXCEPT || ((SetOperationDataSelection) selection)
											.getSetOperation() == SetOperationType.INTERSECT)) {
								selection = DataSelectionUtilities
										.createDataSourceRelationalQuery(
												selection, _createdObjects);
												_joinSubjectWithDSRQ(selection);
										} else {
											selection = DataSelectionUtilities
													.createDataSourceRelationalQuery(selection);
											_createdObjects.add(selection);
										}
										_copyQueryProperties(parentSelection, selection,
												unionChildSelections);
										unionChildSelections.add(selection);
										_levelSelection(parentSelection, selection, level,
												subjectItems);
									}
						} else {
							unionChildSelections.add(selection);
							_levelSelection(parentSelection, selection, level, subjectItems);
						}
				} else if (value instanceof List) {
					List dataItems = (List) value;
					DataSelection contextSelectionForLeveling = _getContextSelection(parentSelection, unionChildSelections);
					_createLevedSelection(contextSelectionForLeveling, dataItems, level, unionChildSelections, subjectItems);
				}
			}

			for (Iterator it = nestedFilters.iterator(); it.hasNext();) {
				CompoundFilter nestedFilter = (CompoundFilter) it.next();
				if (nestedFilter.getRelationType() == ConditionalRelationType.OR) {
					returnSelection = _optimizeOR(nestedFilter, setOp,
							subjectItems, level, subjectTable, filterToValueMap,
							unionChildSelections);
				} else {
					// A nested AND gets its own distinct query with the parent's base column
					// items, or with the first child's items when the parent is a set operation
					// with no columns yet.
					DataSelection nextQuery = DataSelectionFactory
							.newDataSelection(_informationMap);
					_copyQueryProperties(parentSelection, nextQuery,
							unionChildSelections);
					_createdObjects.add(nextQuery);
					nextQuery.setQueryProperty(
							BusinessQueryProperty.RETURN_DISTINCT_VALUES,
							true);
					List parentResultItems = parentSelection
							.getResultItems(Role.COLUMN);
					if (parentResultItems.size() == 0
							&& parentSelection instanceof SetOperationDataSelection) {
						if (!unionChildSelections.isEmpty()) {
							parentResultItems = ((DataSelection) unionChildSelections
									.get(0)).getResultItems(Role.COLUMN);
						}
					}
					// the new query gets the base items of the parent's result items
					List resultItems = new ArrayList();
					for (Iterator resultIt = parentResultItems.iterator(); resultIt.hasNext();) {
						DataItem item = DataSelectionUtilities.getBaseItem((DataItem) resultIt.next());
						resultItems.add(item);

					}
					_addResultItems(nextQuery, resultItems, Role.COLUMN);
					unionChildSelections.add(nextQuery);

					List simpleAndFilters = new ArrayList();
					_getSimpleANDFilters(simpleAndFilters, nestedFilter);
					int numberOfNegatedAndFilters = _getNumberOfNegatedANDFilters(simpleAndFilters);
					List innerUnionForExcept = new ArrayList();
					returnSelection = _optimizeAND(nestedFilter, nextQuery,
							subjectItems, level, subjectTable, filterToValueMap,
							innerUnionForExcept, numberOfNegatedAndFilters);
					// A set-operation result cannot sit directly in the union, so a derived-query
					// wrapper replaces nextQuery at the same position.
					if (returnSelection instanceof SetOperationDataSelection) {
						DataSelection temp = DataSelectionUtilities
								.createDataSourceRelationalQuery(returnSelection);
						int index = unionChildSelections.indexOf(nextQuery);
						unionChildSelections.set(index, temp);
					}
				}
			}
			if (negatedSubqueryFilters.size() > 0) {
				// The unformatted-data flag of the first union child is given to each EXCEPT
				// branch, so all branches return data in the same way.
				boolean formattedFlag = false;
				if (unionChildSelections.size() > 0)
					formattedFlag = ((DataSelection) unionChildSelections.get(0))
							.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
				for (Iterator it = negatedSubqueryFilters.iterator(); it.hasNext();) {
					FilterItem negatedSubQueryFilter = (FilterItem) it.next();
					Object value = _getFilterValue(filterToValueMap, negatedSubQueryFilter);
					DataSelection negatedSelection = _unionValueToQuery(setOp, subjectItems, value, level,
							formattedFlag);
					unionChildSelections.add(negatedSelection);
				}
			}
			// A parent with no filter left would add unfiltered rows to the union, so it is
			// removed from the children.
			if (firstSetOpSelectionRequiresFilter) {
				if (((DataSelection) unionChildSelections.get(0))
						.getFilters().size() == 0) {
					unionChildSelections.remove(0);
				}
			}
			// With one child left no union is needed, and that child is returned on its own.
			if (unionChildSelections.size() == 1) {
				returnSelection = (DataSelection) unionChildSelections.get(0);
			} else {
				setOp.setDataSelections(unionChildSelections);
				returnSelection = setOp;
			}
		} else {
			List filters = new ArrayList();
			filters.add(filter);

			// Under a set operation the plain OR filter gets its own child on the subject items,
			// leveled against the first union child.
			if (returnSelection instanceof SetOperationDataSelection) {
				DataSelection selection = DataSelectionFactory
						.newDataSelection(_informationMap);
				_createdObjects.add(selection);
				_copyQueryProperties(parentSelection, selection,
						unionChildSelections);
				_addResultItems(selection, subjectItems, Role.COLUMN);
				unionChildSelections.add(selection);
				_orFiltersToSelection(filters, selection);
				DataSelection firstSelection = parentSelection;
				if(parentSelection instanceof SetOperationDataSelection && !unionChildSelections.isEmpty()) {
					firstSelection = (DataSelection)unionChildSelections.get(0);
				}
				_levelSelection(firstSelection, selection, level, subjectItems);
			} else {
				_orFiltersToSelection(filters, parentSelection);
			}
		}
		return returnSelection;
	}

	/**
	 * An empty set operation has no columns to level against, so the first collected union child
	 * serves as context.
	 */
	private DataSelection _getContextSelection(DataSelection parentSelection, List unionChildSelections) {
		DataSelection contextSelectionForLeveling = parentSelection;
		if (parentSelection instanceof SetOperationDataSelection) {
			if (((SetOperationDataSelection) parentSelection)
					.getDataSelections().size() == 0) {
				contextSelectionForLeveling = (DataSelection) unionChildSelections.get(0);
			}
		}
		return contextSelectionForLeveling;
	}

	/**
	 * Creates a new selection with the base column items of the
	 * parentSelection, where items matching the given dataItems are replaced by
	 * them, levels it, adds it to the unionChildSelections, and returns it.
	 * 
	 * @param parentSelection
	 * @param dataItems
	 * @param level
	 * @param unionChildSelections
	 * @param subjectItems the subject key items
	 * @return the new selection
	 * @throws MetadataException
	 */
	private DataSelection _createLevedSelection(DataSelection parentSelection, List dataItems, List level, List unionChildSelections,
			List subjectItems)
			throws MetadataException {
		// The new selection starts from the parent's base column items, so it has the same column
		// layout as the other union children.
		DataSelection selection = DataSelectionFactory
				.newDataSelection(_informationMap);
		_createdObjects.add(selection);
		_copyQueryProperties(parentSelection, selection, unionChildSelections);

		/*
		 * Replace parent items that match the dataItems with those items, so
		 * leveling will add the same items
		 */
		List parentItems = parentSelection.getResultItems(Role.COLUMN);
		List baseParentItems = new ArrayList();
		for (Iterator it = parentItems.iterator(); it.hasNext();) {
			baseParentItems.add(DataSelectionUtilities
					.getBaseItem((DataItem) it.next()));
		}
		_replaceSubjectKeys(dataItems, baseParentItems);
		_addResultItems(selection, baseParentItems, Role.COLUMN);
		/* if any selected item of the parent has join behavior 4, prefix the first label with a dot */
		boolean selectionHasOuterJoin = false;
		List selectedItems = parentSelection.getSelectedItems();
		for (Iterator it = selectedItems.iterator(); it.hasNext();) {
			SelectedItem selectedItem = (SelectedItem) it.next();
			int joinBehavior = selectedItem.getJoinBehavior();
			// Join behavior 4 on any parent item prefixes the first result item's label with a
			// dot: "ID" becomes ".ID".
			if (joinBehavior==4) {
				selectionHasOuterJoin=true;
				break;
			}
		}
		List resultItems = selection.getResultItems();
		if(selectionHasOuterJoin && !resultItems.isEmpty()) {
			DataItem firstSubjectItem = (DataItem) resultItems.get(0);
			firstSubjectItem.setLabel("." + firstSubjectItem.getLabel());
		}
		unionChildSelections.add(selection);
		_levelSelection(parentSelection, selection, level, subjectItems);
		return selection;
	}
	
	/**
	 * Replaces, in place, each parent item whose column name equals a data item's expression text
	 * with that base data item. Example: parent column CUSTID and a data item on CUSTID swap;
	 * unmatched parent items stay.
	 */
	private void _replaceSubjectKeys(List dataItems, List baseParentItems) throws MetadataException {
		List baseDataItems=new ArrayList();
		for (Iterator it = dataItems.iterator(); it.hasNext();) {
			DataItem item = (DataItem) it.next();
			baseDataItems.add(DataSelectionUtilities.getBaseItem(item));
		}
		for (ListIterator baseParentIt = baseParentItems.listIterator(); baseParentIt.hasNext();) {
			DataItem parentItem = (DataItem) baseParentIt.next();
			ExpressionInterface parentExpr = null;
			try {
				// When no column can be resolved the item's own expression is compared, and a
				// warning is logged.
				parentExpr = DataSelectionUtilities.getColumnFromItem(parentItem);
			} catch (MetadataException e1) {
				Logger.warn(e1.getLocalizedMessage(), this);
				parentExpr = parentItem.getExpression();
			}

			String parentResultText = _getExpressionText(parentExpr);
			for (ListIterator baseDataItemIt = baseDataItems.listIterator(); baseDataItemIt.hasNext();) {
				DataItem baseDataItem = (DataItem) baseDataItemIt.next();
				ExpressionInterface baseDataItemExpr = baseDataItem.getExpression();
				String baseDataItemText = _getExpressionText(baseDataItemExpr);
				if(baseDataItemText.equals(parentResultText)) {
					baseParentIt.set(baseDataItem);
					break;
				}
			}
		}
	}

	/**
	 * Builds "all subjects EXCEPT negated rows": the first child returns the leveled subject keys,
	 * the second the negated value. The set operation is wrapped in a derived query so the caller
	 * can use it as one union child.
	 */
	private DataSelection _unionValueToQuery(DataSelection parentSelection,
			List subjectItems, Object value, List level,
			boolean formattedFlag)
			throws MetadataException {

		// The information map is found by walking up from the parent, which can be a nested
		// business model.
		SetOperationDataSelection exceptSetOp = DataSelectionFactory
				.getInstance().newSetOperationDataSelection(
						_getInformationMap(parentSelection));
		exceptSetOp.setQueryProperty(
				BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION,
				_isSetOpInline);
		exceptSetOp.setSetOperation(SetOperationType.EXCEPT);
		_copyQueryProperties(parentSelection, exceptSetOp);
		_createdObjects.add(exceptSetOp);

		DataSelection allSubjectSelection = DataSelectionFactory
				.newDataSelection(_getInformationMap(parentSelection));
		_copyQueryProperties(parentSelection, allSubjectSelection);
		allSubjectSelection.setQueryProperty(
				BusinessQueryProperty.RETURN_UNFORMATTED_DATA, formattedFlag);
		_createdObjects.add(allSubjectSelection);
		_addResultItems(allSubjectSelection, subjectItems, Role.COLUMN);
		_levelSelection(parentSelection, allSubjectSelection, level, subjectItems);

		DataSelection negatedSelection = _createSelectionForNegatedFilter(
				parentSelection, value);
		negatedSelection.setQueryProperty(
				BusinessQueryProperty.RETURN_UNFORMATTED_DATA, formattedFlag);

		List exceptChildSelections = new ArrayList();
		exceptChildSelections.add(allSubjectSelection);
		exceptChildSelections.add(negatedSelection);

		exceptSetOp.setDataSelections(exceptChildSelections);

		/* wrap the set operation in a dsrq */
		DataSelection returnSelection = DataSelectionUtilities
				.createDataSourceRelationalQuery(exceptSetOp);
		_createdObjects.add(returnSelection);
		_copyQueryProperties(parentSelection, returnSelection);
		returnSelection.setQueryProperty(
				BusinessQueryProperty.RETURN_UNFORMATTED_DATA, formattedFlag);
		return returnSelection;
	}

	private DataSelection _createSelectionForNegatedFilter(
			DataSelection parentSelection, Object value)
			throws MetadataException {

		// A selection value is used as it is, with a set operation wrapped as a derived query. A
		// list value gets a new selection on the parent's base columns, with matching columns
		// replaced.
		DataSelection returnSelection = null;
		if (value instanceof DataSelection) {
			returnSelection = (DataSelection) value;
			if (returnSelection instanceof SetOperationDataSelection) {
				returnSelection = DataSelectionUtilities
						.createDataSourceRelationalQuery(returnSelection);
				_createdObjects.add(returnSelection);
			}
			_copyQueryProperties(parentSelection, returnSelection);
		} else // value instanceof List
		{
			returnSelection = DataSelectionFactory
					.newDataSelection(_informationMap);
			_createdObjects.add(returnSelection);
			_copyQueryProperties(parentSelection, returnSelection);
			List resultItems = parentSelection.getResultItems(Role.COLUMN);
			List baseResultItems = new ArrayList();
			for (Iterator resIt = resultItems.iterator(); resIt.hasNext();) {
				DataItem item = (DataItem) resIt.next();
				DataItem baseItem = DataSelectionUtilities.getBaseItem(item);
				// The outer item's format is written onto the shared base item itself, so the base
				// item keeps this format afterwards.
				baseItem.setFormat(item.getFormat());
				baseResultItems.add(baseItem);
			}

			for (Iterator valIt = ((List) value).iterator(); valIt.hasNext();) {
				DataItem itemToFind = (DataItem) valIt.next();
				DataItem baseItemToFind = DataSelectionUtilities
						.getBaseItem(itemToFind);
				baseItemToFind.setFormat(itemToFind.getFormat());
				boolean compareTables = false;
				// Columns are matched by name regardless of table. With parent columns [ID, NAME],
				// value [ID'] gives [ID', NAME] and value [CODE] gives [ID, NAME, CODE].
				int index = _indexOfSimilarItem(baseResultItems,
						baseItemToFind, compareTables);
				if (index > -1) {
					baseResultItems.set(index, baseItemToFind);
				} else {
					baseResultItems.add(baseItemToFind);
				}
			}
			_addResultItems(returnSelection, baseResultItems, Role.COLUMN);
		}
		return returnSelection;
	}

	private int _indexOfSimilarItem(List items, DataItem itemToFind,
			boolean compareTables) throws MetadataException {
		// Returns the position of the first item on the same column name, or -1. When
		// compareTables is set the owning tables must match too, and aggregate items match only
		// other aggregates with the same aggregation type object.
		int index = -1;
		DataItem baseItemToFind = DataSelectionUtilities.getBaseItem(itemToFind);
		String baseItemToFindColText = null;
		String baseItemToFindTableName = null;
		try {
			QualifiedColumn itemToFindQC = DataSelectionUtilities.getColumnFromItem(itemToFind);
			baseItemToFindColText = itemToFindQC.getSasName();
			if (compareTables) {
				Table owningTable = itemToFindQC.getOwningTable();
				baseItemToFindTableName = owningTable.getSasName();
			}
		} catch (MetadataException e1) {
			// If the column cannot be resolved the expression text is used and no table name is
			// set, so with compareTables this item cannot match.
			Logger.warn(e1.getLocalizedMessage(), this);
			ExpressionInterface itemToFindExpr = baseItemToFind.getExpression();
			baseItemToFindColText = _getExpressionText(itemToFindExpr);
		}
		boolean found = false;
		int pos = 0;
		for (Iterator colIt = items.iterator(); colIt.hasNext();) {
			DataItem baseColumnItem = (DataItem) colIt.next();
			String baseColumnText = null;
			String baseTableName = null;
			try {
				QualifiedColumn baseQC = DataSelectionUtilities.getColumnFromItem(baseColumnItem);
				baseColumnText = baseQC.getSasName();
				if (compareTables) {
					Table owningTable = baseQC.getOwningTable();
					baseTableName = owningTable.getSasName();
				}
			} catch (MetadataException e) {
				Logger.warn(e.getLocalizedMessage(), this);
				ExpressionInterface parentExpr = baseColumnItem.getExpression();
				baseColumnText = _getExpressionText(parentExpr);

			}
			if (baseItemToFindColText.equals(baseColumnText)) {
				if (baseColumnItem.getUsage() == DataItemActionType.USAGE_AGGREGATE
						|| baseItemToFind.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
					if (baseColumnItem.getUsage() == DataItemActionType.USAGE_AGGREGATE
							&& baseItemToFind.getUsage() == DataItemActionType.USAGE_AGGREGATE
							&& baseColumnItem.getAggregationType() == baseItemToFind.getAggregationType()) {
						if (!compareTables) {
							found = true;
							break;
						} else {
							if (baseTableName != null
									&& baseItemToFindTableName != null
									&& baseTableName.equals(baseItemToFindTableName)) {
								found = true;
								break;
							}

						}
					}
				} else {
					if (!compareTables) {
						found = true;
						break;
					} else {
						if (baseTableName != null
								&& baseItemToFindTableName != null
								&& baseTableName.equals(baseItemToFindTableName)) {
							found = true;
							break;
						}

					}
				}
			}
			pos++;
		}
		if (found) {
			index = pos;
		}
		return index;
	}

	/**
	 * Set-operation targets inherit the inline flag from a set-operation source or get true; other
	 * targets copy the unformatted-data flag.
	 */
	private void _copyQueryProperties(DataSelection oldSelection,
			DataSelection newSelection) throws MetadataException {
		if (newSelection instanceof SetOperationDataSelection) {
			if (oldSelection instanceof SetOperationDataSelection) {
				boolean flag = oldSelection
						.getQueryProperty(BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION);
				newSelection.setQueryProperty(
						BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION,
						flag);
			} else {
				newSelection
						.setQueryProperty(
								BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION,
								true);
			}
		} else {
			boolean flag = oldSelection
					.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
			newSelection.setQueryProperty(
					BusinessQueryProperty.RETURN_UNFORMATTED_DATA, flag);
		}
	}

	/**
	 * Same as the two-argument form, except that an empty set-operation source has no flag of its
	 * own, so the first union child supplies it. The child list must then be non-empty.
	 */
	private void _copyQueryProperties(DataSelection oldSelection,
			DataSelection newSelection, List unionChildSelections)
			throws MetadataException {
		if (newSelection instanceof SetOperationDataSelection) {
			if (oldSelection instanceof SetOperationDataSelection) {
				boolean flag = oldSelection
						.getQueryProperty(BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION);
				newSelection.setQueryProperty(
						BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION,
						flag);
			} else {
				newSelection
						.setQueryProperty(
								BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION,
								true);
			}
		} else {
			if (oldSelection instanceof SetOperationDataSelection
					&& ((SetOperationDataSelection) oldSelection)
							.getDataSelections().size() == 0) {
				// an empty set operation takes the property of its first child
				DataSelection childSelection = (DataSelection) unionChildSelections.get(0);
				boolean flag = childSelection.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
				newSelection.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, flag);
			} else {
				boolean flag = oldSelection.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
				newSelection.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, flag);
			}
		}
	}

	/**
	 * Sorts up to two children: any with a value, by equivalence, is a subquery; otherwise a
	 * compound filter is nested and the rest are simple. A null right child is skipped.
	 */
	private void _splitFilters(CompoundFilter filter, List subqueryFilters,
			List simpleFilters, List nestedFilters, Map filterToValueMap)
			throws MetadataException {

		FilterItem leftChild = filter.getLeftFilter();
		FilterItem rightChild = filter.getRightFilter();
		if (_getFilterValue(filterToValueMap, leftChild) != null) {
			subqueryFilters.add(leftChild);
		} else if (leftChild instanceof CompoundFilter) {
			nestedFilters.add(leftChild);
		} else {
			simpleFilters.add(leftChild);
		}

		if (rightChild != null
				&& _getFilterValue(filterToValueMap, rightChild) != null) {
			subqueryFilters.add(rightChild);
		} else if (rightChild instanceof CompoundFilter) {
			nestedFilters.add(rightChild);
		} else if (rightChild != null) {
			simpleFilters.add(rightChild);
		}

	}

	/**
	 * Moves negated placeholders out of the subquery list, in place, so the two lists never share
	 * a filter.
	 */
	private void _splitSubqueryFilters(List subqueryFilters,
			List negatedSubqueryFilters) {
		for (ListIterator it = subqueryFilters.listIterator(); it.hasNext();) {
			FilterItem subQueryFilter = (FilterItem) it.next();
			if (_negatedFilters.contains(subQueryFilter)) {
				it.remove();
				negatedSubqueryFilters.add(subQueryFilter);

			}
		}
	}

	/**
	 * Turns an AND node into joins: simple filters stay on the parent, each subquery value is
	 * joined or replaces the parent, nested ORs with placeholders become joined union queries, and
	 * negated values feed one EXCEPT. The negated count decides when the shared union is wrapped.
	 */
	private DataSelection _optimizeAND(CompoundFilter filter,
			DataSelection parentSelection, List subjectItems, List level,
			DataSourceTable subjectTable, Map filterToValueMap,
			List innerUnionForExcept, int numberOfNegatedAndFilters)
			throws MetadataException {
		DataSelection returnSelection = parentSelection;

		// Without placeholders the node is appended whole as a normal filter.
		if (_isAnyChildInHashMap(filter, filterToValueMap)) {
			// if children are filters, then put them in resultSelect list
			// else if children are compound filters, then process them
			List simpleFilters = new ArrayList();
			List subqueryFilters = new ArrayList();
			List nestedFilters = new ArrayList();
			_splitFilters(filter, subqueryFilters, simpleFilters, nestedFilters,
					filterToValueMap);

			List negatedSubqueryFilters = new ArrayList();
			_splitSubqueryFilters(subqueryFilters, negatedSubqueryFilters);

			// An AND over a set operation cannot take joins, so a runtime exception is thrown
			// here.
			if (parentSelection instanceof SetOperationDataSelection) {
				throw new IQueryServicesRuntimeException(IQMetadataResourceBundle
						.getStringResource("FilterOptimizerInvalidInputForAND.txt")); // NON-NLS
			}

			List filters = parentSelection.getFilters();
			filters.addAll(simpleFilters);
			_setFilters(parentSelection, filters);
			// When a subquery makes the subject table unnecessary, later values are joined to the
			// replacement selection.
			for (Iterator it = subqueryFilters.iterator(); it.hasNext();) {
				FilterItem subQueryFilter = (FilterItem) it.next();
				Object value = _getFilterValue(filterToValueMap, subQueryFilter);
				DataSelection newParentSelection = _joinAndValueToQuery(
						parentSelection, subjectTable, subjectItems, value);
				if (newParentSelection != parentSelection) {
					parentSelection = newParentSelection;
					returnSelection = newParentSelection;
				}

			}

			for (Iterator it = nestedFilters.iterator(); it.hasNext();) {
				CompoundFilter nestedFilter = (CompoundFilter) it.next();
				if (nestedFilter.getRelationType() == ConditionalRelationType.OR) {
					// A nested OR with placeholders is optimized on a fresh subject-key query and
					// joined in as a derived query; a plain OR is kept as a filter.
					if (_isAnyChildInHashMap(nestedFilter, filterToValueMap)) {
						DataSelection nextQuery = DataSelectionFactory
								.newDataSelection(_informationMap);
						_copyQueryProperties(parentSelection, nextQuery);
						_createdObjects.add(nextQuery);
						_addResultItems(nextQuery, subjectItems, Role.COLUMN);
						DataSelection orChildSelection = _optimizeOR(
								nestedFilter, nextQuery, subjectItems, level,
								subjectTable, filterToValueMap,
								new ArrayList());
						DataSelection newParentSelection = _joinAndValueToQuery(
								parentSelection, subjectTable, subjectItems,
								orChildSelection);
						parentSelection = newParentSelection;
						returnSelection = newParentSelection;
					} else {
						List parentFilters = parentSelection.getFilters();
						parentFilters.add(nestedFilter);
						_setFilters(parentSelection, parentFilters);
					}
				} else {
					returnSelection = _optimizeAND(nestedFilter,
							parentSelection, subjectItems, level, subjectTable,
							filterToValueMap, innerUnionForExcept,
							numberOfNegatedAndFilters);
				}
			}
			if (negatedSubqueryFilters.size() > 0) {
				SetOperationDataSelection setOp = null;
				List unionChildSelections = new ArrayList();
				// An EXCEPT already built by a deeper AND is reused: its second child, or that
				// child's union members, join the negated selections collected here.
				if (returnSelection instanceof SetOperationDataSelection
						&& ((SetOperationDataSelection) returnSelection)
								.getSetOperation() == SetOperationType.EXCEPT) {
					setOp = (SetOperationDataSelection) returnSelection;
					if (setOp.getDataSelections().size() > 1) {
						DataSelection exceptSelection = (DataSelection) setOp
								.getDataSelections().get(1);
						if (exceptSelection instanceof SetOperationDataSelection) {
							SetOperationDataSelection tempSetOp = (SetOperationDataSelection) exceptSelection;
							unionChildSelections = tempSetOp
									.getDataSelections();
						} else {
							unionChildSelections.add(exceptSelection);
						}
					}
				} else {
					setOp = DataSelectionFactory.getInstance()
							.newSetOperationDataSelection(parentSelection);
					_createdObjects.add(setOp);
					_copyQueryProperties(parentSelection, setOp);
					setOp
							.setQueryProperty(
									BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION,
									_isSetOpInline);
					setOp.setSetOperation(SetOperationType.EXCEPT);
				}

				for (Iterator it = negatedSubqueryFilters.iterator(); it
						.hasNext();) {
					FilterItem negatedSubQueryFilter = (FilterItem) it.next();
					Object value = _getFilterValue(filterToValueMap, negatedSubQueryFilter);
					DataSelection negatedSelection = _createSelectionForNegatedFilter(parentSelection, value);
					unionChildSelections.add(negatedSelection);
				}
				DataSelection negatedSelection;
				if (unionChildSelections.size() == 1) {
					negatedSelection = (DataSelection) unionChildSelections
							.get(0);
				} else {
					// several negated selections are combined in one shared union
					if (innerUnionForExcept.size() == 0) {
						SetOperationDataSelection newUnionSetOp = DataSelectionFactory
								.getInstance()
								.newSetOperationDataSelection(_informationMap);
						_copyQueryProperties(parentSelection, newUnionSetOp);
						_createdObjects.add(newUnionSetOp);
						newUnionSetOp
								.setQueryProperty(
										BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION,
										_isSetOpInline);
						newUnionSetOp.setSetOperation(SetOperationType.UNION);
						innerUnionForExcept.add(newUnionSetOp);
					}

					SetOperationDataSelection unionSetOp = (SetOperationDataSelection) innerUnionForExcept
							.get(0);
					unionSetOp.setDataSelections(unionChildSelections);
					negatedSelection = unionSetOp;
				}

				List exceptChildSelections = setOp.getDataSelections();
				// The parent is the first EXCEPT child; an old second child is dropped because the
				// negated selection below replaces it.
				if (exceptChildSelections.size() == 0) {
					exceptChildSelections.add(parentSelection);
				} else if (exceptChildSelections.size() == 2) {
					exceptChildSelections.remove(1);
				}
				if (negatedSelection instanceof SetOperationDataSelection) {
					int unionSize = 0;
					SetOperationDataSelection unionSetOp = null;
					if (innerUnionForExcept.size() > 0) {
						unionSetOp = (SetOperationDataSelection) innerUnionForExcept
								.get(0);
						unionSize = unionSetOp.getDataSelections().size();
					}
					// The union is wrapped only once it holds every negated AND filter of the
					// tree: with two negated leaves, a union of size 2 is wrapped, one of size 1
					// is not.
					if (unionSize > 1
							&& unionSize == numberOfNegatedAndFilters) {
						DataSelection temp = DataSelectionUtilities
								.createDataSourceRelationalQuery(negatedSelection);
						exceptChildSelections.add(temp);
					} else {
						exceptChildSelections.add(negatedSelection);
					}
				} else {
					exceptChildSelections.add(negatedSelection);
				}
				setOp.setDataSelections(exceptChildSelections);
				returnSelection = setOp;

			}
		} else {
			List filters = parentSelection.getFilters();
			filters.add(filter);
			_setFilters(parentSelection, filters);
		}
		return returnSelection;
	}

	/**
	 * Counts the simple AND filters that are negated placeholders, using list membership.
	 */
	private int _getNumberOfNegatedANDFilters(List simpleAndFilters) {
		int returnCount = 0;
		for (Iterator andIt = simpleAndFilters.iterator(); andIt.hasNext();) {
			FilterItem andFilter = (FilterItem) andIt.next();
			if (_negatedFilters.contains(andFilter)) {
				returnCount++;
			}
		}
		return returnCount;
	}

	/**
	 * Collects leaf filters whose direct parent is an AND node and descends into every compound
	 * child. For A AND (B OR C) the result is [A]: B and C sit under OR.
	 */
	private void _getSimpleANDFilters(List andFilters, CompoundFilter filter) {
		FilterItem leftFilter = null;
		FilterItem rightFilter = null;
		leftFilter = filter.getLeftFilter();
		rightFilter = filter.getRightFilter();

		if (leftFilter instanceof CompoundFilter) {
			_getSimpleANDFilters(andFilters, (CompoundFilter) leftFilter);
		} else if (leftFilter != null) {
			ConditionalRelationType conditionType = filter.getRelationType();
			if (conditionType != null
					&& conditionType.equals(ConditionalRelationType.AND)) {
				andFilters.add(leftFilter);
			}
		}
		if (rightFilter instanceof CompoundFilter) {
			_getSimpleANDFilters(andFilters, (CompoundFilter) rightFilter);
		} else if (rightFilter != null) {
			ConditionalRelationType conditionType = filter.getRelationType();
			if (conditionType != null
					&& conditionType.equals(ConditionalRelationType.AND)) {
				andFilters.add(rightFilter);
			}
		}
	}

	/**
	 * Each filter is replaced by the selection's equivalent filter item before the whole list is
	 * set.
	 */
	private void _setFilters(DataSelection selection, List filters)
			throws MetadataException {
		/*
		 * map each filter to its equivalent filter item on the selection
		 * before setting them
		 */
		List equivalentFilters = new ArrayList();
		for (Iterator filterIt = filters.iterator(); filterIt.hasNext();) {
			FilterItem filterItem = (FilterItem) filterIt.next();
			FilterItem equivalentFilter = DataSelectionUtilities
					.getEquivalentFilterItem(selection, filterItem);
			equivalentFilters.add(equivalentFilter);
		}
		selection.setFilters(equivalentFilters);
	}

	/**
	 * Either lets the value replace the selection when the subject table adds nothing, or joins
	 * the value to the selection through the subject table. A selection value becomes an
	 * inner-joined derived query; a list value adds its first item as hidden.
	 */
	private DataSelection _joinAndValueToQuery(DataSelection selection,
			DataSourceTable subjectTable, List subjectItems, Object value)
			throws MetadataException {
		DataSelection returnSelection = selection;

		if (_isSubjectTableUnnecessary(selection, subjectTable, subjectItems, value)) {
			if (value instanceof DataSelection) {
				returnSelection = (DataSelection) value;
				_copyQueryProperties(selection, returnSelection);
			} else {

				// The result items are reset to the hidden ones, so the value's items replace
				// every old column.
				List resultItems = selection.getResultItems(Role.HIDDEN);
				selection.setResultItems(resultItems);
				_addResultItems(selection, (List) value, Role.COLUMN);
			}
		} else {
			if (value instanceof DataSelection) {
				DataSelection childSelection = (DataSelection) value;
				_copyQueryProperties(selection, childSelection);
				BusinessModel businessModel = _getInformationMap(selection);
				DataSourceRelationalQuery dsrq = businessModel
						.newDataSourceRelationalQuery(childSelection);
				businessModel.addDataSource(dsrq);
				_createdObjects.add(dsrq);

				List subjectKeyColumns = new ArrayList();
				for (Iterator it = subjectItems.iterator(); it.hasNext();) {
					DataItem item = (DataItem) it.next();
					subjectKeyColumns.add(DataSelectionUtilities
							.getColumnFromItem(item));
				}
				Join join = DataSelectionUtilities.addNewJoin(dsrq,
						subjectKeyColumns, subjectTable, JoinType.INNER);
				join.setAllowedTypes(JoinTypeList.ALL_JOIN_TYPES);
				_createdObjects.add(join);

				// The derived query's first column is added as a hidden item on the selection.
				DataItem dataItem = _informationMap.newDataItem();
				_informationMap.addBusinessItem(dataItem);
				_createdObjects.add(dataItem);
				dataItem
						.setExpression((ExpressionInterface) dsrq.getColumns().get(0));
				dataItem.setUsage(DataItemActionType.USAGE_DETAIL);
				selection.addResultItem(dataItem, Role.HIDDEN);
			} else if (value instanceof List) {
				DataItem dataItem = (DataItem) ((List) value).get(0);
				selection.addResultItem(dataItem, Role.HIDDEN);
			}
		}
		return returnSelection;
	}

	private boolean _isSubjectTableUnnecessary(DataSelection selection,
			DataSourceTable subjectTable, List subjectItems, Object value)
			throws MetadataException {
		// the subject table is not needed if the selection uses no table other
		// than the subject table, has no filters, the subquery returns
		// equivalent items, and every column item of the selection matches a
		// subject item (same base item or same underlying tables)
		boolean returnValue = false;
		// An empty level here means either no filters or only the subject table; the filter and
		// single-source checks that follow settle which.
		List dataSources = _getLevel(selection, subjectTable);
		if (!(value instanceof SetOperationDataSelection)
				&& dataSources.size() == 0
				&& selection.getFilters().size() == 0
				&& selection.getEffectiveDataSources().size() == 1
				&& selection.getEffectiveDataSources().get(0) == subjectTable) {
			returnValue = true;
			List baseSubjectItemTables = _getUnderlyingTables(subjectItems);

			List columnReturnItems = selection.getResultItems(Role.COLUMN);
			List subqueryReturnItems = null;
			if (value instanceof DataSelection) {
				subqueryReturnItems = ((DataSelection) value).getResultItems();
			} else {
				subqueryReturnItems = (List) value;
			}

			// This check ignores returnItem, so when the result sets differ no column can be found
			// and the method returns false.
			boolean hasSameResultItems = _isResultSetEquivalent(
					columnReturnItems, subqueryReturnItems);

			for (ListIterator it = columnReturnItems.listIterator(); it
					.hasNext();) {
				DataItem returnItem = (DataItem) it.next();
				boolean found = false;
				for (ListIterator subjectIt = subjectItems.listIterator(); subjectIt
						.hasNext();) {
					DataItem subjectItem = (DataItem) subjectIt.next();
					DataItem baseSubjectItem = DataSelectionUtilities
							.getBaseItem(subjectItem);
					DataItem baseReturnItem = DataSelectionUtilities
							.getBaseItem(returnItem);

					List baseReturnTables = _getUnderlyingTables(baseReturnItem);
					boolean returnItemHasSameTables = baseSubjectItemTables.containsAll(baseReturnTables);
					// Example: a column item over CUSTOMER.ID matches a subject key on CUSTOMER
					// even when it is a different item, because its tables are a subset of the
					// subject items' tables.
					if ((baseReturnItem == baseSubjectItem || returnItemHasSameTables) && hasSameResultItems) {
						found = true;
						break;
					}
				}
				if (!found) {
					returnValue = false;
					break;
				}
			}
		}
		return returnValue;
	}

	/**
	 * True when both lists have the same size and each column name or expression text of the first
	 * appears among the second's, in any order: [ID, NAME] against [NAME, ID] is equivalent.
	 */
	private boolean _isResultSetEquivalent(List columnReturnItems,
			List subqueryReturnItems) throws MetadataException {
		boolean returnValue = false;
		if (columnReturnItems.size() == subqueryReturnItems.size()) {
			returnValue = true;

			List baseColumnTextExpressions = new ArrayList();
			List baseSubqueryTextExpressions = new ArrayList();
			Iterator subIt = subqueryReturnItems.iterator();
			for (Iterator colIt = columnReturnItems.iterator(); colIt.hasNext();) {
				DataItem baseColumnItem = DataSelectionUtilities.getBaseItem((DataItem) colIt.next());
				DataItem baseSubqueryItem = DataSelectionUtilities.getBaseItem((DataItem) subIt.next());
				ExpressionInterface parentExpr = baseColumnItem.getExpression();
				ExpressionInterface subqueryExpr = baseSubqueryItem.getExpression();
				String baseColumnText = null;
				String baseSubqueryColumnText = null;
				try {
					QualifiedColumn baseColumn = DataSelectionUtilities.getColumnFromItem(baseColumnItem);
					baseColumnText = _getExpressionText(baseColumn);
				} catch (MetadataException e) {
					Logger.warn(e.getLocalizedMessage(), this);
					baseColumnText = _getExpressionText(parentExpr);
				}
				try {
					QualifiedColumn baseSubQueryColumn = DataSelectionUtilities.getColumnFromItem(baseSubqueryItem);
					baseSubqueryColumnText = _getExpressionText(baseSubQueryColumn);
				} catch (MetadataException e) {
					Logger.warn(e.getLocalizedMessage(), this);
					baseSubqueryColumnText = _getExpressionText(subqueryExpr);
				}
				baseColumnTextExpressions.add(baseColumnText);
				baseSubqueryTextExpressions.add(baseSubqueryColumnText);
			}

			for (Iterator colIt = baseColumnTextExpressions.iterator(); colIt
					.hasNext();) {
				String columnExpr = (String) colIt.next();
				boolean found = false;
				for (Iterator subqueryIt = baseSubqueryTextExpressions
						.iterator(); subqueryIt.hasNext();) {
					String subqueryExpr = (String) subqueryIt.next();
					if (columnExpr.equals(subqueryExpr)) {
						found = true;
						break;
					}
				}
				if (!found) {
					returnValue = false;
					break;
				}
			}
		}
		return returnValue;
	}

	/**
	 * Qualified columns give their column name; any other expression is turned into text by
	 * StringExpressionUtil.
	 */
	private String _getExpressionText(ExpressionInterface expr)
			throws MetadataException {
		String expressionText;
		if (expr instanceof QualifiedColumn) {
			QualifiedColumn qualColumn = (QualifiedColumn) expr;
			expressionText = qualColumn.getSasName();
		} else {
			expressionText = StringExpressionUtil.getInstance().getText(expr);
		}
		return expressionText;
	}

	private List _getUnderlyingTables(DataItem item) throws MetadataException {
		List items = new ArrayList();
		items.add(item);
		return _getUnderlyingTables(items);
	}

	/**
	 * Collects the distinct data sources of all qualified columns under each item's base item.
	 */
	private List _getUnderlyingTables(List dataItems) throws MetadataException {
		List returnList = new ArrayList();
		for (Iterator itemIt = dataItems.iterator(); itemIt.hasNext();) {
			DataItem item = (DataItem) itemIt.next();
			DataItem baseItem = DataSelectionUtilities.getBaseItem(item);
			List baseColumns = baseItem.getResources(QualifiedColumn.class,
					65535);
			for (Iterator columnsIt = baseColumns.iterator(); columnsIt
					.hasNext();) {
				QualifiedColumn baseColumn = (QualifiedColumn) columnsIt.next();
				Utils.addButNoDuplicates(returnList, baseColumn.getDataSource());
			}
		}
		return returnList;
	}

	/**
	 * Without existing filters the new ones are set directly. Otherwise old [F1, F2] and new [G]
	 * become OR(F1 AND F2, G), each side built as an AND chain.
	 */
	private void _orFiltersToSelection(List filters, DataSelection selection)
			throws MetadataException {

		List previousFilters = selection.getFilters();
		if (previousFilters == null || previousFilters.size() == 0) {
			_setFilters(selection, filters);
		} else {

			CompoundFilter oldFiltersCompoundFilter = _convertListToCompoundFilter(
					_informationMap, previousFilters);
			CompoundFilter newFiltersCompoundFilter = _convertListToCompoundFilter(
					_informationMap, filters);

			CompoundFilter compoundFilter = _informationMap
					.newCompoundFilter();
			_informationMap.addBusinessItem(compoundFilter);
			_createdObjects.add(compoundFilter);
			compoundFilter.setRelationType(ConditionalRelationType.OR);

			compoundFilter.setLeftFilter(oldFiltersCompoundFilter);
			compoundFilter.setRightFilter(newFiltersCompoundFilter);

			List newFilters = new ArrayList();
			newFilters.add(compoundFilter);

			_setFilters(selection, newFilters);
		}
	}

	/**
	 * True when a direct child is a map key, when a compound descendant has one, or, as a last
	 * check, when a direct child is text-equivalent to a key.
	 */
	private boolean _isAnyChildInHashMap(CompoundFilter filter,
			Map filterToValueMap) throws MetadataException {
		boolean returnValue = false;
		FilterItem leftChild = filter.getLeftFilter();
		FilterItem rightChild = filter.getRightFilter();

		if (leftChild != null && filterToValueMap.containsKey(leftChild)) {
			returnValue = true;
		}
		if (rightChild != null && filterToValueMap.containsKey(rightChild)) {
			returnValue = true;
		}

		if (!returnValue && leftChild != null
				&& leftChild instanceof CompoundFilter) {
			returnValue = _isAnyChildInHashMap((CompoundFilter) leftChild,
					filterToValueMap);
		}

		if (!returnValue && rightChild != null
				&& rightChild instanceof CompoundFilter) {
			returnValue = _isAnyChildInHashMap((CompoundFilter) rightChild,
					filterToValueMap);
		}

		if (!returnValue && _isOptimizeEquivalentFilters) {
			if (_isEquivalentFilterInMap(filter, filterToValueMap)) {
				returnValue = true;
			}

		}

		return returnValue;
	}

	/**
	 * Only the two direct children are compared with every key; deeper nodes are checked through
	 * the recursion in _isAnyChildInHashMap.
	 */
	private boolean _isEquivalentFilterInMap(CompoundFilter filter,
			Map filterToValueMap) throws MetadataException {
		boolean returnValue = false;
		FilterItem leftChild = filter.getLeftFilter();
		FilterItem rightChild = filter.getRightFilter();
		for (Iterator it = filterToValueMap.keySet().iterator(); it.hasNext();) {
			FilterItem item = (FilterItem) it.next();
			if (_isEquivalentFilter(item, leftChild)
					|| _isEquivalentFilter(item, rightChild)) {
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}

	/**
	 * Same reference, or two string expressions with equal text. Nulls match only each other,
	 * through the reference check.
	 */
	private boolean _isEquivalentFilter(FilterItem filter1, FilterItem filter2)
			throws MetadataException {
		boolean returnValue = false;
		if (filter1 == filter2) {
			returnValue = true;
		} else if (_isOptimizeEquivalentFilters && filter1 != null
				&& filter2 != null
				&& filter1.getExpression() instanceof StringExpression
				&& filter2.getExpression() instanceof StringExpression) {
			StringExpression string1 = (StringExpression) filter1.getExpression();
			StringExpression string2 = (StringExpression) filter2.getExpression();
			if (string1.getText().equals(string2.getText())) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * Scans all keys: with equivalence on, the value of the last equivalent key found is returned.
	 * It returns null when the map is empty or nothing matches.
	 */
	private Object _getFilterValue(Map filterToValueMap, FilterItem keyFilter)
			throws MetadataException {
		Object value = null;
		for (Iterator it = filterToValueMap.keySet().iterator(); it.hasNext();) {
			FilterItem item = (FilterItem) it.next();
			if (_isOptimizeEquivalentFilters) {
				if (_isEquivalentFilter(keyFilter, item)) {
					value = filterToValueMap.get(item);
				}
			} else {
				value = filterToValueMap.get(keyFilter);
			}
		}
		return value;
	}

	/**
	 * Returns the selection's effective data sources only when it has filters, and an empty list
	 * when the only source is the subject table.
	 */
	private List _getLevel(DataSelection logicalSelection, DataSourceTable subjectTable)
			throws MetadataException {
		boolean isLevelProvided = (logicalSelection.getFilters().size() > 0);
		List allDataSources = new ArrayList();
		if (isLevelProvided)
			allDataSources = logicalSelection.getEffectiveDataSources();
		if (allDataSources.size() == 1 && allDataSources.contains(subjectTable))
			allDataSources.clear();
		return allDataSources;
	}

	/**
	 * True only when the item has at least one qualified column and every one comes from this data
	 * source. An item with no columns gives false.
	 */
	private static boolean _itemHasThisDataSource(DataItem item,
			DataSource dataSource) throws MetadataException {
		boolean referenceThisDataSource = false;
		boolean referenceOtherDataSource = false;
		List columns = item.getResources(QualifiedColumn.class,
				65535);
		for (Iterator it = columns.iterator(); it.hasNext();) {
			QualifiedColumn column = (QualifiedColumn) it.next();
			if (column.getDataSource() != dataSource) {
				referenceOtherDataSource = true;
				break;
			} else {
				referenceThisDataSource = true;
			}
		}

		return referenceThisDataSource && !referenceOtherDataSource;
	}

	/**
	 * Aligns a new selection with its parent. When column counts differ, the parent's non-subject
	 * columns are added; then each level data source missing from the selection is brought in
	 * through a hidden reference to an item using only that source.
	 */
	private void _levelSelection(DataSelection parentSelection, DataSelection selection, List level, List subjectItems)
			throws MetadataException {

		if (parentSelection != null) {
			List parentResultItems = parentSelection.getResultItems(Role.COLUMN);
			List selectionResultItems = selection.getResultItems(Role.COLUMN);
			/*
			 * When the column counts differ, add the parent's column items
			 * that are not subject items to the selection as columns
			 */
			if (parentResultItems.size() != selectionResultItems.size()) {
				for (ListIterator parentListIt = parentResultItems.listIterator(); parentListIt.hasNext();) {
					DataItem parentItem = (DataItem) parentListIt.next();
					DataItem baseParentItem = DataSelectionUtilities.getBaseItem(parentItem);
					ExpressionInterface parentExpr = baseParentItem.getExpression();
					String parentResultText=_getExpressionText(parentExpr);
					for (ListIterator subjectIt = subjectItems.listIterator(); subjectIt.hasNext();) {
						DataItem subjectItem = (DataItem) subjectIt.next();
						DataItem baseSubjectItem = DataSelectionUtilities.getBaseItem(subjectItem);
						ExpressionInterface subjectExpr = baseSubjectItem.getExpression();
						String subjectText=_getExpressionText(subjectExpr);
						// Subject items are matched by expression text and removed from the parent
						// list, so only the other columns are copied across.
						if(subjectText.equals(parentResultText)) {
							parentListIt.remove();
							break;
						}
					}
				}
				_addEquivalentResultItems(selection, parentResultItems, Role.COLUMN);
			}
		}

		List dataSources = selection.getEffectiveDataSources();
		List items = _informationMap.getObjects(true, DataItem.class);
		Map dataSourceToDataItemMap = new HashMap();
		for (Iterator it = level.iterator(); it.hasNext();) {
			DataSourceTable dataSource = (DataSourceTable) it.next();

			// For each level data source, the first item in the map that references only that
			// source is used.
			for (Iterator itemIt = items.iterator(); itemIt.hasNext();) {
				DataItem item = (DataItem) itemIt.next();
				if (FilterOptimizer._itemHasThisDataSource(item, dataSource)) {
					dataSourceToDataItemMap.put(dataSource, item);
					break;
				}
			}
		}

		for (Iterator it = level.iterator(); it.hasNext();) {
			Object source = it.next();
			if (!dataSources.contains(source)) {
				DataItem item = (DataItem) dataSourceToDataItemMap.get(source);
				if (item != null) {
					DataItemReference dir = _informationMap
							.newDataItemReference(item);
					_informationMap.addBusinessItem(dir);
					_createdObjects.add(dir);
					if (item.isActionSupported(DataItemActionType.USAGE_DETAIL)) {
						dir.setUsage(DataItemActionType.USAGE_DETAIL);
					}
					selection.addResultItem(dir, Role.HIDDEN);
				}
			}
		}
	}

	/**
	 * Adds a new reference per item, in detail usage when supported. For non-calculated items
	 * added as columns, the result set ID is the column name, so references line up with column
	 * names across union children.
	 */
	private void _addResultItems(DataSelection selection, List dataItems, Role role) throws MetadataException {
		for (Iterator it = dataItems.iterator(); it.hasNext();) {
			DataItem item = (DataItem) it.next();
			DataItemReference dir = _informationMap.newDataItemReference(item);
			_informationMap.addBusinessItem(dir);
			_createdObjects.add(dir);
			if (item.isActionSupported(DataItemActionType.USAGE_DETAIL)) {
				dir.setUsage(DataItemActionType.USAGE_DETAIL);
			}
			if (!item.isCalculatedItem()) {
				QualifiedColumn qc = null;
				try {
					qc = DataSelectionUtilities.getColumnFromItem(item);
				} catch (MetadataException e) {
					Logger.warn(e.getLocalizedMessage(), this);
				}
				if (role == Role.COLUMN && qc != null) {
					String columnName = qc.getSasName();
					dir.setResultSetID(columnName);
				}
			}
			selection.addResultItem(dir, role);
		}
	}

	/**
	 * Unwraps nested references to the innermost base item and copies its usage, format and
	 * formatting flag. Unlike _addResultItems, calculated items also get the column name as result
	 * set ID when a column resolves.
	 */
	private void _addEquivalentResultItems(DataSelection selection,
			List dataItems, Role role)
			throws MetadataException {
		for (Iterator it = dataItems.iterator(); it.hasNext();) {
			DataItem item = (DataItem) it.next();
			DataItemReference dir;
			if (item instanceof DataItemReference) {
				// continue with the innermost base item
				while (item instanceof DataItemReference) {
					item = ((DataItemReference) item)
							.getBaseDataItem();
				}
				dir = _informationMap.newDataItemReference(item);
				_informationMap.addBusinessItem(dir);
				dir.setUsage(item.getUsage());
				dir.setFormat(item.getFormat());
				dir.setFormattingForced(item.isFormattingForced());
			} else {
				dir = _informationMap.newDataItemReference(item);
				_informationMap.addBusinessItem(dir);
			}
			_createdObjects.add(dir);
			if (item.isActionSupported(DataItemActionType.USAGE_DETAIL)) {
				dir.setUsage(DataItemActionType.USAGE_DETAIL);
			}

			QualifiedColumn qc = null;
			try {
				qc = DataSelectionUtilities.getColumnFromItem(item);
			} catch (MetadataException e) {
				Logger.warn(e.getLocalizedMessage(), this);
			}
			if (role == Role.COLUMN && qc != null) {
				String columnName = qc.getSasName();
				dir.setResultSetID(columnName);
			}
			selection.addResultItem(dir, role);
		}
	}

	/**
	 * Child optimizers share this exact map, so placeholders created through the parent are seen
	 * there.
	 */
	private void setFilterToValueMap(Map filterToValueMap) {
		_filterToValueMap = filterToValueMap;
	}

	/**
	 * Shared by reference like the map, so negation checks in children use the parent's list.
	 */
	private void setNegatedFilters(List negatedFilters) {
		_negatedFilters = negatedFilters;
	}

	/**
	 * Walks up the parent business models until an InformationMap is found.
	 * 
	 * @param businessModel
	 * @return the information map
	 */
	static InformationMap _getInformationMap(BusinessModel businessModel) {
		// Recurses through parent business models; the chain must reach an InformationMap.
		InformationMap informationMap = null;
		if (businessModel instanceof InformationMap) {
			informationMap = (InformationMap) businessModel;
		} else {
			BusinessModel parent = businessModel.getParentBusinessModel();
			informationMap = FilterOptimizer._getInformationMap(parent);
		}
		return informationMap;
	}

	/**
	 * Builds a right-nested AND chain: [F1, F2, F3] becomes C(F1 AND C(F2 AND C(F3))), where the
	 * last node has only a left filter. Each node is tracked for close().
	 */
	private CompoundFilter _convertListToCompoundFilter(InformationMap model, List originalFilters) throws MetadataException {
		CompoundFilter compoundFilter = model.newCompoundFilter();
		model.addBusinessItem(compoundFilter);
		_createdObjects.add(compoundFilter);
		List filters = new ArrayList(originalFilters);
		if (filters.size() >= 1) {
			compoundFilter.setLeftFilter((FilterItem) filters.get(0));
			filters.remove(0);
		}
		if (filters.size() > 0) {
			compoundFilter.setRelationType(ConditionalRelationType.AND);
			compoundFilter.setRightFilter(_convertListToCompoundFilter(model,
					filters));
		}
		return compoundFilter;
	}
	
	/**
	 * Sums the table references and, above the limit, switches every set operation inside to
	 * non-inline.
	 */
	private DataSelection _checkForTableReferenceLimit(DataSelection ds) throws MetadataException {
		DataSelection returnDS = ds;
		int refCount = _countReferences(ds);
		if(refCount>_maximumTableReferences) {
			_turnOnTempTableGeneration(ds);
		}
		return returnDS;
	}

	/**
	 * Set operations are marked non-inline and their children visited; other queries are searched
	 * through their derived data sources.
	 */
	private void _turnOnTempTableGeneration(BusinessQuery businessQuery) throws MetadataException {
		if(businessQuery instanceof SetOperationDataSelection) {
			businessQuery.setQueryProperty(BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION, false);
			SetOperationDataSelection setOpDS = (SetOperationDataSelection)businessQuery;
			List selections = setOpDS.getDataSelections();
			for (Iterator it = selections.iterator(); it.hasNext();) {
				BusinessQuery innerBusinessQuery = (BusinessQuery) it.next();
				_turnOnTempTableGeneration(innerBusinessQuery);
			}
		} else {
			List dataSources=businessQuery.getEffectiveDataSources();
			for (Iterator it = dataSources.iterator(); it.hasNext();) {
				DataSource dataSource = (DataSource) it.next();
				if(dataSource instanceof DataSourceRelationalQuery) {
					DataSourceRelationalQuery dsrq = (DataSourceRelationalQuery)dataSource;
					BusinessQuery internalQuery = dsrq.getBusinessQuery();
					_turnOnTempTableGeneration(internalQuery);
				}
			}
		}
		
	}

	/**
	 * Counts every non-derived data source, adding up set-operation children and recursing into
	 * derived queries. Two children on T1,T2 and on T1 plus a derived query over T3 give 2 + 2 =
	 * 4; T1 counts twice.
	 */
	private int _countReferences(BusinessQuery businessQuery) throws MetadataException {
		int refCount=0;
		if(businessQuery instanceof SetOperationDataSelection) {
			SetOperationDataSelection setOpDS = (SetOperationDataSelection)businessQuery;
			List selections = setOpDS.getDataSelections();
			for (Iterator it = selections.iterator(); it.hasNext();) {
				DataSelection ds = (DataSelection) it.next();
				refCount += _countReferences(ds);
			}
		} else {
			List dataSources=businessQuery.getEffectiveDataSources();
			for (Iterator it = dataSources.iterator(); it.hasNext();) {
				DataSource dataSource = (DataSource) it.next();
				if(dataSource instanceof DataSourceRelationalQuery) {
					DataSourceRelationalQuery dsrq = (DataSourceRelationalQuery)dataSource;
					BusinessQuery internalQuery = dsrq.getBusinessQuery();
					refCount += _countReferences(internalQuery);
				} else {
					refCount++;
				}
			}
		}
		return refCount;
	}
	
	private List _getResultSetIDs(DataSelection selection) throws MetadataException {
		List returnValues = new ArrayList();
		List resultItems = selection.getResultItems(Role.COLUMN);
		for (Iterator it = resultItems.iterator(); it.hasNext();) {
			DataItem item = (DataItem) it.next();
			returnValues.add(item.getResultSetID());
		}
		return returnValues;
	}

	/**
	 * Gives every leaf selection of the result the saved IDs by position, then copies join
	 * behavior 4 from original items onto current items with the same result set ID.
	 */
	private void _fixResultSetIDs(DataSelection selection, List resultSetIDs, List selectedItems) throws MetadataException {
		if(selection instanceof SetOperationDataSelection) {
			for(Iterator it = ((SetOperationDataSelection)selection).getDataSelections().iterator(); it.hasNext();) {
				_fixResultSetIDs((DataSelection) it.next(), resultSetIDs, selectedItems);
			}
		} else {
			Iterator resultIt = resultSetIDs.iterator();
			List selectionResultItems = selection.getResultItems(Role.COLUMN);
			for (Iterator it = selectionResultItems.iterator(); it.hasNext();) {
				DataItem item = (DataItem) it.next();
				String id = (String) resultIt.next();
				item.setResultSetID(id);
			}
			for (Iterator it = selectedItems.iterator(); it.hasNext();) {
				SelectedItem baseItem = (SelectedItem) it.next();
				List currentItems = selection.getSelectedItems();
				for (Iterator curIt = currentItems.iterator(); curIt.hasNext();) {
					SelectedItem curItem = (SelectedItem) curIt.next();
					if(baseItem.getItem().getResultSetID().equals(curItem.getItem().getResultSetID()) && baseItem.getJoinBehavior()==4) {
						curItem.setJoinBehavior(4);
					}
				}
			}
		}
	}

	/**
	 * Logs each reason and returns an exception that carries the reasons, or null when the
	 * selection reports none.
	 */
	private MetadataException _constructExceptionWithReasons(DataSelection selection) {
		MetadataException me = null;
		List reasonsList = selection.getReasonsNotValid();
		reasonsList = selection.getReasonsNotValid();
		
		if (reasonsList.size() != 0) {
			// log all reasons before creating the exception
			for (Iterator iter = reasonsList.iterator(); iter.hasNext();) {
				Reason reason = (Reason) iter.next();
				Logger.error(reason.getReasonString(), this);
			}

			MessageFormatter baseMessage = IQMetadataResourceBundle.getMessageFormatter(
					"FilterOptimizer.checkValid.invalidquery.txt"); // NON-NLS

			MessageFormatter reasonListFormatter = Reason.getMessageFormatter(baseMessage, reasonsList, true);
			me = new MetadataException(reasonListFormatter);

			// attach the reasons to the exception
			me.setReasons(reasonsList);
		}
		return me;
	}

	/**
	 * Gets the message for the specified <code>messageKey</code>.
	 * 
	 * @param messageKey
	 *        The key used to identify a message in the underlying bundle.
	 * 
	 * @return the message.
	 */
	protected static String getMessage(String messageKey) {
		return IQMetadataResourceBundle.getStringResource(messageKey);
	}

	/**
	 * Gets the message for the specified <code>messageKey</code>.
	 * 
	 * @param messageKey
	 *        The key used to identify a message in the underlying bundle.
	 * 
	 * @param parameters
	 *        The array of parameters used to create a message.
	 * 
	 * @return the message.
	 */
	protected static String getMessage(String messageKey, Object[] parameters) {
		return IQMetadataResourceBundle.getMessageString(messageKey, parameters);
	}

	/**
	 * Gets the MessageFormatter for the specified <code>messageKey</code>.
	 * 
	 * @param messageKey
	 *        The key used to identify a message in the underlying bundle.
	 * 
	 * @return the MessageFormatter.
	 */
	protected static MessageFormatter getMessageFormatter(String messageKey) {
		// addFilterAndExportFilterItem uses this formatter to build its MetadataException for each
		// input check.
		return IQMetadataResourceBundle.getMessageFormatter(messageKey);
	}

	/**
	 * Gets the MessageFormatter for the specified <code>messageKey</code>.
	 * 
	 * @param messageKey
	 *        The key used to identify a message in the underlying bundle.
	 * 
	 * @param parameters
	 *        The array of parameters used to create a message.
	 * 
	 * @return the MessageFormatter.
	 */
	protected static MessageFormatter getMessageFormatter(String messageKey,
			Object[] parameters) {
		return IQMetadataResourceBundle.getMessageFormatter(messageKey,
				parameters);
	}
}
