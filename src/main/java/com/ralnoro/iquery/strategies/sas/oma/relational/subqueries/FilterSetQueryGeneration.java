package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRules;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinPathGenerator;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel;
import com.ralnoro.iquery.metadata.business.impl.FilterSetRuleItemsImpl;
import com.ralnoro.iquery.metadata.business.impl.FilterSetRulesImpl;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.JoinPathGeneratorImpl;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.prompts.PromptValuesInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * FilterSetQueryGeneration creates a query that applies the filter set rules of
 * the data sources of a data selection and returns the filtered data selection.
 * Use the static canHandle() method to determine if any filter set rules
 * apply to a data selection.
 */
public class FilterSetQueryGeneration {
    /*
     * The data selection being used to create both the overall main query
     * as well as each of the filtered subqueries used by the main query.
     * Initially this must be set by calling setDataSelection().
     */
    private DataSelection _dataSelection;
    
    /*
     * Keeps track of the data sources and their new query, i.e.
     * [dsA, dsrqA], [dsB, dsrqB], ...
     */
    private Map _dataSourceSubQueryDataSourceMap = new LinkedHashMap();
    /*
     * Keeps track of any explicit filter lists put on data sources.
     */
    private FilterSetRules _explicitFilterListMap =  new FilterSetRulesImpl();
    // What is really used by the sub-queries when generating their 
    //  SELECT statement
    private FilterSetRules _completeFilterListMap = new FilterSetRulesImpl();
    /*
     * The generated data selection, created on the first call to
     * getGeneratedDataSelection() and returned on later calls.
     */
    private DataSelection _generatedDataSelection;
    
    /*
     * List of DataSources to be processed when generating the filters.  The callee can
     * set this list with the list of data sources specific for the data cell being queried
     */
    private List _effectiveDataSources;
    /*
     * The columns, by data source table, that are used in the result items, the filters,
     * the joins or the sort items.
     * This map does not update automatically.  You would have to call
     * _initializeReferencedColumns() each time you change the data sources in a DS.
     */
    private Map _referencedColumns = new WeakHashMap();
    
    private int _countOfSubs = 0;

    /*
     *  Permission condition values cached per model, reused for the
     *  lifetime of this instance.
     */
    private Map _pcValuesByModel = new IdentityHashMap();

    /* Constructor */
    public FilterSetQueryGeneration() {
        ;
    }
    
    /**
     * Set the list of Data Sources to be used in the queries for this scope.
     * @param effectiveDataSources  List of Data Sources
     */
    public void setEffectiveDataSources(List effectiveDataSources) {
        _effectiveDataSources = effectiveDataSources;  
    }

    /**
     * Set the data selection that is the basis for the filtered queries.
     * See setDataSelection( DataSelection ds, boolean overrideEffectiveDataSources) instead.
     * Metadata errors are logged.
     * @param ds  The data selection
     */
    public void setDataSelection(DataSelection ds) {
        try {
            // This overload never overrides the effective data sources, and it only logs metadata
            // errors instead of throwing them.
            setDataSelection(ds, false);
        }
        catch (MetadataException me) {
            com.ralnoro.iquery.util.Logger.error(me.getLocalizedMessage(), this);
        }
    }
    
    /**
     * Set the data selection as the basis for all of the filtered queries.
     * @param ds The data selection
     * @param overrideEffectiveDataSources take the effective data sources from ds
     * @throws MetadataException
     */
    public void setDataSelection(DataSelection ds, boolean overrideEffectiveDataSources) throws MetadataException {
        // Resetting the maps and the cached generated selection lets the same instance build a
        // new query.
        _dataSelection = ds;
        _generatedDataSelection = null;
        // Clear all of the existing lists used to make a filtered query
        _explicitFilterListMap.clear();
        _completeFilterListMap.clear();
        _dataSourceSubQueryDataSourceMap.clear();
        /*
         * Take the effective data sources from the data selection
         */
        if (overrideEffectiveDataSources)  _effectiveDataSources = ds.getEffectiveDataSources();
    }

    /**
     * Gets the data selection that is the basis for all of the filtered queries.
     * @return DataSelection the data selection
     */
    public DataSelection getDataSelection() {
        return _dataSelection;
    }
    
    /**
     * Gets the data selection that is the result of applying the generated filters
     * to the original DS
     * @return DataSelection the data selection
     */
    public DataSelection getGeneratedDataSelection()  throws GenerationException,
            MetadataException {
        // The result is built once and then cached until a new data selection is set.
        if (_generatedDataSelection == null) {
            _generatedDataSelection = this._generateFilteredDataSelection();
        }
        return _generatedDataSelection;
    }

    /**
     * Method to determine if it can handle the cell query.  The criteria is that one
     * or more of the effective data sources has filter set rules in the data selection
     * or one of its parent models.
     * @param selection The data selection for the cell query
     * @param effectiveDataSources List of data sources
     * @return true if we can handle this query.
     * @throws GenerationException
     * @throws MetadataException
     */
    public static boolean canHandle(DataSelection selection, List effectiveDataSources) throws GenerationException,
            MetadataException {
        if (Logger.isDebugEnabled(FilterSetQueryGeneration.class)) Logger.debug("Testing canHandle for prefiltered: " + selection, FilterSetQueryGeneration.class);
        /*
         * Queries that are already prefiltered are not handled again,
         * so we don't get caught in recursion
         */
        if (selection instanceof PrefilteredDsrqDecorator) {
            return false;
        }
        if (selection instanceof PrefilteredDataSelectionDecorator) {
            return false;
        }
        
        /*
         *  For each data source we need to check if it's a filter set member or not,
         *  and if so test for the presence of filter set rules in the selection
         *  or any of its parent models.
         */
        List pcValues = new ArrayList(); // For pc lookups on models
        // The check walks from the selection up through each parent model. The first member with a
        // non-empty combined rule list for any model returns true.
        for (BusinessModel model=selection;
             model != null;
             model = model.getParentBusinessModel()) {
            // The list is reused for each model and cleared first, so permission conditions from
            // one model never affect another.
            pcValues.clear();
            if (model instanceof InformationMapImpl) {
                ((InformationMapImpl)model).getOmrPermissionConditions(pcValues);
            }
    
            for (Iterator dataSources = effectiveDataSources.iterator();
                 dataSources.hasNext();
                 ) {
                DataSource dataSource = (DataSource)dataSources.next();
                if (dataSource instanceof FilterSetMember) {
                    FilterSetRuleItems prefilterList = null;
                    if (model instanceof FilterSetRulesContainer) {

                        prefilterList = ((FilterSetRulesContainer)model).
                                getCombinedFilterSetRuleList((FilterSetMember)dataSource,pcValues);
                    }
                
                    if ((prefilterList != null) ) {
                        List prefilters = prefilterList.getList();
                        if ((prefilters != null) && (prefilters.size() > 0)) {
                            if (Logger.isDebugEnabled(FilterSetQueryGeneration.class)) {
                                Logger.debug( "canHandle: Found PreFilter: " + prefilters, FilterSetQueryGeneration.class);
                            }
                            return true;
                        }
                    }
                }
            }
        }

        if (Logger.isDebugEnabled(FilterSetQueryGeneration.class)) Logger.debug( "Not prefiltered - ignore", FilterSetQueryGeneration.class);
        return false;
    }

