package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;

/**
 * Drilldown is one of the OLAP operations that we support. A context menu is
 * to be provided whenever necessary, and a corresponding command class is
 * to be created to handle it.
 */
public class DrillDownCommand extends BaseTupleElementCommand {
    /**
     * Constructor for this class.  It will call the superclass's constructor
     */
    public DrillDownCommand(String name) {
        super(name);
    }

    public DrillDownCommand(String name, boolean swingActionName) {
        super(name, swingActionName);
    }

    /**
     * This method should actually execute the drill down operation against
     * the cube.
     */
    public void execute(Object obj) {
        getModel();

        if (model == null) {
            throw new IllegalStateException();
        }

        try {

            if (model instanceof BusinessQueryProviderInterface) {

                BusinessQuery businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
                DataItem dataItem = getDataItem();
                //add an OLAP navigation step to the data item
                StepFilterInterface step = new DataItemNavigationFilter(4, getTupleElement().getName());
                // Action type 0 is the value DrillUpCommand's isLastStepDrillDown looks for, so
                // this step is what later enables drill up.
                step.setActionType(0);
                dataItem.addStep(step);
                // Read before executeQuery so it reflects the axis that was clicked.
                int axisIndex = getAxisIndex();
                executeQuery(businessQuery);

                if (axisIndex == 1) {
                    eventInfo.put("ROW", "INITIALIZE");
                } else if (axisIndex == 0) {
                    eventInfo.put("COLUMN", "INITIALIZE");
                }
            }
        } catch (Exception oe) {
            throw new RuntimeException(oe);
        }
    }

    public boolean isSupported(ActionSupportFilter actionFilter) {
        if (!isIQSupported(actionFilter, DataItemActionType.STEP_NAVIGATE)) {
            return false;
        }

        TupleElementInterface tupleElement =
                (TupleElementInterface) actionFilter.getAttribute("tupleElement");
        return isDrillDown(tupleElement);
    }

    public int getCommandStatus(ActionSupportFilter filter) {
        if (!isIQSupported(filter, DataItemActionType.STEP_NAVIGATE)) {
            return 1;
        }

        TupleElementInterface tupleElement =
                (TupleElementInterface) filter.getAttribute("tupleElement");
        return getDrillDownStatus(tupleElement);
    }

    /**
     * Protected method that can be overridden in subclass that there is no
     * intelligent query support. This is the method that should contain the
     * logic on how to determine whether a command should be invoked, given
     * the TupleElementInterface as input.
     */
    protected boolean isDrillDown(TupleElementInterface tupleElement) {
        try {

            if (tupleElement.getChildCount() > 0) {
                return true;
            }

            return false;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Protected method that can be overridden in subclass that there is no
     * intelligent query support. This is the method that should contain the
     * logic on how to determine the status of a command, given
     * the TupleElementInterface as input.
     */
    protected int getDrillDownStatus(TupleElementInterface tupleElement) {
        // Checks run cheapest first: leaf members, then totals and subtotals, then pre-summarized
        // totals are all disabled with status 4 before any step lookup.
        try {
            //members without children cannot be drilled down
            if (tupleElement.getChildCount() <= 0) {
                return 4;
            }

            if (tupleElement.getType() == TupleElementType.TOTAL ||
                    tupleElement.getType() == TupleElementType.SUBTOTAL) {
                return 4;
            }

            if (isPreSummarizedTotal (tupleElement)) {
                return 4;
            }
            if (!tupleElement.isContextual()) {
                return 0;
            }
            // For contextual elements drill down is enabled only when isExpandPresent finds a
            // step; an exception anywhere yields 0, the enabled status.
            int breakIndex = isExpandPresent(tupleElement);

            if (breakIndex < 0) {
                return 4;
            }

            return 0;
        } catch (Exception ex) {
            return 0;
        }
    }
}
