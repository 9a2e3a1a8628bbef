package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.Vector;

/**
 *
 * Expand an item on the axis.
 *
 */

public class ExpandCommand extends BaseTupleElementCommand
{
    /**
     * Constructs a ExpandCommand with the specified command name.
     *
     * @param name Human-readable name of this command.
     */
    public ExpandCommand(String name)
    {
        super(name);
    }

    /**
     * Constructs a ExpandCommand with the specified command name.
     *
     * @param name Human-readable name of this command.
     * @param swing Swing flag passed to the base command.
     */
    public ExpandCommand(String name, boolean swing)
    {
        super(name,swing);
    }

    /**
     * Expand current context.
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
    		DataItem dataItem = this.getDataItem();

            // Create the EXPAND step & add it to the DataItem
            //
    		DataItemNavigationFilter step = new DataItemNavigationFilter(4, this.getTupleElement().getName().toString());
    		step.setActionType(6);
    		step.setLevelName(this.tupleElement.getUniqueLevelName().toString());
			dataItem.addStep(step);

            // Execute the query
            //
            int axisNumber = this.getAxisIndex();

            // The names of every element in the clicked tuple are recorded before the query runs.
            // This lets listeners find the tuple again after the refresh.
            Vector tplElements = null;
            if (this.tupleElement != null)
            {
                TupleInterface tpl = this.tupleElement.getTuple();
                TupleElementInterface[] elements = tpl.getElements(0, -1);
                tplElements = new Vector();
                for (int i = 0; i < elements.length; i++)
                {
                    tplElements.add(elements[i].getName());
                }
            }

            // The query runs after the names are captured, so they describe the tuple as it was
            // before the expand.
            executeQuery(businessQuery);

            if (axisNumber == 1)
            {
                // REFRESH, unlike INITIALIZE in the other commands, is sent together with the
                // TUPLE names so that only the affected part of the axis is updated.
                eventInfo.put("ROW", "REFRESH");

                if (tplElements != null)
                    eventInfo.put("TUPLE", tplElements);
            }
            else if (axisNumber == 0)
            {
                eventInfo.put("COLUMN", "REFRESH");

                if (tplElements != null)
                    eventInfo.put("TUPLE", tplElements);
            }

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
        TupleElementInterface tupleElement = (TupleElementInterface) actionFilter.getAttribute("tupleElement");

        // Make sure MS IQ supported by this action
        if (!isIQSupported(actionFilter, DataItemActionType.STEP_NAVIGATE))
            return false;

        return (isExpandable(tupleElement));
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
        if (!isIQSupported(filter, DataItemActionType.STEP_NAVIGATE))
            return 1;

		TupleElementInterface tupleElement = (TupleElementInterface) filter.getAttribute("tupleElement");

        return (getExpandableStatus(tupleElement));
    }

    /**
     * Is the tuple expandable?
     *
     * @param tupleElement The tuple element to check.
     *
     * @return Whether the tupleElement is expandable?
     */
    protected boolean isExpandable(TupleElementInterface tupleElement)
    {
        try
		{
    		// A null or failing element falls through to the catch and is reported as expandable.
    		if (tupleElement.getChildCount() <= 0)
                return (false);
    		else
    			if (!tupleElement.isContextual())
                    return (true);
    			else
    				return(false);
        }
        catch (Exception ex)
        {
        }
		return (true);
    }

    /**
     * Is the tuple expandable?
     *
     * @param tupleElement The tuple element to check.
     *
     * @return the status.
     */
    protected int getExpandableStatus(TupleElementInterface tupleElement)
    {
        try
        {
    		// Each check returns 4, and only an element with children, not contextual, not a
    		// pre-summarized total and with other members on its level reaches 0.
    		if (isAllMemberNotSupported(tupleElement))
    			return 4;

            if (tupleElement.getChildCount() <= 0)
                return 4;
            else
                if (tupleElement.isContextual())
                    return 4;
    			else
                    if (isPreSummarizedTotal(tupleElement))
                        return 4;
    				else
                        if (OLAPCommandUtil.hasMoreElements(tupleElement))
                            return 0;
    					else
                            return 4;

        }
        catch (Exception ex)
        {
        }

        // An exception while checking leaves the status at 0.
        return 0;
    }

}