    /**
     * Generates a data selection with all of the filters applied in it.  It returns a new data selection
     * (including copies of promptValues) containing one or more sub queries;
     * where each sub query is a data source whose filters have been added to it.
     * So for a data selection ds1, where dsA has filter1 and dsB has filter2,
     * this method returns ds2 where:
     *          ds2.dataSources == dsrqA, dsrqB
     *          where
     *            dsrqA == DataSourceRelationalQuery[DS_Q_A]
     *            and
     *            dsrqB == DataSourceRelationalQuery[DS_Q_B]
     *          and
     *            DS_Q_A == DataSelection with filter1
     *            and
     *            DS_Q_B == DataSelection with filter2
     * 
     * @return the filtered data selection, or the data selection itself if no filters apply
     */
    private DataSelection _generateFilteredDataSelection() throws GenerationException,
            MetadataException {
        DataSelection selection = null;

        /*
         *  Use the data selection's effective data sources if none were set
         */
        if (_effectiveDataSources == null) {
            if (_dataSelection == null) {
                _effectiveDataSources = getDataSelection().getEffectiveDataSources();
            }
            else {
                _effectiveDataSources = _dataSelection.getEffectiveDataSources();
            }
        }
        /*
         *  The dataSources instance variable has been set.  Generate
         *  a filtered data selection using it.
         */
        selection = _generateFilteredDataSelection(_effectiveDataSources);
        return selection;   // return the filtered data selection
    }

    /**
     * Generates a data selection with all of the filters applied in it.  It returns a new data selection
     * (including copies of promptValues) containing one or more sub queries;
     * where each sub query is a data source whose filters have been added to it.
     * So for a data selection ds1, where dsA has filter1 and dsB has filter2,
     * this method returns ds2 where:
     *          ds2.dataSources == dsrqA, dsrqB
     *          where
     *            dsrqA == DataSourceRelationalQuery[DS_Q_A]
     *            and
     *            dsrqB == DataSourceRelationalQuery[DS_Q_B]
     *          and
     *            DS_Q_A == DataSelection with filter1
     *            and
     *            DS_Q_B == DataSelection with filter2
     * 
     * @param effectiveDataSources list of data sources in the new data selection  
     * @return the filtered data selection, or the data selection itself if no filters apply
     */
    private DataSelection _generateFilteredDataSelection(List effectiveDataSources) throws GenerationException,
            MetadataException {

        // All per-run state is reset first. Otherwise a member's complete filter list from an
        // earlier run would be returned by _getExplicitDataSourceFilters.
        _dataSourceSubQueryDataSourceMap.clear();
        _explicitFilterListMap.clear();
        _completeFilterListMap.clear();
        DataSelection selection = getDataSelection();
        // Referenced columns are collected from the unfiltered selection; they decide which
        // columns each subquery returns.
        _initializeReferencedColumns( selection );
        /*
         * newDS -- null indicates it (new DS) hasn't been created yet.  It is only
         * created once a data source with filters is found.
         */
        DataSelection newDS = null;
        /*
         * Iterate over each existing data source and determine if a filter needs
         * to be applied to it.
         */
        try {
            // This iterates the field, not the parameter. Both refer to the same list when called
            // from _generateFilteredDataSelection().
            Iterator iter = _effectiveDataSources.iterator();
            while (iter.hasNext()) {
                DataSource dataSource = (DataSource)iter.next();
                if (dataSource instanceof FilterSetMember)  {
                    /*
                     * Find any explicit filters that need to be applied to
                     * this dataSource.
                     */
                    FilterSetRuleItems prefilters = this._getExplicitDataSourceFilters((FilterSetMember)dataSource);
                    if ((prefilters != null) && (prefilters.size() >  0)) {
                        /*
                         * There were filters found for this datasource. If we haven't created the new DS
                         * yet, do so now.
                         * Note that newDS should never be created unless a filter has been
                         * found, otherwise we'll turn all queries with multiple tables into sub-queries
                         * by accident.
                         */
                        if (newDS == null) {
                            newDS = DataSelectionFactory.newDataSelection(selection);
                            // _countOfSubs is bumped for every generated ID in this instance, so
                            // IDs stay distinct across repeated generations.
                            String newDS_ID = selection.generateIntraModelID(selection.getID()+"_newDS" + _countOfSubs++);
                            newDS.setID(newDS_ID);
                            newDS.setLabel(newDS_ID);
                            this._copyPromptValues( getDataSelection(), newDS );
                        }
                        /*
                         * We need to create a sub query for the data source using its new
                         * filters which we will then use as the input data source. But
                         * only tables can be sub queried.
                         */
                        if (dataSource instanceof DataSourceTable) {
                            DataSelection filteredSubQuery =  this._createFilteredSubQuery (
                                newDS, 
                                (DataSourceTable)dataSource, 
                                (FilterSetMember)dataSource, 
                                prefilters);
                            /*
                             * Decorate the new datasource query so we can detect it as prefiltered
                             */
                            DataSelection decoratedSubQuery = new PrefilteredDataSelectionDecorator( filteredSubQuery );
                            /* Create the data source relational query */
                            DataSourceRelationalQuery dsrq =  this._createDataSourceRelationalQuery (
                                newDS,
                                decoratedSubQuery);
                            this._copyPromptValues( getDataSelection(), newDS );
                            /* Decorate the dsrq so we can detect it as a prefiltered dsrq */
                            DataSourceRelationalQuery decoratedDsrq = new PrefilteredDsrqDecorator( dsrq );
                            // The key is the original data source and the value is its decorated
                            // query. fixupJoins relies on this mapping to swap tables for
                            // subqueries in the join list.
                            this._dataSourceSubQueryDataSourceMap.put(dataSource, decoratedDsrq);
                        }
                        else
                        {
                            throw new GenerationException( IQDataServicesResourceBundle.getMessageString("FilterSetQueryGeneration._generateFilteredDataSelection.CannotFilterNonRelationalTables.fmt.txt", new Object [] { dataSource.getLabel() } ) );
                        }
                    }
                }
            }
        }
        catch (MetadataException e) {
            /*
             * in case we created a newDS for this new filtered query we have to dispose of it
             */
            if (newDS != null) {
                newDS.dispose();
            }
            throw e;
        }
        catch (GenerationException e) {
            if (newDS != null) {
                newDS.dispose();
            }
            throw e;
        }
        /*
         * return the newDS if one got created, otherwise return data selection unchanged
         */
        if (newDS != null) {
            return newDS;
        }
        // When no effective data source has filters, the caller gets the original selection object
        // itself, not a copy.
        return selection;   // return the data selection as is.
    }
    
