/*
 * Builds the SAS code that turns each fraction-of-grand-total item into its row value divided by
 * the matching column of a grand total table. generate collects comparison columns first, because
 * building them fills a shared list of items that the grand total summary then summarizes. The
 * emitted text runs in a different order from the one in which it is built. It creates the grand
 * total table, optionally recomputes non-visual denominators in that table, then joins every base
 * row with the grand total rows into a comparison table, and finally drops the base table and
 * renames the comparison table to the base name. needsNonVisualTotalCalc decides per item whether
 * denominators need that recomputation, which happens when the item's numerator is non-additive.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.ExpandedProcSummaryStatement;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Grand total comparison step.
 * This step generates the following steps
 * 1. Create "GT" table
 * 2. Non-visual totals update step
 * 3. Create "Comp" table
 * 4. Substitute (drop) old table with Comp table
 *
 */
public class FractionOfGrandTotalStep
{
    /**
     * Returns an empty string when the selection has no grand total comparison items. Otherwise
     * the work tables are named from tableName, so for example "t1" gives "t1gt" for the grand
     * totals and "t1comp" for the comparison result.
     */
    public static String generate(DataSelectionProcessorAbstract dsProcessor,DataSelection dataSelection, SQLFactoryInterface sqlFactory, String tableName) throws GenerationException {
        boolean hasGrandTotalComparison = FractionOfTotalUtilImpl.checkGrandTotalComparisonItems(dataSelection);
        if (!hasGrandTotalComparison) {
            return "";
        }

        // 1. generate table with grand totals: table name = tableName + 'gt'
        String grandTotalTableName = new StringBuffer().append(tableName).append("gt").toString();
        // 2. generate intermediate comparison table: table name = tableName + 'comp'; it will be used as the final
        // table, so tableName will be dropped and replaced with comparison table
        String outputComparisonTableName = new StringBuffer().append(tableName).append("comp").toString();

        // Shared list: generateComparisonTable fills it with the items the grand total must
        // summarize, and generateGrandTotalTable reads it afterwards.
        List usedFractionOfTotals = new ArrayList();

        // Must run before generateGrandTotalTable, since the grand total step only summarizes what
        // this call put into usedFractionOfTotals; swapping them would give an empty measure list.
        String comparisonTableCode    = generateComparisonTable(dsProcessor,dataSelection, tableName, grandTotalTableName, outputComparisonTableName, usedFractionOfTotals);
        String grandTotalTableCode    = generateGrandTotalTable(dsProcessor,dataSelection, sqlFactory, tableName, grandTotalTableName, usedFractionOfTotals);
        String tableSubstitutionCode  = generateTableSubstitution(tableName, outputComparisonTableName);
        //add non-visual total update step for grand totals
        String nonVisualTotalsUpdateCode = generateNonVisualTotalDenominators(dsProcessor,dataSelection, tableName, grandTotalTableName);

        String startComment  = "\n\n/* Grand total comparison step begin */\n";
        String endComment    = "\n/* Grand total comparison step end */\n";

        // Appended in execution order rather than generation order. The gt table must exist before
        // the non-visual update changes it and before the comparison select reads it. The
        // substitution comes last because it drops tableName, which the comparison select still
        // reads.
        StringBuffer code = new StringBuffer();
        code.append(startComment);
        code.append(grandTotalTableCode);
        code.append(nonVisualTotalsUpdateCode);
        code.append(comparisonTableCode);
        code.append(tableSubstitutionCode);
        code.append(endComment);
        return code.toString();
    }

    // true if any selected item needs a non-visual total calculation
    public static boolean needsNonVisualTotalsCalc(DataSelection dataSelection) throws GenerationException
    {
        // The loop ends at the first item that needs the calculation, so the result is true if any
        // selected item needs it. A null reason means no explanation text is built.
        boolean needsNonVisualTotalCalc = false;
        Iterator iterator = dataSelection.getSelectedItems().iterator();
        while(iterator.hasNext() && !needsNonVisualTotalCalc){
            SelectedItem arg = (SelectedItem)iterator.next();
            DataItem item = arg.getItem();
            Role role = arg.getRole();
            needsNonVisualTotalCalc = needsNonVisualTotalCalc(dataSelection, item, role, null /* no logging */);
        }

        return needsNonVisualTotalCalc;
    }

