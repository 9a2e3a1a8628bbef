package com.ralnoro.dataselectors.ranking;

import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.storage.iquery.BusinessQueryAdapter;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <code>Util</code> is a convenience class that helps with some commonly-used tasks in the
 * ranking framework.
 */

public class Util
{

    //********************************************
    // contains utilities for getting dataItems
    //********************************************

    /**
     * This method
     * looks through the data model to find dataItems of a specified type (column, dimension,
     * hierarchy, level, or measure).
     * @param dataModel the <code>BusinessQuery</code> to look for dataItems in
     * @param dataItemType the type of dataItem desired (a <code>StructureOfDataItem</code>)
     * @throws InvalidIDException
     * @return a <code>Map</code> containing the dataItem labels and IDs.
     */
    public static Map dataItemNames(BusinessQuery dataModel, StructureOfDataItem dataItemType)
        throws InvalidIDException
    {
        // A null expression type turns off the expression-type filter.
        return dataItemNames(dataModel, dataItemType, null);
    }

    /**
     * This method
     * looks through the data model to find dataItems of a specified type (column, dimension,
     * hierarchy, level, or measure).
     * @param dataModel the <code>BusinessQuery</code> to look for dataItems in
     * @param dataItemType the type of dataItem desired (a <code>StructureOfDataItem</code>)
     * @param ExpressionTypeDesired the type of expression required by the dataItem. This value
     * can be null, in which case, all kinds of dataItems will be included in the returned map.
     * @throws InvalidIDException
     * @return a <code>Map</code> containing the dataItem labels and IDs.
     */
    public static Map dataItemNames(BusinessQuery dataModel, StructureOfDataItem dataItemType, Integer ExpressionTypeDesired)
        throws InvalidIDException
    {
        Map dataItemNames = new HashMap();
        // Any structure other than the five listed, or a null model or type, gives an empty map
        // and never null.
        if ((dataModel != null) && (dataItemType != null) &&
                                       ((dataItemType.equals(StructureOfDataItem.STRUCTURE_COLUMN)) ||
                                        (dataItemType.equals(StructureOfDataItem.STRUCTURE_DIMENSION)) ||
                                        (dataItemType.equals(StructureOfDataItem.STRUCTURE_HIERARCHY)) ||
                                        (dataItemType.equals(StructureOfDataItem.STRUCTURE_LEVEL)) ||
                                        (dataItemType.equals(StructureOfDataItem.STRUCTURE_MEASURE))))
        {
            List resultItems =
                 dataModel.getResultItems();
            dataItemNames    =
                 getDataItemNames(resultItems, dataItemType, ExpressionTypeDesired);
        }
        return dataItemNames;
    }

    /**
     * This method
     * looks through the data model to dataItems of a specified type (column, dimension,
     * hierarchy, level, or measure).
     * @param dataModel the <code>BusinessModel</code> to look for dataItems in
     * @param dataItemType the type of dataItem desired ( a <code>StructureOfDataItem</code> )
     * @throws InvalidIDException
     * @return a <code>Map</code> containing the dataItem labels and IDs.
     */
     public static Map businessModeldataItemNames(BusinessModel dataModel, StructureOfDataItem dataItemType)
        throws InvalidIDException
     {
        Map dataItemNames = new HashMap();
        if ((dataModel != null) && (dataItemType != null) &&
                                       ((dataItemType.equals(StructureOfDataItem.STRUCTURE_COLUMN)) ||
                                        (dataItemType.equals(StructureOfDataItem.STRUCTURE_DIMENSION)) ||
                                        (dataItemType.equals(StructureOfDataItem.STRUCTURE_HIERARCHY)) ||
                                        (dataItemType.equals(StructureOfDataItem.STRUCTURE_LEVEL)) ||
                                        (dataItemType.equals(StructureOfDataItem.STRUCTURE_MEASURE))))
        {
            // The same query as getMeasureLabel, with 1 passed as the first argument to
            // getObjects; no expression-type filter is used.
            List dataItems =
                 dataModel.getObjects(1, DataItem.class);
            dataItemNames    =
                 getDataItemNames(dataItems, dataItemType);
        }
        return dataItemNames;
    }

