/*
 * Adds a negated member filter naming the selected tuple element to that element's data item, then
 * re-runs the business query. execute builds the filter, attaches it as a step, executes the query
 * and records in eventInfo which axis to initialize. getCommandStatus checks whether a tuple
 * element is selected and whether member filter steps are supported.
 */
package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.storage.olap.TupleElementInterface;

import java.util.ArrayList;
import java.util.List;

public class RemoveMemberCommand extends BaseTupleElementCommand {

    public RemoveMemberCommand(String name) {
        super(name);
    }

    public RemoveMemberCommand(String name, boolean swingCmd) {
        super(name, swingCmd);
    }

    /**
     * Throws IllegalStateException when no model is available after getModel. A model without a
     * business query makes the method do nothing, and any exception while building or running the
     * filter is swallowed.
     */
    public void execute(Object obj) {
        BusinessQuery businessQuery;
        getModel();
        if(model == null) {
            throw new IllegalStateException();
        }
        
        // update business query
        if(model instanceof BusinessQueryProviderInterface) {
            try {
                businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();

                DataItemMemberFilter memberFilter = new DataItemMemberFilter();

                List memberList = new ArrayList();

                StringExpression expr = new StringExpression();

                // The filter carries a single StringExpression holding the tuple element's name.
                expr.setText(getTupleElement().getName());
                
                memberList.add(expr);

                memberFilter.setIsNegated(true);

                memberFilter.setActionType(4);

                memberFilter.setMemberNames(memberList);

                getDataItem().addStep(memberFilter);

                // The axis index is read before the query runs; axis 1 is recorded as ROW, axis 0
                // as COLUMN, and any other index adds no event entry.
                int axisNumber = getAxisIndex();
                
                // execute query to update model and IQ
                executeQuery(businessQuery);
                if(axisNumber == 1) {
                    eventInfo.put("ROW", "INITIALIZE");
                } else if(axisNumber == 0) {
                    eventInfo.put("COLUMN", "INITIALIZE");
                }
            } catch(Exception oe) {
                // $JL-EXC$
            }
        }
    }

    /**
     * Always true, so availability is decided only by getCommandStatus.
     */
    public boolean isSupported(
            ActionSupportFilter actionFilter) {
        return true;
    }

    /**
     * Returns 16 when the filter has no tuple element, 4 when the query does not support member
     * filter steps, and 0 otherwise.
     */
    public int getCommandStatus(
            ActionSupportFilter filter) {
        TupleElementInterface tupleElement = 
            (TupleElementInterface)filter.getAttribute("tupleElement");
        if(tupleElement == null) {
            return 16;
        } else if(!isIQSupported(filter, 
                    DataItemActionType.STEP_MEMBER_FILTER)) {
            return 4;
        }
        return 0;
    }
    
}
