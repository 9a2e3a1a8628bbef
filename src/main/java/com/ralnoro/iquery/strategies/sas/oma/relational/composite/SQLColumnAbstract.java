package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.Map;

/**
 * One column of a generated statement for a data item: either its full
 * declaration ("expr AS id LABEL=... FORMAT=...") or a reference to it ("id").
 */
public abstract class SQLColumnAbstract extends SQLComponentAbstract {

    private DataItem _item;
    private String _strColumn = "";
    /**
     * A negative value means no caller chose. getDeclareOrReference then falls back to the initial
     * value.
     */
    private int _declareOrReference = -1;

    public DataItem getItem() {
        return _item;
    }

    public void setItem(DataItem item) {
        _item = item;
    }

    public String getStrColumn() {
        return _strColumn;
    }

    public void setStrColumn(String strColumn) {
        _strColumn = strColumn;
    }

    /** Sets whether the column is written as a declaration or as a reference. */
    public void setDeclareOrReference(int declareOrReference) {
        _declareOrReference = declareOrReference;
    }

    /** Declaration or reference when no caller chose one; columns declare by default. */
    protected int getInitialDeclareOrReference() {
        return EXP_GEN_DECLARATION;
    }

    protected int getDeclareOrReference() {
        // Any negative value, not only -1, falls back.
        return _declareOrReference < 0 ? getInitialDeclareOrReference() : _declareOrReference;
    }

    public void prepareSQL() throws GenerationException {
        DataItem item = getItem();
        StringBuffer sql = new StringBuffer();
        int declareOrReference = getDeclareOrReference();
        try {
            sql.append(generateDataItem(item, declareOrReference, null));
            // A reference is the bare id. Any other mode gets the analysis function and PUT, but
            // only a declaration gets the suffix.
            if (declareOrReference != EXP_GEN_REFERENCE) {
                // The analysis function is applied first so that PUT wraps it. The suffix comes
                // last, after both.
                applyAnalysisFunction(item, sql);
                if (isPUTFunctionApplicable(item)) {
                    ((SQLExpressionAbstract) generateExpression()).applyPUTFunction(item, sql);
                }
                if (declareOrReference == EXP_GEN_DECLARATION) {
                    createColumnSuffix(sql, item, getAliasMatching(item));
                }
            }
        }
        catch (MetadataException e) {
            // The cause is kept, with no message of its own.
            throw new GenerationException(e, null);
        }
        // On failure the previous column text stays.
        setStrColumn(sql.toString());
    }

    public String writeSQL() {
        return _strColumn;
    }

    /** The expression generator that this column's factory creates, set up like the column. */
    public SQLComponentAbstract generateExpression() {
        // Each call creates a new generator, so no state carries over between the helper calls.
        SQLExpressionAbstract expression = getSQLFactory() != null ? getSQLFactory().createSQLExpression()
                : new DefaultExpression();
        configure(expression);
        return expression;
    }

    protected String _generateExpressionSQL(ExpressionInterface expression, int declareOrReference)
            throws GenerationException {
        return ((SQLExpressionAbstract) generateExpression())._generateExpressionSQL(expression,
                declareOrReference, null);
    }

    protected String generateDataItem(DataItem item, int declareOrReference, Map exprValues)
            throws MetadataException, GenerationException {
        return ((SQLExpressionAbstract) generateExpression())._generateDataItem(item, declareOrReference,
                exprValues);
    }

    /** The identifier the column is known by: the item's result set id. */
    public String getAliasMatching(DataItem item) throws GenerationException, MetadataException {
        // Subclasses may override this. The suffix uses it as the alias.
        return item.getResultSetID();
    }

    /** Hook to wrap the declared SQL in an analysis function; none by default. */
    public void applyAnalysisFunction(DataItem dataItem, StringBuffer sql) throws GenerationException {
    }

    public void createColumnSuffix(StringBuffer sql, DataItem item, String strAlias) throws GenerationException {
        ((SQLExpressionAbstract) generateExpression()).createColumnSuffix(sql, item, strAlias);
    }

    public boolean isPUTFunctionApplicable(DataItem item) throws GenerationException {
        return ((SQLExpressionAbstract) generateExpression()).isPUTFunctionApplicable(item);
    }

    /**
     * The sort direction of an item as a component (" ASC" or " DESC"), or null when the item
     * is not sorted.
     */
    protected SQLComponentAbstract _generateSortDirection(DataItem item) {
        DataItemActionType direction = item.getSortDirection();
        final String text;
        // Hierarchical sorts map to plain DESC and ASC.
        if (direction == DataItemActionType.SORT_DESCENDING
                || direction == DataItemActionType.SORT_HIERARCHICAL_DESCENDING) {
            text = " DESC";
        }
        else if (direction == DataItemActionType.SORT_ASCENDING
                || direction == DataItemActionType.SORT_HIERARCHICAL_ASCENDING) {
            text = " ASC";
        }
        else {
            // No sort, or any other action, including null, gives no component.
            return null;
        }
        // The text is fixed at creation, so prepareSQL has nothing to do.
        return new SQLComponentAbstract() {
            public void prepareSQL() {
            }

            public String writeSQL() {
                return text;
            }
        };
    }

    /** Expression generator used when no factory is set. */
    private static class DefaultExpression extends SQLExpressionAbstract {
    }
}