    /**
     * The result is keyed by label, so data items that share a label overwrite one another and
     * only the last one in list order is kept.
     */
    private static Map getDataItemNames(List dataItems, StructureOfDataItem dataItemType,
                                        Integer ExpressionTypeDesired)
        throws InvalidIDException
    {
        Map dataItemNames    =
            new HashMap();
        if ((dataItems != null) && (dataItemType != null) &&
                                       ((dataItemType.equals(StructureOfDataItem.STRUCTURE_COLUMN)) ||
                                        (dataItemType.equals(StructureOfDataItem.STRUCTURE_DIMENSION)) ||
                                        (dataItemType.equals(StructureOfDataItem.STRUCTURE_HIERARCHY)) ||
                                        (dataItemType.equals(StructureOfDataItem.STRUCTURE_LEVEL)) ||
                                        (dataItemType.equals(StructureOfDataItem.STRUCTURE_MEASURE))))
        {
            Iterator iterator =
                iterator = dataItems.iterator();
            DataItem dataItem =
                null;
            ExpressionInterface expr    =
                null;
            StructureOfDataItem struct  =
                null;
            while (iterator.hasNext())
            {
                dataItem = (DataItem)iterator.next();
                if (dataItem != null)
                {
                    // When a type is asked for, a data item is skipped only if it has an
                    // expression of a different type; items with no expression at all still pass.
                    if(ExpressionTypeDesired != null)
                    {
                        expr = dataItem.getExpression();
                        // dataItems without an expression are kept
                        if (expr != null
                            && ExpressionTypeDesired.intValue() != expr.getExpressionType())
                        {
                            continue;
                        }
                    }
                    struct  =
                     dataItem.getStructure();
                    if ((struct != null) && (struct.equals(dataItemType)))
                    {
                        dataItemNames.put(dataItem.getLabel(), dataItem.getID());
                    }
                }
            }// end while
        }
        return dataItemNames;
    }

    private static Map getDataItemNames(List dataItems, StructureOfDataItem dataItemType)
        throws InvalidIDException
    {
        return getDataItemNames(dataItems, dataItemType, null);
    }

    /**
     * This method
     * looks through the data model to find OLAP dataItems . It looks for levels, dimensions
     * and hierarchies, and filters out columns and measures. No action type test is applied.
     * @param dataModel the <code>BusinessQuery</code> to look for dataItems in
     * @throws InvalidIDException
     * @return a <code>Map</code> containing the label-ID pairs.
     */
    public static Map OLAPDataItemNames(BusinessQuery dataModel)
        throws InvalidIDException
    {
        return OLAPDataItemNames(dataModel, null);
    }

