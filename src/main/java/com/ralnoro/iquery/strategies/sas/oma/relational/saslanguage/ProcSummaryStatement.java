package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.ExpandedProcSummaryStatement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 A Statement that generates a summary step for the output result items
 of a data selection, using ExpandedProcSummaryStatement.
 */

public class ProcSummaryStatement extends AbstractSASStatement
{
    /**
     * %RESULT_TABLE_NAME% is left as a placeholder in the table name, so every instance returns
     * the same output name.
     */
    private static String OUTPUT_TABLE_NAME      =  "%RESULT_TABLE_NAME%_sum";

    public ProcSummaryStatement(DataSelection dataSelection, String baseTableName) throws GenerationException
    {
        super(dataSelection,baseTableName);
    }

    public void prepareSQL() throws GenerationException
    {
        // Appends to the buffer, so calling this twice emits the summary twice.
        _stringBuff.append(generateProcSummary());
    }

    public String getOutputTableName()
    {
        return OUTPUT_TABLE_NAME;
    }

    private String generateProcSummary()  throws GenerationException
    {
        //check modes
        boolean isModelDetailed = DataRetrievalUtil.isModelDetailed(_dataSelection);

        List categories = new ArrayList();
        List measures   = new ArrayList();

        //select only needed items

        Iterator iterator = _dataSelection.getSelectedItems().iterator();
        while (iterator.hasNext()) {
            SelectedItem arg = (SelectedItem) iterator.next();
            DataItem dataItem = arg.getItem();
            Role role = arg.getRole();

            //only output result items are taken here
            boolean isOutputResultItem = Role.isOutputResultRole(_dataSelection, role);

            //select what needs to be generated
            if (!isOutputResultItem) {
                continue;
            }

            //add attribute to categories, content to measure
            boolean isItemToSummarize = DataRetrievalUtil.isSummarizableItem(dataItem);

            if ( isItemToSummarize ){
                measures.add(dataItem);
            } else {
                // categories is filled but not passed to the summary statement below.
                categories.add(dataItem);
            }

        }

        //only sum if there are no distinct aggregations, except in detailed mode
        boolean onlySumIfNoDistinctAggs = true;
        // Outside detailed mode, only sums are used when there are no distinct aggregations.
        // Detailed mode lifts that limit, the same as in the grand total step.
        if ( isModelDetailed ){
            onlySumIfNoDistinctAggs = false;
        }

        //calculate aggregation stats
        boolean isAsync = IQSystemProperties.isSasSubmitAsync();
        // The arguments match the grand total step except the third, false here. Keep the two
        // calls in step when changing either.
        AbstractSASStatement statement = new ExpandedProcSummaryStatement(_dataSelection, _baseTableName, false, false, null,
                measures, 0,  getOutputTableName(), true, true, true, !isAsync, onlySumIfNoDistinctAggs);
        statement.setDataSelectionProcessor(getDataSelectionProcessor());
        statement.setSQLFactory(getSQLFactory());
        statement.prepareSQL();
        String code = statement.writeSQL();

        return code;
    }

}
