/*
 * Supplies the PROC SQL version of each relational code piece. A set-operation selection gets a
 * set-operation composite, and any other selection gets a select, which becomes the
 * formatted-value select when FFGeneration requires it. Each composite receives the data selection
 * and this factory, and later creates its columns, expression generator and filter examiner
 * through it.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFilterExaminerAbstract;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;
import com.ralnoro.iquery.strategies.sas.oma.sff.composite.SQLSASFFSelect;

/**
 * Creates the PROC SQL pieces of a relational query. A query that needs
 * formatted and unformatted values of its items gets the two-level select.
 */
public class SQLSASFactory implements SQLFactoryInterface {

    public SQLComponentAbstract createSQLChildComposite(DataSelection dataSelection) throws GenerationException {
        // This check comes first, so a set-operation selection never reaches the formatted-value
        // test.
        if (dataSelection instanceof SetOperationDataSelection) {
            SQLSASSetOperation setOperation = new SQLSASSetOperation();
            setOperation.setDataSelection(dataSelection);
            setOperation.setSQLFactory(this);
            return setOperation;
        }
        // SQLSASFFSelect is assignable to SQLSASSelect, so both kinds are configured the same way.
        SQLSASSelect select = FFGeneration.isFFSelectNeeded(dataSelection) ? new SQLSASFFSelect() : new SQLSASSelect();
        select.setDataSelection(dataSelection);
        select.setSQLFactory(this);
        return select;
    }

    public SQLColumnAbstract createSQLColumn() {
        // Select-list columns wrap forced-formatting items in PUT; sort columns use the plain
        // column type.
        return new SQLSASFromColumn();
    }

    public SQLColumnAbstract createSQLSortColumn() {
        return new SQLSASColumn();
    }

    public SQLExpressionAbstract createSQLExpression() {
        return new SQLSASExpression();
    }

    public SQLFilterExaminerAbstract createSQLFilterExaminer() {
        return new SQLSASFilterExaminer();
    }

    public boolean isAggregating() {
        // Always true, so SQLSASSelect writes GROUP BY whenever it aggregates and has category
        // columns.
        return true;
    }
}
