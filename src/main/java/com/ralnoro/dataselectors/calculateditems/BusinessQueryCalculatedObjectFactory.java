package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Factory that stores calculated items as data items of a business query, adding them to the
 * query's result items with a role.
 */
public class BusinessQueryCalculatedObjectFactory extends BaseCalculatedObjectFactory {

    // BusinessQuery class

    BusinessQuery _businessQuery = null;

    private CommonLoggerInterface log = null;

    // Default role for new calculated items

    Role _defaultRole = Role.COLUMN;

    public BusinessQueryCalculatedObjectFactory(BusinessQuery dataSelection) {
        super(dataSelection, ResourceScope.BUSINESS_SCOPE);
        _businessQuery = dataSelection;
        log = LoggerRepository.getLogger(BusinessQueryCalculatedObjectFactory.class.getName(), null);
    }

    public BusinessQueryCalculatedObjectFactory(BusinessQuery dataSelection, Locale loc) {
        super(dataSelection, ResourceScope.BUSINESS_SCOPE, loc);
        _businessQuery = dataSelection;
        // Passing the locale to both the super constructor and setLocale keeps the base factory's
        // locale set even if the constructor path alone does not apply it.
        super.setLocale(loc);
        log = LoggerRepository.getLogger(BusinessQueryCalculatedObjectFactory.class.getName(), null);
    }

    public BusinessQueryCalculatedObjectFactory(
            BusinessQuery dataSelectionModel,
            CalculatedObjectFactoryInterface.ImageIconFactoryInterface imageIconFactory) {
        this(dataSelectionModel);
        setImageIconFactory(imageIconFactory);
    }

    /**
     * Wraps a business object already in the model so it can be edited as a calculated item.
     */
    public CalculatedItemInterface newCalculatedItemFromBusinessObject(Object businessObject) {
        return new BusinessQueryToCalculatedItemAdapter(this, businessObject);
    }

    /**
     * Creates the data item through the base factory, then places it in the query. On failure the
     * new item is removed again and null is returned, so callers must handle null.
     */
    public Object newBusinessModelCalculatedItemObject(CalculatedItemInterface calculatedItem) {

        Object businessObject = super.newBusinessModelCalculatedItemObject(calculatedItem);

        if (businessObject instanceof DataItem) {

            DataItem newDataItem = (DataItem) businessObject;

            try {

                //
                // If the defining model for the given business query is not the same model as the
                // given data item, then add a data item reference
                //

                BusinessModel bq_bm = _businessQuery.getBusinessModel();
                BusinessModel calc_bm = newDataItem.getBusinessModel();

                // Identity comparison: an item from the query's own model goes straight into the
                // result items, any other model's item gets a reference in the query's model
                // first.
                if (calc_bm == bq_bm)
                    addResultItem(newDataItem);
                else
                    addBusinessItemRef((DataItem) businessObject);
            }
            catch (MetadataException metaEx) {
                log.error("", metaEx);
                super.removeBusinessModelCalculatedItemObject(newDataItem);
                return null;
            }

        }

        return businessObject;
    }



    /**
     * Adds a reference to an item from another model into the query's model, then puts that
     * reference into the result items. If the result item cannot be added, the reference is taken
     * out of the model again before the error is rethrown, so the model is not left with an unused
     * reference.
     */
    protected void addBusinessItemRef(DataItem newDataItem) throws MetadataException {
        //
        // If the data item belongs to a different business model, then add a data item reference to this
        // business model and a reference to the result
        //
        BusinessModel rootModel = _businessQuery.getBusinessModel();

        DataItem refDataItem = rootModel.newDataItemReference(newDataItem);

        String refFormat = newDataItem.getFormat();

        String newFormat = refDataItem.getFormat();

        //
        // Only set a format on the reference when it has none of its own.
        //
        if (newFormat == null || newFormat.length() == 0) {
            //
            // No format on reference; Did we have a format on the "parent", if so add
            // it to the reference?
            //

            if (refFormat == null || refFormat.length() == 0)
                refFormat = getFormatFromResources(newDataItem);

            // A format from resources may still be null; then the reference keeps no format.
            if (refFormat != null)
                setFormat(refDataItem, refFormat);
        }
        rootModel.addBusinessItem(refDataItem);
        try {
            addResultItem(refDataItem);
        }
        catch (MetadataException metaEx) {
            rootModel.removeBusinessItem(refDataItem);
            throw metaEx;
        }
    }



