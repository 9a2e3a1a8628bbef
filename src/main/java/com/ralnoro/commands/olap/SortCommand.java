/*
 * Applies, clears and reports sorts on an OLAP business query, either by the member labels of one
 * data item or by cell values along a selected tuple. execute reads the business query from the
 * model and chooses a branch from sortCategory and sortType. It changes the query's sort
 * directions, criteria and precedence flag, runs the query through executeQuery, and records in
 * eventInfo which axis must be reinitialized. getSortQueryActionType and getSortActionType
 * translate the integer sortType into query-level and item-level action types. isSupported and
 * getCommandStatus read the "model", "uniqueLevelName", "tupleElement" and "dataItem" attributes
 * of an ActionSupportFilter and combine isIQSupported with isSortable or getSortableStatus.
 * sortType and sortCategory are set through the setters and default to HIERARCHICAL_ASCENDING and
 * LABEL_SORT.
 */
package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts an OLAP query either by labels or by cell values.
 */
public class SortCommand
    extends BaseTupleElementCommand
{
    /**
     * Holds one of the sort type codes below; both mapping methods read it on every call, so a
     * change takes effect on the next execute or status query.
     */
    protected int sortType = HIERARCHICAL_ASCENDING;
    /**
     * Any value other than LABEL_SORT takes the cell path in isSupported and getCommandStatus,
     * while execute changes no sort for such a value but still runs the query.
     */
    protected int sortCategory = LABEL_SORT;

    /**
     * Codes for sortType, turned into action types by getSortQueryActionType and
     * getSortActionType.
     */
    public static final int ASCENDING = 0;
    public static final int DESCENDING = 1;
    public static final int HIERARCHICAL_ASCENDING = 2;
    public static final int HIERARCHICAL_DESCENDING = 3;
    /**
     * NONE is the only code that both mapping methods turn into SORT_NONE, so it alone selects the
     * clearing branch of execute.
     */
    public static final int NONE = 10;
    /**
     * TOGGLE has no case in either mapping switch, so it falls to their default branches and sorts
     * ascending.
     */
    public static final int TOGGLE = 20;

    /**
     * Codes for sortCategory; CELL_SORT orders by cell values along a tuple, LABEL_SORT orders one
     * data item by its labels.
     */
    public static final int CELL_SORT = 100;
    public static final int LABEL_SORT = 200;

    public SortCommand(String name)
    {
        super(name);
    }

    public SortCommand(String name, boolean swing)
    {
        super(name, swing);
    }

    public void execute(Object o)
    {
        // model is checked right after getModel(); when it is null the command throws before any
        // query is touched.
        getModel();
        if (model == null)
        {
            throw new IllegalStateException(); //fail early
        }
        try
        {
            // The cast requires the model to implement BusinessQueryProviderInterface; otherwise
            // the ClassCastException is rethrown unchanged by the catch below.
            BusinessQuery businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();

            // Because SORT_NONE comes only from the NONE code, this branch runs exactly when
            // sortType is NONE, whatever the category.
            if ((sortCategory == CELL_SORT && getSortQueryActionType(businessQuery) == BusinessQueryActionType.SORT_NONE)
                    || (sortCategory == LABEL_SORT && getSortActionType(businessQuery) == DataItemActionType.SORT_NONE))
            {
                // Query-level directions on both axes are cleared only when the query supports
                // SORT_NONE; otherwise they are left as they are.
                if (businessQuery.isActionSupported(BusinessQueryActionType.SORT_NONE))
                {
                    businessQuery.setSortDirection(BusinessQueryActionType.SORT_NONE,
                            Role.COLUMN);
                    businessQuery.setSortDirection(BusinessQueryActionType.SORT_NONE,
                            Role.ROW);
                }

                // Null criteria on both roles drop any cell sort criteria set by an earlier cell
                // sort.
                if (businessQuery.isActionSupported(BusinessQueryActionType.SORT_CRITERIA))
                {
                    businessQuery.setSortCriteria(null, Role.COLUMN);
                    businessQuery.setSortCriteria(null, Role.ROW);
                }

                List allDataItems = businessQuery.getResultItems(Role.COLUMN);
                allDataItems.addAll(businessQuery.getResultItems(Role.ROW));
                int size = allDataItems.size();
                // Every column or row result item that supports SORT_NONE gets getSortActionType,
                // which is SORT_NONE on this branch, so item-level label sorts are cleared as
                // well.
                for (int i = 0; i < size; i++)
                {
                    DataItem resultItem = (DataItem) allDataItems.get(i);
                    if (resultItem.isActionSupported(DataItemActionType.SORT_NONE))
                    {
                        resultItem.setSortDirection(getSortActionType(businessQuery));
                    }
                }
            }
            else
            {
                if (sortCategory == LABEL_SORT)
                {
                    // A label sort changes only the selected data item; the item-level action type
                    // already has hierarchical types flattened for relational structures.
                    DataItem dataItem = getDataItem();

                    // set the flag to column and row sorting priority
                    businessQuery.setQueryProperty(
                            BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE, false);

                    // Note: sort action is applied to one data item at a time
                    dataItem.setSortDirection(getSortActionType(businessQuery));
                }
                else
                {
                    if (sortCategory == CELL_SORT)
                    {
                        // Builds the sort criteria from the selected tuple and skips contextual
                        // elements: a non-measure contributes its name, a measure its DataItem.
                        // For example, a tuple of one contextual element, one member and one
                        // measure gives a two-entry list of the member's name followed by the
                        // measure's DataItem.
                        List itemList = new ArrayList();
                        tupleElement = getTupleElement();
                        TupleInterface tuple = tupleElement.getTuple();
                        TupleElementInterface[] elements =
                                tuple.getElements(0, - 1);
                        for (int i = 0; i < elements.length; i++)
                        {
                            if (! elements[i].isContextual())
                            {
                                if (elements[i].getType() != TupleElementType.MEASURE)
                                {
                                    itemList.add(elements[i].getName());
                                }
                                else
                                {
                                    DataItem di = findDataItem((BusinessQueryProviderInterface) model,
                                            elements[i]);
                                    itemList.add(di);
                                }
                            }
                        }

                        // Cell sorts act on the axis opposite the selected item: a ROW item sorts
                        // along COLUMN and a COLUMN item along ROW; any other role leaves sortRole
                        // null, and null is passed on to both setters.
                        Role sortRole = null;
                        DataItem di = getDataItem();
                        Role currentRole = businessQuery.getResultItemRole(di);

                        if (currentRole == Role.ROW)
                        {
                            sortRole = Role.COLUMN;
                        }
                        else if (currentRole == Role.COLUMN)
                        {
                            sortRole = Role.ROW;
                        }
                        // set the flag to cell sorting priority
                        businessQuery.setQueryProperty(
                                BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE, true);
                        // The query-level type keeps hierarchical directions unchanged, unlike the
                        // label path, which flattens them for relational structures.
                        businessQuery.setSortDirection(getSortQueryActionType(businessQuery),
                                sortRole);
                        businessQuery.setSortCriteria(itemList, sortRole);
                    }
                }
            }

            // A label sort reinitializes the sorted axis,
            // a cell sort reinitializes the opposite axis.
            int axisNumber = getAxisIndex();

            // The axis index is read before the query runs; eventInfo is filled only after
            // executeQuery has returned without error.
            executeQuery(businessQuery);

            // Axis 1 is the row axis and axis 0 the column axis; for example, a cell sort on axis
            // 1 marks COLUMN for reinitialization, and any other axis index adds no entry.
            if (axisNumber == 1 && sortCategory == LABEL_SORT)
            {
                eventInfo.put("ROW", "INITIALIZE");
            }
            else if (axisNumber == 0 && sortCategory == LABEL_SORT)
            {
                eventInfo.put("COLUMN", "INITIALIZE");
            }

            if (axisNumber == 1 && sortCategory == CELL_SORT)
            {
                eventInfo.put("COLUMN", "INITIALIZE");
            }
            else if (axisNumber == 0 && sortCategory == CELL_SORT)
            {
                eventInfo.put("ROW", "INITIALIZE");
            }

        }
        catch (Exception oe)
        {
            // failures are passed on to the caller
            if (oe instanceof RuntimeException)
            {
                throw (RuntimeException) oe;
            }
            // Checked exceptions are wrapped in a RuntimeException with the original as its cause.
            throw new RuntimeException(oe);
        }
    }

    /**
     * bq comes from a provider model or from a model that is itself a BusinessQuery; any other
     * model leaves it null, which getSortActionType treats as a non-relational query. With such a
     * model, isIQSupported returns false, so support is denied for every sortType except NONE.
     */
    public boolean isSupported(ActionSupportFilter actionFilter)
    {
        Object model = actionFilter.getAttribute("model");
        BusinessQuery bq = null;

        if (model instanceof BusinessQueryProviderInterface)
        {
            bq = ((BusinessQueryProviderInterface) model).getBusinessQuery();
        }
        else if (model instanceof BusinessQuery)
        {
            bq = (BusinessQuery) model;
        }

        // Label sorts check the item-level action only when a direction is requested; NONE skips
        // the check and goes straight to isSortable.
        if (sortCategory == LABEL_SORT)
        {
            if (getSortActionType(bq) != DataItemActionType.SORT_NONE)
            {
                if (! isIQSupported(actionFilter, getSortActionType(bq)))
                {
                    return false;
                }
            }
            String uniqueLevelName = (String) actionFilter.getAttribute("uniqueLevelName");
            return isSortable(uniqueLevelName);
        }
        // Every category other than LABEL_SORT is checked here as a cell sort against the
        // query-level action.
        if (getSortQueryActionType(bq) != BusinessQueryActionType.SORT_NONE)
        {

            if (! isIQSupported(actionFilter, getSortQueryActionType(bq)))
            {
                return false;
            }

        }
        TupleElementInterface tupleElement = (TupleElementInterface) actionFilter.getAttribute("tupleElement");
        return isSortable(tupleElement);
    }

    /**
     * Follows the same checks as isSupported but returns a status code: 1 when isIQSupported
     * fails, 4 for a fraction-of-total data item on the cell path, and otherwise the result of
     * getSortableStatus.
     */
    public int getCommandStatus(ActionSupportFilter filter)
    {
        Object model = filter.getAttribute("model");
        BusinessQuery bq = null;

        if (model instanceof BusinessQueryProviderInterface)
        {
            bq = ((BusinessQueryProviderInterface) model).getBusinessQuery();
        }
        else if (model instanceof BusinessQuery)
        {
            bq = (BusinessQuery) model;
        }

        if (sortCategory == LABEL_SORT)
        {
            if (getSortActionType(bq) != DataItemActionType.SORT_NONE)
            {
                if (! isIQSupported(filter, getSortActionType(bq)))
                {
                    return 1;
                }
            }
            String uniqueLevelName = (String) filter.getAttribute("uniqueLevelName");
            return getSortableStatus(uniqueLevelName, model);
        }

        if (getSortQueryActionType(bq) != BusinessQueryActionType.SORT_NONE)
        {
            if (! isIQSupported(filter, getSortQueryActionType(bq)))
            {
                return 1;
            }
        }

        // Gotta handle the measure axis case where the
        // tuple is super-contextual.  That is, they're
        // asking for a fraction of total, and the measure
        // axis is not considered.  For that case, the
        // sort action should be disabled.  We handle this
        // special case by detecting that the category is
        // fraction of total and the tuple element selected
        // is a column (hence the check for non-null dataItem
        // attribute).
        Object dataItem = filter.getAttribute("dataItem");
        // Only the cell path reaches this check, because label sorts have already returned above.
        if (dataItem != null &&
                dataItem instanceof DataItem)
        {
            DataItem di = (DataItem) dataItem;
            if (di != null)
            {
                if (di.getExpression() instanceof FractionOfTotalExpression)
                {
                    return 4;
                }
            }
        }

        TupleElementInterface tupleElement = (TupleElementInterface) filter.getAttribute("tupleElement");
        return getSortableStatus(tupleElement, model);
    }

    /**
     * @param tupleElement TupleElementInterface
     * @return boolean
     */
    protected boolean isSortable(TupleElementInterface tupleElement)
    {
        // Returns true for every element, so the cell result of isSupported rests only on the
        // isIQSupported check.
        return true;
    }

    /**
     * @param uniqueLevelName String
     * @return boolean
     */
    protected boolean isSortable(String uniqueLevelName)
    {
        // Returns true for every level, so the label result of isSupported rests only on the
        // isIQSupported check.
        return true;
    }

    /**
     * @param uniqueLevelName String
     * @param model Object
     * @return int
     */
    protected int getSortableStatus(String uniqueLevelName, Object model)
    {
        // Only a provider model can be inspected; any other model gives 1.
        if (! (model instanceof BusinessQueryProviderInterface))
            return 1;
        BusinessQuery bq = ((BusinessQueryProviderInterface) model).getBusinessQuery();
        // When NONE is requested, the status is 0 if any sort is present on the query and 8 if
        // there is nothing to clear.
        if ((sortCategory == CELL_SORT && getSortQueryActionType(bq) == BusinessQueryActionType.SORT_NONE) ||
                (sortCategory == LABEL_SORT && getSortActionType(bq) == DataItemActionType.SORT_NONE))
        {
            if (isSortPresent(bq))
            {
                return 0;
            }
            return 8;
        }
        DataItem di = null;
        // A null level name gives 16; a present name gives 0 unless the precedence flag is false
        // and the check below finds the requested type already applied.
        if (uniqueLevelName != null)
        {
            boolean isCellSortingPriority =
                    bq.getQueryProperty(
                            BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
            if (! isCellSortingPriority)
            {
                di = getDataItem();
                if (di != null && sortCategory == LABEL_SORT)
                {
                    DataItemActionType diActionType = di.getSortDirection();
                    DataItemActionType currentType = getSortActionType(bq);

                    // Gives 8 when the selected item already carries the requested direction. For
                    // example, with sortType DESCENDING and an item at SORT_DESCENDING the result
                    // is 8, but with ASCENDING it is 0; on a relational query
                    // HIERARCHICAL_ASCENDING maps to SORT_ASCENDING and matches an item already at
                    // SORT_ASCENDING.
                    if (diActionType == currentType)
                    {
                        return 8;
                    }
                }
            }
            return 0;

        }
        else
        {
            return 16;
        }
    }

    protected int getSortableStatus(TupleElementInterface tupleElement,
            Object model)
    {
        if (! (model instanceof BusinessQueryProviderInterface))
            return 1;
        BusinessQuery bq = ((BusinessQueryProviderInterface) model).getBusinessQuery();
        if ((sortCategory == CELL_SORT &&
                getSortQueryActionType(bq) == BusinessQueryActionType.SORT_NONE) ||
                (sortCategory == LABEL_SORT &&
                getSortActionType(bq) == DataItemActionType.SORT_NONE))
        {
            if (isSortPresent(bq))
            {
                return 0;
            }
            return 8;
        }
        DataItem di = null;
        try
        {
            // A null tuple element gives 16; the deeper comparison runs only with the cell
            // precedence flag set, a selected data item and a CELL_SORT category, and every other
            // case gives 0.
            if (tupleElement != null)
            {
                boolean isCellSortingPriority =
                        bq.getQueryProperty(
                                BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
                if (isCellSortingPriority)
                {
                    di = getDataItem();
                    if (di != null && sortCategory == CELL_SORT)
                    {

                        // The opposite axis is chosen the same way as in execute, so the status
                        // compares against the role that execute would have written.
                        Role currentRole = bq.getResultItemRole(di);
                        Role sortRole = null;

                        if (currentRole == Role.ROW)
                        {
                            sortRole = Role.COLUMN;
                        }
                        else if (currentRole == Role.COLUMN)
                        {
                            sortRole = Role.ROW;
                        }

                        BusinessQueryActionType bqActionType = bq.getSortDirection(sortRole);
                        BusinessQueryActionType currentType = getSortQueryActionType(bq);

                        // The criteria are rebuilt only when the query's direction on that axis
                        // already equals the requested type.
                        if (bqActionType == currentType)
                        {
                            TupleInterface tuple = tupleElement.getTuple();
                            TupleElementInterface[] elements =
                                    tuple.getElements(0, - 1);

                            List itemList = new ArrayList();
                            for (int i = 0; i < elements.length; i++)
                            {
                                if (elements[i].getType() != TupleElementType.MEASURE)
                                {
                                    itemList.add(elements[i].getName());
                                }
                                else
                                {
                                    DataItem di2 = findDataItem((BusinessQueryProviderInterface) model,
                                            elements[i]);
                                    itemList.add(di2);
                                }
                            }

                            // Gives 8 only when the stored criteria match the tuple's list in size
                            // and entry by entry; one-element arrays are compared by their single
                            // element. For example, ["A", m] against ["A", m] gives 8, while a
                            // size of 2 against 3 falls through to 0, and any null entry gives 0.
                            List list = bq.getSortCriteria(sortRole);

                            if (itemList != null && list != null)
                            {
                                int itemSize = itemList.size();
                                int listSize = list.size();
                                if (itemSize == listSize)
                                {
                                    for (int i = 0; i < itemSize; i++)
                                    {
                                        Object st1 = itemList.get(i);
                                        Object st2 = list.get(i);
                                        if (st1 == null ||
                                                st2 == null)
                                            return 0;
                                        if (st1 instanceof Object[] &&
                                                st2 instanceof Object[])
                                        {
                                            if (((Object[]) st1).length != 1 ||
                                                    ((Object[]) st2).length != 1 ||
                                                    ((Object[]) st1)[0].equals(
                                                            ((Object[]) st2)[0]) == false)
                                                return 0;
                                        }
                                        else if (st1.equals(st2) == false)
                                            return 0;
                                    }
                                    return 8;
                                }
                            }
                        }
                        return 0;
                    }
                }
                return 0;
            }
            return 16;
        }
        catch (MetadataException ex)
        {

        }
        catch (OLAPException ex)
        {

        }
        // A MetadataException or OLAPException raised during the check ends here with status 0.
        return 0;
    }

    /**
     * Reports a sort when either axis has non-empty criteria or any column or row result item has
     * a direction other than SORT_NONE; a null query or a MetadataException gives false.
     */
    private boolean isSortPresent(BusinessQuery businessQuery)
    {
        try
        {
            if (businessQuery != null)
            {
                List list = businessQuery.getSortCriteria(Role.COLUMN);
                if (list != null && list.size() > 0)
                    return true;

                list = businessQuery.getSortCriteria(Role.ROW);
                if (list != null && list.size() > 0)
                    return true;

                list = businessQuery.getResultItems(Role.COLUMN);
                list.addAll(businessQuery.getResultItems(Role.ROW));
                int size = list.size();
                for (int i = 0; i < size; i++)
                {
                    DataItem resultItem = (DataItem) list.get(i);
                    if (resultItem.getSortDirection() != DataItemActionType.SORT_NONE)
                    {
                        return true;
                    }
                }
                return false;
            }
        }
        catch (MetadataException ex)
        {
        }
        return false;
    }

    public void setSortType(int sortType)
    {
        this.sortType = sortType;
    }

    public int getSortType()
    {
        return sortType;
    }

    public void setSortCategory(int sortCategory)
    {
        this.sortCategory = sortCategory;
    }

    public int getSortCategory()
    {
        return sortCategory;
    }

    /**
     * Ignores its argument and depends on sortType alone; the default label shares the ASCENDING
     * return, so unknown codes sort ascending.
     */
    private BusinessQueryActionType getSortQueryActionType(BusinessQuery model)
    {
        switch (sortType)
        {
            default:
            case ASCENDING:
                return BusinessQueryActionType.SORT_ASCENDING;
            case DESCENDING:
                return BusinessQueryActionType.SORT_DESCENDING;
            case HIERARCHICAL_ASCENDING:
                return BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING;
            case HIERARCHICAL_DESCENDING:
                return BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING;
            case NONE:
                return BusinessQueryActionType.SORT_NONE;
        }
    }

    /**
     * rolap is true only when the query's business model has a relational structure; there,
     * hierarchical types become flat, so HIERARCHICAL_DESCENDING yields SORT_DESCENDING. A null
     * query or business model keeps the hierarchical types.
     */
    private DataItemActionType getSortActionType(BusinessQuery model)
    {
        boolean rolap = false;

        if (model != null)
        {
            BusinessModel businessModel = model.getBusinessModel();
            if (businessModel != null)
            {
                StructureOfData structure = businessModel.getStructure();
                if (structure.isRelational())
                {
                    rolap = true;
                }
            }
        }

        switch (sortType)
        {
            case ASCENDING:
                return DataItemActionType.SORT_ASCENDING;
            case DESCENDING:
                return DataItemActionType.SORT_DESCENDING;
            case HIERARCHICAL_ASCENDING:
                if (! rolap)
                {
                    return DataItemActionType.SORT_HIERARCHICAL_ASCENDING;
                }
                else
                {
                    return DataItemActionType.SORT_ASCENDING;
                }
            case HIERARCHICAL_DESCENDING:
                if (! rolap)
                {
                    return DataItemActionType.SORT_HIERARCHICAL_DESCENDING;
                }
                else
                {
                    return DataItemActionType.SORT_DESCENDING;
                }
            case NONE:
                return DataItemActionType.SORT_NONE;
            default:
                return DataItemActionType.SORT_ASCENDING;
        }
    }

    /**
     * The level name comes from the "uniqueLevelName" attribute, or else from the tuple element,
     * with an OLAPException leaving it null. The model must implement both
     * BusinessQueryProviderInterface and OLAPDataSetInterface and a level name must be found; the
     * result is then whether the located data item supports the item-level action, and false when
     * no item is found.
     */
    public boolean isIQSupported(ActionSupportFilter actionFilter, DataItemActionType actionType)
    {
        String uniqueLevelName =
                (String) actionFilter.getAttribute("uniqueLevelName");
        if (uniqueLevelName == null)
        {
            try
            {
                TupleElementInterface tupleElement =
                        (TupleElementInterface) actionFilter.getAttribute("tupleElement");
                if (tupleElement != null)
                    uniqueLevelName = tupleElement.getUniqueLevelName();
            }
            catch (OLAPException ex1)
            {
            }
        }

        Object model = actionFilter.getAttribute("model");
        if ((model instanceof BusinessQueryProviderInterface) &&
                (model instanceof OLAPDataSetInterface) &&
                uniqueLevelName != null)
        {
            BusinessQuery query =
                    ((BusinessQueryProviderInterface) model).getBusinessQuery();

            // The located item is also stored in the inherited _dataItem field, replacing any
            // earlier value.
            _dataItem = getDataItem(actionFilter);
            if (_dataItem != null)
            {
                if (!_dataItem.isActionSupported(actionType))
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }
        else
        {
            return false;
        }
        return false;
    }

    /**
     * Uses the same gating as the item-level variant, but the data item only has to exist; the
     * result comes from whether the business query itself supports the query-level action.
     */
    public boolean isIQSupported(ActionSupportFilter actionFilter, BusinessQueryActionType actionType)
    {
        String uniqueLevelName =
                (String) actionFilter.getAttribute("uniqueLevelName");
        if (uniqueLevelName == null)
        {
            try
            {
                TupleElementInterface tupleElement =
                        (TupleElementInterface) actionFilter.getAttribute("tupleElement");
                if (tupleElement != null)
                    uniqueLevelName = tupleElement.getUniqueLevelName();
            }
            catch (OLAPException ex1)
            {
            }
        }

        Object model = actionFilter.getAttribute("model");
        if ((model instanceof BusinessQueryProviderInterface) &&
                (model instanceof OLAPDataSetInterface) &&
                uniqueLevelName != null)
        {
            BusinessQuery businessQuery =
                    ((BusinessQueryProviderInterface) model).getBusinessQuery();

            _dataItem = getDataItem(actionFilter);
            if (_dataItem != null)
            {
                if (!businessQuery.isActionSupported(actionType))
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }
        else
        {
            return false;
        }
        return false;
    }

    /**
     * A null item is not a measure. An item counts as a measure when its structure is
     * STRUCTURE_MEASURE, or when it is STRUCTURE_COLUMN with expression type 2 and a usage other
     * than USAGE_CATEGORY.
     */
    protected boolean isMeasure(DataItem dataItem)
    {
        if (dataItem == null)
        {
            return false;
        }

        StructureOfDataItem dataItemStructure = dataItem.getStructure();

        if (dataItemStructure == StructureOfDataItem.STRUCTURE_MEASURE)
        {
            return true;
        }
        else if (dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN &&
                dataItem.getExpressionType() == 2 &&
                dataItem.getUsage() != DataItemActionType.USAGE_CATEGORY)
        {
            return true;
        }
        return false;
    }
}
