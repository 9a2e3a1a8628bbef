/*
 * Exchanges the row and column axes of the business query and re-runs it. execute moves each
 * result item to the opposite role. It then swaps total types and labels, sort criteria, sort
 * directions and axis steps between rows and columns, executes the query and records a ROW_COLUMN
 * exchange in eventInfo. Support and status depend only on how many axes the model's result set
 * reports and whether the second axis has an axis number.
 */
package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

import java.util.Iterator;
import java.util.List;

public class RotateCommand extends BaseTupleElementCommand {

    public RotateCommand(String name) {
        super(name);
    }

    public RotateCommand(String name, boolean swingCmd) {
        super(name, swingCmd);
    }

    public void execute(Object obj) {
        BusinessQuery businessQuery;

        // A missing model throws IllegalStateException; any later failure is rethrown wrapped in a
        // RuntimeException.
        getModel();
        if(model == null) {
            throw new IllegalStateException();
        }
        try {
            // get business query
            businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
            // get all result items
            List dataItems = businessQuery.getResultItems();
            Iterator iterator = dataItems.iterator();
            while(iterator.hasNext()){
                // get data item 
                DataItem dataItem = (DataItem)iterator.next();
                // get role of data item 
                Role currentRole = businessQuery.getResultItemRole(dataItem);
                // Items whose role is neither ROW nor COLUMN stay where they are.
                if (currentRole == Role.ROW) 
                    businessQuery.setResultItemRole(dataItem, Role.COLUMN);
                else if (currentRole == Role.COLUMN)
                    businessQuery.setResultItemRole(dataItem, Role.ROW);
            }
            // Both axes' total settings are read before any of them is written, so the row values
            // end up on columns and the column values on rows without one overwriting the other.
            String rowTotalType = businessQuery.getTotalType(Role.ROW);
            String rowGrandTotalLabel = null;
            String rowSubTotalLabel = null;
            String colTotalType = businessQuery.getTotalType(Role.COLUMN);
            String colGrandTotalLabel = null;
            String colSubTotalLabel = null;
            // TOTAL_NONE collects no labels, while ALLTOTAL replaces the single label with
            // separate grand total and subtotal labels. Example: rows set to ALLTOTAL and columns
            // set to TOTAL_NONE give columns a grand and a subtotal label with type ALLTOTAL, and
            // give rows TOTAL_NONE.
            if (!"TOTAL_NONE".equals(rowTotalType)){
                rowGrandTotalLabel = businessQuery.getTotalLabel(Role.ROW, rowTotalType);
                // These checks compare the returned total type with the literal by value.
                if ("ALLTOTAL".equals(rowTotalType)){
                    rowGrandTotalLabel = businessQuery.getTotalLabel(Role.ROW, "GRANDTOTAL");
                    rowSubTotalLabel = businessQuery.getTotalLabel(Role.ROW, "SUBTOTAL");
                }
            }
            if (!"TOTAL_NONE".equals(colTotalType)){
                colGrandTotalLabel = businessQuery.getTotalLabel(Role.COLUMN, colTotalType);
                if ("ALLTOTAL".equals(colTotalType)){
                    colGrandTotalLabel = businessQuery.getTotalLabel(Role.COLUMN, "GRANDTOTAL");
                    colSubTotalLabel = businessQuery.getTotalLabel(Role.COLUMN, "SUBTOTAL");
                }
            }
            if (rowGrandTotalLabel != null)
                businessQuery.setTotalLabel(rowGrandTotalLabel, Role.COLUMN, rowTotalType);
            if (rowSubTotalLabel != null)
                businessQuery.setTotalLabel(rowSubTotalLabel, Role.COLUMN, "SUBTOTAL");
            // The total type is set even when no label was collected, so a TOTAL_NONE setting is
            // carried across as well.
            businessQuery.setTotalType(rowTotalType, Role.COLUMN);
            if (colGrandTotalLabel != null)
                businessQuery.setTotalLabel(colGrandTotalLabel, Role.ROW, colTotalType);
            if (colSubTotalLabel != null)
                businessQuery.setTotalLabel(colSubTotalLabel, Role.ROW, "SUBTOTAL");
            businessQuery.setTotalType(colTotalType, Role.ROW);
            // Both lists are fetched before either set call, so the exchange does not copy one
            // axis's criteria onto both.
            List col = businessQuery.getSortCriteria(Role.COLUMN);
            List row = businessQuery.getSortCriteria(Role.ROW);
            businessQuery.setSortCriteria(col, Role.ROW);
            businessQuery.setSortCriteria(row, Role.COLUMN);           

            //update sort direction
            BusinessQueryActionType colSortDirection = businessQuery.getSortDirection(Role.COLUMN);
            BusinessQueryActionType rowSortDirection = businessQuery.getSortDirection(Role.ROW);
            businessQuery.setSortDirection(colSortDirection, Role.ROW); 
            businessQuery.setSortDirection(rowSortDirection, Role.COLUMN);

            // update steps on axis
            List columnSteps = businessQuery.getSteps(Role.COLUMN);
            // As with sort criteria and directions, both step lists are read before either is
            // replaced.
            List rowSteps = businessQuery.getSteps(Role.ROW);
            businessQuery.setSteps(columnSteps, Role.ROW);
            businessQuery.setSteps(rowSteps, Role.COLUMN);      

            // execute query to update olapmodel and IQ
            executeQuery(businessQuery);
            eventInfo.put("ROW_COLUMN", "EXCHANGE");
        } catch(Exception oe) {
            throw new RuntimeException(oe);
        }
    }

    public boolean isSupported(
            ActionSupportFilter actionFilter) {

        OLAPDataSetInterface odsi = (OLAPDataSetInterface)actionFilter.getAttribute("model");
        return isMoveable(odsi);
    }

    public int getCommandStatus(
            ActionSupportFilter filter) {
        OLAPDataSetInterface odsi = (OLAPDataSetInterface)filter.getAttribute("model");
        return getMoveableStatus(odsi);
    }

    /**
     * Movable when the result set has more than two axes, or exactly two with the second axis
     * number other than -1. Fewer axes, a second axis numbered -1, or any exception, including one
     * from a null model, gives false.
     */
    protected boolean isMoveable(OLAPDataSetInterface olapModel) {
        try {
            AxisInterface[] axes = 
                olapModel.getResultSetMetadata().getAxes(0, -1);
            if(axes.length > 2) {
                return true;
            } else if(axes.length == 2) {
                if(axes[1].getAxisNumber() != -1) {
                    return true;
                }
            }
        }  catch(Exception oe) {
            // $JL-EXC$
        }
        return false;
    }
    /**
     * Applies the same test as isMoveable, returning 0 when the axes allow a rotation and 2
     * otherwise.
     */
    protected int getMoveableStatus(OLAPDataSetInterface olapModel) {
        try {
            AxisInterface[] axes = 
                olapModel.getResultSetMetadata().getAxes(0, -1);
            if(axes.length > 2) {
                return 0;
            } else  if(axes.length == 2) {
                if(axes[1].getAxisNumber() != -1) {
                    return 0;
                }
            }
        }  catch(Exception oe) {
            // $JL-EXC$
        }
        return 2;
    }
}
