/*
 * Builds the PROC SQL program for a relational query whose subqueries may need temporary tables.
 * prepareSQL must run before writeSQL. For each child subquery the processor marks as a temp
 * table, it adds a create statement, the child query, a terminating semicolon and a drop. It then
 * adds the main selection, either as a create-table into a SAS library with pre- and
 * post-processing code around it, or as a temp-table query. writeSQL wraps the collected
 * components in the pre-processing text, PROC SQL and quit, and the post-processing text.
 * createMetadataDataSource supplies the initialized library data source.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

import java.util.Collection;
import java.util.Iterator;

/**
 * Main class for creating composite object for Relational queries that have subqueries.
 * 
 * 
 */
public class RelationalSASComposite extends SPDSCompositeAbstract {
    
    /**
     * Both strings stay empty unless the main selection creates a table; writeSQL appends them in
     * every case, so empty strings add nothing.
     */
    private String _preprocessingStatement = ""; 
    private String _postprocessingStatement = "";
    
    /**
     * Creates a new instance of a relational SAS composite with a data selection processor.
     * @param dataSelectionProcessor The data selection processor.
     */
    public RelationalSASComposite(DataSelectionProcessorAbstract dataSelectionProcessor) {
        super(dataSelectionProcessor);
    }
    
    public void prepareSQL() throws GenerationException {
        // Setup the query and all the subqueries
        DataSelection dataSelection = getDataSelectionProcessor().getDataSelection();
        // Child subqueries are added before the main query so their temp tables exist by the time
        // the main query reads them.
        Collection dataSelections = getDataSelectionProcessor().getDSRQSubqueries();
        createChildQueries(dataSelections);

        // The create-table decision uses the inherited _dataSelection field, while the temp-table
        // statements below use the processor's selection fetched above.
        if (_dataSelection instanceof CreateTableDataSelection) {
            // create table
            RelationalSchema schema = 
                ((CreateTableDataSelection)_dataSelection).getRelationalSchemaForCreation();
            // Only a SAS library has a libref to build the output name from, so any other schema
            // stops generation.
            if (!(schema instanceof SASLibrary)) {
                throw new GenerationException(IQDataServicesResourceBundle
                        .getStringResource("RelationalSASComposite.prepareSQL.NonSAS.txt"));
            }
            
            
            // The pre-processing code is rendered to text now and emitted ahead of PROC SQL in
            // writeSQL.
            CreateTablePreProcessingStatement preStatement = new CreateTablePreProcessingStatement();
            preStatement.setDataSelection(_dataSelection);
            preStatement.prepareSQL();
            _preprocessingStatement = preStatement.writeSQL();
            SASLibrary tempSasLibrary = (SASLibrary) schema; 

            String libname = null;
            try {
                libname = tempSasLibrary.getLibref();
            }
            catch (MetadataException e) {
                // A failure to read the libref is rethrown as a GenerationException that keeps the
                // metadata exception.
                throw new GenerationException(e,
                        IQDataServicesResourceBundle
                            .getStringResource("RelationalSASComposite.prepareSQL.MetadataException.txt"));
            }
            // The output table is libref.name. For example, libref MYLIB and name SALES give
            // MYLIB.SALES. This replaces any temp table name that createTableStatement set for a
            // child query.
            _outputTableName = 
                new StringBuffer().append(libname).append(".")
                        .append(((CreateTableDataSelection)_dataSelection).getName()).toString();
            
            // The create statement is built from _outputTableName, so it has to come after the
            // assignment above.
            createTableCreateStatement(_dataSelection);

            // The main query goes after the create statement and is followed by its own terminator
            // and drop, like a child query.
            createTempTableQuery(dataSelection);
            CreateTablePostProcessingStatement postStatement = new CreateTablePostProcessingStatement();
            postStatement.setDataSelection(_dataSelection);
            postStatement.prepareSQL();
            _postprocessingStatement = postStatement.writeSQL();
        }
        else {
    
            // On the non-create path, createTableStatement sets _outputTableName to the
            // processor's temp table name for this selection.
            createTableStatement(dataSelection);

            createTempTableQuery(dataSelection);
        }
        
    }

    /**
     * Creates temp table queries for the child data selections that need a temp table.
     * @param dataSelections Collection of child data selections.
     */
    private void createChildQueries(Collection dataSelections) throws GenerationException {
        // Each child that is a temp table adds four components in order: create, query, terminator
        // and drop. Other children add nothing here.
        for (Iterator dsIter = dataSelections.iterator(); dsIter.hasNext();) {
            DataSelection childDataSelection = (DataSelection)dsIter.next();
            // The cast requires the processor to be a RelationalDataSelectionProcessor; any other
            // type raises a ClassCastException.
            if (((RelationalDataSelectionProcessor)getDataSelectionProcessor()).isTempTable(childDataSelection)) {
                createTableStatement(childDataSelection);
                createTempTableQuery(childDataSelection);
            }
        }
    }
    /**
     * Appends three components in order: the child query built by the SQL factory, a semicolon
     * terminator and a drop statement for the same selection.
     */
    protected void createTempTableQuery(DataSelection childDataSelection) 
                                                throws GenerationException {
        SQLComponentAbstract sqlChildComposite = 
            getSQLFactory().createSQLChildComposite(childDataSelection);
        sqlChildComposite.setDataSelectionProcessor(getDataSelectionProcessor());
        sqlChildComposite.prepareSQL();
        _compositeList.add(sqlChildComposite);
        
        // Terminate the child query
        PostProcessingStatement postProcessingStatement = new PostProcessingStatement();
        postProcessingStatement.prepareSQL();
        _compositeList.add(postProcessingStatement);
        // Drop the table
        DropTableStatement dropStatement = new DropTableStatement();
        dropStatement.setDataSelection(childDataSelection);
        dropStatement.setDataSelectionProcessor(getDataSelectionProcessor());
        dropStatement.prepareSQL();
        _compositeList.add(dropStatement);
    }
    
    /**
     * Creates the RelationalMetadataDataSource that will be used by
     * the data selection processor to create the libraries and symbol 
     * references.
     * @return A RelationalMetadataDataSource.
     * @throws GenerationException
     */
    protected MetadataDataSource createMetadataDataSource() throws GenerationException {
        // The same processor is passed in, so the data source sees the same subqueries and libname
        // statements the composite uses.
        MetadataDataSource dataSource = 
            new RelationalMetadataDataSource(
                    (RelationalDataSelectionProcessor)getDataSelectionProcessor());
        try {
            // initializeData must run before the data source is returned; a MetadataException is
            // wrapped as a GenerationException with a resource message.
            dataSource.initializeData();
        }
        catch (MetadataException e) {
            throw new GenerationException(e,
                IQDataServicesResourceBundle.getStringResource(
                    "RelationalSASComposite.createMetadataDataSource.MetadataException.txt"));
        }
        return dataSource;
    }
    
    public String writeSQL() {
        // The parent's writeSQL joins the components in the order they were added;
        // generateSPDSConnect puts the connect statement in front of them when SPDS is in use.
        StringBuffer composite = new StringBuffer(super.writeSQL());
        return 
            new StringBuffer()
                   .append(_preprocessingStatement)
                   .append("PROC SQL;\n")
                   .append(generateSPDSConnect(composite))
                   .append("quit;\n")
                   .append(_postprocessingStatement)
                   .toString();
    }
}
