package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.execution.util.ArrayUtils;
import com.ralnoro.iquery.execution.util.StringUtils;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class supplies the information necessary in order to translate
 * column/row membership into ROLAP compliant tuple names/numbers.
 * It is initialised with a DataSelection instance.
 */
public class ROLAPBuilderInformation {

    /**
     * Maps each selected item's result set ID to its label; filled for every selected item,
     * background ones included.
     */
    private Map _dataItemLabels = new HashMap();

    /**
     * The DataSelection for this information.
     */
    private DataSelection _dataSelection;

    /**
     * Array of AxisInformation instances.
     * _axesInfo[0] is column axis.
     * _axesInfo[1] is row axis.
     */
    private AxisInformation[] _axesInfo;

    /*
     * _categoryItems is an ordered list of all category items in the
     * selection.
     */
    private List _categoryItems = new ArrayList();

    /*
     * _measureItems is an ordered list of all measure items in the
     * selection, with trailing measures at the end.
     */
    private List _measureItems = new ArrayList();

    /**
     * Tuples created so far per axis, indexed like _axesInfo (0 column, 1 row). updateTupleCount
     * adds to these and checks their sum and product against the limits.
     */
    private int[] _tupleCounts = {
        0, 0
    };

    private int _maxTupleCount;
    private long _maxCellCount;

    /** Store a list of hidden category items, and their position in the result set */
    List _hiddenCategoryItemsList = new ArrayList();
    List _hiddenCategoryIndicesList = new ArrayList();

    /**
     * List of inactive data items which are not referenced by the query.
     */
    List _backgroundItemsList = new ArrayList();

    /**
     * Expected result set items. Includes measures as well as categories.
     * Should have format:
     * ["category1", "category2", "category3", NULL, "measure1", "measure2", ...]
     */
    List _expectedResultSetItems = null;
  
    /**
     * Map of aliased data items. Key is an item's result set ID and value
     * is a map from the original DataItem to the alias item's result set ID.
     */
    private Map _dataItemLeavesMap = null;
    /**
     * Inactive but referenced measures. They stay at the end of _measureItems but get no result
     * set column and are skipped when indices are assigned.
     */
    private List _toBeDropped = new ArrayList();

    private Map getDataItemLeavesMap() {
        return _dataItemLeavesMap;
    }

    public List getColumnsToBeDropped() {
        return _toBeDropped;
    }

    /**
     * Constructor which looks after creating and initialising an instance of 
     * ROLAPBuilderInformation.
     * @param dataSelection The DataSelection representing the query to be
     * handled.
     * @throws GenerationException If generation of the DataSelection in order
     * to retrieve results items fails.
     */
    public ROLAPBuilderInformation(DataSelection dataSelection)
                throws GenerationException {
        // A null leaves map means no alias items add RSIDs to the referenced set.
        this(dataSelection, null);
    }

    /**
     * Constructor which looks after creating and initialising an instance of 
     * ROLAPBuilderInformation.
     * @param dataSelection the DataSelection representing the query to be handled.
     * @param dataItemLeavesMap map of data items and their leaves (alias items)
     * @throws GenerationException
     */
    public ROLAPBuilderInformation(DataSelection dataSelection, Map dataItemLeavesMap)
                throws GenerationException {
        // Set before initialise(), because getReferencedRsids reads it through
        // getDataItemLeavesMap.
        _dataItemLeavesMap = dataItemLeavesMap;
        try {
            _dataSelection = dataSelection;
            initialise();
            // Runs after initialise() so that both axes are filled before each one is checked for
            // emptiness.
            checkIsValid();
        } catch (MetadataException e) {
            GenerationException e2 = new GenerationException(
                    e, IQDataServicesResourceBundle.getStringResource(
                            "ROLAPBuilderInformation.RolapBuilderInformation.unableToConstruct.txt"));
            // The cause is set again explicitly so getCause() returns the original exception,
            // whatever the constructor does with its first argument.
            e2.initCause(e);
            throw e2;
        } catch (ExecutionException e) {
            GenerationException e2 = new GenerationException(
                    e, IQDataServicesResourceBundle.getStringResource(
                            "ROLAPBuilderInformation.RolapBuilderInformation.unableToConstruct.txt"));
            e2.initCause(e);
            throw e2;
        }
        // The limits are read only after validation succeeds. They are used later by
        // AxisInformation.updateTupleCount.
        ROLAPOptions rolapOptions = new ROLAPOptions();
        _maxTupleCount = rolapOptions.getMaxTupleCount();
        _maxCellCount = rolapOptions.getMaxCellCount();
    }

    /**
     * Checks that each axis has at least one category or measure.
     * 
     * @throws ExecutionException
     *             thrown if an axis has neither categories nor measures
     */
    private void checkIsValid() throws ExecutionException {

        for (int i = 0; i < _axesInfo.length; i++) {
            AxisInformation axisInfo = _axesInfo[i];
            // An axis with neither categories nor measures is rejected. The message gets the axis
            // index (0 column, 1 row).
            if (axisInfo.getCategoryCount() + axisInfo.getMeasureCount() == 0) {
                throw new ExecutionException(
                        IQDataServicesResourceBundle.getMessageString(
                                "ROLAPBuilderInformation.checkIsValid.noMeasures.fmt.txt",
                                new Object[] {
                                    new Integer(i)
                                }));
            }
        }
    }

