/*
 * After a query has run, writes DROP TABLE statements for the temp tables it read.
 * getReadSelections collects the selections whose rows the query reads: every member of a set
 * operation, plus each effective data source that is a relational query wrapping a DataSelection.
 * prepareSQL keeps only those that the processor treats as temp tables.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Once the query of a data selection has run, drops the temp tables that it
 * read (the temp tables of its subqueries), which nothing reads any more.
 */
public class DropTableStatement extends SQLComponentAbstract {

    /**
     * Stays "" until prepareSQL runs, and also when nothing read is a temp table.
     */
    private String _sql = "";

    public void prepareSQL() throws GenerationException {
        DataSelectionProcessorAbstract processor = getDataSelectionProcessor();
        StringBuffer sql = new StringBuffer();
        for (Iterator it = getReadSelections(_dataSelection).iterator(); it.hasNext();) {
            DataSelection read = (DataSelection) it.next();
            // Selections that are not temp tables are skipped, so tables stored elsewhere are
            // never dropped.
            if (processor.isTempTable(read)) {
                sql.append("DROP TABLE ").append(processor.getTempTableName(read)).append(";\n");
            }
        }
        _sql = sql.toString();
    }

    /** The selections whose rows the query reads: its relational query sources and set members. */
    static List getReadSelections(DataSelection dataSelection) throws GenerationException {
        List read = new ArrayList();
        // Set members are added first, then relational query sources, so the drops follow that
        // order.
        if (dataSelection instanceof SetOperationDataSelection) {
            read.addAll(((SetOperationDataSelection) dataSelection).getDataSelections());
        }
        try {
            for (Iterator it = dataSelection.getEffectiveDataSources().iterator(); it.hasNext();) {
                Object source = it.next();
                // Sources whose business query is not a DataSelection cannot be temp tables of
                // this processor, so they are left out.
                if (source instanceof DataSourceRelationalQuery
                        && ((DataSourceRelationalQuery) source).getBusinessQuery() instanceof DataSelection) {
                    read.add(((DataSourceRelationalQuery) source).getBusinessQuery());
                }
            }
        }
        catch (MetadataException e) {
            // Metadata failures while reading the sources are passed on as a GenerationException.
            throw new GenerationException(e, e.getLocalizedMessage());
        }
        return read;
    }

    public String writeSQL() {
        return _sql;
    }
}
