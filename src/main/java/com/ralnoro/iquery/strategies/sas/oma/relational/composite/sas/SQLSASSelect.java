package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.business.impl.security.DataSecurityFactory;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFilterExaminerAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGeneration;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The SELECT query of a data selection in PROC SQL: the selected items, the
 * FROM clause from the join path, WHERE and HAVING from the filter examiner,
 * GROUP BY over the category columns when anything is aggregated, ORDER BY.
 */
public class SQLSASSelect extends SQLComponentAbstract {

    /** Alias of the inner query of a select that wraps another (see getOuterColumnList). */
    public static final String INNER_QUERY_ALIAS = "innerQuery";

    private List _columnList = new ArrayList();
    private List _groupByCandidates = new ArrayList(); // SQL of the category columns
    private List _sortColumnList = new ArrayList();
    private Set _columnIDs = new HashSet();
    private List _whereFilters = new ArrayList();
    private List _havingFilters = new ArrayList();
    private String _fromClause = "";
    private String _whereClause = "";
    private String _havingClause = "";
    private boolean _hasAggregation = false;
    private SQLExpressionAbstract _expression;

    /** Whether some filters go to HAVING, i.e. are based on aggregated values. */
    protected boolean _hasAggFilters = false;

    public void prepareSQL() throws GenerationException {
        // A join generator that was handed in is kept; one is created only when none was set.
        if (m_joinGenerator == null) {
            m_joinGenerator = new JoinGeneration();
            m_joinGenerator.setDataSelection(_dataSelection);
        }
        // The expression is created after the join generator, so configure passes that generator
        // on and column names get their correlation.
        _expression = getSQLFactory().createSQLExpression();
        configure(_expression);

        SQLFilterExaminerAbstract examiner = getSQLFactory().createSQLFilterExaminer();
        configure(examiner);
        // Filters are examined before any column is added, so _hasAggregation starts from the
        // HAVING decision; addToColumnList only ever sets it to true.
        examiner.examineFilters();
        _whereFilters = examiner.getWhereFilters();
        _havingFilters = examiner.getHavingFilters();
        _hasAggFilters = !_havingFilters.isEmpty();
        // a HAVING clause groups the rows even when no selected item is aggregated
        _hasAggregation = _hasAggFilters;

        // Selected items go first, so the select list starts with them, and a sort item that is
        // already selected is not added again.
        addSelectedItemsToColumnList(_dataSelection.getSelectedItems());

        List sortItems = _dataSelection.getEffectiveSortOrderPrecedence();
        for (Iterator it = sortItems.iterator(); it.hasNext();) {
            DataItem item = (DataItem) it.next();
            // A sort item gets a sort column if it is selected, or if it is sorted but not
            // selected. An item that is neither selected nor sorted is ignored.
            if (_columnIDs.contains(item.getResultSetID()) || useInSort(item)) {
                if (!_columnIDs.contains(item.getResultSetID())) {
                    // A sorted item that is not selected is added to the select list as well, with
                    // the same group-by handling as a selected one.
                    addToColumnList(_generateColumn(item, EXP_GEN_DECLARATION), true);
                }
                SQLColumnAbstract sortColumn = getSQLFactory().createSQLSortColumn();
                configure(sortColumn);
                sortColumn.setItem(item);
                sortColumn.prepareSQL();
                // A sort column that writes empty text is dropped, so ORDER BY never gets an empty
                // entry.
                if (sortColumn.writeSQL().length() > 0) {
                    _sortColumnList.add(sortColumn);
                }
            }
        }
        // FROM is built after the columns with the same expression generator, which writes the
        // join conditions.
        _fromClause = generateFrom();
        generateFilterClauses();
    }

    /**
     * Adds a column for each selected item, except the ones skipSelectedItem leaves out.
     */
    protected void addSelectedItemsToColumnList(List selectedItems) throws GenerationException {
        for (Iterator it = selectedItems.iterator(); it.hasNext();) {
            SelectedItem selectedItem = (SelectedItem) it.next();
            if (!skipSelectedItem(selectedItem)) {
                addToColumnList(_generateColumn(selectedItem.getItem(), EXP_GEN_DECLARATION), true);
            }
        }
    }

    /** An item whose column is already in the select list is not selected twice. */
    protected boolean skipSelectedItem(SelectedItem selectedItem) throws GenerationException {
        // Duplicates are detected by result set ID, and the first occurrence wins.
        return _columnIDs.contains(selectedItem.getItem().getResultSetID());
    }

    /** A sort item that is not selected is added to the select list when it is sorted. */
    protected boolean useInSort(DataItem item) throws GenerationException {
        DataItemActionType direction = item.getSortDirection();
        return direction != null && direction != DataItemActionType.SORT_NONE
                && !_columnIDs.contains(item.getResultSetID());
    }

