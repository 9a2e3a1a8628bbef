/*
 * Supplies the pieces of the ROLAP derived-table select. createSQLChildComposite builds a ROLAP
 * select and hands this factory to it, so the select can request its columns, expressions and
 * filter examiner from the create methods here. Detail columns come from the ROLAP from-column and
 * expressions from the ROLAP expression generator, while sort columns and the filter examiner
 * reuse the general SAS classes.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFilterExaminerAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASColumn;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFilterExaminer;

/**
 * Creates the pieces of the ROLAP derived table (the detail view that the
 * summary steps read): detail columns, no grouping.
 */
public class SQLSASROLAPViewFactory implements SQLFactoryInterface {

    private final DataSelection _dataSelection;

    public SQLSASROLAPViewFactory(DataSelection dataSelection) {
        _dataSelection = dataSelection;
    }

    public DataSelection getDataSelection() {
        return _dataSelection;
    }

    public SQLComponentAbstract createSQLChildComposite(DataSelection dataSelection) throws GenerationException {
        SQLSASROLAPSelect select = new SQLSASROLAPSelect();
        // A null selection falls back to the one this factory was built with, so callers may pass
        // null to get the factory's own query.
        select.setDataSelection(dataSelection == null ? _dataSelection : dataSelection);
        select.setSQLFactory(this);
        return select;
    }

    /**
     * Detail columns of the derived table use the ROLAP column, while sort columns below use the
     * plain SAS column.
     */
    public SQLColumnAbstract createSQLColumn() {
        return new SQLSASROLAPFromColumn();
    }

    public SQLColumnAbstract createSQLSortColumn() {
        return new SQLSASColumn();
    }

    public SQLExpressionAbstract createSQLExpression() {
        return new SQLSASROLAPExpression();
    }

    public SQLFilterExaminerAbstract createSQLFilterExaminer() {
        return new SQLSASFilterExaminer();
    }

    /** The derived table keeps the detail rows: the summary steps aggregate them. */
    public boolean isAggregating() {
        return false;
    }
}