    /**
     * Treats the data selection as somewhat immutable, i.e. doesn't change the filters.
     * Collects the columns referenced by the filters, result items, joins and sort items.
     * The referenced columns is a lookup map by data sources of a list of columns used by that data
     * source.
     * @throw MetadataException
     */
    private void _initializeReferencedColumns (DataSelection selection) throws MetadataException {
         _referencedColumns.clear();
         _fillInReferencedColumns(selection, _referencedColumns);
    }
    
    /**
     * Treats the data selection as somewhat immutable, i.e. doesn't change the filters.
     * Loads the columns referenced by the filters, result items, joins and sort items
     * into referencedColumnsMap, keyed by data source table.
     * @throw MetadataException
     */
    private void _fillInReferencedColumns( DataSelection selection, Map referencedColumnsMap ) throws MetadataException {
        List qualifiedColumns = new ArrayList();
        // Columns are gathered from filters, result items, joins and sort items into one list
        // without duplicates before being grouped by table.
        for (Iterator iter = selection.getEffectiveFilters().iterator(); iter.hasNext();) {
            FilterItem item = (FilterItem)iter.next();
            List qColumns = item.getResources(QualifiedColumn.class, 65531 );
            _addAllUnique(qualifiedColumns, qColumns);
        }
        for (Iterator iter = selection.getEffectiveResultItems().iterator(); iter.hasNext();) {
            DataItem item = (DataItem)iter.next();
            List qColumns = item.getResources(QualifiedColumn.class, 65535  );
            _addAllUnique(qualifiedColumns, qColumns);
        }
        for (Iterator iter = selection.getEffectiveJoinPath().iterator(); iter.hasNext();) {
            Join join = (Join)iter.next();
            List qColumns = join.getResources(QualifiedColumn.class, 65535 );
            _addAllUnique(qualifiedColumns, qColumns);
        }
        for (Iterator iter = selection.getEffectiveSortOrderPrecedence().iterator(); iter.hasNext();) {
            DataItem item = (DataItem)iter.next();
            List qColumns = item.getResources(QualifiedColumn.class, 65535 );
            _addAllUnique(qualifiedColumns, qColumns);
        }
        for (Iterator iter = qualifiedColumns.iterator(); iter.hasNext();) {
            QualifiedColumn qc = (QualifiedColumn)iter.next();
            DataSourceTable dst = qc.getDataSource();
            // New lists are stored in referencedColumnsMap, and a column is added only when it is
            // not already present, so each table's list holds unique columns in first-seen order.
            List referencedColumns = (List)referencedColumnsMap.get(dst);
            if (referencedColumns == null) {
                referencedColumns = new ArrayList();
                referencedColumnsMap.put(dst, referencedColumns);
            }
            if (!referencedColumns.contains(qc)) referencedColumns.add(qc);
        }
    }

    
    /**
     * Adds all unique items to target list.
     * @param target
     * @param source
     */
    private void _addAllUnique(List target, List source) {
        for (Iterator iter = source.iterator(); iter.hasNext();) {
            Object obj = iter.next();
            if (!target.contains(obj)) target.add(obj);
        }
    }

