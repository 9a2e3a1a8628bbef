/*
 * Clears all steps on the data item, adds one navigation step built from the level name set
 * through the inherited setUniqueLevelName, and reruns the business query. It then rebuilds
 * eventInfo with the tuple element, a drill-to-level marker and an INITIALIZE entry for the row or
 * column axis.
 */
package com.ralnoro.commands.olap;

import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;

import java.util.List;

/**
 * The drill down level command removes the steps applied to the data item
 * and drills down to the given level
 */
public class DrillDownLevelCommand extends DrillToLevelCommand {
    public DrillDownLevelCommand(String name) {
        super(name);
    }

    public DrillDownLevelCommand(String name, boolean swingActionName) {
        super(name, swingActionName);
    }

    public void execute(final Object obj) {
        getModel();

        if (model == null) {
            throw new IllegalStateException();
        }

        try {
            BusinessQuery businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
            DataItem dataItem = getDataItem();

            // Remove the steps that were applied to the data item.
	        List l = dataItem.getSteps(false);
			// Removes from the last index downward so indexes not yet visited stay valid as the
			// list shrinks: three steps are removed at 2, 1, then 0.
			for (int i = l.size() - 1; i >= 0; i--) {
				dataItem.removeStep(i);
			}

            //add an OLAP navigation step to the data item
            String uniqueLevelName = getUniqueLevelName();

            StepFilterInterface step = new DataItemNavigationFilter(7, uniqueLevelName);
            // Action type 0 on a navigation step is what DrillUpCommand checks for, so drill up
            // becomes available after this step.
            step.setActionType(0);
            dataItem.addStep(step);
            int axisIndex = getAxisIndex();
            executeQuery(businessQuery);

            contentsChanged = true;
            // Clearing first keeps entries from earlier runs out of this event.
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
            // Any failure is rethrown unchecked, including a cast error when the model is not a
            // business query provider.
            throw new RuntimeException(oe);
        }
    }

}
