/*
 * Base for commands that act on one element of an OLAP result. The target comes from a unique
 * level name or from a tuple element, which is set directly or loaded lazily from axis, tuple and
 * element indexes. That target is mapped to a DataItem of the model's business query, and
 * executeQuery refreshes the query and prepares event info. extractInfo fills levelIndex,
 * axisIndex and axis in one scan, so getAxis, getLevelIndex and getAxisIndex all depend on it.
 * Other helpers inspect neighbouring tuples and a data item's steps.
 */
package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Abstract base class for OLAP element commands.
 */

public abstract class BaseTupleElementCommand extends BaseOLAPCommand {

/**
 * Set through the setter or loaded lazily by getTupleElement; both data item lookups also
 * overwrite it with getTupleElement's result.
 */
protected TupleElementInterface tupleElement;
/**
 * Used together with axisIndex and tupleIndex to fetch the element lazily in getTupleElement.
 */
protected Integer tupleElementIndex;
/**
 * Position of uniqueLevelName among its axis's level names, rewritten by every extractInfo call;
 * -1 when no axis contains the name.
 */
protected int levelIndex;
protected boolean debug = false;
/**
 * getTupleElement only loads an element when this is zero or more.
 */
protected Integer tupleIndex;
/**
 * Written by extractInfo when a level matches (and cleared first in Swing mode), or taken from the
 * tuple element's axis in getAxisIndex.
 */
protected Integer axisIndex;

//IQ
protected DataItem _dataItem;
/**
 * Compared by identity, so isOLAP is recomputed only when a different BusinessModel instance is
 * seen.
 */
private BusinessModel lastBusinessModel;
/**
 * Per instance, like lastBusinessModel: the flag reflects the model this instance checked last.
 */
private boolean isOLAP;

/**
 * Tried before the tuple element when resolving the data item.
 */
protected String uniqueLevelName;
/**
 * Only assigned when extractInfo finds a match, so a failed scan leaves the axis from an earlier
 * match in place.
 */
protected AxisInterface axis; //cached from levelIndex since it's generally fetched at same time


/**
 *  Constructor
 *  @param name the name of the command
 */
public BaseTupleElementCommand(String name) {
	super(name);
}

/**
 *  Constructor
 *  @param name the name of the command
 *  @param swing true if Swing
 */
public BaseTupleElementCommand(String name, boolean swing) {
	super(name, swing);
}

/**
 *  Executes the IQ query
 *  @param businessQuery the business query
 *  @throws OLAPException when an error occurs in executing the query
 */
public void executeQuery(BusinessQuery businessQuery) throws OLAPException {
	// Any failure, including the IllegalStateException thrown for a missing ID or a model that is
	// not a query provider, is rethrown as a plain OLAPException.
	try {
		QueryConnector qc = new QueryConnector();

		// A business query without an ID is rejected before anything is refreshed.
		String modelID = businessQuery.getID();
		if (modelID == null)
			throw new IllegalStateException();

		if (model instanceof BusinessQueryProviderInterface) {
			((BusinessQueryProviderInterface) model).refreshBusinessQuery(businessQuery);

			// eventInfo is cleared so earlier entries do not carry over; callers such as
			// CollapseAllCommand add their entries after this call returns.
			contentsChanged = true;
			eventInfo.clear();
			eventInfo.put("tupleElement", tupleElement);
			setEventSource(model);
		} else {
			throw new IllegalStateException();
		}
	} catch (Exception e) {
		throw new OLAPException();
	}
}

/**
 *  Returns true if the specified navigation step is supported.
 */
public boolean isIQSupported(ActionSupportFilter actionFilter, DataItemActionType actionType) {
	// The tuple element and level name read from the filter only gate the check;
	// getDataItem(actionFilter) resolves through this command's own fields unless the filter
	// carries a "dataItem".
	Object model = actionFilter.getAttribute("model");
	TupleElementInterface tupleElement =
		(TupleElementInterface) actionFilter.getAttribute("tupleElement");
	String levelName = (String) actionFilter.getAttribute("uniqueLevelName");
	if (model instanceof BusinessQueryProviderInterface
		&& (tupleElement != null || levelName != null)) {
		BusinessQuery businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
		BusinessModel businessModel = businessQuery.getBusinessModel();
		// Without a business model no action is supported.
		if (businessModel == null)
			return false;

		// isOLAP is cached per instance
		if (businessModel != lastBusinessModel) {
			// Looked up only when the model instance changes; otherwise the cached flag is reused.
			isOLAP = businessModel.getStructure().isOLAP();
			lastBusinessModel = businessModel;
		}

		if (isOLAP) {
			// Stores the result in _dataItem, so a later getDataItem() returns it without a new
			// lookup, or repeats the lookup if it was null.
			_dataItem = getDataItem(actionFilter);

			if (_dataItem != null) {
				// With no data item the method falls through to false.
				return _dataItem.isActionSupported(actionType);
			}
		}
	}
	return false;
}

/**
 *  Returns true if the specified navigation step is supported.
 */
public boolean isIQSupported(ActionSupportFilter actionFilter, BusinessQueryActionType actionType) {
	// Unlike the data item overload, this one needs no tuple element or level name, and the answer
	// comes from the query itself.
	Object model = actionFilter.getAttribute("model");
	if (model instanceof BusinessQueryProviderInterface) {
		BusinessQuery businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
		BusinessModel businessModel = businessQuery.getBusinessModel();
		if (businessModel == null)
			return false;
		// isOLAP is cached per instance
		if (businessModel != lastBusinessModel) {
			isOLAP = businessModel.getStructure().isOLAP();
			lastBusinessModel = businessModel;
		}

		if (isOLAP) {
			// Refreshed for later use, although the returned answer does not depend on it.
			_dataItem = getDataItem(actionFilter);

			return businessQuery.isActionSupported(actionType);
		}
	}
	return false;
}

/**
 * Lookup order: the filter's "dataItem" attribute, then the unique level name, then the tuple
 * element; the first non-null result wins.
 */
protected DataItem getDataItem(ActionSupportFilter actionFilter) {
	// Look for the dataItem in the action filter
	// If it's not found, look it up from the unique level name or the tuple element
	DataItem di = (DataItem) actionFilter.getAttribute("dataItem");
	if (di == null && model != null && model instanceof BusinessQueryProviderInterface) {
		String levelName = getUniqueLevelName();
		if (levelName != null) {
			di = findDataItem((BusinessQueryProviderInterface) model, levelName);
		}
		if (di == null) {
			// Also caches the element in the field as a side effect.
			tupleElement = getTupleElement();
			if (tupleElement != null) {
				di = findDataItem((BusinessQueryProviderInterface) model, tupleElement);
			}
		}
	}
	return di;
}

/**
 * For OLAP structures the search is delegated to the adapter; for relational ones the level's
 * position is turned into an index into the result items of the axis's role.
 */
private DataItem findDataItem(BusinessQueryProviderInterface model, String uniqueLevelName) {
	DataItem dataItem = null;
	try {

		// Find the data item index for this uniquelevelname on the BusinessQuery
		BusinessQuery businessQuery = model.getBusinessQuery(); 
		BusinessModel businessModel = businessQuery.getBusinessModel();
		if (businessModel == null)
			return null;

		StructureOfData structure = businessModel.getStructure();
		if (structure.isOLAP()) {
			dataItem =
				BusinessQueryToOLAPDataSetAdapter.findDataItem(
					businessQuery,
					(OLAPDataSetInterface) model,
					uniqueLevelName,
					3
				);
		} else if (structure.isRelational()) {
			// getAxis and getLevelIndex both run the same extractInfo scan.
			AxisInterface axis = getAxis((OLAPDataSetInterface) model, uniqueLevelName);

			int relativeIndex = getLevelIndex((OLAPDataSetInterface) model, uniqueLevelName);
			// Checked after the scan; axis stays null only if no level has ever matched on this
			// instance.
			if (axis == null)
				return null;

			String[] dimensionNames = axis.getDimensionNames();
			Map dimensionNameMap = new HashMap();
			int nDimensions = 0;
			// Counts distinct dimension names up to and including the level. Example: names [Time,
			// Time, Geo] with relativeIndex 2 give a count of 2, so the second result item is
			// chosen.
			for (int i = 0; i <= relativeIndex; i++) {
				if (!dimensionNameMap.containsKey(dimensionNames[i])) {
					dimensionNameMap.put(dimensionNames[i], null);
					nDimensions++;
				}
			}

			// Axis number 1 maps to ROW; any other axis maps to COLUMN.
			Role role = Role.COLUMN;
			if (axis.getAxisNumber() == 1) {
				role = Role.ROW;
			}

			List resultItems = businessQuery.getResultItems(role);
			// A level that is not found gives relativeIndex -1 and a count of 0; this, or too few
			// result items, leaves the result null.
			if (nDimensions > 0 && nDimensions <= resultItems.size()) {
				dataItem = (DataItem) resultItems.get(nDimensions - 1);
			}
		}
	} catch (OLAPException oe) {
	} catch (MetadataException me) {
	}
	// Null when no item matches or when an OLAPException or MetadataException was swallowed.
	return dataItem;
}

/**
 * OLAP structures delegate to the adapter with no data set; relational structures match the
 * element's label against the result items of the axis's role.
 */
protected DataItem findDataItem(BusinessQueryProviderInterface model, TupleElementInterface tupleElement) {
	DataItem dataItem = null;
	try {
		// Find the data item index for this tuple element on the BusinessQuery
		BusinessQuery businessQuery = model.getBusinessQuery();
		BusinessModel businessModel = businessQuery.getBusinessModel();
		if (businessModel == null)
			return null;

		StructureOfData structure = businessModel.getStructure();
		if (structure.isOLAP()) {
			dataItem =
				BusinessQueryToOLAPDataSetAdapter.findDataItem(
					businessQuery,
					null,
					tupleElement,
					1
				);
		} else if (structure.isRelational()) {
			AxisInterface axis = tupleElement.getTuple().getAxis();
			Role role = Role.COLUMN;
			if (axis.getAxisNumber() == 1) {
				role = Role.ROW;
			}

			String label = tupleElement.getLabel();
			// A null label yields no match.
			if (label != null) {
				List resultItems = businessQuery.getResultItems(role);
				int size = resultItems.size();
				// With duplicate labels the first result item wins.
				for (int i = 0; i < size; i++) {
					DataItem di = (DataItem) resultItems.get(i);
					if (label.equals(di.getLabel())) {
						dataItem = di;
						break;
					}
				}
			}
		}
	} catch (OLAPException oe) {
	} catch (MetadataException me) {
	}
	return dataItem;
}

/**
 * Cached in _dataItem: the lookup runs only while it is null, so once it is set, later changes to
 * the level name or tuple element have no effect unless setDataItem(null) is called.
 */
public DataItem getDataItem() {
	// Look up BusinessQuery contents imported from OLAP model.
	if (_dataItem == null && model != null && model instanceof BusinessQueryProviderInterface) {
		String levelName = getUniqueLevelName();
		if (levelName != null) {
			_dataItem = findDataItem((BusinessQueryProviderInterface) model, levelName);
		}
		if (_dataItem == null) {
			tupleElement = getTupleElement();
			if (tupleElement != null) {
				_dataItem = findDataItem((BusinessQueryProviderInterface) model, tupleElement);
			}
		}
	}
	return _dataItem;
}

/**
 * Sets the data item.
 *
 * @param di the data item
 */
public void setDataItem(DataItem di) {
	_dataItem = di;
}

/**
 * Sets the unique level name
 *
 * @param uniqueLevelName the unique level name
 */
public void setUniqueLevelName(String uniqueLevelName) {
	this.uniqueLevelName = uniqueLevelName;
}

/**
 * Returns the unique level name.
 *
 * @return the unique level name
 */
public String getUniqueLevelName() {
	return uniqueLevelName;
}

/**
 * Sets the tuple element
 * @param tupleElement the tuple element
 */
public void setTupleElement(TupleElementInterface tupleElement) {
	this.tupleElement = tupleElement;
}

/**
 * Returns the tuple element
 * @return the tuple element
 */
public TupleElementInterface getTupleElement() {
	// Loaded lazily only outside Swing and when tupleIndex is zero or more; axisIndex and
	// tupleElementIndex are then unboxed as well.
	if (tupleElement == null && !isSwing() && getTupleIndex().intValue() >= 0) {
		try {
			if (model != null && model instanceof OLAPDataSetInterface) {
				ResultSetMetadataInterface rsm = model.getResultSetMetadata();
				TupleElementInterface[] tupleElements =
					rsm.getElements(
						axisIndex.intValue(),
						tupleIndex.intValue(),
						tupleElementIndex.intValue(),
						1);
				// One element is requested at the given coordinates, so the first array entry is
				// the one wanted.
				tupleElement = tupleElements[0];
			}
		} catch (Exception e) {
			// Failures are logged and the field stays null.
			LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
		}
	}
	return tupleElement;
}

/**
 * Sets the tuple element index.
 *
 * @param tupleElementIndex the tuple element index
 */
public void setTupleElementIndex(Integer tupleElementIndex) {
	this.tupleElementIndex = tupleElementIndex;
}

/**
 * Returns the tuple element index
 * @return the tuple element index
 */
public Integer getTupleElementIndex() {
	return tupleElementIndex;
}

/**
 * Sets the tuple index
 *
 * @param tupleIndex the tuple index
 */
public void setTupleIndex(Integer tupleIndex) {
	this.tupleIndex = tupleIndex;
}

/**
 * Returns the tuple index
 * @return the tuple index
 */
public Integer getTupleIndex() {
	return tupleIndex;
}

/**
 * Sets the axis index
 * @param axisIndex the axis index
 */
public void setAxisIndex(Integer axisIndex) {
	this.axisIndex = axisIndex;
}

/**
 * Returns the axis index
 * @return the axis index
 */
public Integer getAxisIndex() {
	// Refreshes the model, rescans by level name when one is set, and in Swing mode falls back to
	// the tuple element's axis number if no index was found.
	try {
		model = getModel();
		uniqueLevelName = getUniqueLevelName();
		if (uniqueLevelName != null) {
			// updates axisIndex as a side effect
			getLevelIndex(model, uniqueLevelName);
		}
		// In Swing mode extractInfo clears axisIndex first, so a level name that is not found
		// reaches this fallback.
		if (axisIndex == null && isSwing()) {
			tupleElement = getTupleElement();
			if (tupleElement != null) {
				axisIndex = new Integer(tupleElement.getTuple().getAxis().getAxisNumber());
			}
		}
	} catch (OLAPException e) {
		LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
	}
	return axisIndex;
}

/**
 * Rescans and returns the axis field, which may still hold an earlier match.
 */
protected AxisInterface getAxis(OLAPDataSetInterface model, String uniqueLevelName) {
	extractInfo(model, uniqueLevelName);
	return axis;
}

/**
 * Also rescans, so calling both this and getAxis scans the axes twice.
 */
protected int getLevelIndex(OLAPDataSetInterface model, String uniqueLevelName) {
	extractInfo(model, uniqueLevelName);
	return levelIndex;
}

/**
 * The first axis whose level names contain the name wins. Example: axis 0 with [A, B] and axis 1
 * with [C, D] give levelIndex 1 and axisIndex 1 for D.
 */
private void extractInfo(OLAPDataSetInterface model, String uniqueLevelName) {
	try {
		// Reset so that a miss can be detected; outside Swing a previous axisIndex is kept.
		levelIndex = -1;
		if (isSwing()) {
			axisIndex = null;
		}
		if (uniqueLevelName != null) {
			ResultSetMetadataInterface rsm = model.getResultSetMetadata();
			AxisInterface[] axes = rsm.getAxes(0, -1);
			for (int i = 0; i < axes.length; i++) {
				String[] uniqueLevelNames = axes[i].getUniqueLevelNames();
				for (int j = 0; j < uniqueLevelNames.length; j++) {
					if (uniqueLevelName.equals(uniqueLevelNames[j])) {
						levelIndex = j;
						// Leaves only the inner loop; the check below ends the outer one.
						break;
					}
				}
				if (levelIndex >= 0) {
					axisIndex = new Integer(i);
					axis = axes[i];
					return;
				}
			}
		}
	} catch (OLAPException e) {
		// After a failure levelIndex stays -1.
		LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
	}
}

/**
 * True for an element at level depth 0 on an axis that has more than one tuple.
 */
protected boolean isAllMemberNotSupported(TupleElementInterface tupleElement) throws OLAPException {
	return tupleElement.getLevelDepth() == 0
		&& tupleElement.getTuple().getAxis().getTupleCount() > 1;
}

/**
 * Walks the contiguous run of neighbouring tuples, first backward and then forward, that contain
 * an element with the same name, and returns true if such an element is contextual while this one
 * is not.
 */
protected boolean isPreSummarizedTotal(TupleElementInterface tupleElement) throws OLAPException {
	TupleInterface currentTuple = tupleElement.getTuple();
	AxisInterface tupleAxis = currentTuple.getAxis();
	int currentTupleIndex = currentTuple.getTupleIndex();
	boolean isSameElement = false;
	for (int i = currentTupleIndex - 1; i >= 0; i--) {
		TupleInterface prevTuple = tupleAxis.getTuple(i);
		int elementIndex = 0;
		for (int j = prevTuple.getTupleDepth(); elementIndex < j; ) {
			TupleElementInterface nextElement = prevTuple.getElement(elementIndex++);
			// In each neighbour the first element with an equal name decides.
			isSameElement = nextElement.getName().equals(tupleElement.getName());
			if (isSameElement) {
				if (nextElement.isContextual() && !tupleElement.isContextual())
					return true;
				break;
			}
		}
		// The backward walk ends at the first tuple with no same-named element.
		if (!isSameElement)
			break;
	}
	for (int i = currentTupleIndex + 1; i < tupleAxis.getTupleCount(); i++) {
		TupleInterface nextTuple = tupleAxis.getTuple(i);
		int elementIndex = 0;
		for (int j = nextTuple.getTupleDepth(); elementIndex < j; ) {
			TupleElementInterface nextElement = nextTuple.getElement(elementIndex++);
			isSameElement = nextElement.getName().equals(tupleElement.getName());
			if (isSameElement) {
				if (nextElement.isContextual() && !tupleElement.isContextual())
					return true;
				break;
			}
		}
		// The forward walk stops the same way.
		if (!isSameElement) {
			break;
		}
	}
	return false;
}

/**
 * Scans the data item's steps from last to first and returns the index of the newest navigation
 * filter with type 4 and action 6 naming this element. A navigation filter with action 0 met first
 * returns -1 instead, and steps that are not navigation filters are skipped.
 */
protected int isExpandPresent(TupleElementInterface tupleElement) throws OLAPException {
	DataItem di = getDataItem();
	if (di != null) {
		List steps = di.getSteps();
		if (steps != null && steps.size() > 0) {
			int lastStepIndex = steps.size() - 1;
			for (int i = lastStepIndex; i >= 0; i--) {
				StepInterface lastStep = (StepInterface) steps.get(i);
				if (lastStep instanceof DataItemNavigationFilter) {
					int actionType = ((StepFilterInterface) lastStep).getActionType();
					if (((DataItemNavigationFilter) lastStep).getNavigationFilterType() == 4
						&& actionType == 6
						&& tupleElement.getName().equals(((DataItemNavigationFilter) lastStep).getNavigationName())) {
						return i;
					} else if (actionType == 0) {
						return -1;
					}
				}
			}
		}
	}
	return -1;
}

/**
 * Same scan over a given step list and name, without looking up a data item. Example: for [filter
 * naming X with action 6, filter with action 0] the result is -1.
 */
protected int isExpandPresent(List steps, String elementName) {
	if (steps != null && steps.size() > 0) {
		int lastStepIndex = steps.size() - 1;
		for (int i = lastStepIndex; i >= 0; i--) {
			StepInterface lastStep = (StepInterface) steps.get(i);
			if (lastStep instanceof DataItemNavigationFilter) {
				int actionType = ((StepFilterInterface) lastStep).getActionType();
				if (((DataItemNavigationFilter) lastStep).getNavigationFilterType() == 4
					&& actionType == 6
					&& elementName.equals(((DataItemNavigationFilter) lastStep).getNavigationName())) {
					return i;
				} else if (actionType == 0) {
					return -1;
				}
			}
		}
	}
	return -1;
}

}