    /**
     * Initialises the private instance variables based on the DataSelection to
     * which this instance of ROLAPBuilderInformation corresponds.
     */
    private void initialise() throws MetadataException, ExecutionException {
    	// Index 0 is always the column axis and index 1 the row axis. getAxisInformation(Role) and
    	// getMeasureIndices depend on this order.
    	_axesInfo = new AxisInformation[2];
        _axesInfo[0] = new AxisInformation(0);
        _axesInfo[1] = new AxisInformation(1);

        // Must be computed before classifying the items. An inactive item that is still referenced
        // elsewhere in the query must be kept rather than moved to the background list.
        List referencedRsids = getReferencedRsids();
        List trailingMeasures = new ArrayList();        
        List selectedItems = _dataSelection.getSelectedItems();
        for (Iterator selectedItemsIt = selectedItems.iterator();
                selectedItemsIt.hasNext();) {
            SelectedItem selectedItem = (SelectedItem) selectedItemsIt.next();
            
            DataItem item= selectedItem.getItem();                        
            DataItemActionType usage= item.getUsage();
            Role itemRole= selectedItem.getRole();
            String rsid= item.getResultSetID();           
            
            // Either an explicit BACKGROUND role or a role the selection itself treats as inactive
            // counts as inactive.
            boolean isInactive= ((itemRole == Role.BACKGROUND) || (Role.isInactiveRole(_dataSelection, itemRole)));
            boolean isMeasure= usage.equals(DataItemActionType.USAGE_AGGREGATE);
            boolean isCategory= usage.equals(DataItemActionType.USAGE_CATEGORY);
            boolean isReferenced= referencedRsids.contains(rsid);
            
            // Inactive and unreferenced items are only recorded; they get no result set column.
            if (isInactive && ! isReferenced) {
                _backgroundItemsList.add(item);
            }
            else if (isMeasure) {
                // Inactive but referenced measures are collected separately so they can be
                // appended after all active measures.
                if (isInactive) {
                    trailingMeasures.add(item);
                }
                else {
                    _measureItems.add(item);
                }
            }
            else if (isCategory) {
                // Categories are kept even when inactive (because referenced). initialiseIndices
                // then puts them in the hidden list by role.
                _categoryItems.add(item);
            }
            else {
                // Only aggregate and category usages are supported. Any other usage stops
                // construction.
                throw new ExecutionException(
                        IQDataServicesResourceBundle.getMessageString(
                                "ROLAPBuilderInformation.initialise.wrongUsage.fmt.txt",
                                new Object[] {
                                    usage
                                }));
            }
            // Recorded for every branch that does not throw, so labels can also be looked up for
            // background items.
            _dataItemLabels.put(item.getResultSetID(), item.getLabel());
        }
          
        // trailing measures are placed on the end of the measure items list
        // and marked to be dropped.
        _measureItems.addAll(trailingMeasures);
        // The same item objects go into both lists. initialiseIndices uses contains() on
        // _toBeDropped to skip them.
        _toBeDropped.addAll(trailingMeasures);
        
        // Needs the final ordering of _categoryItems and _measureItems, including the trailing
        // measures.
        initialiseIndices();
    }

    /**
     * Initialises _axesInfo[] object with data items and their indices
     * corresponding to the columns in result set.
     */
    private void initialiseIndices() throws MetadataException, ExecutionException {
        
        // Each index list runs parallel to its item list: entry k is the 1-based result set column
        // of item k.
        List columnCategoryItemsList = new ArrayList();
        List columnCategoryIndicesList = new ArrayList();
        Map columnCategoryIndexMap = new HashMap();
        List rowCategoryItemsList = new ArrayList();
        List rowCategoryIndicesList = new ArrayList();
        Map rowCategoryIndexMap = new HashMap();
        List columnMeasureItemsList = new ArrayList();
        List columnMeasureIndicesList = new ArrayList();
        List rowMeasureItemsList = new ArrayList();
        List rowMeasureIndicesList = new ArrayList();

        // Rebuilt on every call. Its position p holds the item expected at result set column p+1,
        // which getMeasureIds relies on.
        _expectedResultSetItems = new ArrayList();
        Role itemRole;

        // result set columns are 1-based
        int expectedResultSetColumn= 1;

        // Process category items
        for (Iterator it= _categoryItems.iterator(); it.hasNext();) {
            DataItem item= (DataItem) it.next();
            // The role comes from the selection's result items, not from the SelectedItem role
            // used in initialise().
            itemRole= _dataSelection.getResultItemRole(item);
            if (itemRole == Role.COLUMN) {
                columnCategoryItemsList.add(item);
                columnCategoryIndicesList.add(new Integer(expectedResultSetColumn));
                // Map the item's result set ID to its expected
                // result set column.
                columnCategoryIndexMap.put(item.getResultSetID(), new Integer(expectedResultSetColumn));
            }
            else if (itemRole == Role.ROW) {
                rowCategoryItemsList.add(item);
                rowCategoryIndicesList.add(new Integer(expectedResultSetColumn));
                rowCategoryIndexMap.put(item.getResultSetID(), new Integer(expectedResultSetColumn));
            }
            else if (itemRole == Role.HIDDEN ||
                     itemRole == Role.BACKGROUND) {
                // Hidden and background categories still occupy a result set column; they are just
                // not placed on an axis.
                _hiddenCategoryItemsList.add(item);
                _hiddenCategoryIndicesList.add(new Integer(expectedResultSetColumn));
            }
            else {
                throw new ExecutionException(
                        IQDataServicesResourceBundle.getMessageString(
                                "ROLAPBuilderInformation.initialiseIndices.unsupportedCategoryRole.fmt.txt",
                                new Object[] {
                                    itemRole
                                }));
            }
            // The column advances for every category, whatever its role, so columns stay in step
            // with _expectedResultSetItems.
            expectedResultSetColumn++;
            _expectedResultSetItems.add(item);
        }

        // Leave a null gap between the categories and the measures.
        expectedResultSetColumn++;
        // The gap keeps list positions equal to column minus one. Example: with 2 categories they
        // take columns 1 and 2, the null takes position 2 (column 3), and the first measure is
        // column 4 at position 3.
        _expectedResultSetItems.add(null);

        // Process measures
        for (Iterator it= _measureItems.iterator(); it.hasNext();) {            
            // if item has a to be dropped status, skip this measure.
            DataItem item= (DataItem) it.next();
            boolean toBeDropped= _toBeDropped.contains(item);
            // Dropped measures take no column and add no list entry, so later measures keep
            // consecutive columns.
            if (toBeDropped) continue;
                
            // not to be skipped, so add this item
            itemRole= _dataSelection.getResultItemRole(item);
            if (itemRole == Role.COLUMN) {
                columnMeasureItemsList.add(item);
                columnMeasureIndicesList.add(new Integer(expectedResultSetColumn));
            }
            else if (itemRole == Role.ROW) {
                rowMeasureItemsList.add(item);
                rowMeasureIndicesList.add(new Integer(expectedResultSetColumn));
            }
            else if (itemRole == Role.HIDDEN ||
                     itemRole == Role.BACKGROUND) {
                // ignore
            }
            else {
                throw new ExecutionException(
                        IQDataServicesResourceBundle.getMessageString(
                                "ROLAPBuilderInformation.initialiseIndices.unsupportedMeasureRole.fmt.txt",
                                new Object[] {
                                    itemRole
                                }));
            }
            // Hidden and background measures still consume a column and a list entry even though
            // they go on neither axis.
            expectedResultSetColumn++;
            _expectedResultSetItems.add(item);
        }

        // Update _axesInfo[] with category and measure items and
        // corresponding indices
        _axesInfo[0].setCategoryItems(columnCategoryItemsList, columnCategoryIndicesList, columnCategoryIndexMap);
        _axesInfo[0].setMeasureItems(columnMeasureItemsList, columnMeasureIndicesList);
        _axesInfo[1].setCategoryItems(rowCategoryItemsList, rowCategoryIndicesList, rowCategoryIndexMap);
        _axesInfo[1].setMeasureItems(rowMeasureItemsList, rowMeasureIndicesList);
    }