    /**
     * Adds a column to the select list; a group-by candidate that is not aggregated is also
     * grouped on when the query aggregates.
     */
    protected void addToColumnList(SQLColumnAbstract column, boolean isGroupByCandidate)
            throws GenerationException {
        _columnList.add(column);
        DataItem item = column.getItem();
        // A column without an item is written but neither tracked nor grouped on.
        if (item == null) {
            return;
        }
        _columnIDs.add(item.getResultSetID());
        // An aggregate item, or a column that is not a candidate, marks the query as aggregated
        // and is not grouped on. For example, a category region with SUM(sales) gives "GROUP BY
        // region".
        if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE || !isGroupByCandidate) {
            _hasAggregation = true;
        }
        else {
            // generateGroupBy uses _expression, so prepareSQL must create it before any column is
            // added.
            _groupByCandidates.add(generateGroupBy(item));
        }
    }

    protected List getColumnList() {
        return _columnList;
    }

    /** The columns of an outer select that wraps this one; none for a plain select. */
    protected List getOuterColumnList() {
        // A subclass that wraps this select returns a non-null list, and writeSQL then closes this
        // query as a nested table.
        return null;
    }

    /** Creates and prepares the select-list column of an item. */
    protected SQLColumnAbstract _generateColumn(DataItem item, int declareOrReference)
            throws GenerationException {
        SQLColumnAbstract column = getSQLFactory().createSQLColumn();
        configure(column);
        column.setDeclareOrReference(declareOrReference);
        column.setItem(item);
        column.prepareSQL();
        return column;
    }

    protected void applyDistinct(StringBuffer sqlSelect) {
        if (_dataSelection.getQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES)) {
            sqlSelect.append("DISTINCT ");
        }
    }

    /** Appends the written columns with a separator between them and a suffix after each. */
    protected void appendColumns(StringBuffer sql, List columns, String separator, String suffix) {
        for (Iterator it = columns.iterator(); it.hasNext();) {
            // The suffix follows every column and the separator only comes between them. For
            // example, a and b with ", " give "a, b".
            sql.append(((SQLComponentAbstract) it.next()).writeSQL()).append(suffix);
            if (it.hasNext()) {
                sql.append(separator);
            }
        }
    }

    public String writeSQL() {
        StringBuffer sql = new StringBuffer("SELECT ");
        applyDistinct(sql);
        sql.append("\n\t");
        appendColumns(sql, _columnList, ",\n\t", "");
        sql.append("\nFROM ").append(_fromClause).append(_whereClause);
        // categories are grouped on when anything is aggregated (columns added up to now); a detail
        // query is grouped only for its filters on aggregates, whose values the server remerges
        if (_hasAggregation && !_groupByCandidates.isEmpty() && (getSQLFactory().isAggregating() || _hasAggFilters)) {
            sql.append("\nGROUP BY ");
            for (Iterator it = _groupByCandidates.iterator(); it.hasNext();) {
                sql.append(it.next());
                if (it.hasNext()) {
                    sql.append(", ");
                }
            }
        }
        sql.append(_havingClause);
        if (getOuterColumnList() != null) {
            // the outer select reads this query as a nested table and sorts it itself
            sql.append("\n) ").append(INNER_QUERY_ALIAS);
        }
        if (!_sortColumnList.isEmpty()) {
            sql.append("\nORDER BY ");
            appendColumns(sql, _sortColumnList, ", ", "");
        }
        return sql.toString();
    }

    /** WHERE and HAVING of the query, each a conjunction of its filters. */
    protected void generateFilterClauses() throws GenerationException {
        StringBuffer where = new StringBuffer();
        // An empty filter list gives an empty clause, so writeSQL can append both clauses
        // unconditionally.
        appendFilters(where, "\nWHERE ", _whereFilters);
        _whereClause = where.toString();
        StringBuffer having = new StringBuffer();
        appendFilters(having, "\nHAVING ", _havingFilters);
        _havingClause = having.toString();
    }

    /** A category as grouped on: its formatted value when it is selected as formatted. */
    protected String generateGroupBy(DataItem item) throws GenerationException {
        // The item is declared in full, without an alias map, so GROUP BY repeats the selected
        // expression rather than its alias.
        StringBuffer sql = new StringBuffer(_expression._generateDataItem(item, EXP_GEN_DECLARATION_SHORT, null));
        // Forced formatting and applyPUTFunction exclude each other, as in SQLSASFromColumn, so
        // groups match the values as selected.
        if (FFGeneration.isForcedFormattingItem(item, _dataSelection) && !_expression.isPUTFunctionApplicable(item)) {
            return GenerationUtil.generatePut(item.getBusinessModel(), sql.toString(),
                    GenerationUtil.generateFormatOrNull(item));
        }
        _expression.applyPUTFunction(item, sql);
        return sql.toString();
    }

    private void appendFilters(StringBuffer sql, String keyword, List filters) throws GenerationException {
        if (filters.isEmpty()) {
            return;
        }
        sql.append(keyword);
        for (Iterator it = filters.iterator(); it.hasNext();) {
            FilterItem filter = (FilterItem) it.next();
            // Each filter is parenthesized so an OR inside one cannot bind across the AND between
            // filters, for example "(a OR b) AND (c)".
            sql.append('(').append(_expression._generateExpressionSQL(filter.getExpression(),
                    EXP_GEN_DECLARATION_SHORT, null)).append(')');
            if (it.hasNext()) {
                sql.append(" AND ");
            }
        }
    }

    /** The FROM clause: the joined tables with their join conditions, or the lone tables. */
    protected String generateFrom() throws GenerationException {
        List path;
        try {
            path = m_joinGenerator.generateJoinPath();
            // With no join path, the data sources are listed separated by commas.
            if (path.isEmpty()) {
                path = new ArrayList(_dataSelection.getEffectiveDataSources());
            }
        }
        catch (MetadataException e) {
            throw new GenerationException(e, null);
        }
        StringBuffer from = new StringBuffer();
        Set joined = new HashSet();
        for (Iterator it = path.iterator(); it.hasNext();) {
            Object element = it.next();
            if (element instanceof Join) {
                Join join = (Join) element;
                DataSourceTable left = join.getLeftDataSource();
                DataSourceTable right = join.getRightDataSource();
                String condition = _expression._generateExpressionSQL(join.getJoinCondition(),
                        EXP_GEN_DECLARATION_SHORT, null);
                // The first join writes its left table as the start of the chain.
                if (joined.isEmpty()) {
                    from.append(generateTable(left));
                    joined.add(left);
                }
                // The side that is not yet joined is added. For example, after T1 joins T2, a join
                // of T3 to T2 with T2 on the right adds T3.
                DataSourceTable added = joined.contains(right) ? left : right;
                if (joined.contains(added)) {
                    // both tables are already joined: the condition narrows the last join
                    from.append(" AND (").append(condition).append(')');
                    continue;
                }
                from.append("\n\t").append(joinKeyword(join)).append(' ')
                    .append(generateTable(added)).append(" ON (").append(condition).append(')');
                joined.add(added);
            }
            else if (element instanceof DataSourceTable) {
                if (from.length() > 0) {
                    from.append(",\n\t");
                }
                from.append(generateTable((DataSourceTable) element));
            }
        }
        return from.toString();
    }

    private static String joinKeyword(Join join) {
        // The join type is matched by substring, ignoring case. A null type reads as "NULL" and
        // gives INNER JOIN.
        String type = String.valueOf(join.getType()).toUpperCase();
        if (type.indexOf("LEFT") >= 0) return "LEFT JOIN";
        if (type.indexOf("RIGHT") >= 0) return "RIGHT JOIN";
        if (type.indexOf("FULL") >= 0) return "FULL JOIN";
        if (type.indexOf("CROSS") >= 0) return "CROSS JOIN";
        return "INNER JOIN";
    }

    /**
     * A table as "libref.table correlation"; a relational query data source reads its temp table
     * or, when it has none, is nested as a subquery. The data security of the session may refuse
     * the table, or restrict its rows by a condition (the table is then read through a subquery).
     */
    protected String generateTable(DataSourceTable table) throws GenerationException {
        StringBuffer sql = new StringBuffer();
        DataSelectionProcessorAbstract processor = getDataSelectionProcessor();
        try {
            if (table instanceof DataSourceRelationalQuery) {
                DataSelection subquery = (DataSelection) ((DataSourceRelationalQuery) table).getBusinessQuery();
                // A query that is already a temp table is read from it; otherwise it is generated
                // here as a subquery.
                if (processor.isTempTable(subquery)) {
                    sql.append(processor.getTempTableName(subquery));
                }
                else {
                    SQLComponentAbstract nested = getSQLFactory().createSQLChildComposite(subquery);
                    // The nested query receives only the processor; its join generator and
                    // expression generator are its own.
                    nested.setDataSelectionProcessor(processor);
                    nested.prepareSQL();
                    sql.append("(").append(nested.writeSQL()).append(")");
                }
            }
            else {
                // Access is checked for each table on each generation, and a refused table stops
                // the whole query.
                DataSecurityInterface security = DataSecurityFactory.getInstance().newBroker(table.getBusinessModel().getSession());
                if (!security.isAccessible(table)) {
                    throw new GenerationException(IQDataServicesResourceBundle.getMessageString(
                        "SQLSASSelect.TableNotAccessible.fmt.txt", new Object[] { table.getSasName() }));
                }
                String filter = security.getFilter(table);
                boolean filtered = filter != null && filter.trim().length() > 0;
                // A filtered table becomes "(SELECT * FROM lib.t WHERE filter)"; the filter text
                // is inserted as it is.
                sql.append(filtered ? "(SELECT * FROM " : "");
                RelationalSchema schema = table.getAccessPath().getRelationalSchema();
                // Only a SAS library adds a libref prefix; other schemas leave the name bare.
                if (schema instanceof SASLibrary) {
                    sql.append(((SASLibrary) schema).getLibref()).append('.');
                }
                sql.append(processor.generateIdentifier(table.getSasName()));
                sql.append(filtered ? " WHERE " + filter + ")" : "");
            }
        }
        catch (MetadataException e) {
            throw new GenerationException(e, null);
        }
        // Every form of table gets the correlation name that generateColumn takes from the same
        // join generator, so column prefixes match.
        sql.append(' ').append(m_joinGenerator.getCorrelatedTableName(table));
        return sql.toString();
    }
}