    /**
     * Undoes everything the creation path may have added: the direct result item, a result item
     * that references it, and a model reference. Each step logs its own failure and goes on, so
     * the base removal always runs.
     */
    public void removeBusinessModelCalculatedItemObject(Object calculatedResource) {
        if (calculatedResource instanceof DataItem) {
            DataItem dataItem = (DataItem) calculatedResource;
            deleteAddedResultItem(dataItem);
            deleteAddedResultItemRef(dataItem);
            deleteAddedBusinessItemRef(dataItem);
        }
        super.removeBusinessModelCalculatedItemObject(calculatedResource);
    }


    void deleteAddedResultItem(DataItem dataItem) {
        try {
            _businessQuery.removeResultItem(dataItem);
        }
        catch (MetadataException metaEx) {
            log.error("", metaEx);
        }
    }

    /**
     * Removes only the first result-item reference whose base item equals the given item; further
     * matching references stay.
     */
    void deleteAddedResultItemRef(DataItem dataItem) {
        //
        // We need to find the item to delete...
        //
        DataItemReference itemToRemove = null;
        List resultItems = _businessQuery.getResultItems();
        Iterator iterResultItems = resultItems.iterator();
        while (iterResultItems.hasNext()) {
            DataItem tmpDataItem = (DataItem) iterResultItems.next();
            if (!(tmpDataItem instanceof DataItemReference))
                continue;
            DataItemReference currDataItem = (DataItemReference) tmpDataItem;
            if (currDataItem.getBaseDataItem().equals(dataItem)) {
                itemToRemove = currDataItem;
                break;
            }
        }
        if (itemToRemove == null) {
            return;
        }
        try {
            _businessQuery.removeResultItem(itemToRemove);
        }
        catch (MetadataException metaEx) {
            log.error("", metaEx);
        }
    }

    /**
     * Removes only the first model reference whose base item equals the given item.
     */
    void deleteAddedBusinessItemRef(DataItem dataItem) {
        //
        // We need to find the item to delete...
        //
        DataItemReference itemToRemove = null;
        BusinessModel rootModel = _businessQuery.getBusinessModel();
        List<DataItemReference> businessItems = rootModel.getObjects(0, DataItemReference.class);
        Iterator<DataItemReference> iterBusinessItems = businessItems.iterator();
        while (iterBusinessItems.hasNext()) {
            DataItemReference currDataItem = iterBusinessItems.next();
            if (currDataItem.getBaseDataItem().equals(dataItem)) {
                itemToRemove = currDataItem;
                break;
            }
        }
        if (itemToRemove == null) {
            return;
        }
         try {
            rootModel.removeBusinessItem(itemToRemove);
        }
        catch (MetadataException metaEx) {
            log.error("", metaEx);
        }
    }



    public Role getDefaultRoleForNewItems() {
        return _defaultRole;
    }

    public void setDefaultRoleForNewItems(Role role) {
        _defaultRole = role;
    }

