package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;

/**
 * Creates the pieces of relational code for one language or mode.
 */
public interface SQLFactoryInterface {

    /** The complete query (select, from, where, group by, having, order by) of a data selection. */
    SQLComponentAbstract createSQLChildComposite(DataSelection dataSelection) throws GenerationException;

    /** A column of the select list. */
    SQLColumnAbstract createSQLColumn();

    /** A column of the order by list. */
    SQLColumnAbstract createSQLSortColumn();

    /** An expression generator. */
    SQLExpressionAbstract createSQLExpression();

    /** The examiner that splits filters between where and having. */
    SQLFilterExaminerAbstract createSQLFilterExaminer();

    /** Whether queries group and aggregate their rows (false for a detail table). */
    boolean isAggregating();
}
