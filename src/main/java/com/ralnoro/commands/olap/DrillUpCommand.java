package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.utility.DrillUtil;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;

import java.util.List;

/**
 * Drilling up is one of the OLAP operations that we support. A context menu is
 * to be provided whenever necessary, and a corresponding command class is
 * to be created to handle it.
 */
public class DrillUpCommand extends BaseTupleElementCommand {
    /**
     * Constructor for this class.  It will call the superclass's constructor
     */
    public DrillUpCommand(String name) {
        super(name);
    }

    public DrillUpCommand(String name, boolean swingActionName) {
        super(name, swingActionName);
    }

    /**
     * This method should actually execute the drill up operation against
     * the cube.
     */
    public void execute(final Object obj) {
        getModel();

        if (model == null) {
            throw new IllegalStateException();
        }

        try {
            BusinessQuery businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
            DataItem dataItem = getDataItem();
            DrillUtil.drillUp(dataItem);
            int axisIndex = getAxisIndex();
            executeQuery(businessQuery);

            if (axisIndex == 1) {
                eventInfo.put("ROW", "INITIALIZE");
            } else if (axisIndex == 0) {
                eventInfo.put("COLUMN", "INITIALIZE");
            }
        } catch (Exception oe) {
            throw new RuntimeException(oe);
        }
    }

    public boolean isSupported(ActionSupportFilter actionFilter) {
        if (!isIQSupported(actionFilter, DataItemActionType.STEP_NAVIGATE)) {
            return false;
        }

        return isDrillUp(getUniqueLevelName(actionFilter),
                           actionFilter);
    }

    public int getCommandStatus(ActionSupportFilter filter) {
        if (!isIQSupported(filter, DataItemActionType.STEP_NAVIGATE)) {
            return 1;
        }

        return getDrillUpStatus(getUniqueLevelName(filter),
                                filter);
    }

    /**
     * Protected method that can be overridden in subclass that there is no
     * intelligent query support. This is the method that should contain the
     * logic on how to determine whether a command should be invoked, given
     * the unique level name and the action filter as inputs.
     */
    protected boolean isDrillUp(String uniqueLevelName,
                                  ActionSupportFilter filter) {
        try {

            // When showAllEnabled is set the depth check is skipped, so drill up can be offered
            // even at the top level.
            if (!showAllEnabled) {
                LevelInterface level = getLevel(filter);

                int levelDepth = level.getDepth();

                // Depth 1 or less is treated as the top level, with nothing above it to drill to.
                if (levelDepth <= 1) {
                    return false;
                }
            }
            List steps = getSteps(filter);
            //if last step is a drilldown enable it
            if (isLastStepDrillDown(steps)) {
                return true;
            }

            return false;
        } catch (Exception ex) {
            // An exception, including a null level from getLevel, leaves the command enabled.
            return true;
        }
    }

    /**
     * Protected method that can be overridden in subclass that there is no
     * intelligent query support. This is the method that should contain the
     * logic on how to determine the status of a command, given
     * the unique level name and the action filter as inputs.
     */
    protected int getDrillUpStatus(String uniqueLevelName,
                                   ActionSupportFilter filter) {
        // Unlike isDrillUp, getLevel is called even when showAllEnabled is set, so a failed lookup
        // reaches the catch and returns 0, the enabled status.
        try {
            //Drill up to a member is allowed only if member was previously
            // drilled down
            LevelInterface level = getLevel(filter);

            int levelDepth = level.getDepth();

            if (!showAllEnabled && levelDepth <= 1) {
                return 4;
            }

            List steps = getSteps(filter);

            //if last step is a drill down
            if (isLastStepDrillDown(steps)) {
                return 0;
            }
            return 4;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Only a navigation filter with action type 0, as added by DrillDownCommand, counts; null or
     * empty step lists give false.
     */
    private boolean isLastStepDrillDown(List steps) {
        if (steps != null) {
            int stepsSize = steps.size();
            if (stepsSize > 0) {
                int lastStepIdx = stepsSize - 1;
                StepInterface lastStep = (StepInterface) steps.get(lastStepIdx);
                if (lastStep instanceof DataItemNavigationFilter) {
                    if (((StepFilterInterface) lastStep).
                            getActionType() == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private List getSteps(ActionSupportFilter filter) {
        DataItem di = getDataItem();
        if (di != null) {
            return di.getSteps();
        }

        return null;
    }

    /**
     * The explicit uniqueLevelName attribute wins; otherwise the tuple element's level is used,
     * and null is returned if that lookup fails.
     */
    private String getUniqueLevelName(ActionSupportFilter filter) {
        String uniqueLevelName = (String) filter.getAttribute("uniqueLevelName");
        if (uniqueLevelName == null) {
            try {
                TupleElementInterface tupleElement =
                        (TupleElementInterface) filter.getAttribute("tupleElement");
                uniqueLevelName = tupleElement.getUniqueLevelName();
            } catch (OLAPException ex) {
            }
        }

        return uniqueLevelName;
    }

    private LevelInterface getLevel(ActionSupportFilter filter) {
        String uniqueLevelName = getUniqueLevelName(filter);
        OLAPDataSetInterface model =
                (OLAPDataSetInterface) filter.getAttribute("model");

        if ((uniqueLevelName == null) || (model == null)) {
            return null;
        }

        try {
            MetadataInterface metadata = model.getDatabaseMetadata();
            String cubeName = model.getCubeName();

            // Ancestors plus self are requested for the level; only the first result is used, so
            // the code relies on the metadata returning the requested level first.
            Filter metaFilter = new Filter();
            metaFilter.setTreeOperator(Filter.ANCESTORS_TREE_OPERATOR |
                                       Filter.SELF_TREE_OPERATOR);
            metaFilter.setUniqueLevelName(uniqueLevelName);
            metaFilter.setCubeName(cubeName);

            LevelInterface[] levels = metadata.getLevels(metaFilter);

            if (levels == null) {
                return null;
            }

            // An empty array here throws ArrayIndexOutOfBoundsException, which is not caught in
            // this method and reaches the caller's catch block.
            return levels[0];
        } catch (OLAPException oe) {
            return null;
        }
    }

    boolean showAllEnabled = false;

}
