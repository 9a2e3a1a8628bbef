package com.ralnoro.iquery.dataservices;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParseError;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNodeUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.TokenError;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.ExpandedProcSummaryStatement;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Convenience methods for working with a DataSelection object and its metadata.
 *
 */
public class DataRetrievalUtil extends IQModelImplUtilities
{

    // ******
    // PUBLIC
    // ******

    /**
     * Returns <code>true</code> if the specified query contains data items that have a summarizeable aggregation.
     *
     * @param ds the source DataSelection
     * @return <code>true</code> if the DataSelection contains a data item that has a summarizeable aggregation, otherwise <code>false</code>
     * @throws GenerationException if there was a problem that prevented the queries data information from being determined.
     */
    public static boolean hasSummarizeableItems(DataSelection ds)
        throws GenerationException
    {
        return _hasSummarizeableItems(ds);
    }

    /**
     * Returns <code>true</code> if the specified query contains data items that have a summarizeable aggregation.
     *
     * @param bq the source BusinessQuery
     * @return <code>true</code> if the BusinessQuery contains a data item that has a summarizeable aggregation, otherwise <code>false</code>
     * @throws IllegalArgumentException if there was a problem that prevented the queries data information from being determined.
     */
    public static boolean hasSummarizeableItems(BusinessQuery bq)
        throws IllegalArgumentException
    {
        try
        {
            // Checked GenerationException is wrapped so this overload can be called without a
            // throws clause.
            return _hasSummarizeableItems(bq);
        }
        catch (GenerationException ge)
        {
            throw new IllegalArgumentException(ge);
        }

    }