    /**
     * Returns an empty string in detailed mode or when no selected item needs the calculation.
     * Otherwise it passes the input variable names to NonVisualTotalsUpdateStep, which works
     * through a table named tableName plus "_nvt" (for example "t1_nvt") and targets the grand
     * total table.
     */
    private static String generateNonVisualTotalDenominators(DataSelectionProcessorAbstract dsProcessor,DataSelection dataSelection, String tableName, String grandTotalTableName) throws GenerationException
    {
        //if DETAILED mode then nothing should be done
        if(DataRetrievalUtil.isModelDetailed(dataSelection)){
            return "";
        }

        String nonVisualTotalsUpdateCode = "";

        // why stays null unless verbose proc comments are enabled, and every explanation append
        // below is guarded by that null check, so no reason text is built in the normal case.
        StringBuffer why = null;
        if (IQSystemProperties.isVerboseProcCommentsEnabled(FractionOfGrandTotalStep.class)) {
            why = new StringBuffer();
        }

        //find out each item needing nonVisualTotalCalc
        List columnVarList = new ArrayList(); //list of strings each is name of variable used to nonVisualTotal calculation
        Iterator iterator = dataSelection.getSelectedItems().iterator();
        while(iterator.hasNext()) {
            SelectedItem selectedItem = (SelectedItem) iterator.next();
            DataItem resultItem = selectedItem.getItem();
            Role role = selectedItem.getRole();
            String alias = resultItem.getResultSetID();
            // A fresh buffer per item, so each line of the generated comment carries only that
            // item's reason.
            StringBuffer reason = why != null ? new StringBuffer() : null;
            boolean needsNonVisualTotalCalc = needsNonVisualTotalCalc(dataSelection, resultItem, role, reason);
            //add to output
            if ( needsNonVisualTotalCalc ){
                //add the name of Variable used as input for nonVisualTotal calculation.
                String aliasGt = generateFoTInputVarName(alias, dsProcessor, dataSelection, resultItem);
                // The variable may be the numerator's alias rather than the fraction item's own
                // alias, as chosen by generateFoTInputVarName, so the update targets the same
                // column the comparison step divides by.
                columnVarList.add(aliasGt);

                //add comment
                if(why != null){
                    why.append("\n *    updating ").append(alias).append(" : ").append(reason);
                }
            }
            else {
                if ( why != null ){
                    why.append("\n *    ignoring ").append(alias).append(" : ").append(reason);
                }
            }
        } // while

        StringBuffer comment = new StringBuffer();
        comment.append("during FoT GrandTotal step");
        if (why != null) {
            comment.append(why);
        }

        // When no item qualified, no step is generated and the empty string set above is returned.
        if ( columnVarList.size() > 0 ){
            //output step
            //get a table name for non-visual totals
            String columnTotalsTableName = new StringBuffer().append(tableName).append("_nvt").toString();
            //generate step
            nonVisualTotalsUpdateCode = NonVisualTotalsUpdateStep.generate(dsProcessor,columnVarList,null,columnTotalsTableName,grandTotalTableName,comment.toString());
        }
        return nonVisualTotalsUpdateCode;
    }

    /**
     * True only when the role is an output result role, the item is a fraction of total, and its
     * numerator is a non-additive measure. The reason buffer, when given, always receives exactly
     * one explanation, including in the false cases.
     */
    public static boolean needsNonVisualTotalCalc(DataSelection dataSelection, DataItem resultItem, Role role, StringBuffer reason) throws GenerationException
    {
        boolean needsNonVisualTotalCalc = false;
        //check item role
        boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, role);
        // why is overwritten as each check passes, so the text appended at the end describes the
        // last check that was reached.
        String why = "Item has a non-output result role '" + role + "'";

        if(isOutputResultItem) {
            //check if Fraction-of-Total item
            boolean item     = FractionOfTotalUtilImpl.isFractionOfTotalItem(resultItem);
            why = "Item is not a Fraction-of-Total";
            if ( item ){
                Function fotItem_aggType = resultItem.getAggregationType();

                //get numerator item
                DataItem numerator = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(resultItem);
                String aliasNum    = numerator.getResultSetID();
                Function         num_aggType = numerator.getAggregationType();

                boolean nonAdditiveNumerator = DataRetrievalUtil.isNonAdditiveMeasure(numerator);
                needsNonVisualTotalCalc = nonAdditiveNumerator;
                if(nonAdditiveNumerator){
                    String aliasFoT  = resultItem.getResultSetID();
                    why = "Aggregations for Fraction-of-Total (alias=" +aliasFoT + ", agg=" + fotItem_aggType + ") and it's numerator (alias=" + aliasNum + ", agg=" + num_aggType + ") are non-additive.";
                }
                else {
                    why = "Aggregation for Fraction-of-Total's numerator (alias=" + aliasNum + ", agg=" + num_aggType + ") is additive.";
                }
            }
        }

