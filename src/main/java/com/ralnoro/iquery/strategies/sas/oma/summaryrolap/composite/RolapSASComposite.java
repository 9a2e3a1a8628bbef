package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SPDSCompositeAbstract;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.AggregatedFilterStep;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.AggregationSubStep;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.AxisBuildingAndSortingStep;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.RankingStep;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.RolapDataSelectionProcessor;

/**
 * The code of a ROLAP query: the derived detail view %RESULT_TABLE_NAME% over
 * the leaf data items (PROC SQL), then the filters on aggregates, the ranks,
 * the summary into every total type and the axis tuples, which the summary
 * steps write as server code.
 */
public class RolapSASComposite extends SPDSCompositeAbstract {

    /** Placeholder that the run replaces by its temporary table name. */
    public static final String RESULT_TABLE_PATTERN = "%RESULT_TABLE_NAME%";
    /**
     * Every name starts with the placeholder, so one replacement renames all three. A run name T
     * gives T, TSUMMARY and TSUMMARY_FINAL.
     */
    public static final String DETAIL_VIEW = RESULT_TABLE_PATTERN;
    public static final String SUMMARY_TABLE = DETAIL_VIEW + "SUMMARY";
    public static final String SUMMARY_FINAL_TABLE = DETAIL_VIEW + "SUMMARY_FINAL";

    private SQLComponentAbstract _detailSelect;
    private String _stepsCode = "";

    public RolapSASComposite(RolapDataSelectionProcessor dataSelectionProcessor) {
        super(dataSelectionProcessor);
    }

    public void prepareSQL() throws GenerationException {
        RolapDataSelectionProcessor processor = (RolapDataSelectionProcessor) getDataSelectionProcessor();
        DataSelection leafDataSelection = processor.getLeafDataItemsDataSelection();
        _detailSelect = getSQLFactory().createSQLChildComposite(leafDataSelection);
        _detailSelect.setDataSelectionProcessor(processor);
        // This must come before the next line: the join generator is read from the prepared detail
        // select.
        _detailSelect.prepareSQL();
        // the steps generate their expressions with the tables the detail view correlated
        processor.setJoinGenerator(_detailSelect.getJoinGenerator());
        // Clearing first means a repeated prepareSQL leaves a single child, not two detail
        // selects.
        _compositeList.clear();
        _compositeList.add(_detailSelect);

        StringBuffer steps = new StringBuffer();
        // The step code runs in append order: filters on aggregates, ranks, the summary, then axis
        // building.
        steps.append(AggregatedFilterStep.generate(processor));
        steps.append(RankingStep.generate(processor));
        steps.append(AggregationSubStep.generate(processor, DETAIL_VIEW, SUMMARY_TABLE, SUMMARY_FINAL_TABLE));
        steps.append(AxisBuildingAndSortingStep.generate(processor));
        _stepsCode = steps.toString();
        // The query's result is the final summary table, not the detail view.
        _outputTableName = SUMMARY_FINAL_TABLE;
    }

    public String writeSQL() {
        // The view is created inside the server connection. The step code follows after quit.
        StringBuffer view = new StringBuffer("CREATE VIEW ").append(DETAIL_VIEW).append(" AS\n")
                .append(super.writeSQL()).append(";\n");
        return new StringBuffer("PROC SQL;\n").append(generateSPDSConnect(view)).append("quit;\n")
                .append(_stepsCode).toString();
    }

    /** The summary steps name their tables after the result table placeholder. */
    protected void generateCodeInstructions(ExecutionBlock executionBlock, String sasCode,
            ExecutionOptions executionOptions) throws GenerationException {
        // Passing the placeholder lets the submit instruction put the run's table name into every
        // table of the code.
        executionBlock.addInstruction(SubmitInstructionFactory.getSubmitInstruction(sasCode, _outputTableName,
                RESULT_TABLE_PATTERN, executionOptions, _dataSelection));
    }
}