    /*
     * Creates a filtered sub query for an individual data source.  It adds a result item for
     * each referenced column.
     * @param parentQuery the parent query
     * @param dataSourceTable the data source
     * @param filterSetMember the member of rule to which this data source belongs
     * @param prefilters the filters to apply to the data source
     * @return the created sub query
     */
    private DataSelection _createFilteredSubQuery (
        DataSelection parentQuery,
        DataSourceTable dataSourceTable,
        FilterSetMember filterSetMember,
        FilterSetRuleItems prefilters) throws GenerationException,
            MetadataException {
            
        if (Logger.isDebugEnabled(this)) Logger.debug("FilterSetQueryGeneration._createFilteredSubQuery("+parentQuery+"): dst="+dataSourceTable+" fsm="+filterSetMember+" fsri="+prefilters, this);
            
        /*
         * Create a new data selection
         */
        DataSelection subQuery = DataSelectionFactory.newDataSelection(parentQuery);
        // The subquery must return only the result items added here, not its parent's items, and
        // it returns unformatted values so that joins and filters in the outer query compare raw
        // data.
        subQuery.setQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, true);
        subQuery.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, true);
        String subQuery_ID = parentQuery.generateIntraModelID(parentQuery.getID()+"_subQuery"+_countOfSubs++);
        subQuery.setID(subQuery_ID);
        subQuery.setLabel(subQuery_ID);
        /* Remove all of the original data sources that would have been copied to the
         * new query, they will be replaced by this sub select.
         */
        if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): initially removing all required DS from subQuery", this);
        // Starting with an empty required data sources list drops the tables inherited from the
        // parent. The subquery then gets its sources only from the result items and filters added
        // below.
        RequiredDataSources subQuerysRds = subQuery.newRequiredDataSources();
        subQuerysRds.setDataSources(new ArrayList());
        subQuery.addBusinessRule(subQuerysRds);
        /*
         * Copy the prompt values from the parent
         */
        this._copyPromptValues( getDataSelection(), subQuery );
        /*
         * A distinct map will be used to test for a duplicate data source
         */
        Map testForDistinctMap = new LinkedHashMap();
        // If the filtered table is among the tables the parent query references, the subquery
        // returns DISTINCT rows.
        this._fillInReferencedColumns(parentQuery, testForDistinctMap);
        /* Should we set distinct to true? */
        if (testForDistinctMap.containsKey(dataSourceTable)) {
            subQuery.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
        }            
        /*
         * Add a result item for each referenced column to the query
         */
        AbstractBusinessModel model = (AbstractBusinessModel)subQuery;
        List referencedColumns = (List)_referencedColumns.get(dataSourceTable);
        // If nothing in the query references this table, every column of the table becomes a
        // result item.
        if ((referencedColumns == null) || (referencedColumns.size() == 0)) {
            /*
             * there were no referenced columns found for this data source;
             * the fallback is to use all columns.
             */
            referencedColumns = dataSourceTable.getColumns();
        }
        if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): adding result items to "+subQuery, this);
        for (Iterator i = referencedColumns.iterator(); i.hasNext();) {
            /*
             * create a data item with the expression set to the same as the column
             */
            QualifiedColumn qc = (QualifiedColumn)i.next();
            DataItem item = subQuery.newDataItem();
            /*
             * create its intra model id from the data source and the qualified column
             */
            String item_id = subQuery.generateIntraModelID("qry_refs_"+qc.getDataSource()+"_"+qc);
            item.setIntraModelID(item_id); 
            item.setExpression(qc);
            item.setLabel(null);
            item.setFormat(null);
            String name = qc.getSasName();
            // The result set ID is the column's SAS name, so the outer query sees the subquery's
            // columns under the table's own column names.
            item.setResultSetID(name);
            subQuery.addBusinessItem(item);
            /*
             * create a result item from the data item
             */
            subQuery.addResultItem(item, Role.COLUMN);
            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): added qc="+qc.getIdentityString(), this);
            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"):       name="+name, this);
            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"):       table="+qc.getDataSource(), this);
        }
        /*
         * Add the filters
         */
        List filters = new ArrayList();
        // The rules are merged into a fresh list, so the rule objects themselves are not set as
        // the subquery's filters.
        FilterSetRuleItemsImpl.mergeIntoFilterList(subQuery, filters, prefilters);
        subQuery.setFilters(filters);
        
        /*
         * The filters can bring in further data sources with filters of their own.
         * Keep merging in the filters of the data sources the subquery uses as long
         * as a merge changes the filter list.
         */
         boolean isDirty = false;
         // Repeat until a full pass leaves the filter list unchanged. Each pass reads the
         // subquery's effective data sources again, because filters merged on the previous pass
         // can reference tables that were not used before, and those tables may carry filter set
         // rules of their own.
         do {
             isDirty = false;
             List dataSources = subQuery.getEffectiveDataSources();
              FilterSetRules resultingDataSourcesAndFilterLists = this._getDataSourcesWithFilterLists( dataSources );
              FilterSetMember[] members = resultingDataSourcesAndFilterLists.getMembers();
              for (int i=0; i < members.length; i++) {
                  FilterSetMember member = members[i];
                  FilterSetRuleItems additionalPrefilterList = resultingDataSourcesAndFilterLists.get(member);
                  additionalPrefilterList = FilterSetRuleItemsImpl.flattenFilterSetRuleItems(additionalPrefilterList);
                  /* The merge returns true if it changed the filter list */
                  isDirty |= FilterSetRuleItemsImpl.mergeIntoFilterList(subQuery, filters, additionalPrefilterList);
              }
    
             // The filters are only pushed back into the subquery when a merge changed them; if
             // they were set again unchanged, the effective data sources would be recomputed for
             // nothing.
             if (isDirty) {
                 subQuery.setFilters(filters);
             }
        }
        while (isDirty);
        if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): query to check for data sources used after filters applied:\n "+toPseudoQuery(subQuery), this);
        if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): filters found = "+filters, this);
        
        // The complete list, including filters picked up from other tables, is stored under the
        // member. Later calls to _getExplicitDataSourceFilters for this member then return it
        // directly instead of walking the models again.
        FilterSetRuleItems newPfl =  new FilterSetRuleItemsImpl(filters,false);
        _completeFilterListMap.put(filterSetMember, newPfl); // complete list of filters for this member
        
        /* Determine if this query references more than one data source */
        JoinPathGenerator joinPathGenerator = new JoinPathGeneratorImpl(subQuery);
        List path = joinPathGenerator.generateJoinPath();
        boolean isManySources = false;
        // The query uses several sources when the path has more than one element or its only
        // element is a Join. A path holding one table is a single source. For example, [tableA]
        // gives false and [join(A,B)] gives true.
        if ((path != null) && 
            (path.size() > 0) && 
            ((path.size() > 1) || (path.get(0) instanceof Join))) {
            isManySources = true;
        }
        if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): path="+path, this);
        if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): isManySources="+isManySources, this);

        // When the filters bring in other tables, they are moved into a separate DISTINCT query
        // that returns only the filtered table's join and referenced columns. That query is then
        // inner-joined back to the table, so the subquery still yields rows of the filtered table.
        if (isManySources) {
            /* The filters are moved into a separate query that only produces the join
             * column(s), which is then joined to the data source whose filters drove the
             * addition of the sub-query.
             */
            /* Clear the filters from the original query */
            subQuery.setFilters(new ArrayList());
            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): subQuery query filters cleared", this);

            /* Create the new query to apply the filters */
            DataSelection filterDS = DataSelectionFactory.newDataSelection( model );
            String filterDS_ID = subQuery.generateIntraModelID(parentQuery.getID()+"_filterDS" + _countOfSubs++);
            filterDS.setID(filterDS_ID);
            filterDS.setLabel(filterDS_ID);
            filterDS.setQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, true);
            filterDS.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
            filterDS.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, true);
            /* Needed so that promptvalues get copied over */
            _copyPromptValues(getDataSelection(), filterDS);
            filterDS.setFilters(filters);
            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): Filter query filters="+filters, this);

            /*
             * Collect the columns of the filtered table that are used in the
             * join conditions of the path.
             */
            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): Original Data Source columns referenced in joins: ", this);
            List usedColumns = new ArrayList();
            // Plain tables in the path have no join condition and are skipped; only Join
            // elements are cast and read.
            for (Iterator iter = path.iterator(); iter.hasNext();)
            {
                Object obj = iter.next();
                if (!(obj instanceof Join)) continue;
                Join join = (Join)obj;
                ConditionalExpression cond = join.getJoinCondition();
                List columns = cond.getResources( QualifiedColumn.class,
                                                  65535 );
                for (int i=0; i < columns.size(); i++) {
                    QualifiedColumn qc = (QualifiedColumn) columns.get(i);
                    DataSourceTable dst = qc.getDataSource();
                    if (dst != null) {
                        // Only columns of the filtered table itself become join keys; columns of
                        // the other tables in the join condition are ignored.
                        if ((dst.equals(dataSourceTable)) && !usedColumns.contains(qc)) {
                            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): "+ i +". "+ dst + "."+qc+", sasname="+qc.getSasName()+", dbmsname="+qc.getDbmsName(), this);
                            usedColumns.add(qc);                            
                        } 
                    }
                }
            }
            /* Add the columns of the filtered table that are referenced by the query */
            for (Iterator iter1 = dataSourceTable.getColumns().iterator(); iter1.hasNext();) {
                QualifiedColumn qcFiltered = (QualifiedColumn)iter1.next();
                /* If this column is referenced in the query, include it */
                for (Iterator iter2 = referencedColumns.iterator(); iter2.hasNext();) {
                    QualifiedColumn qcReferenced = (QualifiedColumn)iter2.next();
                    DataSourceTable dst = qcReferenced.getDataSource();
                    if (dst != null) {
                        /* Match by table and column SAS names */
                        if ((dst.getSasName().equals(dataSourceTable.getSasName()))
                            && (qcReferenced.getSasName().equals(qcFiltered.getSasName()))
                            && !usedColumns.contains(qcFiltered)) {
                            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): adding because its referenced by filtering "+ dataSourceTable + "."+qcFiltered+", sasname="+qcFiltered.getSasName()+", dbmsname="+qcFiltered.getDbmsName(), this);
                            usedColumns.add(qcFiltered);                            
                        } 
                    }
                }
            }
            
            /* Add a result item to the filter query for each used column */
            for (Iterator iter1 = usedColumns.iterator(); iter1.hasNext();) {
                QualifiedColumn qc = (QualifiedColumn)iter1.next();
                DataSourceTable dst = qc.getDataSource();
                DataItem di = filterDS.newDataItem();
                String di_id = filterDS.generateIntraModelID("join_refs_"+dst+"_"+qc);
                di.setIntraModelID(di_id);  
                di.setLabel(di_id);
                di.setExpression(qc);
                di.setUsage( DataItemActionType.USAGE_DETAIL );
                filterDS.addBusinessItem(di);
                DataItemReference dir = filterDS.newDataItemReference( di );
                filterDS.addBusinessItem( dir );
                /* Set the label to be the non-qualified column name */
                dir.setLabel(qc.getSasName());
                // The result set ID is the bare SAS name. The join below finds each filter query
                // column's partner by this name, so two used columns with the same SAS name would
                // map to the first one found.
                dir.setResultSetID( qc.getSasName() );
                filterDS.addResultItem(dir, Role.COLUMN);
            } // end for each used column
            /* decorate the filter query to keep track of it */
            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): creating decoratedSubQuery2", this);
            DataSelection decoratedSubQuery2 = new PrefilteredDataSelectionDecorator( filterDS );
            DataSourceRelationalQuery dsrq =  this._createDataSourceRelationalQuery (
                                subQuery,
                                decoratedSubQuery2);
            dsrq.setLabel(dsrq.getIntraModelID());
            
            /*
             * The subquery uses the filtered table and the filter query as its data sources.
             */
            List subQuerysRequiredDataSources = new ArrayList();
            subQuerysRequiredDataSources.add( dataSourceTable );
            subQuerysRequiredDataSources.add( dsrq );
            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): assigning required DS to subQuery="+subQuerysRequiredDataSources, this);
            // The same RequiredDataSources rule that was emptied at the start is filled with the
            // table and the filter query, then added again.
            subQuerysRds.setDataSources( subQuerysRequiredDataSources );
            subQuery.addBusinessRule( subQuerysRds );
                
            /* New filterDS gets cleared data sources */
            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): removing all required DS from filterDs", this);
            // An empty required data sources list starts filterDS without the parent's data
            // sources; it then draws its tables only from its filters and result items.
            RequiredDataSources filterDsRds = filterDS.newRequiredDataSources();
            filterDsRds.setDataSources(new ArrayList());
            filterDS.addBusinessRule( filterDsRds );
            _copyPromptValues(getDataSelection(), filterDS);

            /* debugging/testing */
            if (Logger.isDebugEnabled(this)) {
                JoinPathGenerator joinPathGenerator2 = new JoinPathGeneratorImpl(filterDS);
                List uds = joinPathGenerator2.getUniqueDataSources();  
                Logger.debug("FSQG._cFSQ("+parentQuery+"): Filter query unique data sources: "+uds, this);
                List path2 = joinPathGenerator2.generateJoinPath();
                Logger.debug("FSQG._cFSQ("+parentQuery+"): Filter query join path: "+path2, this);
                Logger.debug("FSQG._cFSQ("+parentQuery+"): Filter query:\n "+toPseudoQuery(filterDS), this);
                Logger.debug("FSQG._cFSQ("+parentQuery+"): DSRQ of Filter query: "+dsrq, this);
            }

            /* Join the filtered table to the filter query on columns with equal SAS names */
            List filterQueryColumns = dsrq.getColumns();
            List joinConditionsList = new ArrayList();
            for (int i=0; i < filterQueryColumns.size(); i++) {
                QualifiedColumn column = (QualifiedColumn)filterQueryColumns.get(i);
                if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): "+ i + ". "+column+", sasname="+column.getSasName()+", dbmsname="+column.getDbmsName(), this);
                String columnName = column.getSasName();
    
                SimpleConditionalExpression_Comparison comp = new SimpleConditionalExpression_Comparison();
                comp.setRightExpression(column);
                comp.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
                /* Find equivalent by SAS name only */
                QualifiedColumn oldColumn = null;
                // The filter query's columns carry only the SAS name given above, so the partner
                // on the filtered table is found by SAS name. If none is found, generation fails
                // rather than building a join with no left side.
                for(int j=0; j < usedColumns.size(); j++) {
                    QualifiedColumn tmp = (QualifiedColumn)usedColumns.get(j);
                    if (tmp.getSasName().equals(column.getSasName())) {
                        oldColumn =tmp;
                        break;
                    }
                }
                if (oldColumn == null) {
                    throw new GenerationException( IQDataServicesResourceBundle.getMessageString("FilterSetQueryGeneration._createFilteredSubQuery.ColumnNotFoundInDataSources.fmt.txt", new Object[] {column.getSasName(), dataSourceTable.getSasName()}));
                }            
                comp.setLeftExpression(oldColumn);
                joinConditionsList.add(comp);
            }
            Join join = subQuery.newJoin();
            String joinID =  subQuery.generateIntraModelID(subQuery.getID()+"_Join");
            join.setIntraModelID(joinID);  
            join.setLabel(joinID);
            // An INNER join keeps only the rows of the table whose join column values come out of
            // the filter query, which is how the filters restrict the table.
            join.setType(JoinType.INNER);
            join.setLeftDataSource(dataSourceTable);
            join.setRightDataSource(dsrq);
            MultipleConditionalExpression mce = new MultipleConditionalExpression();
            // All column equalities must hold together; with one used column this is a single
            // condition.
            mce.setRelationType(ConditionalRelationType.AND);
            mce.setExpressionList(joinConditionsList);
            join.setJoinCondition(mce);
           
            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): new join="+joinID, this);
            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"):         from="+dataSourceTable.getIdentityString(), this);
            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"):         to="+dsrq.getIdentityString(), this);
            if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"):         on="+mce, this);
            subQuery.addBusinessRule(join);

        }  // end -- if more than one data source
        
        /*
         * Finally, we'll copy over any promptvalues
         */
        this._copyPromptValues( getDataSelection(), subQuery );
        if (Logger.isDebugEnabled(this)) Logger.debug("FSQG._cFSQ("+parentQuery+"): Final SubQuery:\n "+toPseudoQuery(subQuery), this);
        return subQuery;
    }

    /*
     * Makes the prompt values of parentQuery a delegate of the prompt values of subQuery
     * @param parentQuery the data selection used to copy prompt values from
     * @param subQuery the data selection used to copy prompt values to
     */
    private void _copyPromptValues(DataSelection parentQuery, DataSelection    subQuery) {
        PromptValuesInterface fromPromptValues = parentQuery.getPromptValues();
        PromptValuesInterface toPromptValues = subQuery.getPromptValues();
        // The target's prompt values delegate to the source's, so prompt values are shared through
        // the delegate rather than copied. The same delegate may be added more than once, because
        // this is called repeatedly for the same selections.
        toPromptValues.addPromptValuesDelegate(fromPromptValues);
    }
    
    /*
     * Creates a new data source relational query, where the subQuery parameter
     * provides the whole query for it, and adds it to the parent query
     * @param parentQuery owning data selection
     * @param subQuery the data source query
     * @return the created data source relational query
     */
    private DataSourceRelationalQuery _createDataSourceRelationalQuery (
                            DataSelection parentQuery,
                            DataSelection subQuery) throws GenerationException,
            MetadataException {
        /*
         * TODO Do we need to clone the sub query?
         */
        DataSourceRelationalQuery dsrq = parentQuery.newDataSourceRelationalQuery(subQuery);
        // The new query is also added to the parent as a data source, not only created.
        parentQuery.addDataSource(dsrq);
        return dsrq;
    }

    /*
     * Returns the data sources that have filters associated with them. This method iterates
     * over the list of passed data sources and for each one determines whether or not it has filters to be
     * applied.
     * @param dataSources the list of datasources to scan for filters
     * @return a map of data sources with filter to apply associated with them
     */
    private FilterSetRules _getDataSourcesWithFilterLists(List dataSources) throws GenerationException,
            MetadataException {
        FilterSetRules dataSourcesWithFilters = new FilterSetRulesImpl();
        for (int i=0; i < dataSources.size(); i++) {
            DataSource dataSource = (DataSource)dataSources.get(i);
            if (dataSource instanceof FilterSetMember) {
                FilterSetRuleItems addMoreFilters = this._getExplicitDataSourceFilters((FilterSetMember)dataSource);
                if ((addMoreFilters != null) && (addMoreFilters.size() > 0)) {
                    // A member appears only once in the list passed in, so currentList is normally
                    // null here. The else branch combines the two lists with AND: union lists are
                    // kept whole as one item, and plain lists are spread out.
                    FilterSetRuleItems currentList = dataSourcesWithFilters.get((FilterSetMember)dataSource);
                    if (currentList == null) {
                        dataSourcesWithFilters.put((FilterSetMember)dataSource, addMoreFilters);
                    }
                    else {
                        List intersect = new ArrayList();
                        if (currentList.isUnionList()) {
                            intersect.add(currentList);
                            intersect.add(addMoreFilters);
                        }
                        else {
                            intersect.addAll(currentList.getList());
                            if (addMoreFilters.isUnionList()) {
                                intersect.add(addMoreFilters);
                            }
                            else {
                                intersect.addAll(addMoreFilters.getList());
                            }
                        }
                        dataSourcesWithFilters.put((FilterSetMember)dataSource, new FilterSetRuleItemsImpl(intersect,false));
                    }
                }
            }
        } // end for 
        return dataSourcesWithFilters;
    }
    /*
     * Get explicit pre filters on the passed data source from the data selection
     * and its parent models.
     * If more than one model has filters, they are combined into one list and flattened.
     * @param filterSetMember the data source to check for filters
     * @return the explicit filters associated with the data source, if any
     */ 
    private FilterSetRuleItems _getExplicitDataSourceFilters(FilterSetMember filterSetMember) throws GenerationException,
            MetadataException {
        FilterSetRuleItems filters = null;
        // Once a member's filters have been found, or completed by _createFilteredSubQuery, they
        // come from this map. This also stops repeated lookups while the merge loop runs.
        if (_completeFilterListMap.containsMember(filterSetMember)) {
            /*
             * If we've already determined the filters for this member,
             * use the stored list.
             */
            filters = _completeFilterListMap.get(filterSetMember);
        }
        else {
            /*
             *  Get our pre filters from the data selection and each
             *  of its parent models.
             */
            List allFilterSetLists = ListUtils.newList();
        
            for (BusinessModel model=getDataSelection();
                 model != null;
                 model = model.getParentBusinessModel()) {
            
                // Permission condition values are looked up once per model and kept for the life
                // of this instance. A model that is not an InformationMapImpl caches an empty
                // list.
                List pcValues = (List)_pcValuesByModel.get(model);

                // if we already found it for this model, re-use it, else
                // get the pc values and cache them
                if (pcValues == null) {
                    pcValues = new ArrayList();

                    // The list is cached before it is filled, but it is the same object, so the
                    // cache holds the filled values.
                    _pcValuesByModel.put(model, pcValues);

                    if (model instanceof InformationMapImpl) {
                        ((InformationMapImpl)model).getOmrPermissionConditions(pcValues);
                    }
                }
            
                FilterSetRuleItems modelCombinedFilterSets = null;
                if (model instanceof FilterSetRulesContainer) {
                    modelCombinedFilterSets = ((FilterSetRulesContainer)model).
                            getCombinedFilterSetRuleList(filterSetMember,pcValues);
                }
            
                if (modelCombinedFilterSets != null) {
                    List prefilters = modelCombinedFilterSets.getList();
                    if ((prefilters != null) && (prefilters.size() > 0)) {
                        /*
                         *  Keep these around so we can combine them later.
                         */
                        allFilterSetLists.add(modelCombinedFilterSets);
                    }
                }
            }
        
            if ((allFilterSetLists != null) && (allFilterSetLists.size() > 0)) {
                /*
                 *  At this point we've found some explicit filters that should
                 *  apply to our filterSetMember.  They may be in multiple lists,
                 *  one per model, so combine them.
                 */
                if (allFilterSetLists.size() == 1) {
                    filters = (FilterSetRuleItems)allFilterSetLists.get(0);
                }
                else {
                    filters = new FilterSetRuleItemsImpl(allFilterSetLists,false);
                
                    filters = FilterSetRuleItemsImpl.flattenFilterSetRuleItems(filters);
                }
            
                // Only members that have filters are cached. A member with none is looked up again
                // on every call and returns null.
                _completeFilterListMap.put(filterSetMember, filters);
            }
        }
            
        if (Logger.isDebugEnabled(this)) Logger.debug("explicit filters on: "+filterSetMember+" = "+filters, this);
        return filters;
    }

    /*
     * Fixup the joins to reflect the data source relational query replacing its
     * underlying data source.  For example if a join originally looked like:
     * ds1 INNER JOIN ds2, but, say, ds2 is filtered, it changes as follows:
     * ds1 INNER JOIN dsrq(ds2)
     * Also, at the end, register each dsrq with the correlated table name of
     * the data source it replaces.
     * @param originalJoins the unfiltered joins (elements are joins or ds's)
     * @param joinGeneration the original join generation
     */
    public void fixupJoins(List originalJoins, JoinGenerationInterface joinGeneration) throws MetadataException, GenerationException, CloneNotSupportedException {
        for (int i=0; i < originalJoins.size(); i++) {
            Object element = originalJoins.get(i); 
            /*
             * for the case where the element is a dangling dataSourceTable that was determined to not be
             * joined with anything, get the corresponding dsrq
             */
            if (element instanceof DataSource) {
                // A lone table that has a subquery is replaced in place, and other elements stay
                // as they are.
                DataSource newSource = (DataSource)_dataSourceSubQueryDataSourceMap.get(element);
                if (newSource != null) {
                    originalJoins.set(i, newSource);
                }
                /* Otherwise it's a dst and its already in the list */
            }
            /*
             * for the case where the element is a join,
             * for each datasource involved in the join, substitute the corresponding dsrq
             * in a copy of the join.
             */
            else if (element instanceof Join) {
                Join join = (Join)element;
                /* Get corresponding DSRQ */
                DataSourceTable oldSourceLeft = join.getLeftDataSource();
                DataSourceTable newSourceLeft = (DataSourceTable)this._dataSourceSubQueryDataSourceMap.get(oldSourceLeft);

                Join replacementJoin = null;
                /* Just compare references */
                if ((newSourceLeft != null)  && (oldSourceLeft != newSourceLeft)) {
                    replacementJoin = (Join)join.clone();
                    replacementJoin.setLeftDataSource(newSourceLeft);
                }
                DataSourceTable oldSourceRight = join.getRightDataSource();
                DataSourceTable newSourceRight = (DataSourceTable)this._dataSourceSubQueryDataSourceMap.get(oldSourceRight);
                if ((newSourceRight != null) && (oldSourceRight != newSourceRight)) {
                    if (replacementJoin == null) replacementJoin = (Join)join.clone();
                    replacementJoin.setRightDataSource(newSourceRight);                            
                }
                /* 
                 * if we had to do either replacement
                 * there's a new replacement join
                 */
                if ( replacementJoin != null) {
                    originalJoins.set(i, replacementJoin);
                }
            }
        }
        /*
         * for each datasource w/ a corresponding dsrq, add the
         * data source-dsrq duplicate entry
         */
        for (Iterator iter=_dataSourceSubQueryDataSourceMap.keySet().iterator(); iter.hasNext(); ) {
            DataSourceTable origTable = (DataSourceTable) iter.next();
            DataSourceTable newSubQuery = (DataSourceTable) _dataSourceSubQueryDataSourceMap.get(origTable);
            /*
             * The subquery reuses the correlated table name of the original table
             */
            String origLabel = joinGeneration.getCorrelatedTableName( origTable );
            joinGeneration.addDuplicateCorrelatedTable (newSubQuery, origLabel );
        }
    }
    
    /*
     * Builds a readable SQL-like text of the query for debug logging, including
     * any sub queries used in its FROM.
     * Since its for debug only, it is not robust against flukes. 
     */
    private String toPseudoQuery(DataSelection ds)
    {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append( "SELECT " );
        if ( ds.getQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES) ) {
            stringBuffer.append( "DISTINCT " );
        }
        List groupByList = new ArrayList();
        /* Put in result items */
        List items = ds.getSelectedItems();
        for(Iterator iter=items.iterator(); iter.hasNext(); ) {
            SelectedItem si = (SelectedItem) iter.next();
            DataItem di = si.getItem();
            ExpressionInterface expr = di.getExpression();
            String text = _expressionToText( expr );
            stringBuffer.append(text);
            String label = di.getLabel();
            if ( label != null ) {
                stringBuffer.append( " AS " );
                stringBuffer.append( ( label.indexOf(' ')!=-1 ) ? "'" + label + "'" : label );
            }
            if ( di.getUsage() == DataItemActionType.USAGE_CATEGORY ) {
                groupByList.add( di );
            }
            if ( iter.hasNext() ) 
                stringBuffer.append( "," );
        }
        stringBuffer.append( " FROM " );
        List path = null;
        try {
            JoinPathGenerator joinPathGenerator = new JoinPathGeneratorImpl( ds );
            path = joinPathGenerator.generateJoinPath();
        }
        catch ( MetadataException e )
        {
            stringBuffer.append( "" + e );
        }
        /* Put in data sources */
        if ((path != null ) && ( path.size() > 0 ) ) {
            // Assume a join
            if ( path.get(0) instanceof Join ) {
                String joinText = null;
                Map joinTexts = new HashMap();
                for(Iterator iter=path.iterator(); iter.hasNext(); ) {
                    Object obj = iter.next();
                    Join join = (Join)obj;
                    DataSourceTable left = join.getLeftDataSource();
                    DataSourceTable right = join.getRightDataSource();
                    String leftText = (String) joinTexts.get(left);
                    String rightText = (String) joinTexts.get(right);
                    if ( leftText == null ) {
                        leftText = _dataSourceTableToText( left );
                    }
                    if ( rightText == null ) {
                        rightText = _dataSourceTableToText( right );
                    }
                    joinText = "" + leftText + " " + join.getType() + " " + 
                               rightText +
                               " ON (" + _expressionToText( join.getJoinCondition() ) + ")";
                    joinTexts.put( left, joinText );
                    joinTexts.put( right, joinText );
                }
                if ( joinText != null ) stringBuffer.append( joinText );
            }
            else {
                for(Iterator iter=path.iterator(); iter.hasNext(); ) {
                    Object obj = iter.next();
                    String text = null;
                    if ( obj instanceof DataSourceTable ) {
                        text = _dataSourceTableToText((DataSourceTable)obj);
                    }
                    else {
                        text = "" + obj;
                    }
                    stringBuffer.append( text );
                    if ( iter.hasNext() ) stringBuffer.append( "," );
                }
            }
        }
        /* Put in filters */
        List filters = ds.getFilters();
        if ((filters != null) && (filters.size() > 0))
        {
            stringBuffer.append( " WHERE " );
            for(Iterator iter=filters.iterator(); iter.hasNext(); ) {
                FilterItem fi = (FilterItem) iter.next();
                ExpressionInterface expr = fi.getExpression();
                String text = _expressionToText( expr );
                stringBuffer.append(text);
                if ( iter.hasNext() ) stringBuffer.append( " AND " );
            }
        }

        /* Put in order by */
        List sortItems = ds.getEffectiveSortOrderPrecedence();
        boolean firstOne = true;
        if ((sortItems != null) && (sortItems.size() > 0))
        {
            for(Iterator iter=sortItems.iterator(); iter.hasNext(); ) {
                DataItem di = (DataItem) iter.next(); 
                DataItemActionType direction = di.getSortDirection();
                if (( direction != null ) && (direction != DataItemActionType.SORT_NONE)) 
                {
                    if ( firstOne ) {
                        stringBuffer.append( " ORDER BY " );
                        firstOne = false;
                    }
                    else stringBuffer.append( "," );
                    String label = di.getLabel();
                    if ( label == null ) {
                        ExpressionInterface expr = di.getExpression();
                        String text = _expressionToText( expr );
                        stringBuffer.append(text);
                    }
                    else {
                        stringBuffer.append( ( label.indexOf(' ')!=-1 ) ? "'" + label + "'" : label );
                    }
                    if ( direction != null ) { 
                        stringBuffer.append( " " );
                        stringBuffer.append( direction );
                    }
                }
            }
        }

        boolean firstGroupBy = true;
        if ( groupByList.size() > 0 )
        {
            for( Iterator iter=groupByList.iterator(); iter.hasNext(); ) 
            {
                DataItem di = (DataItem) iter.next();
                if ( di.getUsage() == DataItemActionType.USAGE_CATEGORY )
                {
                    if ( firstGroupBy ) {
                        stringBuffer.append( " GROUP BY " );
                        firstGroupBy = false;
                    }
                    else stringBuffer.append( "," );
                    String label = di.getLabel();
                    if ( label == null ) {
                        ExpressionInterface expr = di.getExpression();
                        String text = _expressionToText( expr );
                        stringBuffer.append(text);
                    }
                    else {
                        stringBuffer.append( ( label.indexOf(' ')!=-1 ) ? "'" + label + "'" : label );
                    }
                }
            }
        }
        return stringBuffer.toString();
    }

    private String _dataSourceTableToText( DataSourceTable dst )
    {
        String text = null;
        try {
            String sasTable = dst.getSasName();
            // A relational query data source is printed as its nested query in parentheses instead
            // of a table name.
            if ( dst instanceof DataSourceRelationalQuery )
            {
                DataSourceRelationalQuery dsrq = (DataSourceRelationalQuery) dst;
                sasTable = "(" + dsrq.getBusinessQuery() + ")";
            }
            String id = dst.getIntraModelID();
            // An alias is printed only when the ID differs from the table text. Names containing a
            // space are quoted.
            if ( !id.equals(sasTable) )
            {
                text = sasTable + " AS " + ((id.indexOf(' ') != -1) ? ("'" + id + "'") : id);
            }
            else
            {
                text = (id.indexOf(' ') != -1) ? ("'" + id + "'") : id;
            }
        }
        catch ( MetadataException e )
        {
            text = "" + e;
            // Errors become part of the debug text instead of propagating, because this output is
            // used only for logging.
            e.printStackTrace();
        }
        return text;
    }

   private String _expressionToText( ExpressionInterface expr )
    {
        String text = null;
        try
        {
            text = StringExpressionUtil.getInstance().getReadableText( expr );
        }
        catch (MetadataException e)
        {
            text = "" + e;
            e.printStackTrace();
        }
        return text;
    }
}
