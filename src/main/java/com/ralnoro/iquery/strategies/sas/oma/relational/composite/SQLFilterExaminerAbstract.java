package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts the filters of a data selection into the ones that go to the WHERE
 * clause and the ones that go to the HAVING clause.
 */
public abstract class SQLFilterExaminerAbstract extends SQLComponentAbstract {

    /**
     * The getters return these lists themselves, not copies. examineFilters must fill them before
     * a caller reads them, as SQLSASSelect.prepareSQL does.
     */
    protected List _whereFilters = new ArrayList();
    protected List _havingFilters = new ArrayList();

    public abstract void examineFilters() throws GenerationException;

    /** FilterItems for the WHERE clause, in the order found. */
    public List getWhereFilters() {
        return _whereFilters;
    }

    /** FilterItems for the HAVING clause, in the order found. */
    public List getHavingFilters() {
        return _havingFilters;
    }
}
