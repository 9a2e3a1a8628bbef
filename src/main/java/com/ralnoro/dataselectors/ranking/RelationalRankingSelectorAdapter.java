/*
 * Exposes the rank-enabled columns of a relational (non-OLAP) query and reports each data item's
 * current rank settings, either as localized status text or as attribute maps. Rankable names are
 * looked up lazily through Util and cached. Rank details come from the rank filter found for each
 * data item while values are taken from the data model; otherwise they come from the rank statuses
 * map, which the constructor guarantees exists.
 */
package com.ralnoro.dataselectors.ranking;

import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>RelationalRankingSelectorAdapter</code> is an implementation of
 * {@link RelationalRankingSelectorInterface}. RelationalRankingSelectorAdapter provides maps of
 * rank-enabled column names.
 */

public class RelationalRankingSelectorAdapter
    extends BaseRankingSelectorAdapter
    implements RelationalRankingSelectorInterface
{
    private String rankingColumnName;
    /**
     * Label-to-ID map cached after the first successful lookup; it stays null for OLAP input or
     * when the lookup throws, so each later call tries again.
     */
    private Map rankableColumnNames;

    /**
     * Constructs a <code>RelationalRankingSelectorAdapter</code> and makes sure
     * the rank statuses map exists
     */
    public RelationalRankingSelectorAdapter()
    {
        // Creating the map when the base class has none lets the non-model branch of
        // dataItemRankStatus read from it without a null check.
        Map rankStatuses = rankStatuses();
        if (rankStatuses == null)
        {
            rankStatuses = new HashMap();
            rankStatuses(rankStatuses);
        }
    }

    // interface implementations

    public Map rankableColumnNames()
    {
        // Column IDs with expression type 2, or with no expression, go to Util, which keeps only
        // items that support STEP_RANK and are not fraction-of-total expressions; the result is
        // keyed by label.
        if ((rankableColumnNames == null) && (!dataModel.getInputStructure().isOLAP()))
        {
            try
            {
                rankableColumnNames =
                     Util.getRankEnabledDataItemNames(Util.dataItemNames(dataModel, StructureOfDataItem.STRUCTURE_COLUMN,
                                                               new Integer(2)).values(), dataModel);
            }
            catch (InvalidIDException iide)
            {}
        }
        return rankableColumnNames;
    }

    public void rankingColumnName(String s)
    {
        rankingColumnName = s;
    }

    public String rankingColumnName()
    {
        return rankingColumnName;
    }

    public Map rankTypes()
    {
        // A fresh map is built on each call, and count is the only rank type offered, mapped to 0.
        Map rankTypes    =
             new HashMap();
        rankTypes.put(bundle.getString(RB_KEY + "count.txt"),
                      new Integer(0));
        return rankTypes;
    }

    /**
     * A null ID returns null. While values come from the model, the result starts as the
     * no-ranking text and is replaced only when a DataItemRankFilter exists; for example, order 0,
     * value 5 and ties included are localized as the top text, 5, the count text and "1".
     */
    public String dataItemRankStatus(String dataItemID)
    {
        String rankStatus   =
               null;
        if (dataItemID != null)
        {
            if (valuesFromDataModel())
            {
                rankStatus =
                bundle.getString(RB_KEY + "noRanking.txt");
                Object o    =
                       getRankFilter(dataItemID);
                if (o instanceof DataItemRankFilter)
                {
                    // rank order 0 is top, anything else is bottom
                    String rankOrder    =
                           (((DataItemRankFilter)o).getRankOrder() == 0)
                         ? bundle.getString(RB_KEY + "topRadio.txt")
                         : bundle.getString(RB_KEY + "bottomRadio.txt");
                    int rankValue    =
                        ((DataItemRankFilter)o).getValue();
                    boolean isIncludeTies    =
                           ((DataItemRankFilter)o).isIncludeTies();
                    rankStatus =
                      com.ralnoro.swing.visuals.dataselectors.Util.localizeRankStatus(rankOrder, rankValue,
                                              bundle.getString(RB_KEY + "count.txt"),
                                              isIncludeTies ? "1" : "0", null, getLocale());
                }
            }
            else
            {
                // The stored status is returned as is, or null when nothing was stored for this
                // ID.
                Map rankStatuses =
                     rankStatuses();
                rankStatus = (String)rankStatuses.get(dataItemID);
            }
        }
        return rankStatus;
    }

    //overridden methods

    protected void initDataItems()
    {
        // If the lookup throws, map is left empty and no data items are added.
        Map map =  null;
        try
        {
            // The map is keyed by label with the ID as value; on failure the empty map leaves
            // dataItems empty.
            map = Util.dataItemNames(dataModel(), StructureOfDataItem.STRUCTURE_COLUMN);
        }
        catch (InvalidIDException iide)
        {
            map = new HashMap();
        }

        Map dataItems = new HashMap();
        Map attribs = null;
        String dataItemID = null;
        Integer rankOrder = null;
        Integer rankValue = null;
        Integer rankType  = null;
        Boolean ties  = null;
        Object lastStep = null;
        String desc = null;
        // Labels and IDs are paired by walking the values and key set of the same unchanged
        // HashMap in step.
        Iterator iterator = map.values().iterator();
        Iterator it2 = map.keySet().iterator();
        while (iterator.hasNext())
        {
            if (it2.hasNext())
            {
                desc = (String)it2.next();
            }
            else
            {
                desc = null;
            }
            dataItemID = (String)iterator.next();
            attribs = new HashMap();
            lastStep = getRankFilter(dataItemID);
            if(lastStep instanceof DataItemRankFilter)
            {
                rankOrder = new Integer(((DataItemRankFilter)lastStep).getRankOrder());
                rankValue = new Integer(((DataItemRankFilter)lastStep).getValue());
                rankType  = new Integer(((DataItemRankFilter)lastStep).getRankType());
                ties =  new Boolean(((DataItemRankFilter)lastStep).isIncludeTies());
            }
            else
            {
                // The variables are reused across iterations, so they are reset to keep an earlier
                // item's filter values from carrying over to an unranked item.
                rankOrder = null;
                rankValue = null;
                rankType  = null;
                ties = null;
            }
            attribs.put("desc", desc);
            attribs.put("rankOrder", rankOrder);
            attribs.put("rankValue", rankValue);
            attribs.put("rankType", rankType);
            attribs.put("ties", ties);
            // Each ID maps to its label under desc plus the four rank fields, which are all null
            // when the item has no rank filter.
            dataItems.put(dataItemID, attribs);
        }
        dataItems(dataItems);
    }

    public int countRankTypeValue()
    {
        return super.countRankTypeValue();
    }

    public void setIncludeTies(String ties)
    {
        super.setIncludeTies(ties);
    }

}
