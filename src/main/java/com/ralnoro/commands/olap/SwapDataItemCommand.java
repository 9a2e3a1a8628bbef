package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.log.fs.ServicesLogFactory;

import java.util.List;

/**
 * Swaps the selected data item with the item named by the incoming id. The incoming item takes the
 * outgoing item's position in the selected axis's role; when the incoming item came from the
 * background, the outgoing item takes its old background slot.
 */
public class SwapDataItemCommand
    extends BaseTupleElementCommand
{

    private static final String RB_KEY = "SwapDataItemCommand.";

    private String incomingDataItemId = null;
    private CommonLoggerInterface log = null;

    /**
     * Constructor.
     *
     * @param name String
     */
    public SwapDataItemCommand(String name)
    {
        super(name);
    }

    /**
     * Constructor.
     *
     * @param name String
     * @param swing boolean
     */
    public SwapDataItemCommand(String name, boolean swing)
    {
        super(name, swing);
    }

    /**
     * Execute the command.
     *
     * @param o Object
     */
    public void execute(Object o)
    {
        getModel();
        if (model == null)
        {
            throw new IllegalStateException(); //fail early
        }

        try
        {
            int axisNumber = getAxisIndex();
            // Axes outside 0, 1 and 3 give a null role for the insert below.
            Role currentRole = getRoleCorrespondingToAxis(axisNumber);

            BusinessQuery businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
            BusinessModel businessModel = businessQuery.getBusinessModel();

            // Get the incoming data item...
            DataItem incomingDataItem = getIncomingDataItem(businessQuery);
            if (incomingDataItem == null)
            {
                // nothing to swap in
                return;
            }

            Role incomingItemRole = businessQuery.getResultItemRole(incomingDataItem);

            // get the position of the incoming data item in the result items list;
            // this will be used later to place the outgoing data item in the query.
            int incomingItemBusinessQueryPosition = getBusinessQueryPosition(businessQuery, incomingDataItem);

            // get the current data item...
            DataItem outgoingDataItem = getDataItem();  // get the data item for the selected member...
            if (outgoingDataItem == null)
            {
                // nothing to swap out
                return;
            }

            // get the position of the outgoing data item in the result items list;
            // this will be used later to place the incoming data item in the query.
            int outgoingItemBusinessQueryPosition = getBusinessQueryPosition(businessQuery, outgoingDataItem);

            // Remove the outgoing data item from its old role....
            businessQuery.removeResultItem(outgoingDataItem);

            // If the incoming item is background then remove it from the set of
            // result items, because it must move to the same location as the
            // outgoing (existing) data item.
            //
            if (incomingItemRole == Role.BACKGROUND)
            {
                businessQuery.removeResultItem(incomingDataItem);
            }

            // The model holds items by reference; an item that is not already a reference gets a
            // new one, which is added to the model before it goes into the query.
            DataItemReference incomingDataItemReference = null;
            if (incomingDataItem instanceof DataItemReference)
            {
                incomingDataItemReference = (DataItemReference) incomingDataItem;
            }
            else
            {
                incomingDataItemReference = businessModel.newDataItemReference(incomingDataItem);
            }

            // If the incoming data item is not part of the model, then add a reference for it...
            if (! (incomingDataItem instanceof DataItemReference))
            {
                businessModel.addBusinessItem(incomingDataItemReference);
            }

            businessQuery.insertResultItemsAt(incomingDataItemReference, currentRole, outgoingItemBusinessQueryPosition);

            // Now add the outgoing data item (or a reference to it) back to the query result set....
            if (incomingItemRole == Role.BACKGROUND)
            {
                DataItemReference outgoingDataItemReference = null;
                if (outgoingDataItem instanceof DataItemReference)
                {
                    outgoingDataItemReference = ((DataItemReference) outgoingDataItem);
                }
                else
                {
                    outgoingDataItemReference = businessModel.newDataItemReference(outgoingDataItem);
                    businessModel.addBusinessItem(outgoingDataItemReference);
                }

                businessQuery.insertResultItemsAt(outgoingDataItemReference, Role.BACKGROUND, incomingItemBusinessQueryPosition);
            }

            executeQuery(businessQuery);

            // Only the axis the swap happened on is reinitialized, and the hidden axis (index 3)
            // raises no event.
            if (axisNumber == 1)
            {
                eventInfo.put("ROW", "INITIALIZE");
            }
            else if (axisNumber == 0)
            {
                eventInfo.put("COLUMN", "INITIALIZE");
            }

        }
        catch (Exception oe)
        {
            // Failures are logged and leave the query in whatever state it had reached; it is not
            // rolled back.
            getLog().error(oe.getMessage(), oe);
        }

    }

    /**
     * Get the position of the specified dataItem in the business query.
     * Simply get the set of result items, and enumerate them looking
     * for the data item.
     *
     * @param businessQuery BusinessQuery
     * @param dataItem DataItem
     * @return int
     */
    private int getBusinessQueryPosition(BusinessQuery businessQuery, DataItem dataItem)
    {
        List resultItems = businessQuery.getResultItems();

        int numResultItems = resultItems.size();
        for (int i = 0; i < numResultItems; i++)
        {
            DataItem resultItem = (DataItem) resultItems.get(i);
            if (resultItem == dataItem)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Looks up the specified incoming data item through several routines:
     * 1.  see if it, or the base of a reference, is part of the query result set
     * 2.  see if a reference of it exists in the business model
     * 3.  see if it is part of the business model
     *
     * Once it finds the item through one of those routines, it returns
     * the item.  If unsuccessful, null is returned.
     *
     * @param businessQuery BusinessQuery
     * @return DataItem
     */
    private DataItem getIncomingDataItem(BusinessQuery businessQuery)
    {
        String newDataItemId = getIncomingDataItemId();
        if (newDataItemId == null)
        {
            throw new IllegalStateException(RB.getStringResource(RB_KEY, "swapIdNotSet.ex.txt"));
        }

        DataItem dataItem = null;

        List resultItems = businessQuery.getResultItems();
        int numResultItems = resultItems.size();

        // is the incoming data item a part of the query?
        for (int i = 0; i < numResultItems; i++)
        {
            Object resultItem = null;

            resultItem = resultItems.get(i);

            if (resultItem instanceof DataItem)
            {
                if (resultItem instanceof DataItemReference)
                {
                    dataItem = ((DataItemReference) resultItem).getBaseDataItem();
                }
                else
                {
                    dataItem = (DataItem) resultItem;
                }

                // A reference matches by its base item's id but is returned as the reference found
                // in the query.
                if (dataItem != null &&
                    dataItem.getResultSetID().equals(newDataItemId))
                {
                    return (DataItem) resultItem;
                }
            }
        }   //end for (i)...

        // okay, it wasn't part of the query.  now check the model....
        List dataItems = businessQuery.getBusinessModel().getObjects(true, DataItem.class);

        int numDataItems = dataItems.size();

        // is there a reference to the incoming data item in the model?
        for (int i = 0; i < numDataItems; i++)
        {
            dataItem = (DataItem) dataItems.get(i);
            if (dataItem instanceof DataItemReference)
            {
                // is the incoming item a reference?
                if (dataItem.getResultSetID().equals(newDataItemId))
                {
                    return dataItem;
                }

                // is the base of the reference the incoming item?
                if ( ((DataItemReference)dataItem).getBaseDataItem().getResultSetID().equals(newDataItemId) )
                {
                    return dataItem;
                }
            }
        }   // end for (i)

        // is the incoming item a part of the business model's objects?
        for (int i = 0; i < numDataItems; i++)
        {
            dataItem = (DataItem) dataItems.get(i);
            if (! (dataItem instanceof DataItemReference))
            {
                if (dataItem.getResultSetID().equals(newDataItemId))
                {
                    return dataItem;
                }
            }
        }   // end for (i)

        // the data item was not found
        return null;
    }

    /**
     * Takes the axis index and returns the corresponding Role.
     *
     * @param axisIndex int
     * @return Role
     */
    private Role getRoleCorrespondingToAxis(int axisIndex)
    {
        if (axisIndex == 1)
        {
            return Role.ROW;
        }
        else if (axisIndex == 0)
        {
            return Role.COLUMN;
        }
        else if (axisIndex == 3)
        {
            return Role.HIDDEN;
        }
        else
        {
            return null;
        }
    }

    /**
     * Swapping is always supported.
     *
     * @param actionFilter ActionSupportFilter
     * @return boolean
     */
    public boolean isSupported(ActionSupportFilter actionFilter)
    {
        return true;
    }

    /**
     * The swap action is always enabled; returns zero.
     *
     * @param filter ActionSupportFilter
     * @return int
     */
    public int getCommandStatus(ActionSupportFilter filter)
    {
        return 0;
    }

    /**
     * Returns the resultSetID of the incoming data item.
     *
     * @return String
     */
    public String getIncomingDataItemId()
    {
        return incomingDataItemId;
    }

    /**
     * Sets the id so that we can ascertain the incoming data item.
     *
     * @param incomingDataItemId String
     */
    public void setIncomingDataItemId(String incomingDataItemId)
    {
        this.incomingDataItemId = incomingDataItemId;
    }

    /**
     * The logger is created on first use.
     */
    private CommonLoggerInterface getLog()
    {
        if (log == null)
        {
            log = LoggerRepository.getLogger(this.getClass().getName(),
                                             new ServicesLogFactory());
        }
        return log;
    }

}