    /**
     * Returns <code>true</code> if the specified query contains data items that have a summarizeable aggregation.
     *
     * @param bq  the BusinessQuery to be checked
     * @return <code>true</code> if the query contains data items that have a summarizeable aggregation, otherwise <code>false</code>
     * @throws GenerationException if there was a problem that prevented the queries data information from being determined.
     */
    private static boolean _hasSummarizeableItems(BusinessQuery bq)
        throws GenerationException
    {
        boolean summarizeable = false;
        if (bq != null)
        {
            List selectedItems = bq.getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty())
            {
                Iterator items = selectedItems.iterator();
                // Stops at the first summarizable output item. Items whose role is not an output
                // result role are never checked.
                while (items.hasNext() && summarizeable == false)
                {
                    SelectedItem item = (SelectedItem) items.next();
                    // Only output result roles are processed
                    Role role = item.getRole();
                    if (Role.isOutputResultRole(bq, role))
                    {
                        if (isSummarizableItem(item.getItem()))
                            summarizeable = true;
                    }
                }
            }
        }
        return summarizeable;
    }

    /**
     * Determines whether a <code>DataItem</code> is summarizable.
     * @param item the <code>DataItem</code> being queried.
     * @return True if this <code>DataItem</code> has a summary type aggregation, otherwise <code>false</code>
     * @throws IllegalArgumentException if there was a problem that prevented the items data information from being determined.
     */
    public static boolean isItemToSummarize(DataItem item)
        throws IllegalArgumentException
    {
        try
        {
            return isSummarizableItem(item);
        }
        catch (GenerationException ge)
        {
            throw new IllegalArgumentException(ge);
        }

    }

    /**
     * Determines whether a <code>DataItem</code> is summarizable.
     * @param item the <code>DataItem</code> being queried.
     * @return True if this <code>DataItem</code> has a summary type aggregation, otherwise <code>false</code>
     * @throws GenerationException if there was a problem that prevented the items data information from being determined.
     */
    public static boolean isSummarizableItem(DataItem item)
        throws GenerationException
    {
        boolean returnBool = false;
        if (item != null)
        {
            // Check first if this item is a fraction of total item, if so check the numerator
            // If summarization is required on the numerator the fraction of total item returns true
            if (FractionOfTotalUtilImpl.isFractionOfTotalItem( item ))
            {
                DataItem numerator = FractionOfTotalUtilImpl.getFractionOfTotalNumerator( item );
                // Goes through the wrapper, so a GenerationException on the numerator comes out as
                // IllegalArgumentException.
                if (isItemToSummarize (numerator))
                    return true;
            }

            DataItemActionType itemUsage = item.getUsage();
            int expressionType = item.getExpressionType();
            Function aggregationType = item.getAggregationType();
            FunctionNameID functionID = null;
            if (aggregationType != null)
                functionID = aggregationType.getFunctionNameID();

            // Expression type 2 with an aggregation on a measure or detail item
            if ((functionID != null) && (expressionType == 2))
            {
                if (((itemUsage == DataItemActionType.USAGE_AGGREGATE) ||
                     (itemUsage == DataItemActionType.USAGE_DETAIL)))
                {
                    returnBool = true;
                }
            }
        }
        return returnBool;
    }

    /**
     * Returns <code>true</code> if the specified aggregation will provide a visual meaningful total item.  Don't
     * call this method to determine whether a data item will have a summarizeable aggregation.
     * @param itemUsage the DataItem's usage
     * @param functionID the DataItem's functionID
     * @return <code>true</code> if the aggregation supports summarization.
     */
    public static boolean visualTotalStatistic(DataItemActionType itemUsage, FunctionNameID functionID)
    {
        boolean additiveStatistic = false;
        if (functionID != null)
        {
            // Detail items total only SUM and the additive internal aggregation. Aggregate items
            // also allow COUNT, FREQ and N. Any other usage returns false.
            if (itemUsage == DataItemActionType.USAGE_DETAIL)
            {
                additiveStatistic = functionID.equals(FunctionNameID.SUM) ||
                                    functionID.equals(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE);
            }
            else if (itemUsage == DataItemActionType.USAGE_AGGREGATE)
            {
                additiveStatistic = functionID.equals(FunctionNameID.SUM) ||
                                    functionID.equals(FunctionNameID.COUNT) ||
                                    functionID.equals(FunctionNameID.FREQ) ||
                                    functionID.equals(FunctionNameID.N) ||
                                    functionID.equals(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE);
            }
        }
        return additiveStatistic;
    }

    /**
     * Determines whether the data item has a valid ROLAP aggregation.  For internal aggregations the
     * expression itself, or every data item it uses, must have a valid ROLAP aggregation.
     *
     * @param  dataItem  the data item to validate
     * @return <code>true</code> if the item has a valid ROLAP aggregation
     */
    public static boolean hasValidROLAPAggregation(DataItem dataItem)
    {
        boolean isValid=false;

        if (dataItem!=null)
        {
            Function aggregation = dataItem.getAggregationType();
            ExpressionInterface expr = dataItem.getExpression();
            DataItemActionType actionType = dataItem.getUsage();
            isValid = isValidROLAPAggregation(actionType,expr,aggregation,dataItem.getBusinessModel());
        }

        return isValid;
    }

    /**
     * Determines if the data item has a valid ROLAP aggregation.  This version of the method
     * allows you to pass in an alternate Function object that can override the current aggregation
     * type (null is allowed).
     *
     * @param  dataItem  the data item to validate
     * @param  aggregation  the function object which to replace the current function (or null)
     * @return <code>true</code> if data item has a valid ROLAP aggregation
     */
    public static boolean isValidROLAPAggregation(DataItem dataItem, Function aggregation)
    {
        boolean isValid=false;

        if (dataItem!=null)
        {
            ExpressionInterface expr = dataItem.getExpression();
            DataItemActionType actionType = dataItem.getUsage();
            isValid = isValidROLAPAggregation(actionType,expr,aggregation,dataItem.getBusinessModel());
        }

        return isValid;
    }


    // For use internally with the parts of an item rather than the item itself
    static boolean isValidROLAPAggregation(DataItemActionType actionType, ExpressionInterface expr,
                                           Function aggregation, BusinessModel businessModel)
    {
        boolean isValid=false;

        if( actionType == DataItemActionType.USAGE_AGGREGATE)
        {
            // For aggregate usage the type after aggregation decides. Types 3 and 11 reject at
            // once, before the function is checked.
            int exprType = getExpressionTypeFactoringInAggregation(expr, actionType, aggregation);
            // Expression types 3 and 11 cannot be aggregated
            if( exprType == 3 ||
                exprType == 11 )
                return false;
        }

        // A constant never has a valid ROLAP aggregation.
        if ( !( expr instanceof ConstantExpressionInterface) && aggregation !=null)
        {
            isValid = isValidROLAPAggregation(aggregation);

            // Internal aggregations depend on the expression itself.
            FunctionNameID functionName = aggregation.getFunctionNameID();
            if (functionName!=null &&
                (functionName.equals(FunctionNameID.INTERNAL_AGGREGATION) ||
                 functionName.equals(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE) ) )
            {
                try
                {
                    // For internal aggregations the function check above is replaced entirely, and
                    // only the expression decides.
                    isValid = containsValidUserTypedAggregation(expr,businessModel);
                    if( !isValid )
                    {
                        // We may still be okay.  Find all underlying data items used by this expr
                        // and check that all pass validation for ROLAP aggregation.
                        List resources = new ArrayList();
                        // Search flag mask passed as is to Utils.addResource.
                        int searchFlags = 65533;

                        Utils.addResource(resources,expr,DataItem.class,searchFlags);

                        // Loop to check if each resources is valid or not.  Count is used to determine
                        // if we have a resource to check.
                        if( resources.size() > 0)
                        {
                            boolean allValid = true;

                            // Loop as long as we are valid
                            Iterator iter = resources.iterator();
                            // Recurses into each referenced item. An empty resource list leaves
                            // the result from containsValidUserTypedAggregation, which is false at
                            // this point.
                            while( iter.hasNext() && allValid)
                            {
                                DataItem dataItem = (DataItem)iter.next();
                                // Now check..
                                allValid &= hasValidROLAPAggregation(dataItem);
                            }
                            isValid = allValid;
                        }
                    }
                }
                catch (MetadataException e)
                {
                // A metadata failure is logged only at debug level. It leaves whatever validity
                // was set before the failure.
                if (Logger.isDebugEnabled(DataRetrievalUtil.class)) {
                    Logger.debug("Problem when checking for ROLAP aggregation.", DataRetrievalUtil.class);
                }
                }
            }
        }
        return(isValid);
    }


    /**
     * Always returns <code>false</code>; use isValidROLAPAggregation(Function) instead.
     * @param funcID the function name to check.
     * @return <code>false</code>
     */
    public static boolean isValidROLAPAggregation(String funcID)
    {
        return (false);
    }

    /**
     * Returns true if the aggregation rule passed in is able to provide a valid ROLAP aggregation
     * @param aggregation the Function to check.
     * @return <code>true</code> if aggregation is a valid ROLAP function, otherwise <code>false</code>
     */
    public static boolean isValidROLAPAggregation(Function aggregation)
    {
        if (aggregation==null)
            return false;
        FunctionNameID functionNameID = aggregation.getFunctionNameID();
        return(isValidROLAPAggregation(functionNameID));
    }

    /**
     * Returns true if the aggregation rule passed in is able to provide a valid ROLAP aggregation
     * @param functionNameID the FunctionNameID to check.
     * @return <code>true</code> if functionNameID is a valid ROLAP function, otherwise <code>false</code>
     */
    public static boolean isValidROLAPAggregation(FunctionNameID functionNameID)
    {
        if( functionNameID == null)
            return false;

        // A function is valid for ROLAP exactly when the summary statement has statistic text for
        // it.
        if( ExpandedProcSummaryStatement.getStatisticText( functionNameID ) != null)
            return true;
        return false;
    }

    /**
     * Return <code>true</code> if the model is accessing data from a ROLAP data source.
     *
     * @param  ds  the data selection
     * @return <code>true</code> if the data selection is/was accessing data from ROLAP
     * @throws GenerationException if there was any problem determining the type of data source.
     */
    public static boolean isModelROLAP(DataSelection ds)
        throws GenerationException
    {
        // An OLAP input structure is not ROLAP
        if(ds.getInputStructure().isOLAP())
            return false;

        // Else go through each field to look for a ROLAP source.
        List selectedItems = ds.getSelectedItems();
        Iterator selectedItemsIter = selectedItems.iterator();
        while (selectedItemsIter.hasNext())
        {
            SelectedItem selectedItem = (SelectedItem)selectedItemsIter.next();
            Role role = selectedItem.getRole();
            // A row role indicates ROLAP
            if (role == Role.ROW)
                return true;

        }
        return false;
    }

    public static boolean isGrandRole(Role role)
    {

        // Only the COLUMN role counts as the grand role.
        if (role != null)
        return role.equals(Role.COLUMN);
        return false;
    }

    public static boolean isGrandTotal(DataSelection ds)
    {
        String totalType = ds.getTotalType(Role.COLUMN);
        boolean returnBool = false;
        // Only the total type on the column role is checked.
        if (totalType != null && (totalType.equals("GRANDTOTAL") || totalType.equals("AXISTOTAL")))
            returnBool = true;

        return(returnBool);
    }

    /**
     *  This will only detect if the model is a grand total if all items that are out
     * put in the selection are grand total items.
     * 
     * @param ds
     * @return boolean
     * @throws GenerationException 
     */
    public static boolean isModelGrandTotal(DataSelection ds)
        throws GenerationException
    {
        // if we don't have a grand total that clearly then return false
        if( !isGrandTotal(ds))
            return false;
        List selectedItems = ds.getSelectedItems();
        Iterator selectedItemsIter = selectedItems.iterator();
        while( selectedItemsIter.hasNext())
        {
            SelectedItem selectedItem = (SelectedItem)selectedItemsIter.next();
            Role role = selectedItem.getRole();
            // Output result items must all be in the grand role
            boolean isOutputResultItem = Role.isOutputResultRole(ds,role);
            // Non-output items are ignored. An empty selection with a grand total set returns
            // true.
            if (isOutputResultItem && !isGrandRole(role))
                return false;
        }
        return(true);
    }

    /**
     * This method will return true if the given Data Selection has any result items with a rank filter step.
     *
     * @param ds
     * @return boolean, true if the data selection has ranked items.
     */
    public static boolean isModelRanked(DataSelection ds)
    {
        return(getRankedItemCount(ds)>0);
    }

    /**
     * Returns the number of result items on this Data Selection that have at least one rank filter step.
     * @param ds  The DataSelection
     * @return int, the number of ranked items.
     */
    public static int getRankedItemCount(DataSelection ds)
    {
        List resultItems = ds.getResultItems();
        int rankedItemsCount = 0;
        for (Iterator iter = resultItems.iterator();  iter.hasNext();)
        {
            DataItem item = (DataItem)iter.next();
            if (item.hasSteps())
            {
                List steps = item.getSteps();
                for (Iterator iterator = steps.iterator();  iterator.hasNext();)
                {
                    StepInterface element = (StepInterface)iterator.next();
                    // Each item is counted at most once, however many rank filter steps it has.
                    if (element instanceof DataItemRankFilter )
                    {
                        rankedItemsCount++;
                        break;
                    }
                }

            }
        }
        return(rankedItemsCount);
    }

    /**
     * Generates a format string for the specified data item.
     *
     * @param di the data item.
     * @return a format string for the specified data item.
     * @throws MetadataException if a valid format string was not returned.
     */
    public static String generateFormat(DataItem di)
        throws MetadataException
    {
        try
        {
            return generateDefaultFormat(di);
        }
        catch (MetadataUnresolvedException e)
        {
            // The unresolved failure is reported with the item's ID, and the original exception is
            // not chained.
            throw new MetadataException( getMessageFormatter("DataRetrievalUtil.CannotGenerateFormat.fmt.txt", // NO I18N
                                             new Object[]{di.getID()}));
        }
    }


    /**
     * Determine whether a data item is a non-additive statistics
     *
     * @param resultItem
     * @return boolean true or false
     */
     public static boolean isNonAdditiveMeasure(DataItem resultItem)
     {
        boolean nonAdditive = false;
        DataItemActionType usage = resultItem.getUsage();
        // Category items are never non-additive. Items with no function are also not non-additive,
        // so this is not the negation of visualTotalStatistic.
        if( usage != DataItemActionType.USAGE_CATEGORY)
        {
            Function aggType = resultItem.getAggregationType();
            if (aggType != null)
            {
                FunctionNameID functionNameID = aggType.getFunctionNameID();
                if( functionNameID != null )
                {
                    if( !visualTotalStatistic( usage, functionNameID))
                        nonAdditive = true;
                }
            }
        }

        return( nonAdditive );
     }

    /**
     * Returns true if the model is a detail report.
     * @param dataSelection The data selection.
     * @return <code>true</code> if the model is a detail report; otherwise, <code>false</code>.
     */
    public static boolean isModelDetailed(DataSelection dataSelection)
    {
        boolean isDetailed = false;
        List dataItems = dataSelection.getResultItems();
        Iterator dataItemsIter = dataItems.iterator();
        // go through each result item until one of them wins
        while (dataItemsIter.hasNext() && isDetailed == false)
        {
            DataItem item = (DataItem)dataItemsIter.next();
            DataItemActionType usage = item.getUsage();
            if (usage == DataItemActionType.USAGE_DETAIL)
                isDetailed = true;
        }
        return isDetailed;
    }

    // Returns true if the expression text parses to an aggregate function, or if it contains aggregates
    // and every resource it references is either an aggregated data item or contained in an aggregate.
    private static boolean containsValidUserTypedAggregation(ExpressionInterface expr, BusinessModel businessModel) throws MetadataException
    {
        boolean isValid = false;

        // Only used for the null check and as the log source
        ServerProperties sp = businessModel.getServerProperties();
        if (sp != null)
        {
            // Get the expression text to parse
            String text = StringExpressionUtil.getInstance().getText(expr,ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE,businessModel);
            // Empty or blank expression text counts as no aggregation.
            if( text == null || text.trim().length() == 0 )
            {
                return(false);
            }
            else
            {
                try
                {
                    // Parses with comments ignored and tuples enabled, as the debug messages below
                    // spell out.
                    ParsedNode pn = ParserUtil.parsePredicate(text,false,true,false,false);
                    isValid = ParsedNodeUtil.isAggFunction(pn);
                    if (!isValid)
                    {
                        // Check to make sure that all resources are aggregated
                        Set aggregateSet = ParsedNodeUtil.getAggregateReferences(pn).keySet();
                        // An expression with no aggregate at all stays invalid, even if its
                        // resources are aggregated items.
                        if (aggregateSet !=null && aggregateSet.size() > 0)
                        {
                            isValid = true;
                            Set sourceSet = ParsedNodeUtil.getResourceReferences(pn).keySet();
                            Iterator iterSource = sourceSet.iterator();
                            while (iterSource.hasNext() && isValid)
                            {
                                ParsedNode next = (ParsedNode)iterSource.next();
                                boolean isContained = false;
                                ExpressionInterface expressionInterface = ParserUtil.newExpressionInterface(next,businessModel,ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
                                // A data item reference passes only when its usage is aggregate.
                                // Any other reference must lie inside one of the aggregate nodes.
                                if (expressionInterface instanceof DataItem)
                                {
                                    DataItem dataItem = (DataItem)expressionInterface;
                                    // If the resource is a data item, then we check its usage
                                    if (dataItem.getUsage().equals(DataItemActionType.USAGE_AGGREGATE))
                                        isContained = true;
                                }
                                else
                                {
                                    Iterator iterAggSet = aggregateSet.iterator();
                                    while (iterAggSet.hasNext() && isContained == false)
                                    {
                                        ParsedNode aggSetNext = (ParsedNode)iterAggSet.next();
                                        if (aggSetNext.contains(next))
                                            isContained = true;
                                    }
                                }
                                if (isContained == false)
                                    isValid = false;
                            }
                        }
                    }
                }
                catch (TokenError e)
                {
                    // Parse failures are logged at debug level only, and the result stays false.
                    Logger.debug( "TokenError: "              + e.getMessage() +
                              "\n Parsing Options = {" +
                              "ignore comments, enable tuples, disable sets, disable object references" +
                              "}\n*** COULD NOT PARSE ["+text+"]" , sp, e );
                }
                catch (ParseError e)
                {
                    Logger.debug( "ParseError: "              + e.getMessage() +
                              "\n Parsing Options = {" +
                              "ignore comments, enable tuples, disable sets, disable object references" +
                              "}\n*** COULD NOT PARSE ["+text+"]" , sp, e );
                }

            }
        }
        return(isValid);
    }


}