    /**
     * Returns list of hidden category items present in SelectedItems.
     */
    protected List getHiddenCategoryItems() {
        return Collections.unmodifiableList(_hiddenCategoryItemsList);
    }

    /**
     * Returns list of indices in result set where hidden category items are present.
     */
    protected List getHiddenCategoryIndices() {
        return Collections.unmodifiableList(_hiddenCategoryIndicesList);
    }

    /**
     * Retrieve the information relating to the axis with given index.
     */
    public AxisInformation getAxisInformation(int axisIndex) {
        // Only 0 (column) and 1 (row) are valid. Any other index goes past the end of the
        // two-element array.
        return _axesInfo[axisIndex];
    }

    /**
     * Retrieve the information relating to the axis with given role.
     */
    public AxisInformation getAxisInformation(Role axisRole) {
        // Any role other than COLUMN, null included, resolves to the row axis.
        return getAxisInformation(Role.COLUMN.equals(axisRole) ? 0 : 1);
    }

    /**
     * Returns a count of the category items.
     */
    public int getCategoryCount() {
        return _categoryItems.size();
    }

    /**
     * Returns a count of the measure items.
     */
    public int getMeasureCount() {
        return _measureItems.size();
    }

    /**
     * Retrieves array of IDs corresponding to the index of each  measure.
     */
    public String[] getMeasureIds() {

        List returnedItems = new ArrayList();
        // Measures on the column axis come first, then those on the row axis. Measures that are
        // dropped or hidden are not included.
        int[] indices = getMeasureIndices();
        for (int i = 0; i < indices.length; i++) {
        	// indices are 1-based, lists are 0-based, so subtract one
            int j = indices[i]-1;
            DataItem item = (DataItem) _expectedResultSetItems.get(j);
            returnedItems.add(item);
        }

        String[] measureIds = new String[returnedItems.size()];
        for (int j = 0; j < returnedItems.size(); j++) {
        	DataItem item = (DataItem) returnedItems.get(j);
            measureIds[j] = item.getResultSetID();
        }
        return measureIds;
    }

    /**
     * Retrieves array of IDs corresponding to the index of each  category.
     */
    public String[] getCategoryIds() {
        // In selection order across both axes, hidden categories included.
        String[] categoryIds = new String[_categoryItems.size()];
        int i = 0;
        for (Iterator it = _categoryItems.iterator(); it.hasNext(); ) {
            DataItem item = (DataItem) it.next();
            categoryIds[i++] = item.getResultSetID();
        }
        return categoryIds;
    }

    /**
     * Returns the DataSelection corresponding to this instance of
     * ROLAPBuilderInformation.
     */
    public DataSelection getDataSelection() {
        return _dataSelection;
    }

    /**
     * Returns array of indices corresponding to measures on both axes.
     */
    public int[] getMeasureIndices() {
        // Column axis indices first, then row axis indices.
        return ArrayUtils.concatenate(_axesInfo[0].getMeasureIndices(), _axesInfo[1].getMeasureIndices());
    }

    /**
     * Returns the data item label of the given resultSetId
     *
     * @param resultSetId of the DataItem
     */
    public String getDataItemLabel(String resultSetId) {
        // Returns null for an ID that was never selected.
        return (String) _dataItemLabels.get(resultSetId);
    }

    /**
     * Returns a String representation of this instance of
     * ROLAPBuilderInformation.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(_axesInfo[0]);
        sb.append("\n");
        sb.append(_axesInfo[1]);
        sb.append("\n)");
        return sb.toString();
    }

    /**
     * Return list of measure DataItems represented in this
     * ROLAPBuilderInformation.
     */
    public List getMeasureItems() {
        // Includes trailing dropped measures at the end, so the count can exceed the measures that
        // have result set columns.
        return Collections.unmodifiableList(_measureItems);
    }

    /**
     * Return the list of Category items cross both axes
     * represented in this ROLAPBuilderInformation.
     */
    public List getCategoryItems() {
        return Collections.unmodifiableList(_categoryItems);
    }

    /**
     * The first category gets the highest bit. Example: with 3 categories, index 0 gives 1<<2 = 4
     * and index 2 gives 1. An unknown category throws.
     */
    public int getTotalTypeValueForCategory(DataItem category) throws GenerationException {
        int numberOfCategories = _categoryItems.size();
        int index = _categoryItems.indexOf(category);
        
        if (index == -1) {
            throw new GenerationException(
                    IQDataServicesResourceBundle.getStringResource(
                            "ROLAPBuilderInformation.getTotalTypeValueForCategory.NoCategory.txt"));
        }
        
        int type = (0x01 << ((numberOfCategories - 1) - index));
        
        return type;
    }

    public int getTotalTypeValueMax() {
        int numberOfCategories = _categoryItems.size();
        // All category bits set. Example: 3 categories give (1<<3)-1 = 7.
        int type = (0x01 << numberOfCategories) - 1;
        return type;
    }

    /**
     * This function returns an integer value representative of a
     * total type, with one bit set for each of the given column indices.
     */
    public static int calculateTypeValue(int[] columnIndices, int classCount) {
        int type = 0x000000;

        for (int i = 0; i < columnIndices.length; i++) {
            // Invert the column number to give a bit position
            int invColIdx = classCount - columnIndices[i];
            int bits =(0x01 <<  invColIdx  ) ;
            type |= bits;
        }
        return type;
    }

