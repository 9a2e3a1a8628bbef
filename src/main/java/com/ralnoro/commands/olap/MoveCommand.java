package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Move an item on the given axis to the other axis.
 *
 */

public class MoveCommand extends BaseTupleElementCommand
{
    /**
     * Constructs a MoveCommand with the specified command name.
     *
     * @param name Human-readable name of this command.
     */
    public MoveCommand(String name)
    {
        super(name);
    }

    /**
     * Constructs a MoveCommand with the specified command name.
     *
     * @param name Human-readable name of this command.
     * @param swing Swing flag passed to the base command.
     */
    public MoveCommand(String name, boolean swing)
    {
        super(name,swing);
    }

    /**
     * Move an item
     *
     * @param ex Any appropriate extra data at execution time (may be null).
     */
    public void execute(Object ex)
    {
        // Execute command only if there to do it on.
        this.getModel();
        if (this.model == null)
        {
            throw new IllegalStateException();
        }

        try
        {
            // Retrieve needed information from ActionEvent.
            BusinessQueryProviderInterface businessQueryTransferInterface = (BusinessQueryProviderInterface) this.model;
            BusinessQuery businessQuery = businessQueryTransferInterface.getBusinessQuery();

            /*
             * For OLAP data, ensure that all measures are joined together
             */
            StructureOfData structure = businessQuery.getBusinessModel().getStructure();
            // Measures are grouped into one run before they are moved, so they can travel to the
            // other axis as a block.
            if (structure.isOLAP())
            {
                OLAPCommandUtil.joinMeasures(businessQuery);
            }

            DataItem dataItem = this.getDataItem();
            // The role is read after joinMeasures, because that call removes and re-adds every
            // result item.
            Role currentRole = businessQuery.getResultItemRole(dataItem);

            if (isMeasure(dataItem))
            {
                List list = businessQuery.getResultItems(currentRole);
                List l = new ArrayList();

                // startIndex is computed but not used further.
                int startIndex = list.indexOf(dataItem);
                Iterator iter = list.iterator();

                // Measures gathered so far are removed and re-added on the opposite role on every
                // pass of this loop, not once after it.
                while (iter.hasNext()) {
                	DataItem di = (DataItem)iter.next();
                	if (isMeasure(di)) {
                		l.add(di);
                	}

                	businessQuery.removeResultItems(l);

                	if (currentRole == Role.ROW) {
                		businessQuery.addResultItems(l, Role.COLUMN);
                	}
                	else if (currentRole == Role.COLUMN) {
                		businessQuery.addResultItems(l, Role.ROW);
                	}
                }
            }
            else
            {
                // A non-measure item is placed first in the other role's list. That whole list is
                // then removed and re-added, so the moved item leads the new axis.
                if (currentRole == Role.ROW)
                {
                    List list = businessQuery.getResultItems(Role.COLUMN);
                    businessQuery.removeResultItem(dataItem);
                    // The list returned by getResultItems is modified in place before it is passed
                    // back to the query.
                    list.add(0, dataItem);
                    businessQuery.removeResultItems(list);
                    businessQuery.addResultItems(list, Role.COLUMN);
                }
                else if (currentRole == Role.COLUMN)
                {
                    List list = businessQuery.getResultItems(Role.ROW);
                    businessQuery.removeResultItem(dataItem);
                    list.add(0, dataItem);
                    businessQuery.removeResultItems(list);
                    businessQuery.addResultItems(list, Role.ROW);
                }
            }

            // Clear any sorts
            //
            if (businessQuery.isActionSupported(BusinessQueryActionType.SORT_CRITERIA))
                businessQuery.setSortCriteria(new ArrayList(), Role.ROW);

            if (businessQuery.isActionSupported(BusinessQueryActionType.SORT_CRITERIA))
                businessQuery.setSortCriteria(new ArrayList(), Role.COLUMN);

            if (businessQuery.isActionSupported(BusinessQueryActionType.SORT_NONE))
            {
                businessQuery.setSortDirection(BusinessQueryActionType.SORT_NONE, Role.ROW);
                businessQuery.setSortDirection(BusinessQueryActionType.SORT_NONE, Role.COLUMN);
            }

            // Execute the query
            //
            executeQuery(businessQuery);

            // signal that rows and columns changed
            //
            eventInfo.put("ROW_COLUMN", "INITIALIZE");

        } catch (Exception oe)
        {
            throw new RuntimeException(oe);
        }
    }

    /**
     * Is the command supported?
     *
     * @param actionFilter CommandEvent used to determine command support.
     *
     * @return Whether the action is supported?
     */
    public boolean isSupported(ActionSupportFilter actionFilter)
    {
        // Make sure MS IQ supported by this action
        if (!isIQSupported(actionFilter, BusinessQueryActionType.RESULT_ITEM))
            return false;

        String uniqueLevelName = (String) actionFilter.getAttribute("uniqueLevelName");

        // A missing level name is taken from the tuple element. An OLAPException leaves it null,
        // so the command is reported as unsupported.
        if (uniqueLevelName == null)
        {
            try
            {
                TupleElementInterface tupleElement = (TupleElementInterface) actionFilter.getAttribute("tupleElement");
                if (tupleElement != null)
                {
                    uniqueLevelName = tupleElement.getUniqueLevelName();
                }
            }
            catch (OLAPException ex)
            {
            }
        }

        if (uniqueLevelName != null)
            return (isMoveable(uniqueLevelName, actionFilter.getAttribute("model")));
        else
            return false;
    }