    /**
     * This method
     * looks through the data model to find OLAP dataItems . It looks for levels, dimensions
     * and hierarchies, and filters out columns and measures. If the passed in DataItemActionType
     * is not null, only the objects that support the specified action type are returned.
     * @param dataModel the <code>BusinessQuery</code> to look for dataItems in
     * @param actionTypeDesired the action type that the DataItem must support. If null is
     * passed in, the action type test will not be applied to the DataItem
     *
     *
     * @throws InvalidIDException
     * @return a <code>Map</code> containing the label-ID pairs.
     */
    public static Map OLAPDataItemNames(BusinessQuery dataModel, DataItemActionType actionTypeDesired)
        throws InvalidIDException
    {
        Map olapDataItemNames  =
            new HashMap();
        if (dataModel != null)
        {
            List resultItems =
                 dataModel.getResultItems();
            Iterator iterator =
                iterator = resultItems.iterator();
            DataItem dataItem =
                null;
            StructureOfDataItem struct =
                null;
            String dataItemID =
                null;
            String dataItemLabel =
                null;

            while (iterator.hasNext())
            {
                dataItem = (DataItem)iterator.next();
                if (dataItem != null)
                {
                    struct = dataItem.getStructure();
                    // Only dimensions, hierarchies and levels are collected; columns and measures
                    // are left out.
                    if((struct != null) && ((struct.equals(StructureOfDataItem.STRUCTURE_DIMENSION))||
                                            (struct.equals(StructureOfDataItem.STRUCTURE_HIERARCHY))||
                                            (struct.equals(StructureOfDataItem.STRUCTURE_LEVEL))))
                    {
                        if(actionTypeDesired != null)
                        {
                            // Items that do not support the requested action are left out; the
                            // label-to-ID map has the same last-one-wins rule for duplicate
                            // labels.
                            if(dataItem.isActionSupported(actionTypeDesired))
                            {
                                dataItemID    =
                                 dataItem.getID();
                                dataItemLabel =
                                dataItem.getLabel();
                                olapDataItemNames.put(dataItemLabel, dataItemID);
                            }
                        }
                        else
                        {
                                dataItemID    =
                                dataItem.getID();
                                dataItemLabel =
                                dataItem.getLabel();
                                olapDataItemNames.put(dataItemLabel, dataItemID);
                        }
                    }
                }
            }
        }
        return olapDataItemNames;
    }

    /**
     * Finds the label of the specified measure.
     * This method looks through all dataItems in the model to find the measure
     * with the speficied uniquename.
     *
     * @param dataModel the BusinessModel
     * @param measureUniqueName the unique name of the measure
     * @return a string containing the label of the measure
     */
    public static String getMeasureLabel(BusinessModel dataModel, String measureUniqueName)
    {
        String label   =
               null;
        if ((dataModel != null) && (measureUniqueName != null))
        {
            List dataItems =
                 dataModel.getObjects(1, DataItem.class);
            Iterator iterator =
                iterator = dataItems.iterator();
            DataItem dataItem =
                null;
            ExpressionInterface expr    =
                null;
            StructureOfDataItem struct  =
                null;
            while (iterator.hasNext())
            {
                dataItem = (DataItem)iterator.next();
                if (dataItem != null)
                {
                    struct  =
                     dataItem.getStructure();
                    if ((struct != null) && (struct.equals(StructureOfDataItem.STRUCTURE_MEASURE)))
                    {
                        expr = dataItem.getExpression();
                        // A MetadataException from one measure is ignored and the search moves on;
                        // the match is case-insensitive, and the first match ends the loop.
                        if(expr != null && expr instanceof Measure)
                        {
                            try
                            {
                                if(measureUniqueName.equalsIgnoreCase(((Measure)expr).getMeasureUniqueName()))
                                {
                                    label = dataItem.getLabel();
                                    break;
                                }
                            }
                            catch (MetadataException e)
                            {
                            }
                        }
                    }
                }
            }// end while
        }
        // Null when the model or name is null or when no measure matches.
        return label;
    }

    //**********************************
    // miscellaneous utilities
    //**********************************

