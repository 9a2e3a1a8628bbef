package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ConnectionInstruction;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.OptionsInstruction;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.AbstractStrategy;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.FractionOfGrandTotalStep;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.NonVisualTotalsComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.ProcSummaryStatement;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.RelationalSortingStep;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SPDSCompositeAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.TempLibnameGeneration;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.RankingStep;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.RolapDataSelectionProcessor;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.RolapSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPViewFactory;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Strategy of the queries on relational information maps: it generates the server's code of a
 * query (PROC SQL, plus the summary steps of a ROLAP query or the rank, fraction of total, sort
 * and total steps of a list query) and the instructions that run it on the compute server of the
 * query's logical server.
 */
public class RelationalStrategy extends AbstractStrategy {

    /**
     * This is returned as the result set structure of every query this strategy runs.
     */
    public static final String RESULT_SET_STRUCTURE = "Relational";

    /** Option that lets the generated code use quoted names with any characters. */
    public static final String VALIDVARNAME_ANY = "options validvarname=any;";

    /** Placeholder of the result table's name in the code of the summary steps. */
    private static final String RESULT_TABLE_PATTERN = RolapSASComposite.RESULT_TABLE_PATTERN;

    public RelationalStrategy() throws DataRetrievalException {
        super();
    }

    /**
     * The block: a connection to the query's logical server, the options, then one submit of
     * the library statements and the query's code.
     */
    public ExecutionInstructionInterface createInstructions(DataSelection model, EntityInterface entity)
            throws GenerationException {
        ExecutionBlock block = new ExecutionBlock();
        boolean isROLAP = DataRetrievalUtil.isModelROLAP(model);
        // A ROLAP processor must be disposed when generation ends, and the finally below does
        // this.
        DataSelectionProcessorAbstract processor = isROLAP
                ? (DataSelectionProcessorAbstract) new RolapDataSelectionProcessor(model)
                : new RelationalDataSelectionProcessor(model);
        try {
            // The processor is populated before any composite reads from it.
            processor.populate();
            SPDSCompositeAbstract composite;
            if (isROLAP) {
                composite = new RolapSASComposite((RolapDataSelectionProcessor) processor);
                // The ROLAP factory is built on the processor's data selection. A list query uses
                // the plain SAS SQL factory.
                composite.setSQLFactory(new SQLSASROLAPViewFactory(processor.getDataSelection()));
            }
            else {
                composite = new RelationalSASComposite(processor);
                composite.setSQLFactory(new SQLSASFactory());
            }
            composite.setDataSelection(model);
            composite.prepareSQL();

            MetadataDataSource dataSource = composite.getMetadataDataSource();
            StringBuffer preamble = new StringBuffer();
            try {
                // The connection is the block's first instruction, ahead of the options and the
                // submit.
                block.addInstruction(new ConnectionInstruction(model, dataSource.getLogicalServerInterface()));
                for (Iterator it = dataSource.getLibraryAllocationStatements().iterator(); it.hasNext();) {
                    // Each library statement goes on its own line, in a preamble submitted ahead
                    // of the query's code.
                    preamble.append(it.next()).append('\n');
                }
            }
            catch (MetadataException e) {
                // A metadata failure in reading the server or the library statements is kept as
                // the cause.
                throw new GenerationException(e, IQDataServicesResourceBundle
                        .getStringResource("RelationalStrategy.createInstructions.MetadataException.txt"));
            }
            // composite code is written first: identifiers it escapes switch the option on
            String code = composite.writeSQL();
            // Only list queries get the steps after the SQL. ROLAP code is complete as written.
            if (!isROLAP) {
                code += generatePostProcessing(processor, composite);
            }
            // This instruction is added only after all code is written, because the
            // post-processing can also need the option. The instruction is empty when no name
            // needed it.
            block.addInstruction(new OptionsInstruction(processor.getUseValidVarNameAny() ? VALIDVARNAME_ANY : ""));
            if (Logger.isDebugEnabled(this)) {
                Logger.debug("Generated code for " + model.getID() + ":\n" + preamble + code, this);
            }
            // Data is formatted unless the query asks for unformatted data.
            boolean formatted = !model.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
            composite.generateInstructions(block, preamble + code, new ExecutionOptions(formatted));
        }
        finally {
            // This runs on failure too, so a ROLAP processor is always disposed.
            if (processor instanceof RolapDataSelectionProcessor) {
                ((RolapDataSelectionProcessor) processor).dispose();
            }
        }
        return block;
    }

