package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Isolate a specific member on the current axis.
 *
 */

public class IsolateMemberCommand extends BaseTupleElementCommand
{
    /**
     * Constructs a IsolateMemberCommand with the specified command name.
     *
     * @param name Human-readable name of this command.
     */
    public IsolateMemberCommand(String name)
    {
        super(name);
    }

    /**
     * Constructs a IsolateMemberCommand with the specified command name.
     *
     * @param name Human-readable name of this command.
     * @param swing Swing flag passed to the base command.
     */
    public IsolateMemberCommand(String name, boolean swing)
    {
        super(name,swing);
    }

    /**
     * isolate a member.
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

        // return if no business query is available.
        if (!(this.model instanceof BusinessQueryProviderInterface))
            return;

        try
        {
            // Retrieve needed information from ActionEvent.
            BusinessQueryProviderInterface businessQueryTransferInterface = (BusinessQueryProviderInterface) this.model;
            BusinessQuery businessQuery = businessQueryTransferInterface.getBusinessQuery();

            // Create a step & add it to the DataItem
            //
            DataItemMemberFilter step = new DataItemMemberFilter();
            // The filter keeps exactly one member name, the clicked element, so every other member
            // on that data item is filtered out.
            List memberList = new ArrayList();
            StringExpression expr = new StringExpression();
            expr.setText(this.getTupleElement().getName());
            memberList.add(expr);
            step.setMemberNames(memberList);
            this.getDataItem().addStep(step);

            // The axis index is read before the query runs, so the event is based on the axis that
            // was clicked.
            int axisNumber = this.getAxisIndex();

            // Execute the query
            //
            executeQuery(businessQuery);

            // Axis 1 maps to ROW and axis 0 maps to COLUMN. Other indexes add no event entry.
            if (axisNumber == 1)
                eventInfo.put("ROW", "INITIALIZE");
            else if (axisNumber == 0)
                eventInfo.put("COLUMN", "INITIALIZE");

        } catch (Exception oe)
        {
            if (oe instanceof RuntimeException)
                throw (RuntimeException) oe;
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
        return true;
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
        TupleElementInterface tupleElement = (TupleElementInterface) filter.getAttribute("tupleElement");

        // Status 16 for a missing element is checked before query support, which gives 4 instead.
        if (tupleElement==null)
            return 16;
        
        // Make sure MS IQ supported by this action
        if (!isIQSupported(filter, DataItemActionType.STEP_MEMBER_FILTER))
            return 4;

        try
		{
            // A member that is the only one on its level gets 8, since isolating it would change
            // nothing.
            if (OLAPCommandUtil.hasMoreElements(tupleElement))
                return 0;
			else
                return 8;
		}
        catch (OLAPException oe)
        {
        }
        // An OLAPException while checking leaves the status at 0.
        return 0;

    }

}