    /**
     * Adds the item to the query's result items with a role. Its result set ID is replaced when it
     * clashes with one already in use, so IDs stay unique within the query.
     */
    void addResultItem(DataItem dataItem) throws MetadataException {

        BusinessModel rootModel = _businessQuery.getBusinessModel();

        //
        // Collect the result set IDs already used by the query
        //
        List resultSetIDs = new ArrayList();

        List resultItems = _businessQuery.getResultItems();
        if (resultItems != null) {
            Iterator iterResultSets = resultItems.iterator();
            while (iterResultSets.hasNext()) {
                Object tmpDataItem = iterResultSets.next();
                if (tmpDataItem instanceof DataItem) {
                    DataItem currDataItem = (DataItem) tmpDataItem;
                    String resultSetID = currDataItem.getResultSetID();
                    resultSetIDs.add(resultSetID);
                }
            }
        }

        String newResultSetID = dataItem.getResultSetID();
        boolean updateResultSetID = false;
        //
        // Check if we have data item with duplicate result set ID
        //
        if (resultSetIDs.contains(newResultSetID)) {
            //
            // If there is a duplicate id, use a system generated result set ID instead
            //
            while (resultSetIDs.contains(newResultSetID)) {
                // Each new model data item supplies a generated ID; the loop repeats until one is
                // not already taken. Each call creates a model data item just to read its ID.
                newResultSetID = rootModel.newDataItem().getResultSetID();
            }
            updateResultSetID = true;
        }
        //
        // Update data item result set ID
        //
        if (updateResultSetID) {
            dataItem.setResultSetID(newResultSetID);
        }

        //
        // Add the business query result item
        //
        Role role_setting = getDefaultRoleForNewItems();
        // Roles other than columns are only considered for OLAP queries
        if (_businessQuery.getInputStructure().isOLAP()) {

            //
            // Check for existing measures and default to their role placement.
            //
            DataItem old_bg_data_item = null;
            // Only the first measure with a role decides the outcome: on Columns or Rows the new
            // item follows it; in Background it is moved out.
            Iterator iterResultItems1 = resultItems.iterator();
            while (iterResultItems1.hasNext()) {
                Object tmp_obj = iterResultItems1.next();
                if (!(tmp_obj instanceof DataItem))
                    continue;
                DataItem tmp_item = (DataItem) tmp_obj;
                // We now only care abut measures
                StructureOfDataItem structure = tmp_item.getStructure();
                if (!structure.equals(StructureOfDataItem.STRUCTURE_MEASURE))
                    continue;
                Role role = _businessQuery.getResultItemRole(tmp_item);
                if (role == null)
                    continue;
                if (role.equals(Role.COLUMN)) {
                    // found an existing measure on Columns - default the new item to that location
                    role_setting = Role.COLUMN;
                    break;
                }
                else if (role.equals(Role.ROW)) {
                    // found an existing measure on Rows - default the new item to that location
                    role_setting = Role.ROW;
                    break;
                }
                else if (role.equals(Role.BACKGROUND)) {
                    // remember the background measure so it can be moved
                    old_bg_data_item = tmp_item;
                    break;
                }
            }
            //
            // Move an existing background measure to the role of the new item
            //
            if (old_bg_data_item != null) {
                // default to columns, if eligible
                if (role_setting == null)
                    role_setting = Role.COLUMN;
                _businessQuery.setResultItemRole(old_bg_data_item, role_setting);
            }
        }
        else {
            // non-OLAP queries always add the item to columns
            if (role_setting != Role.COLUMN) 
                role_setting = Role.COLUMN;
        }
        // For non-OLAP queries the role is always Columns at this point.
        _businessQuery.addResultItem(dataItem, role_setting);
        if (_businessQuery.getInputStructure().isOLAP()) {
            try {
                // clean up result items left without a role
                BusinessQueryOLAPUtil.cleanUpNullRolesInQuery(_businessQuery);
            } catch (MetadataException e) {
                // undo the measure addition to the query
                _businessQuery.removeResultItem(dataItem);
                throw e;
            }
        }
    }

    /**
     * Debug dump to standard error. numItem only grows for entries that are not data items, so
     * data items all print with the same number.
     */
    protected void printResultItems() {
        /* --- debugging of result items ---------------------------- */
        List resultItems = _businessQuery.getResultItems();
        if (resultItems == null) {
            System.err.println("no result items");
        }
        else {
            System.err.println("# result items = " + resultItems.size());
            int numItem = 0;
            Iterator iterResultItems = resultItems.iterator();
            while (iterResultItems.hasNext()) {
                Object currResultItem = iterResultItems.next();
                System.err.println("Result item: " + numItem + " " + currResultItem.toString()
                    + ", " + currResultItem.getClass().getName() + ", HashCode=" + currResultItem.hashCode());

                if (currResultItem instanceof DataItem) {
                    DataItem dataItem = (DataItem) currResultItem;

                    Role role = null;
                    try {
                        role = _businessQuery.getResultItemRole(dataItem);
                    }
                    catch (MetadataException e) {
                        // ignore
                    }

                    System.err.println("                role=" + role);
                    printDataItem("                ", dataItem);
                }
                else {
                    numItem += 1;
                }
            }
        }
        /* --- end debugging ---------------------------- */
    }

