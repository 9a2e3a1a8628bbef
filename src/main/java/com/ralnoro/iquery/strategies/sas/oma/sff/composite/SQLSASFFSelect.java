package com.ralnoro.iquery.strategies.sas.oma.sff.composite;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFromColumn;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASSelect;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.NonVisualTotalsComposite;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SQLSASFFSelect is almost the same as SQLSASSelect.
 */
public class SQLSASFFSelect extends SQLSASSelect
  {
    // list of column objects that make up the outer SQL for the SELECT statement.
    private List _outerColumnList = new ArrayList();

    /**
     * Creates the outer and inner select column objects.
     * The inner column objects select the data from the 
     * FactTable and passes it through to the outer select which
     * may format the data depending on the format for the column.
     * The getOuterColumnList and writeSQL methods create the SQL.
     */
    public void prepareSQL() throws GenerationException
      { // prepareSQL
        // The parent must prepare the inner select first. getOuterSelectedItems below adds extra
        // unformatted and sort columns to the inner column list, and it relies on that state
        // already being set up.
        super.prepareSQL();
        // Only items that dsProcessor reports as needed for post-processing come back here.
        // Unformatted and sort-only columns go into the inner select and never get an outer column
        // of their own.
        List selectedItems = getOuterSelectedItems();
        Iterator resultItemsIter = selectedItems.iterator();
        while (resultItemsIter.hasNext())
          {
            SelectedItem selectedItem = (SelectedItem) resultItemsIter.next();
            DataItem item = selectedItem.getItem();
            String rsidUNF = FFGeneration.getUnformattedAlias(item);
            String rsid = item.getResultSetID();
            // The output type decides which outer columns this item produces and in what order.
            // Types 2 to 4 are handled explicitly, and any other value falls back to a single
            // pass-through of the result set ID.
            int ffOutputType = FFGeneration.getFFSelectOutputType(_dataSelection, selectedItem);
            switch (ffOutputType)
              {
                // Both the formatted column and the unformatted column are passed through
                // unchanged, so the outer select exposes two columns for this item.
                case 2:
                  addToOuterColumnList(_generatePassthruColumn(item, rsid));
                  addToOuterColumnList(_generatePassthruColumn(item, rsidUNF));
                  break;
                // The unformatted inner column is renamed to the result set ID, and the
                // unformatted column is also passed through under its own name. The result set ID
                // then carries unformatted values.
                case 3:
                  addToOuterColumnList(_generateAliasColumn(item, rsidUNF, rsid));
                  addToOuterColumnList(_generatePassthruColumn(item, rsidUNF));
                  break;
                // Only the unformatted inner column is emitted, renamed to the result set ID. No
                // separate unformatted column reaches the outer select.
                case 4:
                  addToOuterColumnList(_generateAliasColumn(item, rsidUNF, rsid));
                  break;
                default:
                  addToOuterColumnList(_generatePassthruColumn(item, rsid));
                  break;
              } // switch (ffOutputType)
            // A key column is only considered for types 3 and 4, the types that generate an alias
            // column from the unformatted alias to the result set ID.
            boolean mayNeedKey = (ffOutputType == 3) || (ffOutputType == 4);
            if (mayNeedKey) 
              {          
                boolean usesNonVisualtotals = NonVisualTotalsComposite.isNonVisualTotalsCalcNeeded(_dataSelection);
                boolean isRanked = DataRetrievalUtil.isModelRanked(_dataSelection);
                boolean isModelDetailed = DataRetrievalUtil.isModelDetailed(_dataSelection);
                // If non-visual totals are needed, the data is ranked or has filters
                // based on aggregation, and the data is not detailed, then add a key column.
                if ( usesNonVisualtotals && ( isRanked || _hasAggFilters ) && !isModelDetailed )
                  {
                    // The key is a second copy of the result set ID column with a "KEY_" prefix.
                    // For example, rsid "A1" yields "A1 AS KEY_A1". It is added after the item's
                    // other outer columns.
                    addToOuterColumnList(_generateAliasColumn(item, rsid, "KEY_" + rsid));
                  }
              }
          } // while (resultItemsIter.hasNext()) 
      } // prepareSQL

    /**
     * Returns a list of the items that must be 
     * included in the outer SELECT clause. Unformatted columns and
     * sort columns needed by the inner select are added to the column list.
     */
    private List getOuterSelectedItems() throws GenerationException
      {
        // Sort items are removed from this list as selected items cover them. Whatever remains
        // after the loop is a sort-only item that may still need an inner column.
        List dataItemsNeededBySort = _dataSelection.getEffectiveSortOrderPrecedence();
        List outerSelectedItems = new ArrayList();
        DataSelectionProcessorAbstract dsProcessor = getDataSelectionProcessor();
        // SELECTED ITEMS - see which items are in the outer select.
        List selectedItems = _dataSelection.getSelectedItems();
        Iterator selectedItemIter = selectedItems.iterator();
        while (selectedItemIter.hasNext())
          {
            SelectedItem selectedItem = (SelectedItem) selectedItemIter.next();
            DataItem item = selectedItem.getItem();
            Role role = selectedItem.getRole(); // E.g. x and y axes.
            boolean isNeededForPostProcess = dsProcessor.isNeededForPostProcess(_dataSelection, item, role);
            if (isNeededForPostProcess)
              {
                outerSelectedItems.add(selectedItem);
                // An item already selected in the outer query must not also be added as a separate
                // sort column, or the inner select would declare it twice.
                dataItemsNeededBySort.remove(item);
              }
            // This check is independent of the post-processing check above. One item can both
            // reach the outer select and add an unformatted inner column.
            boolean isUnformattedDataNeededForItem = FFGeneration.isUnformattedDataNeededForItem(selectedItem, _dataSelection);
            if (isUnformattedDataNeededForItem)
              {
                // The unformatted alias is used as the column name (true), not the result set ID,
                // so it cannot collide with the formatted column of the same item.
                SQLColumnAbstract sqlColumn = _generateUnformattedColumn(item, EXP_GEN_DECLARATION, true);
                addToColumnList(sqlColumn, false);
                dataItemsNeededBySort.remove(item);
              }
          } // while (selectedItemIter.hasNext())
        // SORT ITEMS
        Iterator iterator = dataItemsNeededBySort.iterator();
        // Iterate through the remaining sort items and see if each one is needed.
        while (iterator.hasNext())
          {
            DataItem sortDataItem = (DataItem) iterator.next();
            // Remaining sort items are added only when useInSort accepts them. The true flag
            // distinguishes these sort columns from the unformatted columns added with false.
            if (useInSort(sortDataItem))
              {
                SQLColumnAbstract sqlColumn = _generateColumn(sortDataItem, EXP_GEN_DECLARATION);
                addToColumnList(sqlColumn, true);
              }
          } // for each item needed
        // Order follows the selected-item order of the data selection, and prepareSQL emits outer
        // columns in this same order.
        return outerSelectedItems;
      } // getOuterSelectedItems

    /**
     * Creates a new column object that selects the data item as-is
     * (i.e. has no alias/label and no calculation function).
     */
    protected SQLColumnAbstract _generatePassthruColumn(DataItem item, String rsid) throws GenerationException
      { // _generatePassthruColumn
        // A null alias makes the column write only the identifier, with no " AS" clause.
        return _generateAliasColumn(item, rsid, null);
      } // _generatePassthruColumn
  
    /**
     * Utility method that creates an SQLSASFFSelectedColumn.
     */
    protected SQLColumnAbstract _generateAliasColumn(DataItem item, String rsid, String alias) 
        throws GenerationException
      { // _generateAliasColumn
        // Every outer column needs the join generator, SQL factory, data selection, processor and
        // item set before prepareSQL runs, because preparation reads them.
        SQLColumnAbstract sqlColumn = new SQLSASFFSelectedColumn(rsid, alias);
        sqlColumn.setJoinGenerator(m_joinGenerator);
        sqlColumn.setSQLFactory(getSQLFactory());
        sqlColumn.setDataSelection(_dataSelection);
        sqlColumn.setDataSelectionProcessor(getDataSelectionProcessor());
        sqlColumn.setItem(item);
        // Preparation happens at creation time, so the column's SQL is fixed once it is added to a
        // list.
        sqlColumn.prepareSQL();
        return sqlColumn;
      } // _generateAliasColumn

    /**
     * Create a column object that contains the inner select data.
     * The column is either for the SELECT clause or the SORT clause.
     */
    protected SQLColumnAbstract _generateUnformattedColumn(DataItem item,
        int declareOrReference, boolean unformattedRsid)
        throws GenerationException
      { // _generateUnformattedColumn
        // This sets the same collaborators as _generateAliasColumn, again before prepareSQL is
        // called.
        SQLColumnAbstract sqlColumn = new SQLSASFFUnformattedColumn(declareOrReference, unformattedRsid);
        sqlColumn.setJoinGenerator(m_joinGenerator);
        sqlColumn.setSQLFactory(getSQLFactory());
        sqlColumn.setDataSelection(_dataSelection);
        sqlColumn.setDataSelectionProcessor(getDataSelectionProcessor());
        sqlColumn.setItem(item);
        sqlColumn.prepareSQL();
        return sqlColumn;
      } // _generateUnformattedColumn

    /**
     * Writes the SQL for the outer select statement, and then
     * points down to the parent to write the inner select 
     * statement SQL.
     */
    public String writeSQL()
    { // writeSQL
      StringBuffer sqlColumn = new StringBuffer();
      sqlColumn.append("SELECT \n\t");
      // Outer columns are separated by a comma, newline and tab, in the order prepareSQL added
      // them.
      appendColumns(sqlColumn, getOuterColumnList(), ",\n\t", " ");
      sqlColumn.append("\nFROM (\n");
      // The inner select from the parent is appended right after the opening parenthesis, so the
      // outer columns select from it.
      sqlColumn.append(super.writeSQL());
      return sqlColumn.toString();
    } // writeSQL

    /**
     * This returns the full generated SQL, so the result reflects whatever has been prepared so
     * far.
     */
    public String toString()
    { // toString
      return writeSQL();
    } // toString

    /**
     * Gets the List of column objects that make up the outer select statement.
     */
    protected List getOuterColumnList()
      { // getOuterColumnList
        return _outerColumnList;
      } // getOuterColumnList

    /**
     * Adds a column object to the List of columns that make up 
     * the outer select statement.
     */
    protected void addToOuterColumnList(SQLColumnAbstract sqlColumn)
      { // addToOuterColumnList
        _outerColumnList.add(sqlColumn);
      } // addToOuterColumnList

    /**
     * Inner class which represents a column of the outer select.
     */
    final static private class SQLSASFFSelectedColumn extends SQLSASFromColumn
      {
        // unique identifier for the DataItem
        final private String _identifier;

        // alias that if specified is used for the SQL column name instead of 
        // the identifier.
        final private String _alias;

        /**
         * Constructs a column from an identifier and an optional alias.
         * @param identifier identifier of the column
         * @param alias alias of the column, or null for none
         */
        private SQLSASFFSelectedColumn(String identifier, String alias)
          { // SQLSASFFSelectedColumn
            _identifier = identifier;
            _alias = alias;
          } // SQLSASFFSelectedColumn

        protected int getInitialDeclareOrReference()
          { // getInitialDeclareOrReference
            // Outer columns always refer to names that the inner select produces, never to full
            // expressions.
            return EXP_GEN_REFERENCE;
          } // getInitialDeclareOrReference 

        /**
         * Returns the generated identifier for the alias of the column, or
         * for the identifier if no alias is set.
         */
        public String getAliasMatching(DataItem item) throws GenerationException, MetadataException
          { // getAliasMatching
            // The alias takes precedence. Only a null alias falls back to the identifier, so an
            // empty alias string would be passed through as is.
            if (_alias != null) 
              return getDataSelectionProcessor().generateIdentifier(_alias);
            else
              return getDataSelectionProcessor().generateIdentifier(_identifier);
          } // getAliasMatching

        /**
         * This is left empty on purpose. Outer columns pass inner values through unchanged, with
         * no analysis function wrapped around them.
         */
        public void applyAnalysisFunction(DataItem dataItem, StringBuffer sql)
          throws GenerationException
          { // applyAnalysisFunction
          } // applyAnalysisFunction

        /**
         * This is empty so that no label or format suffix is added to outer columns.
         */
        public void createColumnSuffix(StringBuffer sql, DataItem item, String strAlias) throws GenerationException
          { // createColumnSuffix
          } // createColumnSuffix

        protected String generateDataItem(DataItem item, int declareOrReference, Map exprValues) throws MetadataException,
            GenerationException
          { // generateDataItem
            StringBuffer sql = new StringBuffer();
            sql.append(getDataSelectionProcessor().generateIdentifier(_identifier));
            // Here both null and empty aliases produce no " AS" clause. For example, identifier
            // "A1" with alias "KEY_A1" gives "A1 AS KEY_A1", each part passed through
            // generateIdentifier.
            if (_alias != null && _alias.length() > 0)
              sql.append(" AS ").append(getDataSelectionProcessor().generateIdentifier(_alias));
            return sql.toString();
          } // generateDataItem

        /**
         * Returns a String representation of the column for use in 
         * logging, debugging, etc.
         */
        public String toString()
          { // toString
            return "SQLSASFFSelectColumn(identifier=" + _identifier + ", alias=" + _alias + ")";
          } // toString
      }

    /**
     * Inner class which represents a computation.
     */
    private static final class SQLSASFFUnformattedColumn extends SQLSASFromColumn
      {
        /**
         * {0} is replaced by the item's expression SQL. For example, the expression x becomes
         * "MIN(x)".
         */
        private static final String DEFAULT_FUNCTION = "MIN({0})";

        private int _declareOrReference;
        private boolean _unformattedRsid;
        
        /**
         * Constructs an unformatted column.
         * @param declareOrReference whether the column is written as a declaration or a reference
         * @param unformattedRsid whether the unformatted alias is used instead of the result set ID
         */
        public SQLSASFFUnformattedColumn(int declareOrReference, boolean unformattedRsid)
          { // SQLSASFFUnformattedColumn
            _declareOrReference = declareOrReference;
            _unformattedRsid = unformattedRsid;
          } // SQLSASFFUnformattedColumn

        /**
         * Generate the SQL predicate for the column.  Either writes the expression
         * for the column, or a short version, depending on the value of the 
         * {@link #_declareOrReference} field.
         */
        public void prepareSQL() throws GenerationException
          { // prepareSQL
            StringBuffer sql = new StringBuffer();
            DataItem item = getItem();
            // When unformattedRsid is true, the column is named with the unformatted alias.
            // Otherwise it uses the item's result set ID.
            String strAlias = _unformattedRsid ? FFGeneration.getUnformattedAlias(item) : item.getResultSetID();
            if (_declareOrReference == EXP_GEN_DECLARATION)
              // Generate the full declaration version of the column.
              createDeclaration(sql, item, strAlias);
            else
              // Generate the short version of the column reference (i.e. column is found in
              // FROM inner select).
              createReference(sql, item, strAlias);
            setStrColumn(sql.toString());
          } // prepareSQL

        /**
         * Generate the full declaration version of the column.  Applies the analysis
         * function pattern (MIN) to the column.
         * @param sql StringBuffer of column SQL being built, predicate text is to be appended to this buffer.
         * @param item DataItem that will provide the column expression.
         * @param alias name of the column alias in the SQL, which may not
         * be the same as the DataItem's format version
         */
        public void createDeclaration(StringBuffer sql, DataItem item, String alias) throws GenerationException
          { // createDeclaration
            String pattern = _getPattern();
            String[] args = new String[1];
            args[0] = _generateExpressionSQL(item.getExpression(), EXP_GEN_DECLARATION);
            // The argument is inserted as given. Only the pattern itself is parsed, so quotes
            // inside the expression are not treated as MessageFormat syntax.
            sql.append(MessageFormat.format(pattern, args));
            createColumnSuffix(sql, item, alias);
          } // createDeclaration

        public void createReference(StringBuffer sql, DataItem item, String alias) throws GenerationException
          { // createReference
            sql.append(getDataSelectionProcessor().generateIdentifier(alias));
            // Add the sort direction for this column, if a sort direction
            // is specified.
            SQLComponentAbstract sqlSortDirection = _generateSortDirection(getItem());
            if (sqlSortDirection != null)
              {
                String sqlSortDirectionString = sqlSortDirection.writeSQL();
                // An empty sort-direction string is skipped, so nothing is appended after the
                // identifier.
                boolean hasSortDirection = sqlSortDirectionString.length() > 0;
                if (hasSortDirection)
                  sql.append(sqlSortDirectionString);
              } // if (sqlSortDirection != null)
          } // createReference

        /**
         * This always returns false, so createColumnSuffix always appends a FORMAT clause.
         */
        public boolean isPUTFunctionApplicable(DataItem item) throws GenerationException
          { // isPUTFunctionApplicable
            // format for unformatted columns do not need PUT function applied
            return false;
          } // isPUTFunctionApplicable

        public void createColumnSuffix(StringBuffer sql, DataItem item, String strAlias) throws GenerationException
          { // createColumnSuffix
            // A null alias leaves the declaration without an " AS" clause. The label and format
            // are still written.
            if (strAlias != null)
              sql.append(" AS ").append(getDataSelectionProcessor().generateIdentifier(strAlias));

            // Generate the label if the item has one.
            String strLabel = item.getLabel();
            // The label is quoted through GenerationUtil, so label text goes into the SQL only as
            // a literal.
            if (strLabel != null)
              sql.append(" LABEL=").append(generateQuotedLiteral(strLabel));

            if ( !isPUTFunctionApplicable(item))
              {
                // no PUT applicable so generate the format.
                String strFormat = GenerationUtil.generateFormat(item);
                sql.append(" FORMAT=").append(strFormat).append("");
              }
          } // createColumnSuffix

        private String generateQuotedLiteral(String strLabel) throws GenerationException
          { // generateQuotedLiteral
            return GenerationUtil.generateQuotedLiteral(strLabel);
          } // generateQuotedLiteral

        /**
         * Returns the pattern for the declaration version of the column.
         * @return String analysis function/pattern with replacement arguments.
         */
        protected String _getPattern()
          { // _getPattern
            return DEFAULT_FUNCTION;
          } // _getPattern

        /**
         * Returns the pre-defined alias for the column to be used instead
         * of the SQL expression and function.
         * @return String the alias for the column
         */
        protected String _getAlias(DataItem item)
          { // _getAlias
            return FFGeneration.getUniqueAlias(item, _dataSelection);
          } // _getAlias

        /**
         * Returns a String representation of the column for use in 
         * logging, debugging, etc.
         */
        public String toString()
          { // toString
            return "SQLSASFFUnformattedColumn(unformattedRsid=" + _unformattedRsid
                + ", " + "declareOrReference=" + _declareOrReference + ")";
          } // toString
      }
  }
