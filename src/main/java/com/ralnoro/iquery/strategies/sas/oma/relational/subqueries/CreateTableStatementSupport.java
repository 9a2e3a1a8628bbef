package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * Base of the steps run around the query of a create-table data selection,
 * outside PROC SQL; they work on the target table through PROC DATASETS.
 */
public abstract class CreateTableStatementSupport extends SQLComponentAbstract {

    /**
     * This starts empty, so writeSQL returns "" until a subclass sets it.
     */
    protected String _sql = "";

    public String writeSQL() {
        return _sql;
    }

    protected CreateTableDataSelection getCreateTableDataSelection() {
        // This cast holds only for create-table selections; any other selection throws
        // ClassCastException here.
        return (CreateTableDataSelection) _dataSelection;
    }

    protected String getLibref() throws GenerationException {
        try {
            // The cast holds only when the schema for creation is a SASLibrary. A
            // MetadataException is rethrown as a GenerationException carrying a resource-bundle
            // message.
            return ((SASLibrary) getCreateTableDataSelection().getRelationalSchemaForCreation()).getLibref();
        }
        catch (MetadataException e) {
            throw new GenerationException(e, IQDataServicesResourceBundle
                    .getStringResource("RelationalSASComposite.prepareSQL.MetadataException.txt"));
        }
    }
}
