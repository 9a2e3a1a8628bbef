package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.SASSubmitInstruction;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A sequence of code components (statements, queries, terminators) written one
 * after the other; it also hands the written code to an execution block.
 */
public abstract class SQLSASComposite extends SQLComponentAbstract {

    /**
     * The list order is the order in which code is written.
     */
    protected List _compositeList = new ArrayList();

    public List getCompositeList() {
        return _compositeList;
    }

    public String writeSQL() {
        StringBuffer sql = new StringBuffer();
        for (Iterator it = _compositeList.iterator(); it.hasNext();) {
            String part = ((SQLComponentAbstract) it.next()).writeSQL();
            // A null part is skipped instead of being written as "null".
            if (part != null) {
                sql.append(part);
            }
        }
        return sql.toString();
    }

    /** The libraries, tables and server that the code of this composite uses. */
    public MetadataDataSource getMetadataDataSource() throws GenerationException {
        // A new data source is built on each call; nothing is cached.
        return createMetadataDataSource();
    }

    protected MetadataDataSource createMetadataDataSource() throws GenerationException {
        MetadataDataSource dataSource = new MetadataDataSource();
        try {
            // The data source is built from this composite's data selection, which must be set
            // first.
            dataSource.initializeDataForModel(_dataSelection);
        }
        catch (MetadataException e) {
            throw new GenerationException(e, null);
        }
        return dataSource;
    }

    /**
     * Adds the code of this composite (its written code after the preamble of options and library
     * statements, with the steps that follow it) to the block as a submit instruction.
     */
    public void generateInstructions(ExecutionBlock executionBlock, String code,
            ExecutionOptions executionOptions) throws GenerationException {
        // The block gets the code passed in, not this composite's writeSQL.
        generateCodeInstructions(executionBlock, code, executionOptions);
    }

    protected void generateCodeInstructions(ExecutionBlock executionBlock, String sasCode,
            ExecutionOptions executionOptions) throws GenerationException {
        // Each call adds exactly one submit instruction.
        executionBlock.addInstruction(new SASSubmitInstruction(sasCode, executionOptions));
    }
}
