package com.ralnoro.iquery.util;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers that build parts of data selections for the filter optimizer: copies of filters and
 * data items in another selection, a selection wrapped as a table of an outer selection, joins
 * on key columns, and data items on the columns of a physical table.
 */
public final class DataSelectionUtilities {

    private DataSelectionUtilities() {
    }

    /** The data item at the end of the chain of references, or the item itself. */
    public static DataItem getBaseItem(DataItem item) {
        DataItem base = item;
        // The walk stops at a reference with no base item and returns that reference. A null item
        // gives null.
        while (base instanceof DataItemReference && ((DataItemReference) base).getBaseDataItem() != null) {
            base = ((DataItemReference) base).getBaseDataItem();
        }
        return base;
    }

    /**
     * The column that the data item stands for: its base item's expression when that is a
     * column, else the one column that the expression uses.
     * @throws MetadataException when the item is not based on exactly one column
     */
    public static QualifiedColumn getColumnFromItem(DataItem item) throws MetadataException {
        DataItem base = getBaseItem(item);
        ExpressionInterface expression = base.getExpression();
        if (expression instanceof QualifiedColumn) {
            return (QualifiedColumn) expression;
        }
        List columns = base.getResources(QualifiedColumn.class, 0xffff);
        // Any other expression must use exactly one column. No column or several columns throw.
        if (columns.size() == 1) {
            return (QualifiedColumn) columns.get(0);
        }
        throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter(
            "DataSelectionUtilities.NotAColumnItem.fmt.txt", new Object[] { item.getIdentityString() }));
    }

    /** The data source table of the column that the data item stands for. */
    public static DataSourceTable getDataSourceFromItem(DataItem item) throws MetadataException {
        return getColumnFromItem(item).getDataSource();
    }

    /**
     * Adds to the model of the first table a join between it and the subject table, on the
     * equality of each key column of the subject table with the column of the same server name of
     * the first table (or, when there is none, the column at the same place).
     */
    public static Join addNewJoin(DataSourceTable table, List keyColumns, DataSourceTable subjectTable, JoinType type)
            throws MetadataException {
        List tableColumns = table.getColumns();
        List conditions = new ArrayList();
        for (int i = 0; i < keyColumns.size(); i++) {
            QualifiedColumn keyColumn = (QualifiedColumn) keyColumns.get(i);
            QualifiedColumn partner = null;
            // The first column whose SAS name matches, ignoring case, is taken.
            for (Iterator it = tableColumns.iterator(); it.hasNext() && partner == null;) {
                QualifiedColumn candidate = (QualifiedColumn) it.next();
                if (candidate.getSasName().equalsIgnoreCase(keyColumn.getSasName())) {
                    partner = candidate;
                }
            }
            // When no name matches, the column at the same place is used. For key columns (ID,
            // CODE) against table columns (KEY, CODE), ID pairs with KEY at place 0 and CODE pairs
            // by name.
            if (partner == null && i < tableColumns.size()) {
                partner = (QualifiedColumn) tableColumns.get(i);
            }
            // Reached when no name matches and i is past the table's last column.
            if (partner == null) {
                throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter(
                    "DataSelectionUtilities.NoJoinColumn.fmt.txt",
                    new Object[] { keyColumn.getSasName(), table.getIdentityString() }));
            }
            SimpleConditionalExpression_Comparison comparison = new SimpleConditionalExpression_Comparison();
            comparison.setLeftExpression(keyColumn);
            comparison.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
            comparison.setRightExpression(partner);
            conditions.add(comparison);
        }
        // All equalities are joined with AND. An empty keyColumns gives a condition with an empty
        // list.
        MultipleConditionalExpression condition = new MultipleConditionalExpression();
        condition.setRelationType(ConditionalRelationType.AND);
        condition.setExpressionList(conditions);

        BusinessModel model = table.getBusinessModel();
        Join join = model.newJoin();
        join.setType(type);
        // The subject table is the left side of the join, and each comparison has the key column
        // on its left. Changing either order changes which table is which side for the join type.
        join.setLeftDataSource(subjectTable);
        join.setRightDataSource(table);
        join.setJoinCondition(condition);
        // The join goes into the model of table, not the model of the subject table.
        model.addBusinessRule(join);
        return join;
    }

    public static DataSelection createDataSourceRelationalQuery(DataSelection selection) throws MetadataException {
        // The objects made here are recorded in a list that no caller receives.
        return createDataSourceRelationalQuery(selection, new ArrayList());
    }

    /**
     * Wraps the selection as a table (a relational query data source) of its parent model, and
     * gives a new selection on the parent model whose result columns are the columns of that
     * table. The objects made are added to createdObjects.
     */
    public static DataSelection createDataSourceRelationalQuery(DataSelection selection, List createdObjects)
            throws MetadataException {
        BusinessModel model = selection.getParentBusinessModel();
        // A selection with no parent model is wrapped in its base model.
        if (model == null) {
            model = selection.getBaseModel();
        }
        DataSourceRelationalQuery dsrq = model.newDataSourceRelationalQuery(selection);
        // The data source is added to the model before the outer selection uses it.
        model.addDataSource(dsrq);
        createdObjects.add(dsrq);

        DataSelection outer = DataSelectionFactory.newDataSelection(model);
        createdObjects.add(outer);
        outer.addDataSource(dsrq);
        for (Iterator it = dsrq.getColumns().iterator(); it.hasNext();) {
            QualifiedColumn column = (QualifiedColumn) it.next();
            DataItem item = outer.newDataItem();
            item.setExpression(column);
            // Label and result set ID are both the column's SAS name, so the outer result keeps
            // the column names of the wrapped selection.
            item.setLabel(column.getSasName());
            item.setResultSetID(column.getSasName());
            outer.addBusinessItem(item);
            outer.addResultItem(item, Role.COLUMN);
            createdObjects.add(item);
        }
        return outer;
    }

    /**
     * A new filter of the selection with a copy of the filter's condition; a compound filter is
     * copied with copies of its two sides.
     */
    public static FilterItem copyFilter(DataSelection selection, FilterItem filter) throws MetadataException {
        FilterItem copy;
        if (filter instanceof CompoundFilter) {
            CompoundFilter compound = (CompoundFilter) filter;
            CompoundFilter compoundCopy = selection.newCompoundFilter();
            // A side that is null on the original stays unset on the copy.
            if (compound.getLeftFilter() != null) {
                compoundCopy.setLeftFilter(copyFilter(selection, compound.getLeftFilter()));
            }
            if (compound.getRightFilter() != null) {
                compoundCopy.setRightFilter(copyFilter(selection, compound.getRightFilter()));
            }
            compoundCopy.setRelationType(compound.getRelationType());
            compoundCopy.setIsNegated(compound.isNegated());
            copy = compoundCopy;
        } else {
            copy = selection.newFilterItem();
            ExpressionInterface expression = filter.getExpression();
            if (expression != null) {
                try {
                    // The copy gets a clone of the expression, not the same expression object.
                    expression = (ExpressionInterface) expression.clone();
                } catch (CloneNotSupportedException e) {
                    // A failed clone is rethrown as a MetadataException with no message.
                    throw new MetadataException(null, e);
                }
            }
            copy.setExpression(expression);
        }
        // Both kinds of copy take the label and description. Nothing else of the filter is copied.
        copy.setLabel(filter.getLabel());
        copy.setDescription(filter.getDescription());
        return copy;
    }

    /**
     * The filter itself when the selection can use it, else a copy of it added to the
     * selection.
     */
    public static FilterItem getEquivalentFilterItem(DataSelection selection, FilterItem filter) throws MetadataException {
        // Only a filter the selection does not contain is copied. Calling this twice with the same
        // outside filter adds two copies.
        if (selection.contains(true, filter)) {
            return filter;
        }
        FilterItem copy = copyFilter(selection, filter);
        selection.addBusinessItem(copy);
        return copy;
    }

    /**
     * A new reference, in the selection, to the base item of the data item; the caller sets its
     * result set ID, format and usage.
     */
    public static DataItem getNearlyEquivalentDataItem(DataSelection selection, DataItem item) throws MetadataException {
        // The reference points at the base item, not at the item, so chains of references do not
        // grow longer.
        DataItemReference reference = selection.newDataItemReference(getBaseItem(item));
        selection.addBusinessItem(reference);
        return reference;
    }

    /**
     * Adds to the model of the key items a data source for the physical table (found in the
     * library of the key items' table), and gives new data items of the model on its columns:
     * the named columns, or those named as the key columns. The objects made are added to
     * createdObjects.
     */
    public static List getDataItemsForPhysicalTable(String tableSasName, String librarySasName, List columnSasNames,
            List keyItems, List createdObjects) throws MetadataException {
        // A null or empty list throws before anything is added to the model.
        if (keyItems == null || keyItems.isEmpty()) {
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("FilterOptimizer.invalid.subjectList.txt"));
        }
        // Only the first key item decides the library, server and model. The other key items only
        // give column names when columnSasNames is null.
        DataItem keyItem = (DataItem) keyItems.get(0);
        DataSourceTable keyTable = getDataSourceFromItem(keyItem);
        AccessPathToRelationalData keyPath = keyTable.getAccessPath();
        RelationalSchema schema = keyPath.getRelationalSchema();
        // The library must be a SASLibrary whose libref equals librarySasName, ignoring case.
        if (!(schema instanceof SASLibrary) || !((SASLibrary) schema).getLibref().equalsIgnoreCase(librarySasName)) {
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter(
                "DataSelectionUtilities.LibraryNotFound.fmt.txt", new Object[] { librarySasName }));
        }
        Table table = null;
        // The first table whose SAS name matches, ignoring case, is used.
        for (Iterator it = schema.getTables().iterator(); it.hasNext() && table == null;) {
            Table candidate = (Table) it.next();
            if (candidate.getSasName().equalsIgnoreCase(tableSasName)) {
                table = candidate;
            }
        }
        if (table == null) {
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter(
                "DataSelectionUtilities.TableNotFound.fmt.txt", new Object[] { librarySasName + "." + tableSasName }));
        }
        BusinessModel model = keyItem.getBusinessModel();
        // The new access path takes the server and schema of the key item's table.
        DataSourceTable newTable = model.newDataSourceTable(new AccessPathToRelationalData(keyPath.getServer(), schema), table);
        model.addDataSource(newTable);
        createdObjects.add(newTable);

        List names = columnSasNames;
        // A null list means the SAS names of the key items' columns. An empty list gives no items.
        if (names == null) {
            names = new ArrayList();
            for (Iterator it = keyItems.iterator(); it.hasNext();) {
                names.add(getColumnFromItem((DataItem) it.next()).getSasName());
            }
        }
        List out = new ArrayList();
        List columns = newTable.getColumns();
        for (Iterator it = names.iterator(); it.hasNext();) {
            String name = (String) it.next();
            // A name with no matching column is skipped, so the result can be shorter than the
            // names. A name given twice gives two items.
            for (Iterator cols = columns.iterator(); cols.hasNext();) {
                QualifiedColumn column = (QualifiedColumn) cols.next();
                if (column.getSasName().equalsIgnoreCase(name)) {
                    DataItem item = model.newDataItem();
                    item.setExpression(column);
                    item.setLabel(column.getSasName());
                    // The items are added to the model, not to any selection.
                    model.addBusinessItem(item);
                    createdObjects.add(item);
                    out.add(item);
                    break;
                }
            }
        }
        return out;
    }
}
