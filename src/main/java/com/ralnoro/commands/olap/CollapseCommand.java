package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.util.List;
import java.util.Vector;

/**
 * Collapse is one of the OLAP operations that we support. A context menu is
 * to be provided whenever necessary, and a corresponding command class is
 * to be created to handle it.
 */
public class CollapseCommand extends BaseTupleElementCommand {

    public CollapseCommand(String name) {
        super(name);
    }

    public CollapseCommand(String name, boolean swingActionName) {
        super(name, swingActionName);
    }

    /**
     * Removes the expand step for the selected tuple element from its data item, reruns the query
     * and records which axis to refresh. A null model is rejected before any work; every other
     * failure is logged and swallowed, so a failed collapse leaves eventInfo without the refresh
     * keys.
     */
    public void execute(Object obj) {
        getModel();

        if (model == null) {
            throw new IllegalStateException();
        }
        Vector tplElements = null;

        try {
            BusinessQuery businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
            DataItem dataItem = getDataItem();
            if (dataItem != null) {
                List steps = dataItem.getSteps();
                int stepsSize = steps.size();
                if (stepsSize > 0) {
                    String name = getTupleElement().getName();

                    //Need to break out this step
                    int breakIndex = isExpandPresent(steps, name);
                    if (breakIndex >= 0) {
                        dataItem.removeStep(breakIndex);
                    }
                }
            }
            // Read before executeQuery so the axis index refers to the layout the user acted on.
            int axisIndex = getAxisIndex();
            // Store the current tuple prior to the EXECUTE
            if (tupleElement != null) {
                TupleInterface tuple = tupleElement.getTuple();
                AxisInterface axis = tuple.getAxis();
                String[] axisdimNames = axis.getDimensionNames();
                TupleElementInterface[] tupleElements = tuple.getElements(0, -1);
                String tupleDimNames[] = new String[tupleElements.length];
                int index = tupleElement.getTupleElementIndex();

                int count = 0;
                String currentExpandDim = null;
                tplElements = new Vector();
                // count walks the axis dimension names by each element's span, so
                // axisdimNames[count] is the dimension an element starts in. For spans 1, 2, 1 the
                // elements map to dimensions 0, 1 and 3.
                for (int i = 0; i < tupleElements.length; i++) {
                    tupleDimNames[i] = axisdimNames[count];

                    if (i == index) {
                        currentExpandDim = axisdimNames[count];
                        tplElements.add(tupleElements[i].getName());

                    } else if (((i>index) && !axisdimNames[count].equals(currentExpandDim)) || i<index) {
                        tplElements.add(tupleElements[i].getName());

                    }
                    count += tupleElements[i].getSpan();
                }
            }
            executeQuery(businessQuery);
            // Axis 1 is refreshed as ROW and axis 0 as COLUMN; any other index adds no event keys.
            if (axisIndex == 1) {
                eventInfo.put("ROW", "REFRESH");
                if (tplElements !=null) {
                    eventInfo.put("TUPLE", tplElements);
                }

            } else if (axisIndex == 0) {
                eventInfo.put("COLUMN", "REFRESH");
                if (tplElements !=null) {
                    eventInfo.put("TUPLE", tplElements);
                }

            }
        } catch (Exception e) {
            LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
        }
    }

    public boolean isSupported(ActionSupportFilter actionFilter) {
        if (!isIQSupported(actionFilter, DataItemActionType.STEP_NAVIGATE)) {
            return false;
        }

        OLAPDataSetInterface model =
                (OLAPDataSetInterface) actionFilter.getAttribute("model");
        TupleElementInterface tupleElement =
                (TupleElementInterface) actionFilter.getAttribute("tupleElement");

        return isCollapseable(model, tupleElement);
    }

    public int getCommandStatus(ActionSupportFilter filter) {
        if (!isIQSupported(filter, DataItemActionType.STEP_NAVIGATE)) {
            return 1;
        }

        OLAPDataSetInterface model =
                (OLAPDataSetInterface) filter.getAttribute("model");
        TupleElementInterface tupleElement =
                (TupleElementInterface) filter.getAttribute("tupleElement");

        return getCollapseableStatus(model, tupleElement);
    }

    /**
     * Protected method that can be overridden in subclass that there is no
     * intelligent query support. This is the method that should contain the
     * logic on how to determine whether a command should be invoked, given
     * the OLAPDataSet and TupleElementInterface as inputs.
     */
    protected boolean isCollapseable(OLAPDataSetInterface model,
                                     TupleElementInterface tupleElement) {
        // Any exception, including a null tupleElement or null steps, counts as collapseable so
        // the menu entry is not hidden by a lookup failure.
        try {
            //no contextual support just return true
            if (!tupleElement.isContextual()) {
                return true;
            } else {
                List steps = getSteps(model, tupleElement);

                int breakIndex = isExpandPresent(steps, tupleElement.getName());
                if (breakIndex >=0) {
                    return true;
                }

                return false;
            }
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Protected method that can be overridden in subclass that there is no
     * intelligent query support. This is the method that should contain the
     * logic on how to determine the status of a command, given
     * the OLAPDataSet and TupleElementInterface as inputs.
     */
    protected int getCollapseableStatus(OLAPDataSetInterface model,
                                        TupleElementInterface tupleElement) {
        // Status 4 is returned whenever collapse cannot be confirmed, including on exceptions,
        // which is the reverse of isCollapseable's fallback; 0 only when a matching expand step
        // exists.
        try {
            //no contextual support
            if (!tupleElement.isContextual()) {
                return 4;
            } else {
                List steps = getSteps(model, tupleElement);

                int breakIndex = isExpandPresent(steps, tupleElement.getName());
                if (breakIndex < 0) {
                    return 4;
                }

                return 0;
            }
        } catch (Exception ex) {
            return 4;
        }

    }

    /**
     * The model and tupleElement arguments are not consulted; the steps come from the command's
     * own data item, and null is returned when there is none.
     */
    private List getSteps(OLAPDataSetInterface model, TupleElementInterface tupleElement) {
        DataItem di = getDataItem();
        if (di != null) {
            return di.getSteps();
        }

        return null;
    }
}
