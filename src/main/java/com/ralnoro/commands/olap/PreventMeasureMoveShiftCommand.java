/*
 * Narrows an inherited shift command so that measure data items cannot be moved. With the move-in
 * type, a data item cannot be moved when the next item on the same axis is a measure. isSupported
 * and getCommandStatus both resolve a unique level name from the filter, falling back to the tuple
 * element, and pass it to isMoveable or getMoveableStatus. Those methods ask the inherited check
 * first and add their restrictions only when it allows the move. The boolean and status paths
 * apply the same rules, giving status 4 for a measure and 2 for a blocked move-in.
 */
package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;

import java.util.List;

public class PreventMeasureMoveShiftCommand 
    extends ShiftCommand 
{

    public PreventMeasureMoveShiftCommand(String name) {
        super(name);
    }

    public PreventMeasureMoveShiftCommand(String name, boolean swingCmd) {
        super(name, swingCmd);
    }

    /**
     * Gives false when the query does not support RESULT_ITEM actions; otherwise the decision
     * comes from isMoveable.
     */
    public boolean isSupported(
            ActionSupportFilter actionFilter) {

        if (!isIQSupported(
                actionFilter, 
                BusinessQueryActionType.RESULT_ITEM)) {
            return false;
        }

        String uniqueLevelName = 
            (String) actionFilter.getAttribute("uniqueLevelName");
        // When there is no "uniqueLevelName" attribute, the name is read from the "tupleElement"
        // attribute. An OLAPException there leaves the name null, and it is passed on unchanged.
        if (uniqueLevelName == null) {
            try {
                TupleElementInterface tupleElement = 
                    (TupleElementInterface) 
                        actionFilter.getAttribute("tupleElement");
                uniqueLevelName = tupleElement.getUniqueLevelName();
            } catch (OLAPException oe) {
                // $JL-EXC$
            }
        }

        return isMoveable(uniqueLevelName, actionFilter);
    }

    /**
     * Mirrors isSupported but returns a status code, which is 1 when RESULT_ITEM actions are
     * unsupported.
     */
    public int getCommandStatus(
            ActionSupportFilter actionFilter) {

        if (!isIQSupported(
                actionFilter, 
                BusinessQueryActionType.RESULT_ITEM)) {
            return 1;
        }

        String uniqueLevelName = 
            (String) actionFilter.getAttribute("uniqueLevelName");
        if (uniqueLevelName == null) {
            try {
                TupleElementInterface tupleElement = 
                    (TupleElementInterface) 
                        actionFilter.getAttribute("tupleElement");
                uniqueLevelName = tupleElement.getUniqueLevelName();
            } catch (OLAPException oe) {
                // $JL-EXC$
            }
        }

        return getMoveableStatus(uniqueLevelName, actionFilter);

    }

    /**
     * The extra checks run only when the inherited isMoveable returns true; they can change the
     * answer to false but never to true.
     */
    protected boolean isMoveable(
            String uniqueLevelName, 
            ActionSupportFilter filter) 
    {
        OLAPDataSetInterface model = 
            (OLAPDataSetInterface) filter.getAttribute("model");
        boolean moveable = isMoveable(model, uniqueLevelName);
        if (moveable) {

            try {
                if(!(model instanceof BusinessQueryProviderInterface)) {
                    return false;
                }
                BusinessQuery bq = 
                    ((BusinessQueryProviderInterface) model).
                        getBusinessQuery();
                DataItem di = getDataItem();
                Role currentRole = bq.getResultItemRole(di);
                List list = bq.getResultItems(currentRole);
                // indexOf returns -1 when the data item is not in its role's list, and the move-in
                // check below then looks at the first item of that list.
                int index = list.indexOf(di);

                if(isMeasure(di)) {
                    moveable = false;
                } else if (getMoveType() == MOVE_IN) {
                    // Example: row items [Region, Product, Revenue] with Product selected give
                    // index 1; item 2 is a measure, so moving in is refused. The last item has no
                    // next item and stays movable.
                    if((index + 1) < list.size()) {
                        DataItem nextDataItem = (DataItem)list.get(index + 1);
                        if(nextDataItem != null && isMeasure(nextDataItem)) {
                            moveable = false;
                        }
                    }
                }
            }
            catch(Exception e) {
                // keep the base result if the data item can't be inspected
                // $JL-EXC$
            }
        }
        return moveable;
    }

    /**
     * Starts from the inherited status and refines only a 0: it becomes 1 for a model without a
     * business query, 4 when the data item is a measure, and 2 when moving in with a measure as
     * the next item on the same axis. Any other base status is returned unchanged.
     */
    protected int getMoveableStatus(
            String uniqueLevelName, 
            ActionSupportFilter filter) 
    {
        OLAPDataSetInterface model = 
            (OLAPDataSetInterface) filter.getAttribute("model");
        int status = 
            getMoveableStatus(model, uniqueLevelName);
        if(status == 0) {
            
            try {
                if(!(model instanceof BusinessQueryProviderInterface)) {
                    return 1;
                }
                BusinessQuery bq = 
                    ((BusinessQueryProviderInterface) model).
                        getBusinessQuery();
                DataItem di = getDataItem();
                Role currentRole = bq.getResultItemRole(di);
                List list = bq.getResultItems(currentRole);
                int index = list.indexOf(di);

                if(isMeasure(di)) {
                    status = 4;
                } else if (getMoveType() == MOVE_IN) {
                    if((index + 1) < list.size()) {
                        DataItem nextDataItem = (DataItem)list.get(index + 1);
                        if(nextDataItem != null && isMeasure(nextDataItem)) {
                            status = 2;
                        }
                    }
                }
            }
            catch(Exception e) {
                // keep the base status if the data item can't be inspected
                // $JL-EXC$
            }

        }
        return status;
    }

    /**
     * A data item counts as a measure if its structure is STRUCTURE_MEASURE. It also counts if it
     * is column-structured, has expression type 2 and has a usage other than USAGE_CATEGORY.
     */
    private boolean isMeasure(DataItem dataItem) {
        StructureOfDataItem dataItemStructure = 
            dataItem.getStructure();
        
        if (dataItemStructure 
                == StructureOfDataItem.STRUCTURE_MEASURE) {
            return true;
        } 
        else if (dataItemStructure 
                == StructureOfDataItem.STRUCTURE_COLUMN 
                    && dataItem.getExpressionType() == 2
                        && dataItem.getUsage() != DataItemActionType.USAGE_CATEGORY) {
            return true;
        }
        
        return false;
    }

}
