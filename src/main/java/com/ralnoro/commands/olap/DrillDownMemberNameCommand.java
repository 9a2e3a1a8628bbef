package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.step.olap.utility.DrillUtil;

/**
 * The drill down member name command allows the user to drill to the
 * member with the given unique name
 */
public class DrillDownMemberNameCommand extends BaseTupleElementCommand {

    public DrillDownMemberNameCommand(String name) {
        super(name);
    }

    public DrillDownMemberNameCommand(String name, boolean swingActionName) {
        super(name, swingActionName);
    }

    /**
     * Delegates the drill to DrillUtil with the configured unique member name. A null model
     * throws; any later failure is passed on to the caller.
     */
    public void execute(final Object obj) {
        getModel();

        if (model == null) {
            throw new IllegalStateException();
        }

        try {
            BusinessQuery businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
            DataItem dataItem = getDataItem();
            DrillUtil.drillToMember(dataItem, getUniqueMemberName(), model);
            int axisIndex = getAxisIndex();
            executeQuery(businessQuery);

            contentsChanged = true;
            // Stale keys are dropped so listeners see only this element and the axis to
            // initialize.
            eventInfo.clear();
            eventInfo.put("tupleElement", getTupleElement());
            setEventSource(model);
            if (axisIndex == 1) {
                eventInfo.put("ROW", "INITIALIZE");

            } else if (axisIndex == 0) {
                eventInfo.put("COLUMN", "INITIALIZE");
            }
        } catch (Exception oe) {
            throw new RuntimeException(oe);
        }
    }
    /**
     * This command is always supported.
     *
     * @return true
     */
    public boolean isSupported(ActionSupportFilter actionFilter) {
        return true;
    }

    /**
     * This command is available to enable all the time.
     */
    public int getCommandStatus(ActionSupportFilter filter) {
        return 0;
    }

    /**
     * Protected method that can be overridden in subclass that there is no
     * intelligent query support. This is the method that should contain the
     * logic on how to determine whether a command should be invoked, given
     * the unique member name as input.
     */
    protected boolean isDrillMember(String uniqueMemberName) {
        return true;
    }

    /**
     * Protected method that can be overridden in subclass that there is no
     * intelligent query support. This is the method that should contain the
     * logic on how to determine the status of a command, given
     * the unique member name as input.
     */
    protected int getDrillMemberStatus(String uniqueMemberName) {
        return 0;
    }

    public void setUniqueMemberName(String uniqueMemberName) {
        this.uniqueMemberName = uniqueMemberName;
    }

    public String getUniqueMemberName() {
        return uniqueMemberName;
    }

    /**
     * Must be set before execute; the command has no other source for the target member.
     */
    protected String uniqueMemberName;
}