        if ( reason != null ) reason.append(why);
        return needsNonVisualTotalCalc;
    }

    /**
     * Builds the select list of the comparison table. Items with a non-output role that are
     * inactive or unsorted are left out of it. Such items still go into usedItems if some
     * fraction-of-total item in the query uses them, so the grand total can summarize them.
     * Fraction-of-grand-total items become ratio columns, and every other kept item is passed
     * through unchanged and added to usedItems.
     */
    private static String generateComparisonTable(DataSelectionProcessorAbstract dsProcessor,DataSelection dataSelection, String tableName, String grandTotalTableName, String outputComparisonTableName, List usedItems) throws GenerationException
    {
        StringBuffer comment = null;
        if (IQSystemProperties.isVerboseProcCommentsEnabled(FractionOfGrandTotalStep.class)) {
            comment = new StringBuffer("/* Generating Fraction-of-Totals");
        }

        // The from clause has no join condition, so every row of the base table (dat) is paired
        // with every row of the grand total table (gt).
        String template =
                "proc sql;\n" +
                        "  create table {outputComparisonTableName} as\n" +
                        "  select\n" +
                        "{columns}\t" +
                        "from {tableName} as dat, {grandTotalTableName} as gt;\n" +
                        "quit;\n\n";
        //init sql params
        StringBuffer columns = new StringBuffer();

        // postProcess is true when a later sorting step is needed. Only then are the
        // forced-formatting unformatted columns carried along.
        boolean postProcess = RelationalSortingStep.isSortingStepNeeded(dataSelection);
        boolean isUnformattedDataBQ = dataSelection.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);

        //for each item...
        List selectedItems = dataSelection.getSelectedItems();
        Iterator iter = selectedItems.iterator();
        while (iter.hasNext()) {
            //get item data
            SelectedItem selectedItem = (SelectedItem) iter.next();
            DataItem resultItem = selectedItem.getItem();
            Role role = selectedItem.getRole();

            //select what needs to be generated
            boolean isOutputResultItem  = Role.isOutputResultRole(dataSelection, role);
            boolean isInactive = Role.isInactiveRole(dataSelection,role);
            boolean hasSort = resultItem.getSortDirection() != DataItemActionType.SORT_NONE;
            // A non-output item is kept only if it is active and has a sort direction. Such items
            // pass through so that the later sorting can still use them.
            if(!isOutputResultItem &&
                    (isInactive  || !hasSort )
              ) {
                if(FractionOfTotalUtilImpl.isUsedByFractionOfTotalInQuery(dataSelection,resultItem)){
                    //keep it for the grand total calculation
                    usedItems.add(resultItem);
                    if(comment!=null){
                        comment.append("\n *  ").append(resultItem.getResultSetID()).append(" : used by Fraction of Total item, but dropping during FoT calc because role is ").append(role);
                    }
                } else {
                    if ( comment != null){
                        comment.append("\n *  ").append(resultItem.getResultSetID()).append(" : ignored because its role is ").append(role).append(" and it is not used in post process sorting or ranking");
                    }
                }
                continue;
            }

            //add ',' to column list
            if (columns.length() > 0) {
                // The separator goes before every column except the first, so the list has no
                // leading or trailing comma.
                columns.append(", " + '\n');
            }
            //generateColumn item with respect to its content type
            boolean item     = FractionOfTotalUtilImpl.isFractionOfGrandTotalItem(resultItem);
            if ( item ){
                String outputColAlias = resultItem.getResultSetID();
                // The numerator and the denominator both come from this column, in dat and in gt
                // respectively.
                String inputColAlias  = generateFoTInputVarName(outputColAlias, dsProcessor, dataSelection, resultItem);

                String fractionColumn = generateFractionColumn(dsProcessor,dataSelection, resultItem, role, inputColAlias, outputColAlias);
                columns.append(fractionColumn);

                // When the input alias equals the item's own alias, the item's own column is the
                // one summarized into gt, so the item goes into usedItems. When the numerator
                // alias is used instead, nothing is added here for this item.
                if(outputColAlias.equals(inputColAlias)) {
                    if ( comment != null){
                        comment.append("\n *  ").append(outputColAlias).append(" : using as FoGT item");
                    }
                    usedItems.add(resultItem);
                }
                else {
                    if ( comment != null){
                        comment.append("\n *  ").append(outputColAlias).append(" : calculated as Fraction of Grand Total item using ").append(inputColAlias);
                    }
                }
            } //if
            else {
                columns.append("\t").append("dat." + dsProcessor.generateIdentifier(resultItem.getResultSetID()));

                boolean isUnformattedData = isUnformattedDataBQ; //BQ.returnUnformattedData
                if (!isUnformattedData) {
                    int formatType = selectedItem.getFormatType();
                    isUnformattedData = formatType == 1; //BIT.formatType0=formatted 1=unformatted
                }
                boolean isExtraUnformattedColumnNeeded = true;

                //check forced formatting
                boolean isUnformattedNeededForItem = FFGeneration.isUnformattedDataNeededForItem(selectedItem, dataSelection);

                /*
                *  No extra unformatted column is needed when unformatted data is
                *  returned and the item is not sorted.
                */
                if (isUnformattedNeededForItem && isUnformattedData && postProcess && DataItemActionType.SORT_NONE.equals(resultItem.getSortDirection())) {
                    // Besides the case described above, skipping the extra column also needs
                    // forced formatting to apply to the item and a post-process sorting step to be
                    // present.
                    isExtraUnformattedColumnNeeded = false;
                }
                if(comment != null) comment.append("\n *  ").append(resultItem.getResultSetID()).append(" : passing thru unchanged");

                // The unformatted column is appended right after the item's own column within the
                // same list entry, joined by ", dat.", under the forced-formatting alias from
                // FFGeneration.
                if (isUnformattedNeededForItem && postProcess && isExtraUnformattedColumnNeeded) {
                    columns.append(", dat.");
                    String ffUnfAlias = FFGeneration.getUnformattedAlias(resultItem);
                    columns.append(dsProcessor.generateIdentifier(ffUnfAlias));
                    if(comment != null) comment.append("\n *  ").append(ffUnfAlias).append(" : included for forced formatting");
                }
                usedItems.add(resultItem);
            } //else not fotItem

        }
        // Ends the last column with a newline so the tab and from clause in the template start on
        // a new line.
        columns.append("\n");

        //create params map
        HashMap args = new HashMap();
        args.put("tableName", tableName);
        args.put("grandTotalTableName", grandTotalTableName);
        args.put("outputComparisonTableName", outputComparisonTableName);
        args.put("columns", columns.toString());


        String code = TemplateFormatter.format(template, args);
        if(comment!=null){
            comment.append("\n */\n");
        }
        // The verbose comment was opened as a SAS block comment and is closed just above, so it
        // can go straight in front of the proc sql code.
        return (comment == null ? "" : comment.toString()) + code;
    }

    /**
     * For inputColumnAlias "sales" and outputColumnAlias "pct", this gives a tab, then dat.sales /
     * gt.sales as pct, with both sales names passed through generateIdentifier. It then adds the
     * item's format and label statements from GenerationUtil.
     */
    private static String generateFractionColumn(DataSelectionProcessorAbstract dsProcessor,DataSelection dataSelection, DataItem comparisonItem, Role role, String inputColumnAlias, String outputColumnAlias) throws GenerationException
    {
        //define column divisor
        StringBuffer column = new StringBuffer();

        //get column names for numerator and denominator
        String numAlias = new StringBuffer().append("dat.").append(dsProcessor.generateIdentifier(inputColumnAlias)).toString();
        String demAlias = new StringBuffer().append("gt.").append(dsProcessor.generateIdentifier(inputColumnAlias)).toString();

        column.append("\t").append(numAlias);
        column.append(" / ");
        column.append(demAlias);
        column.append(" as ").append(outputColumnAlias);
        column.append(" ").append(GenerationUtil.generateFormatEqStatement(comparisonItem));
        column.append(" ").append(GenerationUtil.generateLabelEqStatement(comparisonItem));

        return column.toString();
    }

    /**
     * Defaults to the fraction item's own alias. If the numerator is needed for post-processing,
     * the numerator's alias is returned instead. For example, a fraction "pctSales" with numerator
     * "sales" then yields "sales".
     */
    public static String generateFoTInputVarName(String aliasFoT, DataSelectionProcessorAbstract dsProcessor,DataSelection dataSelection, DataItem item) throws GenerationException
    {
        String varName = aliasFoT; //default is using items alias
        boolean useNumeratorItemInstead = useNumeratorAliasForInputVar(dsProcessor,dataSelection,item);
        if ( useNumeratorItemInstead ){
            //use numerator alias instead
            DataItem numeratorItem = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
            String aliasNum = numeratorItem.getResultSetID();
            varName = aliasNum;
        }
        return varName;
    }

    private static boolean useNumeratorAliasForInputVar(DataSelectionProcessorAbstract dsProcessor,DataSelection dataSelection, DataItem item) throws GenerationException
    {
        boolean useNumeratorItemInstead = false; // the one FoT points to

        DataItem numeratorItem = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
        Role numeratorRole     = FractionOfTotalUtilImpl.getNumeratorRoleInQuery(dataSelection,item); // pointing item needed in post process?
        // When the numerator has no role in the query (a null role), the fraction item's alias is
        // kept and the processor is not consulted.
        if ( numeratorRole != null ) useNumeratorItemInstead = dsProcessor.isNeededForPostProcess(dataSelection, numeratorItem, numeratorRole);
        return useNumeratorItemInstead;
    }

    /**
     * Emits a proc sql drop of the original table, then a proc datasets change that renames the
     * replacement table to the original name. Later steps can then keep referring to the original
     * table name. The drop frees the name before the change statement reuses it.
     */
    private static String generateTableSubstitution(String originalTableName, String replacementTableName)
    {
        String template =
                "proc sql;\n" +
                        "\tdrop table {originalTableName};\n" +
                        "quit;\n\n" +
                        "proc datasets NOLIST;\n" +
                        "   change {replacementTableName}={originalTableName};\n"+
                        "run;";

        HashMap args = new HashMap();
        args.put("originalTableName", originalTableName);
        args.put("replacementTableName", replacementTableName);

        String code = TemplateFormatter.format(template, args);
        return code;
    }

    /**
     * Builds the grand total summary over inputTableName into outputTableName. Only items from
     * usedItems that are summarizable become measures, and the others are dropped without notice.
     */
    private static String generateGrandTotalTable(DataSelectionProcessorAbstract dsProcessor,DataSelection dataSelection, SQLFactoryInterface sqlFactory, String inputTableName, String outputTableName, List usedItems) throws GenerationException
    {

        //check modes
        boolean isModelDetailed = DataRetrievalUtil.isModelDetailed(dataSelection);

        List measures   = new ArrayList();

        //select only needed items
        for (int i=0; i < usedItems.size();i++) {
            DataItem usedItem = (DataItem)usedItems.get(i);

            //check if item is a content
            boolean isItemToSummarize = DataRetrievalUtil.isSummarizableItem(usedItem);

            if ( isItemToSummarize) measures.add(usedItem);
        }

        //only sum if there are no distinct aggregations, except in detailed mode
        boolean onlySumIfNoDistinctAggs = true;
        // In detailed mode the summary is not limited to sums, even when distinct aggregations are
        // absent.
        if ( isModelDetailed ){
            onlySumIfNoDistinctAggs = false;
        }

        //calculate grand total stats
        boolean isAsync = IQSystemProperties.isSasSubmitAsync();
        // isAsync is read from the system properties and passed negated as the second-to-last
        // argument.
        AbstractSASStatement statement = new ExpandedProcSummaryStatement(dataSelection, inputTableName, true, false, null,
                measures, 0, outputTableName, true, true, true, !isAsync, onlySumIfNoDistinctAggs);
        // The processor and factory are set before prepareSQL, which builds the statement text
        // that writeSQL then returns.
        statement.setDataSelectionProcessor(dsProcessor);
        statement.setSQLFactory(sqlFactory);
        statement.prepareSQL();
        String code = statement.writeSQL();
        return code;
    }

}
