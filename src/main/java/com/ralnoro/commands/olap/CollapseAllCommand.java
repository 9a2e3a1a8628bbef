package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.Util;

import java.util.List;

/**
 *  The Collapse All command.
 */
public class CollapseAllCommand extends BaseTupleElementCommand {

/**
 *  Constructor
 *  @param name the name of the command
 */
public CollapseAllCommand(String name) {
	super(name);
}

/**
 *  Constructor
 *  @param name the name of the command
 *  @param swing true if Swing
 */
public CollapseAllCommand(String name, boolean swing) {
	super(name, swing);
}

public void execute(Object o) {
	BusinessQuery businessQuery;
	DataItem dataItem;

	// Called to load the model field; the cast below assumes it provides a business query.
	getModel();
	if (model == null) {
		throw new IllegalStateException();
	}
	try {	
		businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
		dataItem = getDataItem();
		uniqueLevelName = getUniqueLevelName();
		TupleElementInterface[] tupleElements = null;

		if (uniqueLevelName != null) {
			// The axis index comes from getAxisIndex(), which also recomputes it from the level
			// name.
			AxisInterface axis = model.getResultSetMetadata().getAxes(0, -1)[getAxisIndex().intValue()];
			tupleElements =
				OLAPUtil.getTupleElementsForLevel(
					getLevelIndex(model, uniqueLevelName),
					axis.getTuples(0, -1),
					false,
					-1);
		} else if ((tupleElement = getTupleElement()) != null) {
			TupleInterface tuple = tupleElement.getTuple();
			TupleElementInterface[] elements = tuple.getElements(0, -1);
			int level = 0;
			// The element's level on the axis is the sum of the spans of the elements before it;
			// e.g. spans 2 and 1 before index 2 give level 3.
			for (int i = 0; i < tupleElement.getTupleElementIndex(); i++)
				level += elements[i].getSpan();
			tupleElements =
				OLAPUtil.getTupleElementsForLevel(
					level,
					tuple.getAxis().getTuples(0, -1),
					false,
					-1);
		}
		List steps = dataItem.getSteps();
		// Iterates backwards so removeStep(i) does not shift indexes still to be visited;
		// without a unique level name the tuple element's level name is compared.
		for (int i = steps.size() - 1; i >= 0; i--) {
			StepInterface lastElementStep = (StepInterface)steps.get(i);
			if (lastElementStep instanceof DataItemNavigationFilter &&
				((DataItemNavigationFilter)lastElementStep).getNavigationFilterType() == 4
				&& ((DataItemNavigationFilter)lastElementStep).getActionType() == 6
				&& Util.equal(uniqueLevelName != null ? uniqueLevelName : tupleElement.getUniqueLevelName(),
					((DataItemNavigationFilter)lastElementStep).getLevelName())) {
				dataItem.removeStep(i);
			}
		}
		// Read before the query runs so the refresh event is tagged with the axis that was
		// collapsed.
		int axisNumber = getAxisIndex();
		executeQuery(businessQuery);
		if (axisNumber == 1) {
			eventInfo.put("ROW", "INITIALIZE");
		} else if (axisNumber == 0) {
			eventInfo.put("COLUMN", "INITIALIZE");
		}
	} catch (Exception oe) {
		throw new RuntimeException(oe);
	}
}

/**
 *  Indicates whether the command is supported within the context of
 *  the specified filter.
 *  @param actionFilter the object that specifies the conditions for
 * <br> which the command is supported.
 *  @return true if the command is supported
 */
public boolean isSupported(ActionSupportFilter actionFilter) {
	if (!isIQSupported(actionFilter, DataItemActionType.STEP_NAVIGATE)) {
		return false;
	}
	String uniqueLevelName = (String) actionFilter.getAttribute("uniqueLevelName");
	OLAPDataSetInterface model = (OLAPDataSetInterface) actionFilter.getAttribute("model");
	// isCollapseable always returns true, so support here depends only on the IQ check.
	return isCollapseable(model,uniqueLevelName);
}

public int getCommandStatus(ActionSupportFilter filter) {
	if (!isIQSupported(filter, DataItemActionType.STEP_NAVIGATE)) {
		// Status 1 when navigation is not supported at all.
		return 1;
	}	
	String uniqueLevelName = (String) filter.getAttribute("uniqueLevelName");
	OLAPDataSetInterface model = (OLAPDataSetInterface) filter.getAttribute("model");		
	return getCollapseableStatus(model,uniqueLevelName);
}

/**
 * Indicates whether the specified unique level name can be collapsed to the
 * first level in the dimension.
 * @param model the document model
 * @param uniqueLevelName the unique level name
 * @return true if the dimension level can be collapsed, otherwise false
 */
protected boolean isCollapseable(OLAPDataSetInterface model,String uniqueLevelName) {
	return true;
}

/**
 * Returns the collapse status of the specified unique level name.
 * @param model the document model
 * @param uniqueLevelName the unique level name
 * @return the command status
 */
protected int getCollapseableStatus(OLAPDataSetInterface model,String uniqueLevelName) {
	try {
		boolean isResourceAwareStringExpression = getDataItem().getExpression() instanceof ResourceAwareStringExpression;
		AxisInterface axis = super.getAxis(model, uniqueLevelName);
		boolean canCollapse = false;
		boolean atLeastOneHasChildren = false;
		TupleInterface[] tuples = axis.getTuples(-12, -18);
		TupleElementInterface[] tupleElements =
			OLAPUtil.getTupleElementsForLevel(
				super.getLevelIndex(model, uniqueLevelName),
				tuples,
				false,
				-1);
		// A level with a single element is never collapsible and falls through to status 4 or 8.
		if (tupleElements.length > 1) {
			tupleElements =
				OLAPUtil.getTupleElementsForLevel(
					super.getLevelIndex(model, uniqueLevelName),
					tuples,
					true,
					-1);
			for (int i = 0; i < tupleElements.length; i++) {
				// Only contextual elements with children and an expand step count toward
				// collapsing.
				if (tupleElements[i].getChildCount() > 0) {
					atLeastOneHasChildren = true;
					if (tupleElements[i].isContextual()) {
						List steps = getSteps(model, tupleElements[i]);
						if (isExpandPresent(steps, isResourceAwareStringExpression,tupleElements[i].getUniqueLevelName())) {
							canCollapse = true;
							break;
						}
					}
				}
			}
		}
		// 0 means collapsible, 4 means no element has children, 8 means children exist but nothing
		// is expanded.
		if (canCollapse) { 
			return 0;
		} else if (!atLeastOneHasChildren) {
			return 4;
		} else {
			return 8;
		}
	} catch (Exception ex) {
		// Errors while evaluating report the command as available rather than disabled.
		return 0;
	}
}

private boolean isExpandPresent(List steps, boolean isResourceAwareStringExpression, String levelName) {
	if (steps != null && steps.size() > 0) {
		int lastStepIndex = steps.size() - 1;
		for (int i = lastStepIndex; i >= 0 ; i--) {
			StepInterface step = (StepInterface)steps.get(i);
			if (step instanceof DataItemNavigationFilter) {
				int actionType = ((StepFilterInterface)step).getActionType();
				if (actionType == 6) {
					// For non resource-aware expressions any expand step qualifies; otherwise its
					// level name must match.
					if (!isResourceAwareStringExpression) {
						return true;
					} else if (step instanceof DataItemNavigationFilter 
						&& Util.equal(((DataItemNavigationFilter)step).getLevelName(),levelName)) {
						return true;
					}
				} else if (actionType == 0) {
					return false;
				}
				
			}
		}
	}
	return false;
}

private List getSteps(OLAPDataSetInterface model, TupleElementInterface tupleElement) {
	DataItem di = getDataItem();
	if (di != null) {
		return di.getSteps();
	}
	return null;
}

}