    /**
     * For a given category item, return the list of total types
     * to include in the output.
     */
    public List getTotalTypesForCategory(DataItem item) {
        // Returns every total type in 0..getMaxTotalTypes() that has the category's bit set.
        int typeMask  = calculateTotalTypeMask(item);
        List includeTypeList = generateIncludeExcludeList(typeMask, true);
        return includeTypeList;
    }

    /**
     * For a given category item, return the list of total types
     * to exclude from the output.
     */
    public List getExcludedTotalTypesForCategory(DataItem item) {
        // The complement of getTotalTypesForCategory within the same range.
        int typeMask  = calculateTotalTypeMask(item);
        List excludeTypeList = generateIncludeExcludeList(typeMask, false);
        return excludeTypeList;
    }

    /**
     * Returns the total type mask for a specified Data Item.
     */
    public int calculateTotalTypeMask(DataItem category) {
        int categoryCount = getCategoryCount();
        int totalTypeMask  = 1;
        List categoryList = getCategoryItems();
        int index = categoryCount - categoryList.indexOf(category);
        totalTypeMask <<= (index -1);

        return totalTypeMask;
    }

    /**
     * Returns the maximum number of totalTypes accross axes.
     */
    public int getMaxTotalTypes() {
        int categoryCount = getCategoryCount();
        int maxTotalTypes = 0xFFFFFFFF;
        // An unsigned shift is used so the high bits fill with zeros rather than copies of the
        // sign bit.
        maxTotalTypes = maxTotalTypes >>> (32 - categoryCount);
        return maxTotalTypes;
    }


    /**
     * This code contains a central point for creating the list of total
     * types to be included/excluded in as part of the total =ALL filter.
     * The number of total types depends on the number of columns.
     */
    protected List generateIncludeExcludeList(final int totalTypeMask, final boolean includeList) {

        int maxTotalTypes = getMaxTotalTypes();

        List list = new ArrayList();
        boolean excluded = 
            includeList ? false : true;
        boolean inTotal= false;
        for (int i = 0; i <= maxTotalTypes; ++i){
            inTotal= false;
            // A nonzero AND means the type has the category's bit. The mask has only one bit set,
            // so a result greater than 0 is the same as nonzero.
            if ((i & totalTypeMask) > 0){
                inTotal= true;
            }
            if ((inTotal && !excluded) ||
                (!inTotal && excluded)) {
                    list.add(new Integer(i));
            }
        }
        return list;
    }

    /**
     * The ID is read from index 3 up to the first ']', and the value from between the last '[' and
     * the last ']'. The element must contain ']' after its third character, or substring throws.
     */
    public String getCategoryFromTupleElement(String tupleElementString, List categoriesOnTheSameAxis) throws GenerationException {
        String diUnicName = tupleElementString.substring(3,tupleElementString.indexOf("]"));
        String value = null;
        Iterator iter = categoriesOnTheSameAxis.iterator();
        while (iter.hasNext()) {
            DataItem category = (DataItem) iter.next();
            if (diUnicName.equals(category.getResultSetID())) {
                value = tupleElementString.substring(tupleElementString.lastIndexOf("[")+1,tupleElementString.lastIndexOf("]"));
                break;
            }
        }
        // Thrown when the ID matches none of the given categories.
        if (value == null)
        {
            throw new GenerationException(
                    IQDataServicesResourceBundle.getStringResource(
                            "AggregatedFilterStep.generateCategoryEqualValue.NoCategoryValue.txt"));

        }
        return value;
    }

