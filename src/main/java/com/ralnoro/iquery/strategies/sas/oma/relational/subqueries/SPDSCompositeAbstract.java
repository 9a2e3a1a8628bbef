package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.execution.instructions.AbstractExecutionInstruction;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;

public abstract class SPDSCompositeAbstract extends SQLSASComposite {

    protected String _outputTableName;


    /**
     * Creates a new instance of a SPDS SAS composite with a given data selection processor.
     * 
     * @param dataSelectionProcessor The data selection processor for the SPDS composite.
     */
    public SPDSCompositeAbstract(DataSelectionProcessorAbstract dataSelectionProcessor) {
        setDataSelectionProcessor(dataSelectionProcessor);
    }

    /** The table that the code writes the query's result to. */
    public String getOutputTableName() {
        return _outputTableName;
    }

    /**
     * Prepends the SPDS connect statement when SPDS is in use.
     * 
     * @param sqlComposite The proc sql statement.
     * @return String with the proc sql statement.
     */
    protected String generateSPDSConnect(StringBuffer sqlComposite) {

        // When SPDS is not in use, the buffer passed in is returned unchanged as a string.
        DataSelectionProcessorAbstract dataselectionProcessor = getDataSelectionProcessor();
        StringBuffer tempSQLComposite = new StringBuffer();

        if (getDataSelectionProcessor().isSPDS()) {
            tempSQLComposite.append(new StringBuffer()
                .append(dataselectionProcessor.getSPDSConnectStatement()).append("\n").toString());
            tempSQLComposite.append(sqlComposite);
            sqlComposite = tempSQLComposite;
        }

        return sqlComposite.toString();
    }

    /**
     * Method to create a create table statement in SAS.
     * 
     * @param dataSelection A data selection object.
     * @throws GenerationException
     */
    protected void createTableStatement(DataSelection dataSelection)
            throws GenerationException {
        CreateTableStatement procStatement = new CreateTableStatement();
        // Each call overwrites _outputTableName, so the last table created is the one reported as
        // output unless a caller sets it again.
        _outputTableName = getDataSelectionProcessor().getTempTableName(dataSelection);
        procStatement.setCreateTableName(_outputTableName);
        procStatement.prepareSQL();
        _compositeList.add(procStatement);
    }

    /**
     * Adds a create statement for the output table.
     * @param dataSelection The createTableDataSelection
     * @throws GenerationException
     */
    protected void createTableCreateStatement(DataSelection dataSelection) 
                        throws GenerationException {
        // This uses the current _outputTableName, so callers must set it first.
        CreateTableCreateStatement createStatement = 
            new CreateTableCreateStatement(_outputTableName);
        createStatement.setDataSelection(dataSelection);
        createStatement.prepareSQL();
        _compositeList.add(createStatement);
    }

    /**
     * Adds a submit instruction for the generated SAS code to the
     * execution block.
     */
    protected void generateCodeInstructions(ExecutionBlock executionBlock, String sasCode,
            ExecutionOptions executionOptions) throws GenerationException {

        // The instruction reports _outputTableName as the result table, so it must hold the final
        // table name by the time code is submitted.
        AbstractExecutionInstruction instruction = SubmitInstructionFactory.getSubmitInstruction(sasCode,
                _outputTableName, "%MA%", executionOptions, _dataSelection);

        executionBlock.addInstruction(instruction);
    }
}