    /**
     * return status of the Command.
     *
     * @param filter CommandEvent used to determine command support.
     *
     * @return the status.
     */
    public int getCommandStatus(ActionSupportFilter filter)
    {
        // Make sure MS IQ supported by this action
        if (!isIQSupported(filter, BusinessQueryActionType.RESULT_ITEM))
            return 1;

        String uniqueLevelName = (String) filter.getAttribute("uniqueLevelName");

        if (uniqueLevelName == null)
        {
            try
            {
                TupleElementInterface tupleElement = (TupleElementInterface) filter.getAttribute("tupleElement");
                if (tupleElement != null)
                {
                    uniqueLevelName = tupleElement.getUniqueLevelName();
                }
            }
            catch (OLAPException ex)
            {
            }
        }
        Object model = filter.getAttribute("model");

        // Without a level name the status is 16, the same value used for a missing or wrong model.
        if (uniqueLevelName != null)
            return (getMoveableStatus(uniqueLevelName, model));
        else
            return 16;
    }

    /**
     * Is the item moveable?
     *
     * @param uniqueLevelName The unique level name
     * @param model The model to act upon.
     *
     * @return boolean
     */
    protected boolean isMoveable(String uniqueLevelName, Object model)
    {
        if ((uniqueLevelName != null) && (model != null))
            return true;
        else
            return false;
    }

    /**
     * Is the item moveable?
     *
     * @param uniqueLevelName The unique level name
     * @param model The model to act upon.
     *
     * @return the status.
     */
    protected int getMoveableStatus(String uniqueLevelName, Object model)
    {
        try
        {
            if ((uniqueLevelName == null) || (model == null))
                return 16;

            if (!(model instanceof BusinessQueryProviderInterface))
                return 16;

            // The model must be both a query provider and an OLAP data set. Otherwise the status
            // is 16.
            if (!(model instanceof OLAPDataSetInterface))
                return 16;

            BusinessQuery businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();

            DataItem di = this.getDataItem();
            Role role = businessQuery.getResultItemRole(di);

            List list = businessQuery.getResultItems(role);

            // When the role holds only one item, counting all measures together as one, moving it
            // would empty that axis, so the status is 4.
            if (!singleDataItem(list))
                return 0;
            else
                return 4;
        }
        catch (Exception ex)
        {
            return 16;
        }
    }

    /**
    * Check if there is only one unique non-measure item in the list.
    *
    * Used to determine if a move is allowed.
    *
    * @param list The List to search.
    *
    * @return true if there is one unique item
    */
    private boolean singleDataItem(List list)
    {
        int size = list.size();
        boolean isMeasure = false;
        int uniqueItem = 0;

        for (int i = 0; i < size; i++)
        {
            DataItem di = (DataItem) list.get(i);
            if (!isMeasure(di))
                uniqueItem++;
            else
                isMeasure = true;
        }

        // Measures count as a single item however many there are. For example, 1 level and 3
        // measures count as 2, so a move is allowed.
        if ((uniqueItem + (isMeasure ? 1 : 0)) <= 1)
            return true;
        else
            return false;
    }

    private boolean isMeasure(DataItem di)
    {
        // The item in the Structure of OLAP is a measure.
        StructureOfDataItem dataItemStructure = di.getStructure();
        if (dataItemStructure == StructureOfDataItem.STRUCTURE_MEASURE)
        {
            return true;
        }
        else if (dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN)
        {
            // Column items of expression type 2 that are not used as categories count as measures.
            if (di.getExpressionType() == 2
                && di.getUsage() != DataItemActionType.USAGE_CATEGORY)
            {
                return true;
            }
        }
        return false;

    }
    
    /**
     * Is the command supported?
     *
     * @param actionFilter CommandEvent used to determine command support.
     * @param actionType   the action type to check.
     *
     * @return Whether the action is supported?
     */
    public boolean isIQSupported(ActionSupportFilter actionFilter, BusinessQueryActionType actionType)
    {
        String uniqueLevelName = (String) actionFilter.getAttribute("uniqueLevelName");

        if (uniqueLevelName == null)
        {
            try
            {
                TupleElementInterface tupleElement = (TupleElementInterface) actionFilter.getAttribute("tupleElement");
                if (tupleElement != null)
                {
                    uniqueLevelName = tupleElement.getUniqueLevelName();
                }
            }
            catch (OLAPException ex)
            {
            }
        }
        Object model = actionFilter.getAttribute("model");

        // condition 1 - must be Intelligent Query Transfer Interface and must be OLAP.
        // condition 2 - must have unique level name

        if (model instanceof BusinessQueryProviderInterface && model instanceof OLAPDataSetInterface && uniqueLevelName != null)
        {
            BusinessQuery businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();

            // Must be the particular DataItem from drill path that we clicked on.
            // by ActionEvent or SelectionModel.
            _dataItem = getDataItem(actionFilter);
            DataItem dataItem = _dataItem;

            // and that particular item must be IQ supported in order for attempt to execute.
            if (dataItem != null)
            {
                boolean supported = businessQuery.isActionSupported(actionType);

                return (supported);
            }
        }

        return false;
    }

}
