package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.List;

/**
 *
 * Expand the root item on the axis with a filter
 * of level name specific.
 */

public class ExpandAllCommand extends BaseTupleElementCommand
{
    /**
     * Constructs a ExpandAllCommand with the specified command name.
     *
     * @param name Human-readable name of this command.
     */
    public ExpandAllCommand(String name)
    {
        super(name);
    }

    /**
     * Constructs a ExpandAllCommand with the specified command name.
     *
     * @param name Human-readable name of this command.
     * @param swing Swing flag passed to the base command.
     */
    public ExpandAllCommand(String name, boolean swing)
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
        TupleElementInterface[] members;
        AxisInterface axis;

        // Execute command only if there to do it on.
        this.getModel();
        if (model == null)
        {
            throw new IllegalStateException();
        }

        try
        {
            // Retrieve needed information from ActionEvent.
            BusinessQueryProviderInterface businessQueryTransferInterface = (BusinessQueryProviderInterface) this.model;
            BusinessQuery businessQuery = businessQueryTransferInterface.getBusinessQuery();
            DataItem dataItem = this.getDataItem();
            uniqueLevelName = this.getUniqueLevelName();
            members = null;
            if (uniqueLevelName != null)
            {
                // Picks the axis by the command's axis index and gathers every element of that
                // axis at the named level, across all of its tuples.
                axis = (this.model.getResultSetMetadata().getAxes(0, -1))[this.getAxisIndex().intValue()];
                // The false argument and the -1 are the same values the status check uses for its
                // first pass, so both see the same set of members.
                members = OLAPUtil.getTupleElementsForLevel(this.getLevelIndex(this.model, uniqueLevelName.toString()), axis.getTuples(0, -1), false, -1);
            }
            else
            {
                // With no level name, the level is taken from the clicked tuple element instead.
                if ((tupleElement = this.getTupleElement()) != null)
                {
                    TupleInterface tuple = tupleElement.getTuple();
                    TupleElementInterface[] elements = tuple.getElements(0, -1);
                    int level = 0;
                    // The level is the sum of the spans of the elements before the clicked one.
                    // For example, spans of 1 and 2 ahead of it give level 3.
                    for (int i = 0; i < tupleElement.getTupleElementIndex(); i++)
                        level += elements[i].getSpan();

                    members = OLAPUtil.getTupleElementsForLevel(level, tuple.getAxis().getTuples(0, -1), false, -1);
                }
            }

            DataItemNavigationFilter step;
            // A null members array here, with neither a level name nor a tuple element, makes the
            // loop below throw, and the catch passes the failure on to the caller.
            List steps = dataItem.getSteps();

            // Create a step & add it to the DataItem
            //
            for (int index = 0; index < members.length; index++)
            {

                // Only members with children get a step; expanding a leaf would add a step with no
                // effect.
                if ((members[index]).getChildCount() > 0)
                {
                    // A member that already has an expand step is skipped, so repeating Expand All
                    // adds no duplicate steps.
                    if (isExpandPresent(steps, members[index].getName().toString()) < 0)
                    {
                        step = new DataItemNavigationFilter(4,
                                members[index].getName().toString());
                        // The step is tagged with its member's own unique level name, so each
                        // member is expanded on its own level.
                        step.setActionType(6);
                        step.setLevelName(members[index].getUniqueLevelName().toString());
                        dataItem.addStep(step);
                    }

                }
            }

            // Execute the query
            //
            int axisNumber = this.getAxisIndex();
            // The query runs once after all steps are added, not once per member.
            executeQuery(businessQuery);
            // Axis 1 is reported as ROW and axis 0 as COLUMN. INITIALIZE asks listeners to rebuild
            // the whole axis, not refresh a single tuple.
            if (axisNumber == 1)
            {
                eventInfo.put("ROW", "INITIALIZE");
            }
            else if (axisNumber == 0)
                eventInfo.put("COLUMN", "INITIALIZE");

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
        if (!isIQSupported(actionFilter, DataItemActionType.STEP_NAVIGATE))
            return false;

        String uniqueLevelName = (String) actionFilter.getAttribute("uniqueLevelName");
        OLAPDataSetInterface model = (OLAPDataSetInterface) actionFilter.getAttribute("model");

        // Always true for this class, so support depends only on the query check above.
        return (isExpandable(model, uniqueLevelName));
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

        String uniqueLevelName = (String) filter.getAttribute("uniqueLevelName");
        OLAPDataSetInterface model = (OLAPDataSetInterface) filter.getAttribute("model");

        return (getExpandableStatus(model, uniqueLevelName));
    }

    /**
     * Is the tuple expandable?
     *
     * @param model The model to act upon.
     * @param uniqueLevelName The unique level name
     *
     * @return boolean
     */
    protected boolean isExpandable(OLAPDataSetInterface model, String uniqueLevelName)
    {
        return true;
    }

    /**
     * Is the tuple expandable?
     *
     * @param model The model to act upon.
     * @param uniqueLevelName The unique level name
     *
     * @return the status.
     */
    protected int getExpandableStatus(OLAPDataSetInterface model, String uniqueLevelName)
    {
        try
        {

            AxisInterface axis = super.getAxis(model, uniqueLevelName);
            // The same -12, -18 range is used in OLAPCommandUtil.hasMoreElements to fetch every
            // tuple on an axis.
            TupleInterface[] tuples = axis.getTuples(-12, -18);
            int levelIndex = super.getLevelIndex(model, uniqueLevelName);

            TupleElementInterface[] resultTuples = OLAPUtil.getTupleElementsForLevel(levelIndex, tuples, false, -1);

            // With a single member on the level there is nothing to expand all of, so the status
            // is 4.
            if (resultTuples.length == 1)
            {
                return 4;
            }
            else
            {
                // The second pass passes true in place of false, and the children check below runs
                // on that result.
                resultTuples = OLAPUtil.getTupleElementsForLevel(levelIndex, tuples, true, -1);
            }
            boolean canExpand = false;
            boolean atLeastOneHasChildren = false;
            for (int i = 0; i < resultTuples.length; i++)
            {
                TupleElementInterface element = resultTuples[i];
                if (element.getChildCount() > 0)
                {
                    atLeastOneHasChildren = true;
                    // A member with children that is contextual does not count toward enabling the
                    // command.
                    if (!element.isContextual())
                    {
                        canExpand = true;
                        break;
                    }
                }
            }
            if (!canExpand)
            {
                // Status 8 means children exist but every member that has them is contextual.
                // Status 4 means no member has children.
                if (atLeastOneHasChildren)
                {
                    return 8;
                }
                else
                {
                    return 4;
                }
            }
            else
            {
                return 0;
            }
        } catch (Exception ex)
        {
        }
        // Any exception while checking, including a null axis, leaves the status at 0.
        return 0;
    }
}