    protected void printCalcItems() {
        List calcItems = getBusinessModelCalculatedItemObjects(false);
        if (calcItems == null) {
            System.err.println("no calc items");
        }
        else {
            System.err.println("# calc items = " + calcItems.size());
            for (int i = 0; i < calcItems.size(); i++) {
                Object currCalcItem = calcItems.get(i);
                System.err.println("Calc item: " + i + " " + currCalcItem.toString() + ", "
                    + currCalcItem.getClass().getName() + ", HashCode=" + currCalcItem.hashCode());

                if (currCalcItem instanceof DataItem) {
                    DataItem dataItem = (DataItem) currCalcItem;
                    printDataItem("              ", dataItem);
                }
            }
        }
        /* --- end debugging ---------------------------- */
    }

    protected void printDataItem(String tag, DataItem dataItem) {
        System.err.println(tag + "id=" + dataItem.getIntraModelID() + " (" + dataItem.getLabel() + ")" + ", " + dataItem.getExpression()
            + ", resultid=" + dataItem.getResultSetID());

        if (dataItem instanceof DataItemReference) {
            DataItemReference diRefer = (DataItemReference) dataItem;
            DataItem referredDataItem = diRefer.getBaseDataItem();

            System.err.println(tag + "Reference To: " + referredDataItem.toString() + ", " + referredDataItem.getClass().getName()
                + ", HashCode=" + referredDataItem.hashCode());

            System.err.println(tag + "id=" + referredDataItem.getIntraModelID() + " (" + referredDataItem.getLabel() + ")"
                + ", " + referredDataItem.getExpression() + ", resultid=" + referredDataItem.getResultSetID());
        }
    }


    /**
     * True only when the base class allows it and, leaving out the selector's own calculated items
     * and their references, the remaining result items still have something on Columns and
     * something on Rows. When the level has no members, Rows counts as already covered.
     */
    public boolean canRemoveAllCalculatedItems() {

        boolean canRemoveAllItems = super.canRemoveAllCalculatedItems();
        if (!canRemoveAllItems) {
            return false;
        }
        // need the result items of the query
        List resultItems = _businessQuery.getResultItems();
        if (resultItems == null) {
            return false;
        }
        // find out where the remaining result items are located
        boolean foundOnRows = !getLevelHasMembers();
        boolean foundOnColumns = false;
        List selectorCalcItems = getBusinessModelCalculatedItemObjects(false);

        Iterator iterResultItems = resultItems.iterator();
        while (iterResultItems.hasNext()) {
            Object currResultItem = iterResultItems.next();
            if (!(currResultItem instanceof DataItem))
                continue;
            DataItem dataItem = (DataItem) currResultItem;

            // need to know the location of the item on the query
            Role role = null;
            try {
                role = _businessQuery.getResultItemRole(dataItem);
            }
            catch (MetadataException e) {
                // ignore
            }

            // for a data item reference, also check the referred data item
            DataItem referredDataItem = null;
            if (currResultItem instanceof DataItemReference) {
                DataItemReference diRefer = (DataItemReference) currResultItem;
                referredDataItem = diRefer.getBaseDataItem();
            }

            // final check, the referred data item or the query item is in
            // selector content list - then skip
            if (selectorCalcItems.contains(dataItem) || (referredDataItem != null && selectorCalcItems.contains(referredDataItem)))
                continue;

            // this item must persist on remove - need location
            if (Role.COLUMN.equals(role)) {
                foundOnColumns = true;
            }
            else if (Role.ROW.equals(role)) {
                foundOnRows = true;
            }
            // if found items take effect on rows and columns, break location
            // loop
            if (foundOnColumns && foundOnRows) {
                break;
            }
        }
        canRemoveAllItems = foundOnColumns && foundOnRows;
        return canRemoveAllItems;
    }
}