    /**
     * This method determines whether the specified BusinessQueryProviderInterface
     * supports ranking. Ranking is supported if the business query contains
     * at least one rank-enabled data item.
     * @param bqProvider the business query provider (dataset)
     * @return a boolean
     */
    public static boolean isRankSupported(BusinessQueryProviderInterface bqProvider)
    {
        boolean isRankSupported =
                false;
        if(bqProvider != null)
        {
            Map dataItemNames           =
                null;
            BusinessQuery dataModel     =
                bqProvider.getBusinessQuery();
            // OLAP providers look at dimensions, hierarchies and levels; BusinessQueryAdapter
            // providers look at columns with expression type 2; any other provider leaves
            // dataItemNames null and the result is false.
            if(bqProvider instanceof OLAPDataSetInterface)
            {
                try
                {
                    dataItemNames = OLAPDataItemNames(dataModel);
                }
                catch (InvalidIDException e)
                {

                }
            }
            else if(bqProvider instanceof BusinessQueryAdapter)
            {
                try
                {
                    dataItemNames = dataItemNames(dataModel, StructureOfDataItem.STRUCTURE_COLUMN, new Integer(2));
                }
                catch (InvalidIDException e)
                {

                }
            }
            // The maps returned above are never null, so this check only fails for a provider of
            // neither kind.
            if(dataItemNames != null)
            {
                // IDs are resolved through an ID-to-item map built from the result items, so an ID
                // that is not among them is skipped.
                Map allDataItemNames =
                    getDataItemsMap(dataModel.getResultItems());
                Iterator dataItemIds =
                         dataItemNames.values().iterator();
                String dataItemId  =
                    null;
                DataItem dataItem   =
                    null;
                while(dataItemIds.hasNext())
                {
                    dataItemId = (String)dataItemIds.next();
                    if(allDataItemNames.containsKey(dataItemId))
                    {
                        dataItem = (DataItem)allDataItemNames.get(dataItemId);
                        // Returns true on the first rank-capable item found; an empty candidate
                        // map gives false.
                        if(dataItem != null && dataItem.isActionSupported(DataItemActionType.STEP_RANK))
                        {
                            isRankSupported = true;
                            break;
                        }
                    }
                }
            }
        }
        return isRankSupported;
    }

    /**
     * Null for a null list; items whose getID throws InvalidIDException are left out of the map
     * instead of stopping the build.
     */
    private static Map getDataItemsMap(List dataItemsList)
    {
        Map dataItemsMap  =
            null;
        if(dataItemsList != null)
        {
            dataItemsMap = new HashMap();
            Iterator dataItems = dataItemsList.iterator();
            DataItem dataItem   =
                null;
            while(dataItems.hasNext())
            {
                dataItem = (DataItem)dataItems.next();
                if(dataItem != null)
                {
                    try{dataItemsMap.put(dataItem.getID(), dataItem); }
                    catch(InvalidIDException iide){}
                }
            }
        }
        return dataItemsMap;
    }

    /**
     * Use this method to get a map of all rank-enabled dataItems from a collection of dataItemIds.
     * @param dataItemIds a collection (typically a List) containing dataItemIds
     * @param dataModel the business query to fetch dataitems map from
     * @return a map of rank-enabled dataitems. The key in the map will be the label and the value
     * will be the dataItemId
     */
    public static Map getRankEnabledDataItemNames(Collection dataItemIds, BusinessQuery dataModel)
    {
        Map rankEnabledDataItemNames =
            null;
        Map dataItemsMap =
            null;
        // Null rather than empty when either argument is null.
        if(dataItemIds != null && dataModel != null)
        {
            dataItemsMap = getDataItemsMap(dataModel.getResultItems());
            rankEnabledDataItemNames = new HashMap();
            Iterator ids = dataItemIds.iterator();
            String id    =
                null;
            DataItem dataItem   =
                null;
            while(ids.hasNext())
            {
                id =  (String)ids.next();
                if(dataItemsMap.containsKey(id))
                {
                    dataItem =  (DataItem)dataItemsMap.get(id);
                    // Fraction-of-total expressions are excluded even when they support STEP_RANK.
                    if(dataItem != null && !(dataItem.getExpression() instanceof FractionOfTotalExpression) &&
                                                                                    dataItem.isActionSupported(DataItemActionType.STEP_RANK) )
                    {
                        // The key is the label, so a later ID with the same label replaces an
                        // earlier one.
                        rankEnabledDataItemNames.put(dataItem.getLabel(), id);
                    }
                }
            }
        }
        return rankEnabledDataItemNames;
    }

}