    /**
     * Given a category item this code will return the categories that
     * come before it on the same axis, followed by the category itself.
     */
    public List getPartialCategoryHierarchyAbove(DataItem category) throws GenerationException {
        List listOfCategoryHierarchy = new ArrayList();
        int index = _categoryItems.indexOf(category);
        DataItem item;
        if (index == -1) {
            throw new GenerationException(
                            IQDataServicesResourceBundle.getStringResource(
                                    "ROLAPBuilderInformation.getPartialCategoryHierarchy.NoCategory.txt"));

        }

        try {
            Role categoryRole = _dataSelection.getResultItemRole(category);
            for (int i = 0 ; i < index; i++){
                item = (DataItem)_categoryItems.get(i);
                Role itemRole = _dataSelection.getResultItemRole(item);
                if (itemRole == categoryRole){
                    listOfCategoryHierarchy.add(item);
                }
            }
        } catch (MetadataException e) {
            throw new GenerationException(
                    e,
                    IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.UnableToRetrieveRole.txt"));
        }
        listOfCategoryHierarchy.add(category);
        return listOfCategoryHierarchy;
    }


    /**
     * Return the categoryItems found on the axis opposing the role of
     * the specified Data Item.
     *
     * A GenerationException is thrown if the Data Item's role has
     * no opposing role.
     */
    public List getCategoriesOnTheOtherAxis(DataItem dataItem) throws GenerationException {

        Role dataItemRole;

        try {
            dataItemRole = _dataSelection.getResultItemRole(dataItem);
        } catch (MetadataException e) {
                    throw new GenerationException(
                            e,
                            IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.UnableToRetrieveRole.txt"));
        }
        Role newRole;
        try {
            // HIDDEN and BACKGROUND come back unchanged, so those items get the categories of
            // their own role.
            newRole = getOpposingRole(dataItemRole);
        }catch (IllegalArgumentException e){
            throw new GenerationException(
                    IQDataServicesResourceBundle.getMessageFormatter("ROLAPBuilderInformation.getCategoriesOnTheOtherAxis.UnacceptedRole.txt"),
                    e);
        }

        List listOfCategoriesOnOtherAxis = getCategoriesOnAxis(newRole);

        return listOfCategoriesOnOtherAxis;
    }


    /**
     * Return the Category items found on the same axis of
     * the specified Data Item. Can only return same Axis Categories
     * if specified Data Item has either a Role of COLUMN or ROW.
     */
    public List getCategoriesOnTheSameAxis(DataItem dataItem) throws GenerationException {

        Role dataItemRole;

        try {
            dataItemRole = _dataSelection.getResultItemRole(dataItem);
        } catch (MetadataException e) {
                    throw new GenerationException(
                            e,
                            IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.UnableToRetrieveRole.txt"));
        }

        // Unlike getCategoriesOnTheOtherAxis, hidden and background roles are rejected here.
        if (dataItemRole == null || (dataItemRole != Role.COLUMN && dataItemRole != Role.ROW) ){
            throw new GenerationException(
                    IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.getCategoriesOnTheOtherAxis.UnacceptedRole.txt"));
        }
        List listOfCategoriesOnTheSameAxis = getCategoriesOnAxis(dataItemRole);

        return listOfCategoriesOnTheSameAxis;
    }

    /**
     * Generic method to return the list of categories whose role
     * matches the given role.
     */
    public List getCategoriesOnAxis(Role matchRole) throws GenerationException {
        List listOfCategoriesOnAxis = new ArrayList();

        DataItem item;
        for (Iterator iter = _categoryItems.iterator(); iter.hasNext();) {
             item = (DataItem) iter.next();
             Role itemRole = null;
             try {
                 itemRole = _dataSelection.getResultItemRole(item);
             } catch (MetadataException e) {
                         throw new GenerationException(
                                 e,
                                 IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.UnableToRetrieveRole.txt"));
             }

             if (itemRole == matchRole){
                 listOfCategoriesOnAxis.add(item);
             }
        }
        return listOfCategoriesOnAxis;
    }

    /**
     * Returns true if the result set is separated into formatted
     * and unformatted datasets.
     */
    public boolean isDual() {
        // True when dual result sets are enabled for the selection or when unformatted data is
        // requested.
        return (SubmitInstructionFactory.isDualResultSetEnabled(getDataSelection())  ||
                getDataSelection().getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA));
    }


    /**
     * Function to return the opposing Axis Role, given an axis role.
     * HIDDEN and BACKGROUND are returned unchanged. For any other role
     * an IllegalArgumentException is thrown.
     */
    public static Role getOpposingRole(Role axisRole){
        if ( Role.COLUMN.equals(axisRole))
            return Role.ROW;

        if (Role.ROW.equals(axisRole))
            return Role.COLUMN;
        
        if (Role.HIDDEN.equals(axisRole))
            return Role.HIDDEN;
        	
        if (Role.BACKGROUND.equals(axisRole))
            return Role.BACKGROUND;

        MessageFormatter msg =
            IQDataServicesResourceBundle.getMessageFormatter("ROLAPBuilderInformation.getOpposingRole.txt", new Object[]{axisRole});
        // The message formatter is also attached as the cause inside an ExecutionException.
        // Callers can therefore turn this into a GenerationException while keeping the detail.
        IllegalArgumentException e = new IllegalArgumentException(msg.toString());
        e.initCause(new ExecutionException(msg));
        throw e;
    }
    
    /**
     * Return a list of data items which are referred to by the query
     * as currently structured. 
     * <ol>
     * <li>Get all items from columns,rows and hidden, as well as 
     * steps from those, effective filters and sort order.
     * <li>Metadata-reference to these data items and any other data items
     * they reference is hunted using BusinessModelResourceReferencer.
     * <li>RSIDs are obtained from referenced DataItems.
     * </ol>
     */
    private List getReferencedRsids() throws MetadataException {

        List items = new ArrayList();
        
        // get all items from all roles relevant to this screen
        items.addAll(_dataSelection.getResultItems(Role.ROW));
        items.addAll(_dataSelection.getResultItems(Role.COLUMN));
        items.addAll(_dataSelection.getResultItems(Role.HIDDEN));
        items.addAll(_dataSelection.getEffectiveFilters());
        items.addAll(_dataSelection.getSteps(Role.ROW));
        items.addAll(_dataSelection.getSteps(Role.COLUMN));
        items.addAll(_dataSelection.getEffectiveSortOrderPrecedence());
        _dataSelection.getResultItems(Role.BACKGROUND);
        
        // iterate through all items. Iterate again if new items get added.
        List itemsReferenced= new ArrayList();
        boolean dirty= true;
        while (dirty) {
            dirty= false;
                        
            for (Iterator iter= items.iterator(); iter.hasNext(); ) {                
                Object obj= iter.next();
                if (obj instanceof DataItem) {
                    DataItem item= (DataItem) obj;
                    if (! itemsReferenced.contains(item)) {
                        itemsReferenced.add(item);
                        dirty= true;
                    }    
                }
                // if an item is a BusinessModelResourceReferencer, look for
                // DataItems referenced by it
                else if (obj instanceof BusinessModelResourceReferencer) {
                    BusinessModelResourceReferencer bmrr= (BusinessModelResourceReferencer) obj;
                    List references= bmrr.getResources(
                            classForName("com.ralnoro.iquery.metadata.business.DataItem"), 65529
                            );
                    for (int i= 0; i < references.size(); i++) {
                        Object reference= references.get(i);
                        if (! itemsReferenced.contains(reference)) {
                            itemsReferenced.add(reference);
                            dirty= true;
                        }
                    }
                }
            }
            if (dirty) {
                // Rescans every item found so far, not only the new ones. The loop ends only when
                // a full pass finds nothing new.
                items= new ArrayList(itemsReferenced);
            }
        }
        
        // now follow up items referenced by a data item, to find other data items
        List finalItems= new ArrayList();
        // Second pass: each round empties items through iter.remove(). If a round finds no new
        // items, items stays empty and the loop ends.
        while (! items.isEmpty()) {
            // ready list of data items found this time round
            List newItems= new ArrayList();
            for (Iterator iter= items.iterator(); iter.hasNext(); ) {            
                Object obj= iter.next();
                iter.remove();
                
                if (obj instanceof DataItem) {
                    DataItem item= (DataItem) obj;
                    // finalItems guards against expanding the same item twice.
                    if (! finalItems.contains(item)) {
                        finalItems.add(item);
                        
                        // look for references by the expression that represents
                        // the dataitem
                        ExpressionInterface expr= item.getExpression();
                        List references= expr.getResources(
                                classForName("com.ralnoro.iquery.metadata.business.DataItem"), 65529
                                );
                        for (int i= 0; i < references.size(); i++) {
                            Object reference= references.get(i);
                            // Candidates are filtered against the first pass's itemsReferenced,
                            // not against finalItems.
                            if (! itemsReferenced.contains(reference)) {
                                newItems.add(reference);
                            }
                        }
                            
                        // and repeat for any steps belonging ot the item
                        List steps= item.getSteps();
                        for (int i= 0; i < steps.size(); i++) {
                            StepInterface step= (StepInterface) steps.get(i);
                            List references2= step.getResources(
                                    classForName("com.ralnoro.iquery.metadata.business.DataItem"),
                                    65529
                                    );
                            for (int j= 0; j < references2.size(); j++) {
                                Object reference2= references2.get(j);
                                if (! itemsReferenced.contains(reference2)) {
                                    newItems.add(reference2);
                                }
                            }
                        }
                    }
                }
            }
            
            if (!newItems.isEmpty()) {
                items= newItems;
            }
        }
        
        // collect final RSIDs for the list of items
        items= finalItems;
        
        // we need to ensure the returned list does not include duplicates
        List activeRsids = new ArrayList();                          
        for (Iterator iter= items.iterator(); iter.hasNext(); ) {
            Object obj= iter.next();
            if (obj instanceof DataItem) {
                DataItem item= (DataItem) obj;
                String itemRSID= item.getResultSetID();
                // Items without an RSID are left out.
                if (itemRSID != null && !activeRsids.contains(itemRSID)) {
                    activeRsids.add(itemRSID);
                }
            }
        }
        
        // all extra items referenced by alias items must 
        // be marked as 'active'
        Map leaves = getDataItemLeavesMap();
        // For every alias entry that has a map, the leaf RSID, each original item's RSID and each
        // alias RSID are all counted as referenced. This keeps those items out of the background
        // list.
        if (leaves != null) {
            Iterator leavesKeys= leaves.keySet().iterator();
            while (leavesKeys.hasNext()) {

                String leaveRSID= (String) leavesKeys.next();
                Map aliasMap = (Map)leaves.get(leaveRSID);
                if (aliasMap != null && aliasMap.size() > 0) {                        
                    if (!activeRsids.contains(leaveRSID)) {
                        activeRsids.add(leaveRSID);
                    }
                    
                    Iterator iterAliasKeys= aliasMap.keySet().iterator();
                    while (iterAliasKeys.hasNext()) {
                        Object key= iterAliasKeys.next();
                        if (key instanceof DataItem) {
                            DataItem origDataItem = (DataItem)key;
                            String origDiRsid = 
                                origDataItem.getResultSetID();
                            if (!activeRsids.contains(origDiRsid)) {
                                activeRsids.add(origDiRsid);
                            }
                            String extraDataItemRSID = (String)aliasMap.get(origDataItem);
                            if (!activeRsids.contains(extraDataItemRSID)) {
                                activeRsids.add(extraDataItemRSID);
                            }
                        }
                    }
                }
            }
        }
        return activeRsids;      
    }

    /**
     * Returns the index where the measure insertion point should take place.
     * i.e. if [cat1],[cat2],[measure],[cat3] this method will return 2,
     * if this value is then added later to the tuple then the
     * following structure will occur, {a0, a1, m0, a2, ..., an}.
     *
     * @param axisIndex
     *            either row or column axis index
     * @return the insertion point or -1 when no measures present
     * @throws ExecutionException
     *             if an error occurs retrieving the information
     */
    public int getMeasureInsertionIndex(int axisIndex) throws ExecutionException {
        int firstMeasureIndex = -1;
        try {
            List selectedItems = null;
            if (axisIndex == 0) { // column axis
                selectedItems = _dataSelection.getSelectedItems(Role.COLUMN);

            }
            else if (axisIndex == 1) { // row axis
                selectedItems = _dataSelection.getSelectedItems(Role.ROW);
            }
            if (selectedItems != null) {
                int index = 0;
                for (Iterator iter = selectedItems.iterator(); iter.hasNext();) {
                    SelectedItem item = (SelectedItem) iter.next();

                    // Usages are compared by identity here, whereas initialise() uses equals().
                    if (item.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE) {
                        firstMeasureIndex = index;
                        break;
                    }
                    index++;
                }
            }
        } catch (MetadataException e) {
            throw new ExecutionException(
                    e,
                    IQDataServicesResourceBundle.getStringResource(
                            "ROLAPBuilderInformation.getMeasureInsertionIndex.SelectedValues.txt"));
        }

        return firstMeasureIndex;
    }

    /**
     * Inner class representing information relating to an axis. This includes
     * details of category and measure data items associated with the axis.
     */
    public class AxisInformation {
    	
    	// Label given to measures when returning axis headers
    	private final static String MEASURES_HEADER_NAME = "Measure";
    	
        /** axis index (0 for column, 1 for row) */
        private int _axisIndex;

        /** List of DataItems corresponding to category values on the axis */
        private List _categoryItems = new ArrayList();

        /** int[] of result set indices for each DataItem corresponding to category values on the axis */
        private int[] _categoryIndices;

        /** String[] of result set IDs for each DataItem corresponding to category values on the axis */
        private String[] _categoryIds;

        /**
         * Map from the result set id of each category column
         * in the expected results set, to its index in the result set.
         * The Integer value in each mapping is the result set index of each item.
         */
        private Map _categoryIndexMap = null;

        /** List of DataItems corresponding to measure values on the axis */
        private List _measureItems = new ArrayList();

        /** int[] of result set indices for each DataItem corresponding to measure values on the axis */
        private int[] _measureIndices;

        /** String[] of measure Ids corresponding to items */
        private String[] _measureIds;

        /** String[] of measure labels corresponding to items */
        private String[] _measureLabels;

        /** List of parent dimensions corresponding to this data selection */
        private List _dimensionsNames = new ArrayList();

        /** List of parent hierarchies corresponding to this data selection */
        private List _hierarchiesNames = new ArrayList();

        /** List of uniquelevel names based on dimension and hierarchy */
        private List _uniqueLevelNames = new ArrayList();


        /**
         * Sole constructor
         *
         * @param axisIndex
         *            either row or column axis
         */
        public AxisInformation(int axisIndex) {
            _axisIndex = axisIndex;
        }

        /** Returns information as a String */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("\naxisIndex=");
            sb.append(_axisIndex);
            sb.append("\ncategoryIds=");
            sb.append(StringUtils.toString(_categoryIds));
            sb.append("\ncategoryIndices=");
            sb.append(StringUtils.toString(_categoryIndices));
            sb.append("\nmeasureIds=");
            sb.append(StringUtils.toString(_measureIds));
            sb.append("\nmeasureIndices=");
            sb.append(StringUtils.toString(_measureIndices));
            sb.append("\ndimensionNames=");
            sb.append(StringUtils.toString(_dimensionsNames));
            sb.append("\nhierarchyNames=");
            sb.append(StringUtils.toString(_hierarchiesNames));
            sb.append("\nuniqueLevelNames=");            
            sb.append(StringUtils.toString(_uniqueLevelNames));
            sb.append("\ntotalsType=");
            sb.append((getTotalType(getDataSelection())));
            sb.append("\n)");

            return sb.toString();
        }

        /**
         * Sets the list of DataItems for category items that pertain to this
         * axis.
         *
         * @param categoryItemsList
         * @param categoryIndicesList
         * @param categoryIndexMap
         *            Map from result set id to result set column.
         */
        public void setCategoryItems(List categoryItemsList, List categoryIndicesList, Map categoryIndexMap) {
            _categoryItems = categoryItemsList;
            _categoryIndices = ArrayUtils.makeIntArray(categoryIndicesList);
            List categoryIdsList = new ArrayList();

            for (Iterator categoryItemIt = _categoryItems.iterator();
                    categoryItemIt.hasNext();) {
                DataItem item = (DataItem) categoryItemIt.next();
                categoryIdsList.add(item.getResultSetID());
            }
            _categoryIds = (String[]) categoryIdsList.toArray(new String[0]);
            _categoryIndexMap = categoryIndexMap;
        }

        /**
         * Sets the labels, indices and ids for the DataItems that pertain to
         * measures for the axis.
         *
         * @param measureItemsList
         * @param measureIndicesList
         */
        public void setMeasureItems(
        List measureItemsList,
            List measureIndicesList) {
            _measureItems = measureItemsList;
            _measureIndices = ArrayUtils.makeIntArray(measureIndicesList);

            List measureLabelsList = new ArrayList();
            List measureIdsList = new ArrayList();

            for (Iterator measureItemIt = _measureItems.iterator();
                    measureItemIt.hasNext();) {
                DataItem item = (DataItem) measureItemIt.next();
                measureLabelsList.add(item.getLabel());
                measureIdsList.add(item.getResultSetID());
            }

            _measureLabels = (String[]) measureLabelsList.toArray(new String[0]);
            _measureIds = (String[]) measureIdsList.toArray(new String[0]);
        }

        /**
         * Returns the axisIndex (0 corresponds to column axis, 1 corresponding to
         * row axis).
         */
        public int getAxisIndex() {
            return _axisIndex;
        }

        /**
         * Returns a list of the DataItems corresponding to measure values on the
         * axis.
         */
        public List getMeasureDataItems() {
            return Collections.unmodifiableList(_measureItems);
        }

        /**
         * Returns a list of the DataItems corresponding to category values on the
         * axis.
         */
        public List getCategoryDataItems() {
            return Collections.unmodifiableList(_categoryItems);
        }

        /**
         * Returns an array of measure indices.
         */
        public int[] getMeasureIndices() {
            return _measureIndices;
        }

        /** Returns an array of measure IDs. */
        public String[] getMeasureIds() {
            return _measureIds;
        }

        /**
         * Returns an array of category indices.
         */
        public int[] getCategoryIndices() {
            return _categoryIndices;
        }

        /**
         * Returns an index for the DataItem in current axis, looked up by the
         * DataItem result set ID.
         *
         * @return the index of column as represented in the expected result set.
         */
        public int getCategoryIndex(DataItem di) {
            // Throws NullPointerException for an item not on this axis, since the map then has no
            // entry.
            Integer index = (Integer) _categoryIndexMap.get(di.getResultSetID());
            return index.intValue();
        }


        /**
         * Returns an array of category IDs.
         */
        public String[] getCategoryIds() {
            return _categoryIds;
        }

        /**
         * Returns a count of the category items.
         */
        public int getCategoryCount() {
            return getCategoryDataItems().size();
        }

        /**
         * Returns a count of the measure items.
         */
        public int getMeasureCount() {
            return getMeasureDataItems().size();
        }

        /** Returns an array of measure labels as expected result set */
        public String[] getMeasureLabels() {
            return _measureLabels;
        }

        /** Returns true if any totals exist for this axis */
        public boolean hasTotals() {
            // All of these compare the selection's total type string for this axis role exactly.
            return !axisHasTotalType(_dataSelection, "TOTAL_NONE");
        }

        /** Returns true if sub-totals exist for this axis */
        public boolean hasSubTotals() {
            return axisHasTotalType(_dataSelection, "SUBTOTAL") ||
                   hasAllTotals();
        }

        /** Returns true if grand totals exist for this axis */
        public boolean hasGrandTotals() {
            return (
                axisHasTotalType(_dataSelection, "GRANDTOTAL") ||
                axisHasTotalType(_dataSelection, "AXISTOTAL") ||
                hasAllTotals() );
        }
        
        /** Returns true if all totals exist for this axis */
        public boolean hasAllTotals() {
            return axisHasTotalType(_dataSelection, "ALLTOTAL");
        }

        /** Returns true if the axis has this total type */
        private boolean axisHasTotalType(DataSelection dataSelection, String totalType) {
            return getTotalType(dataSelection).equals(totalType);
        }
        
        /** Adds a parent dimension name to the list */
        public void addDimensionName(String name) {
            _dimensionsNames.add(name);
        }
        /** Adds a parent hierarchy name to the list */
        public void addHierarchyName(String name) {
            _hierarchiesNames.add(name);
        }
        
        /** Adds a unique-level name to the list */
        public void addUniqueLevelName(String name) {
            _uniqueLevelNames.add(name);
        }
        /** Retrieve a String array of parent dimension names for this axis */
        public String[] getDimensionsNames() {
            return (String[]) _dimensionsNames.toArray(new String[0]);
        }

        /** Retrieve a String array of parent hierarchy names for this axis */
        public String[] getHierarchiesNames() {
            return (String[]) _hierarchiesNames.toArray(new String[0]);
        }

        /** retrieve a String array of parent unique level names for this axis */
        public String[] getUniqueLevelNames() {
            return (String[]) _uniqueLevelNames.toArray(new String[0]);
        }

        /** Returns the id of the data item in the specified position */
        public String getElementId(int i) throws ExecutionException {

            // Without measures, element positions are categories first, then measures. With
            // measures, positions after the insertion point are shifted back by one to skip the
            // measure slot.
            int catCount = getCategoryCount();
            int measureInsertionIndex =
            getROLAPBuilderInformation().getMeasureInsertionIndex(_axisIndex);

            String elementId;
            if (measureInsertionIndex == -1){
                if (i < catCount) {
                    elementId = getCategoryIds()[i];
                }else {
                    elementId = getMeasureIds()[i - catCount];
                }

            } else {
                if (i < measureInsertionIndex){
                    elementId = getCategoryIds()[i];
                } else if (i <= catCount && i != measureInsertionIndex){
                    elementId = getCategoryIds()[i - 1];
                }else{
                    throw new IllegalArgumentException();
                }
            }

            return elementId;
        }

        /** Returns true if the element index represents a measure */
        public boolean isElementIndexMeasure(int i) throws ExecutionException {
            // Only the single measure slot counts. The result is always false when the axis has no
            // measure (-1).
            int measureElementIndex = getROLAPBuilderInformation().getMeasureInsertionIndex(_axisIndex);
            if(i == measureElementIndex){
                return true;
            }else{
                return false;
            }
        }

        
        public String[] getAxisHeaders() throws ExecutionException{
            List categoryItems = getCategoryDataItems();
            // One header per category plus a single header for all measures when the axis has any.
            int elementCount = categoryItems.size();
            int measureCount = getMeasureIds().length;
            if (measureCount > 0){
                elementCount ++;
            }

            String[] axisHeaders = new String[elementCount];
            
            int measureInsertionIndex = getROLAPBuilderInformation().getMeasureInsertionIndex(getAxisIndex());
            Iterator categoryItemsIt = categoryItems.iterator();
            for (int i = 0; i < elementCount; i++){
                // The measure header goes in at the insertion point and categories fill the other
                // slots in order.
                if (i == measureInsertionIndex){
                    axisHeaders[i] = MEASURES_HEADER_NAME;
                }
                else if (categoryItemsIt.hasNext()){
                    DataItem item = (DataItem) categoryItemsIt.next();
                    axisHeaders[i] = item.getLabel();
                }
            }
            return axisHeaders;
        }
        
        /**
         * Returns a reference to the information instance outside of the inner class 
         */
        public ROLAPBuilderInformation getROLAPBuilderInformation(){
            return ROLAPBuilderInformation.this;
        }

        /** Returns the label associated with the grand total on this axis */
        public String getGrandTotalLabel(){
            return getTotalLabel(_dataSelection, "GRANDTOTAL");
        }

        /** Returns the label associated with the sub total on this axis */
        public String getSubTotalLabel(){
            return getTotalLabel(_dataSelection, "SUBTOTAL");
        }
        
        private String getTotalLabel(DataSelection dataSelection, String typeOfTotal) {                      
            Role currentAxisRole = getAxisRole();
            return dataSelection.getTotalLabel(currentAxisRole, typeOfTotal);
        }

        /** Returns the role associated with the Totals */
        public Role getTotalsRole(){
             Role currentAxisRole = getAxisRole();
             return currentAxisRole;
        }
        
        /** Returns the total type requested for this axis */
        private String getTotalType(DataSelection dataSelection){                      
            Role currentAxisRole = getTotalsRole();
            return dataSelection.getTotalType(currentAxisRole);
        }
        
        /** Returns the role of this axis */
        public Role getAxisRole(){
            // Any index other than 0 or 1 has no role. Totals lookups then pass null on to the
            // selection.
            if (_axisIndex == 0) {
                return Role.COLUMN;
            }
            else if (_axisIndex == 1) {
                return Role.ROW;
            }
            else {
                return null;
            }
        }
        
        /** 
         * Updates the _tupleCount field and checks if this
         * now exceeds the limits set on surfacing data. 
         * @param newTuples additional number of tuples created
         * @throws MaxTuplesExceededException if tuple count is exceeded
         * @throws MaxCellsExceededException if cell count is exceeded
         */
        public void updateTupleCount(int newTuples) throws MaxTuplesExceededException, MaxCellsExceededException {
            // The count for this axis accumulates across calls and is never reset.
            _tupleCounts[_axisIndex] += newTuples;

            // The tuple limit is checked on the sum of both axes before the cell limit. Only one
            // exception is thrown per call.
            if (_tupleCounts[0] + _tupleCounts[1] > _maxTupleCount) {
                throw new MaxTuplesExceededException(
                        IQDataServicesResourceBundle.getMessageString(
                                "ProcSummaryROLAPBuilder.buildAxisTupleElementNames.tooManyTuples.fmt.txt",
                                            new Object[] { 
                                                new Integer(_maxTupleCount)}));
            }
            else {
                // Each count is widened to long before multiplying, so large counts cannot
                // overflow int. Example: 50000 × 50000 = 2.5e9, which exceeds Integer.MAX_VALUE.
                if ((long)_tupleCounts[0]*(long)_tupleCounts[1] > _maxCellCount) {
                    throw new MaxCellsExceededException(
                            IQDataServicesResourceBundle.getMessageString(
                                    "ProcSummaryROLAPBuilder.buildAxisTupleElementNames.tooManyCells.fmt.txt",
                                                new Object[] { 
                                                    new Long(_maxCellCount)}));
                }
            }
        }
    }

		/**
		 * A missing class is turned into NoClassDefFoundError. Every failure is then rethrown
		 * unchanged without being declared.
		 */
		static Class classForName(String className) {
				try {
						 try {
								 return Class.forName(className);
							 }
						 catch (ClassNotFoundException notFound) {
								 throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(notFound);
							 }
					 }
				catch (Throwable failure) {
						throw sneakyThrow(failure);
					}
			}

		@SuppressWarnings("unchecked")
		private static<T extends Throwable>RuntimeException sneakyThrow(Throwable thrown) throws T {
				// The unchecked cast is erased at runtime, so the original throwable propagates as
				// is. The declared return value is never produced.
				throw (T) thrown;
			}
}