    /**
     * The steps that follow the SQL of a list query on its result table (in WORK): the rank of
     * each ranked item, the fractions of the grand total (with the non-visual totals of their
     * non-additive numerators), the sort that these lose, and the grand total row that the summary
     * step computes, appended to the rows.
     */
    private String generatePostProcessing(DataSelectionProcessorAbstract processor, SPDSCompositeAbstract composite)
            throws GenerationException {
        String output = composite.getOutputTableName();
        // The name is upper-cased before the test. Output outside WORK gets none of these steps,
        // so the method returns "".
        if (!output.toUpperCase().startsWith(TempLibnameGeneration.WORK + ".")) {
            return "";
        }
        // Example: "WORK.RESULT" gives "RESULT". The name is taken after the first dot.
        String table = output.substring(output.indexOf('.') + 1);
        DataSelection dataSelection = processor.getDataSelection();
        StringBuffer code = new StringBuffer();
        for (Iterator it = dataSelection.getResultItems().iterator(); it.hasNext();) {
            DataItem item = (DataItem) it.next();
            for (Iterator steps = item.getSteps().iterator(); steps.hasNext();) {
                Object step = steps.next();
                // Only relational rank steps are handled here. Each one rewrites the result table
                // from its ranked copy.
                if (step instanceof DataItemRankFilter) {
                    code.append(RankingStep.generateListRank(processor, item, (DataItemRankFilter) step));
                    // Example: with ties included, this writes "data RESULT; set
                    // RESULT_RANKED(drop=DII_R); run;" once the placeholder is replaced.
                    code.append("\ndata ").append(table).append(";\n\tset ").append(RESULT_TABLE_PATTERN)
                        .append("_RANKED").append(((DataItemRankFilter) step).isIncludeTies() ? "(drop=DII_R)" : "")
                        .append(";\nrun;\n");
                }
            }
        }
        // Non-visual totals are written before the fractions that use them. The sort is written
        // after both, since those steps lose the order.
        code.append(NonVisualTotalsComposite.generate(processor, dataSelection, composite.getSQLFactory(), table));
        code.append(FractionOfGrandTotalStep.generate(processor, dataSelection, composite.getSQLFactory(), table));
        code.append(RelationalSortingStep.generate(processor, dataSelection, table));
        // The grand total row is added only when the query asks for it and some item can be
        // summarized.
        if (DataRetrievalUtil.isModelGrandTotal(dataSelection) && DataRetrievalUtil.hasSummarizeableItems(dataSelection)) {
            ProcSummaryStatement summary = new ProcSummaryStatement(dataSelection, table);
            summary.setDataSelectionProcessor(processor);
            summary.setSQLFactory(composite.getSQLFactory());
            summary.prepareSQL();
            code.append(summary.writeSQL());
            // The summary's output rows are appended to the result table, after its sorted rows.
            code.append("\nPROC DATASETS NOLIST;\n\tAPPEND BASE=work.").append(table).append(" DATA=work.")
                .append(summary.getOutputTableName()).append(";\nrun;quit;\n");
        }
        // Hidden columns are dropped last, so that every earlier step can still use them.
        code.append(dropHiddenColumns(processor, dataSelection, table));
        // the steps name their tables after the result table
        return code.toString().replace(RESULT_TABLE_PATTERN, table);
    }

    /**
     * The step that drops the columns of the hidden items (sorted on or used by the steps, not
     * shown) from the result table once the other steps are done; "" when there are none.
     */
    private static String dropHiddenColumns(DataSelectionProcessorAbstract processor, DataSelection dataSelection,
            String table) throws GenerationException {
        List hidden = new ArrayList();
        List shown = new ArrayList();
        // Each selected item's result set id is sorted into hidden or shown by its role.
        for (Iterator it = dataSelection.getSelectedItems().iterator(); it.hasNext();) {
            SelectedItem selected = (SelectedItem) it.next();
            (selected.getRole() == Role.HIDDEN ? hidden : shown).add(selected.getItem().getResultSetID());
        }
        // An id that is both hidden and shown keeps its column.
        hidden.removeAll(shown);
        StringBuffer drop = new StringBuffer();
        for (Iterator it = hidden.iterator(); it.hasNext();) {
            // Each name goes through the processor's identifier generation, as in the SQL.
            drop.append(' ').append(processor.generateIdentifier((String) it.next()));
        }
        // substring(1) removes the leading space. Example: hidden A and B give "data T; set
        // T(drop=A B); run;".
        return hidden.isEmpty() ? "" : "\ndata " + table + ";\n\tset " + table + "(drop=" + drop.substring(1) + ");\nrun;\n";
    }

    public String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy)
            throws IntelligentQueryException {
        return RESULT_SET_STRUCTURE;
    }
}
