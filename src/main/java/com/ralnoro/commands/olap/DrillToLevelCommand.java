package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.step.olap.utility.DrillUtil;
import com.ralnoro.storage.olap.TupleElementInterface;

/**
 * The drill to any level command allows the user to drill down to same
 * level on the member selected
 */
public class DrillToLevelCommand extends BaseTupleElementCommand {
    public DrillToLevelCommand(String name) {
        super(name);
    }

    public DrillToLevelCommand(String name, boolean swingActionName) {
        super(name, swingActionName);
    }

    /**
     * Drills the data item to a level via DrillUtil and marks the event as DRILL_TO_LEVEL_ACTION.
     * The level name field is not used here, only by DrillDownLevelCommand.
     */
    public void execute(final Object obj) {
        getModel();

        if (model == null) {
            throw new IllegalStateException();
        }

        try {
            BusinessQuery businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
            DataItem dataItem = getDataItem();
            DrillUtil.drillToLevel(dataItem);
            int axisIndex = getAxisIndex();
            executeQuery(businessQuery);

            // contentsChanged and the event source are set so listeners treat this as a model
            // change, not only an axis refresh.
            contentsChanged = true;
            eventInfo.clear();
            eventInfo.put("tupleElement", getTupleElement());
            eventInfo.put("actionType", "DRILL_TO_LEVEL_ACTION");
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
     * No isIQSupported check is made, unlike drill up and drill down, so availability rests
     * entirely on the overridable hooks below.
     */
    public boolean isSupported(ActionSupportFilter actionFilter) {
        TupleElementInterface tupleElement =
                (TupleElementInterface) actionFilter.getAttribute("tupleElement");
        return isDrillToAnyLevel(tupleElement);
    }

    public int getCommandStatus(ActionSupportFilter filter) {
        TupleElementInterface tupleElement =
                (TupleElementInterface) filter.getAttribute("tupleElement");
        return getDrillToAnyLevelStatus(tupleElement);
    }

    /**
     * Protected method that can be overridden in subclass that there is no
     * intelligent query support. This is the method that should contain the
     * logic on how to determine whether a command should be invoked, given
     * the TupleElementInterface as input.
     */
    protected boolean isDrillToAnyLevel(TupleElementInterface tupleElement) {
        // The default lets every element drill to any level; subclasses narrow this.
        return true;
    }

    /**
     * Protected method that can be overridden in subclass that there is no
     * intelligent query support. This is the method that should contain the
     * logic on how to determine the status of a command, given
     * the TupleElementInterface as input.
     */
    protected int getDrillToAnyLevelStatus(TupleElementInterface tupleElement) {
        return 0;
    }

    public void setUniqueLevelName(String uniqueLevelName) {
        this.uniqueLevelName = uniqueLevelName;
    }

    public String getUniqueLevelName() {
        return uniqueLevelName;
    }

    /**
     * Read by DrillDownLevelCommand.execute as the target level and must be set before that runs.
     */
    protected String uniqueLevelName;
}
