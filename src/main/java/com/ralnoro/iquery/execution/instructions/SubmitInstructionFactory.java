package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.DataSelection;

/** Makes the instruction that submits a query's generated code and reads its result table. */
public class SubmitInstructionFactory {

    /** System property that asks for separate formatted and unformatted result tables. */
    public static final String PROPERTY_DUAL_RESULT_SETS = "SAS.IQ.DualResultSets";

    private SubmitInstructionFactory() {
    }

    /**
     * @param sasCode the code to submit
     * @param outputTableName the table the code writes, read back once it has run
     * @param replacementPattern the placeholder that stands for the temporary table name
     * @param executionOptions how the result is read
     * @param dataSelection the query the code is for
     */
    public static AbstractExecutionInstruction getSubmitInstruction(String sasCode, String outputTableName,
            String replacementPattern, ExecutionOptions executionOptions, DataSelection dataSelection) {
        SASSubmitInstruction instruction = new SASSubmitInstruction(sasCode, replacementPattern, executionOptions);
        instruction.setOutputTableName(outputTableName);
        return instruction;
    }

    /** @return true when the result is to be read as a formatted and an unformatted table */
    public static boolean isDualResultSetEnabled(DataSelection dataSelection) {
        // Decided by the system property alone, for every query.
        return IQSystemProperties.isBooleanPropertyEnabled(PROPERTY_DUAL_RESULT_SETS);
    }
}
