package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.MissingValues;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This class contains static methods to support the dynamic generation of filters given a list of category by group columns.
 *
 */
public final class ByGroupCreator
{
	public static final String ENTITYATTRIBUTE_DATAITEM_ID = "ByGroupDataItem";

	/**
	 * Adds a collection of by groups to a data selection. In the relational model, the by groups are added to the
	 * conditional filter hierarchy. In the OLAP model, they are added as slicer filters.
	 * @param inputBQ input data selection.
	 * @param byGroupList list of data items which will be byGroups.
	 * @return the resulting filter list, or null if the input structure is neither OLAP nor relational.
	 * @throws MetadataException if error occurs.
	 */
	public static final List addByGroupToBusinessQuery(BusinessQuery inputBQ, List byGroupList) throws MetadataException
	{
        List filterList = null;

		if(inputBQ.getInputStructure().isOLAP())
		{
			BusinessModel dataItemSource = inputBQ.getBusinessModel();
            // This is the query's own filter list; the new filters are appended to it, after any
            // existing filters.
            filterList = inputBQ.getFilters();

            for(Iterator iterator = byGroupList.iterator(); iterator.hasNext();)
            {
                DataItem dataItem = (DataItem)iterator.next();
                FilterItem filter = dataItemSource.newFilterItem();

                //Set a unique, generated ID.
                String key = generateKey(dataItem, false);
                filter.setIntraModelID(key);

                //Create a dummy value for the rhs. It won't be used, but is needed - otherwise the expression
                //is invalid.
                ExpressionInterface rightSide = createRightSide(dataItem.getExpressionType(), false);

                //Create the SlicerFilterExpression.
                SlicerFilterExpression memberFilterExpr = new SlicerFilterExpression();

                //set up the left side to be the by group column.
                memberFilterExpr.setWhatToCompare(dataItem);
                //Set up the array of member expressions
                List member = new ArrayList();
                member.add(rightSide);
                memberFilterExpr.setMemberNames(member);

                //set it to the filter.
                filter.setExpression(memberFilterExpr);
                //Add the filter to the model.
                dataItemSource.addBusinessItem(filter);
                filterList.add(filter);
                // The placeholder is detached from the expression's change notifications, so later
                // value updates through setByGroupValues do not go back to the slicer expression.
                rightSide.removeListener(memberFilterExpr);
            }
            inputBQ.setFilters(filterList);
		}
		else if(inputBQ.getInputStructure().isRelational())
		{
			// The relational path rejects by-group items that are not force formatted before any
			// filter is created, so no partial set of filters is added.
			checkByGroupItems(byGroupList);

			filterList = addRelationalByGroupFilters(inputBQ, byGroupList);
		}
		return filterList;
	}

	/**
	 * Updates an existing single By Group value
	 * @param dataSelection
	 * @param dataItem
	 * @param value
	 * @throws MetadataException if the data selection is relational
	 */
	public static final void updateSingleOLAPByGroupElement(DataSelection dataSelection, DataItem dataItem, String value)
		throws MetadataException
	{
		if(dataSelection.getInputStructure().isOLAP())
        {
            List filters = dataSelection.getFilters();

            //nothing exists
            if(filters.size() == 0)
            {
                createSingleOLAPByGroupElement(dataSelection,dataItem,value);
                return;
            }

            // Only the first filter is examined. This assumes the by-group slicer is at index 0.
            FilterItem filter = (FilterItem)filters.get(0);

            BusinessModel dataItemSource = dataSelection.getBusinessModel();

            //Create the member filter expression.
            // the key should already be set

            ExpressionInterface expr = filter.getExpression();
            if (expr instanceof SlicerFilterExpression)
            {
                   // The same string expression type is used as in createSingleOLAPByGroupElement.
                   int type = 2;
                //Create the string constant
                ExpressionInterface exprS =
                    StringExpressionUtil.getInstance().newExpression(dataItemSource, value, type);

                //if one exists, replace it with this new one
                List member = new ArrayList();
                member.add(exprS);
                ((SlicerFilterExpression) expr).setMemberNames(member);
            }
            else
            {
                //not by group, just replace it
                SlicerFilterExpression memberFilterExpr = new SlicerFilterExpression();
                //set up the left side to be the by group column.
                memberFilterExpr.setWhatToCompare(dataItem);
                int type = 2;

                //Create the string expression.
                ExpressionInterface exprS =
                    StringExpressionUtil.getInstance().newExpression(dataItemSource, value, type);
                List member = new ArrayList();
                member.add(exprS);
                memberFilterExpr.setMemberNames(member);
                //set it to the filter.
                filter.setExpression(memberFilterExpr);

            }
        }
        else if(dataSelection.getInputStructure().isRelational())
        {
    		throw new MetadataException(
    			getMessageFormatter("ByGroupCreator.createByGroupElement.noRelationUse.txt"));
        }
	}
    /**
     * create the By Group element
     * @param dataSelection the current dataSelection
     * @param dataItem the dataItem
     * @param value
     */
    public static final void createSingleOLAPByGroupElement(DataSelection dataSelection, DataItem dataItem, String value)
        throws MetadataException
    {
        if(dataSelection.getInputStructure().isOLAP())
        {
            BusinessModel dataItemSource = dataSelection.getBusinessModel();
            //Create the filter.
            FilterItem filter = dataItemSource.newFilterItem();
            //Set a unique, generated ID.
            String key = generateKey(dataItem, false);
            filter.setIntraModelID(key);

            //Create the member filter expression.
            SlicerFilterExpression memberFilterExpr = new SlicerFilterExpression();
            //set up the left side to be the by group column.
            memberFilterExpr.setWhatToCompare(dataItem);
            int type = 2;

            //Create the string expression.
            ExpressionInterface expr = StringExpressionUtil.getInstance().newExpression(dataItemSource, value, type);
            List member = new ArrayList();
            member.add(expr);
            memberFilterExpr.setMemberNames(member);
            //set it to the filter.
            filter.setExpression(memberFilterExpr);
            //Add the filter to the model.
            dataItemSource.addBusinessItem(filter);

            // The returned list is appended to and then set back, so the filters the selection
            // already had are kept, followed by the new one.
            List filterList = dataSelection.getFilters();
            filterList.add(filter);

            dataSelection.setFilters(filterList);

        }
        else if(dataSelection.getInputStructure().isRelational())
        {
    		throw new MetadataException(
    			getMessageFormatter("ByGroupCreator.createByGroupElement.noRelationUse.txt"));

        }

    }

 	/**
	 * This method will verify that each data item passed in is force formatted.
     * if it fails it will throw IllegalArgumentException
	 * @param byGroupList
	 */
	static void checkByGroupItems(List byGroupList)
	{
		Iterator iter = byGroupList.iterator();
		while(iter.hasNext())
		{
			DataItem item = (DataItem)iter.next();
			// A single item that is not force formatted rejects the whole list; the message uses
			// the item's label.
			if(!item.isFormattingForced())
				// By group items must be force formatted.
				throw new IllegalArgumentException(
				    getMessage("ByGroupCreator.checkByGroupItems.NotForceFormattedCategory.fmt.txt",
				      	new String[]{item.getLabel()}));
		}

	}
	/** Relational conversions to filters.
	 * @param inputBQ the business query to add the filters to.
	 * @param byGroupList set of data items to convert to by group filters.
	 * @throws MetadataException if error occurs.
	 */
	private static List addRelationalByGroupFilters(BusinessQuery inputBQ, List byGroupList) throws MetadataException
	{
		List tempListofFilters = new ArrayList();

		BusinessModel dataItemSource = inputBQ.getBusinessModel();

		for(Iterator iterator = byGroupList.iterator(); iterator.hasNext();)
		{
			DataItem dataItem = (DataItem)iterator.next();
			FilterItem filter = dataItemSource.newFilterItem();

			//Create the SimpleConditionalExpression_Comparison.
			SimpleConditionalExpression_Comparison comparisonExpression = new SimpleConditionalExpression_Comparison();

			// baseItem is computed here but not used further; generateKey does its own unwrapping.
			DataItem baseItem = dataItem;
			// loop through and see if we find version # of the original data item
			while(baseItem instanceof DataItemReference)
				baseItem = ((DataItemReference)baseItem).getBaseDataItem();

			//Create a unique id.
			String key = generateKey(dataItem, false);

			//Set a unique, generated ID.
			filter.setIntraModelID(key);

			//Create a dummy value for the rhs. It won't be used, but is needed - otherwise the expression
			//is invalid.
			ExpressionInterface rightSide = createRightSide(dataItem.getExpressionType(), true);
			comparisonExpression.setLeftExpression(dataItem);
			comparisonExpression.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
			comparisonExpression.setRightExpression(rightSide);
			//set it to the filter.
			filter.setExpression(comparisonExpression);
			//Add the filter to the model.
			dataItemSource.addBusinessItem(filter);

			tempListofFilters.add(filter);
			// The same detaching is done here for the comparison expression that holds the
			// placeholder.
			rightSide.removeListener(comparisonExpression);
		}

		// The new by-group chain comes first, and the filters already on the query are appended
		// after it, so the chain is always at index 0 of the stored list.
		List filterList = traverseFilter(dataItemSource, tempListofFilters);

		//Append the filters to live data selection's filter list
		List presetFilters = inputBQ.getFilters();
		for(Iterator iter = presetFilters.iterator();iter.hasNext();)
		{
			Object filterObject = iter.next();
			filterList.add(filterObject);
		}
		inputBQ.setFilters(filterList);
		return filterList;
	}


	/**
	 * This will return back a set of filters using a compound filter to represent the set of filters.
	 * @param inputFilter the inputfilter
	 * @return newFilter compound filter.
	 * @throws MetadataException if error occurs
	 */
	private static final List traverseFilter(BusinessModel dataItemSource, List inputFilter) throws MetadataException
	{
		List returnList = new ArrayList();
		// An empty by-group list gives an empty list and not a compound filter, because
		// newSimpleOrCompoundFilter would fail on index 0.
		if (inputFilter.size() > 0)
		{
			int currentIndex = 0;
			returnList.add(newSimpleOrCompoundFilter(dataItemSource, currentIndex, inputFilter));
		}
		return returnList;
	}

	/**
	 * This method constructs a new simple compound filter if there are more than one.
	 * @param currentIndex current index to the input list.
	 * @param inputFilter input filter
	 * @return newFilterItem filter
	 */
	private static final FilterItem newSimpleOrCompoundFilter(BusinessModel dataItemSource, int currentIndex, List inputFilter)
	throws MetadataException
	{
		FilterItem currentFilterItem = (FilterItem)inputFilter.get(currentIndex);
		currentIndex = currentIndex + 1;

		if(currentIndex < inputFilter.size())
		{
			CompoundFilter compoundFilter = dataItemSource.newCompoundFilter();
			compoundFilter.setLeftFilter(currentFilterItem);
			compoundFilter.setRelationType(ConditionalRelationType.AND);
			// The right subtree is built and registered first, so inner compound filters are added
			// to the model before the outer ones.
			compoundFilter.setRightFilter(newSimpleOrCompoundFilter(dataItemSource, currentIndex, inputFilter));
			//Set a generated name.
			compoundFilter.setIntraModelID(ENTITYATTRIBUTE_DATAITEM_ID + "_"+ compoundFilter.getIntraModelID());
			dataItemSource.addBusinessItem(compoundFilter);
			currentFilterItem = compoundFilter;
		}
		return currentFilterItem;
	}

	/**
	 * Creates the right hand side of the filter item.
	 * @param expressionType expression type of element.
	 * @param isFormattedValue is this a formattedValue.
	 * @return ExpressionInterface a constant data item i.e. a white space
	 */
	private static final ExpressionInterface createRightSide(int expressionType, boolean isFormattedValue)
	{
		ConstantExpression returnExpression = new ConstantExpression();
		// The relational right side uses type 3 with a single space. The OLAP right side uses the
		// item's own type with ".". In both cases this is only a placeholder until
		// setByGroupValues replaces it.
		if(isFormattedValue)
		{
			returnExpression.setExpressionType(3);
			returnExpression.setValue(" ");
		}
		else
		{
			returnExpression.setExpressionType(expressionType);
			returnExpression.setValue(".");
		}
		return returnExpression;

	}

	/** set the by group values
	 * @param businessQuery the business query holding the by group filters
	 * @param byGroupValueMap map of by group data items (or data item IDs) to their values.
	 * @throws MetadataException when value can not be set.
	 */
    public static final void setByGroupValues(BusinessQuery businessQuery, Map byGroupValueMap)
        throws MetadataException
    {
        // Effective filters are searched, so by-groups inside inherited or combined filters are
        // found as well.
        List filters = businessQuery.getEffectiveFilters();

        // With no filters, the value map is not validated at all, so null keys or values do not
        // raise an error here.
        if((filters == null) || (filters.isEmpty()))
            return;

        for(Iterator iterator = byGroupValueMap.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            Object item = entry.getKey();
            if(item == null)
            {
                throw new MetadataException(
                    getMessageFormatter("ByGroupCreator.setByGroupValues.NullItem.txt"));
            }
            Object value = entry.getValue();
            if(value == null)
            {
                String[] args =
                {item.toString()};
                throw new MetadataException(
                    getMessageFormatter("ByGroupCreator.setByGroupValues.NullValue.fmt.txt", args));
            }

            //Get the key to fetch from filter list
            String newkey = null; 
            // Get the key for the old by group filter type
            String oldkey = null; 
            // Keys may be given as raw item IDs or as DataItems. A String is used as-is and is not
            // unwrapped to a base item the way a DataItem is.
            if(item instanceof String)
            {
                newkey = generateKey((String)item, false);
                oldkey = generateKey((String)item, true);
            }
            else if(item instanceof DataItem)
            {
                newkey = generateKey((DataItem)item, false);
                oldkey = generateKey((DataItem)item, true);
            }
            else
            {
                String[] args =
                    {item.toString()};
                throw new MetadataException(
                    getMessageFormatter("ByGroupCreator.setByGroupValues.GenerateKey.fmt.txt", args));
            }
            /*
             * The by group expression can be SimpleConditionalExpression_Comparison,
             * SlicerFilterExpression or MemberFilterExpression.
             */
            try
            {
                // First attempt to set byGroup values for new type
                FilterItem byGroupFilter = getFilter(filters, newkey);
                if(byGroupFilter != null)
                {
                    ExpressionInterface byGroupValueExpr = null;
                    ExpressionInterface byGroupExpr = byGroupFilter.getExpression();
                    if(byGroupExpr instanceof SimpleConditionalExpression_Comparison)
                    {
                        byGroupValueExpr =
                            ((SimpleConditionalExpression_Comparison)byGroupExpr).getRightExpression();
                    }

                    else if(byGroupExpr instanceof SlicerFilterExpression)
                    {
                        SlicerFilterExpression memberExpr = (SlicerFilterExpression)byGroupExpr;
                        List memberNames = memberExpr.getMemberNames();
                        if(!memberNames.isEmpty())
                        {
                            byGroupValueExpr = (ExpressionInterface) memberNames.get(0);
                        }
                    }
                    else if(byGroupExpr instanceof MemberFilterExpression)
                    {
                        // Only old style by group member filters carry the by group value
                        if(MDXGenerationUtil.isOldByGroupExpression(byGroupExpr, businessQuery,
                                byGroupFilter.getID(), byGroupFilter))
                        {
                            MemberFilterExpression memberExpr = (MemberFilterExpression)byGroupExpr;
                            List memberNames = memberExpr.getMemberNames(true);
                            if(!memberNames.isEmpty())
                            {
                                byGroupValueExpr = (ExpressionInterface) memberNames.get(0);
                            }
                        }
                    }
                    // Only constant placeholders are overwritten. Any other right-hand side is
                    // left as it is, with no error.
                    if(byGroupValueExpr != null && byGroupValueExpr instanceof ConstantExpression)
                    {
                        ConstantExpression byGroupValue = (ConstantExpression) byGroupValueExpr;
                        // Retrieve current listeners
                        List listeners = byGroupValue.getListeners();
                        // Remove listeners
                        removeListener(byGroupValue, listeners);
                        // Set the constant within the by group filter expression
                        byGroupValue.setValue(getByGroupValue(value, businessQuery, byGroupValue.getExpressionType()));
                        // Roll back listener
                        addListener(byGroupValue, listeners);
                    }
                }
                else
                {
                    // Attempts to set the old byGroup values via use of prompts
                    PromptValuesInterface pValues = businessQuery.getPromptValues();
                    // An old-style by-group with no matching prompt definition is skipped
                    // silently.
                    PromptDefinitionInterface pDefinition = pValues.getPromptDefinition(oldkey, true);
                    if(pDefinition != null)
                    {
                        String byGroupValue = null;
                        // The old "Left(...) = prompt" form takes the trimmed string. Any other
                        // value is converted using the prompt's declared data type.
                        if(value instanceof String && isOldByGroupFilter(filters, oldkey))
                        {
                            // Old prompt related by groups take the trimmed string value as is.
                            byGroupValue = ((String) value).trim();
                        }
                        else
                        {
                            int sqlType = pDefinition.getPromptDataType().getExpressionUsage();
                            byGroupValue = getByGroupValue(value, businessQuery,
                                    ExpressionUtil.getExprType(sqlType));
                        }
                        pValues.setPromptValue(pDefinition, byGroupValue);

                    }
                }
            }
            catch(InvalidPromptValueException e)
            {
                String[] args =
                {item.toString(), value.toString()};
                throw new MetadataException(
                    getMessageFormatter("ByGroupCreator.setByGroupValues.SetValue.fmt.txt", args),
                    e);
            }
            catch(NoSuchElementException e)
            {
                // If we got here, the byGroup was not found.
                // Try the next one
            }
        }
    }


    /*
     * Support method to remove listeners from PropertyChangeListenee item
     * @param item The item to remove listeners from
     * @param listener The list of listeners to remove
     */
    private static void removeListener(PropertyChangeListenee item, List listener)
    {
        if(listener != null && listener.size() > 0)
        {
            Iterator it = listener.iterator();
            while(it.hasNext())
            {
                item.removeListener((PropertyChangeListener)it.next());
            }
        }        
    }
    
    /*
     * Support method to add listeners to PropertyChangeListenee item
     * @param item The item to add listeners to
     * @param listener The list of listeners to add
     */
    private static void addListener(PropertyChangeListenee item, List listener)
    {
        if(listener != null && listener.size() > 0)
        {
            Iterator it = listener.iterator();
            while(it.hasNext())
            {
                item.addListener((PropertyChangeListener)it.next());
            }
        }        
    }

    /**
     * This will write out the ByGroupValues using the debug Level.
     * @param businessQuery the businessQuery.
     */
    public static final void dumpByGroupValues(BusinessQuery businessQuery)
    {
        // The whole dump, including the filter scan, is skipped unless debug logging is enabled
        // for this class.
        if(Logger.isDebugEnabled(ByGroupCreator.class))
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("\n****************************************************************************************************");
            buffer.append("\n*** Dump of ByGroup Values:");
            buffer.append("\n*** ");

            Map byGroupMap = getByGroupFilterMap(businessQuery);
            if(byGroupMap.isEmpty())
            {
                buffer.append("\n*** No ByGroup filters defined");
            }
            else
            {
                for(Iterator iterator = byGroupMap.entrySet().iterator(); iterator.hasNext();)
                {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    Object item = entry.getKey();
                    Object value = entry.getValue();
                    buffer.append("\n*** " + item + " = " + value);
                }
            }

            buffer.append("\n*** ");
            buffer.append("\n****************************************************************************************************");

            Logger.debug(buffer.toString(), ByGroupCreator.class);

        }
    }

    /**
     * This will generate a key for the supplied dataItem object.  The method will ensure that
     * the dataItem's base dataItem is used to generate the key.
     */
    private static final String generateKey(DataItem dataItem, boolean generateOldKey) throws MetadataException
    {
        DataItem baseItem = dataItem;
        // loop through and see if we find version # of the original data item
        while(baseItem instanceof DataItemReference)
            baseItem = ((DataItemReference)baseItem).getBaseDataItem();

        return generateKey(baseItem.getID(),generateOldKey);
    }

    /**
     * This method will generate the keys. 
     * @param generateOldKey Setting this to TRUE will generate the old key
     *            style. FALSE will generate the current key style. When true, the ByGroup 
     *            prefix is directly followed by the itemID. When false, the ByGroup prefix
     *            is followed by _ and the itemID with each . replaced by _
     */
    private static final String generateKey(String dataItemID, boolean generateOldKey)
    {
        String id = null;
        if(generateOldKey)
        {
            //Set a unique, generated ID (non translatable and not localized)         
            id = new StringBuffer().append(ENTITYATTRIBUTE_DATAITEM_ID).append(dataItemID).toString();                 
        }   
        else
        {
            // Since filter intramodelID is used as prompt ID
            // and prompt ID shall not contain .
            // so replace . with _ here
           //Set a unique, generated ID (non translatable and not localized)         
            id = new StringBuffer().append(ENTITYATTRIBUTE_DATAITEM_ID).append("_").append(dataItemID.replace('.', '_')).toString();                 
        }  
        return id; 
    }

    /**
     * This will return the filters that are byGroups.
     * @param businessQuery the businessQuery.
     * @return byGroupFilters can be empty, but not null.
     */
    public static Map getByGroupFilterMap(BusinessQuery businessQuery)
    {
        Map byGroupFilters = new HashMap();
        List allFilters = businessQuery.getEffectiveFilters();
        // Each filter is checked for the new ID-prefix form first. The old prompt form is only
        // checked when the new form does not match.
        for(Iterator iterator = allFilters.iterator(); iterator.hasNext();)
        {
            FilterItem filterItem = (FilterItem)iterator.next();

            /* 
             * Query using new by group filter type to get all by group filters
             */
            boolean isByGroup = isByGroupFilter(filterItem, ENTITYATTRIBUTE_DATAITEM_ID, null);
            Map filterMap = null;
            if(isByGroup)
            {
                filterMap = getByGroupFilterMap(filterItem);
            }
            
            /*
             * Query using old by group filter type
             */   
            else
            {
                List oldByGroupFilters = new ArrayList();
                // Check if the filter is an old by group filter by getting its dataItem and value
                boolean hasByGroups = getFilterItems(businessQuery,
                        filterItem.getExpression(), oldByGroupFilters);
                if(hasByGroups)
                { 
                    filterMap = getByGroupFilterMap(oldByGroupFilters);
                }
            }
            
            if(filterMap != null)
            {
                byGroupFilters.putAll(filterMap);
            } 
        }
        return byGroupFilters;
    }

    /**
     * Walks compound filters and maps each prefixed leaf's first DataItem resource to its first
     * constant's value. Leaves without both are skipped. If items are duplicated, the right
     * subtree wins.
     */
    private static Map getByGroupFilterMap(FilterItem filter)
    {
        HashMap result = new HashMap();
        if(filter instanceof CompoundFilter)
        {
            CompoundFilter cpFilter = (CompoundFilter)filter;
            Map leftMap = getByGroupFilterMap(cpFilter.getLeftFilter());
            Map rightMap = getByGroupFilterMap(cpFilter.getRightFilter());
            result.putAll(leftMap);
            result.putAll(rightMap);
        }
        else if(filter.getIntraModelID().startsWith(ENTITYATTRIBUTE_DATAITEM_ID))
        {
            List di = filter.getResources(DataItem.class, 0);
            List ce = filter.getResources(ConstantExpression.class, 0);
            if(!di.isEmpty() && !ce.isEmpty())
            {
                DataItem item = (DataItem)di.get(0);
                ConstantExpression value = (ConstantExpression)ce.get(0);
                result.put(item, value.getValue());
            }
        }
        return result;
    }
    
    /**
     * getFilterItems adds the DataItem and its prompt definition in adjacent pairs, in either
     * order, and the pairs are stored as item to definition. An odd count leaves the last element
     * mapped to or from null.
     */
    private static Map getByGroupFilterMap(List filters)
    {
        HashMap result = new HashMap();
        Object element1;
        Object element2;
        for(Iterator filterIterator = filters.iterator(); filterIterator.hasNext();)
        {
            element1 = filterIterator.next();
            element2 = null;
            if(filterIterator.hasNext())
            {
                element2= filterIterator.next();
            }
            if(element1 instanceof DataItem)
            {
                result.put(element1, element2);
            }
            else
            {
                result.put(element2, element1);
            }
       }
        return result;
    }

   /** 
    * This will return whether a filter is a byGroup. Since you must do this so often, this is a 
    * helper method to allow you to only access by group information.
    * @param businessQuery the businessQuery.
    * @param filter the filter object.
    * @return false if not a byGroup, true if a byGroup
    */
   public static boolean isByGroupFilter(BusinessQuery businessQuery, FilterItem filter)
   {
        /* 
         * Check new by group filter type first
         */
        boolean isByGroup = isByGroupFilter(filter, ENTITYATTRIBUTE_DATAITEM_ID, null);
         
        /*
         * Check old by group filter type
         */   
        if(!isByGroup)
        {
            List filterList = new ArrayList();
            isByGroup = getFilterItems(businessQuery, filter.getExpression(), filterList);
        }

       return isByGroup;
   }

   /**
    * This method will retrieve the information from the provided filter expression.  If and
    * when a filter item is found it will be added to the provided list.  The method will
    * return true if any by group prompts are discovered, otherwise false is returned.
    */
    private static boolean getFilterItems(
        BusinessQuery businessQuery,
        ExpressionInterface expression,
        List filterItems)
    {
        boolean isByGroup = false;
        if(expression instanceof CompoundConditionalExpression)
        {
            CompoundConditionalExpression conditional =
                ((CompoundConditionalExpression) expression);
            ExpressionInterface left = conditional.getLeftExpression();
            ExpressionInterface right = conditional.getRightExpression();

            boolean isLeftByGroup = getFilterItems(businessQuery, left, filterItems);
            boolean isRightByGroup = getFilterItems(businessQuery, right, filterItems);
            isByGroup = isLeftByGroup || isRightByGroup;
        }
        else if(expression instanceof SimpleConditionalExpression_Comparison)
        {
            SimpleConditionalExpression_Comparison comparison = 
                (SimpleConditionalExpression_Comparison)expression;
            ExpressionInterface left = comparison.getLeftExpression();
            ExpressionInterface right = comparison.getRightExpression();
            
            boolean isLeftByGroup = getFilterItems(businessQuery, left, filterItems);
            boolean isRightByGroup = getFilterItems(businessQuery, right, filterItems);
            isByGroup = isLeftByGroup || isRightByGroup;
        }
        else if(expression instanceof SlicerFilterExpression)
        {
            SlicerFilterExpression filter = (SlicerFilterExpression) expression;
            List memberNames = filter.getMemberNames();
            for(Iterator iter = memberNames.iterator(); iter.hasNext();)
            {
                ExpressionInterface expr = (ExpressionInterface) iter.next();
                boolean isExprByGroup = getFilterItems(businessQuery, expr, filterItems);
                isByGroup = isByGroup || isExprByGroup;
                // Stops at the first slicer member that is a by-group, so later members are not
                // collected.
                if(isByGroup)
                    break;

            }
        }
        else if(expression instanceof ConditionalExpressionAdapter)
        {
            ConditionalExpressionAdapter cea = (ConditionalExpressionAdapter) expression;
            isByGroup = getFilterItems(businessQuery, cea.getExpression(), filterItems);
        }
        else if(expression instanceof FunctionCall)
        {
            FunctionCall function = (FunctionCall) expression;
            List args = function.getArguments();
            // Recursively traverse the args

            for(Iterator iter = args.iterator(); iter.hasNext();)
            {
                Object element = iter.next();
                if(element instanceof ExpressionInterface)
                {
                    isByGroup = getFilterItems(businessQuery, (ExpressionInterface) element,
                            filterItems);
                }
            }
        }
        else if(expression instanceof Prompt)
        {
            Prompt prompt = (Prompt) expression;
            PromptDefinitionInterface pDefinition = prompt.getPromptDefinition();
            String promptName = pDefinition.getPromptName();
            // Only hidden prompts whose name starts with the by-group prefix count as by-groups.
            if(promptName.startsWith(ENTITYATTRIBUTE_DATAITEM_ID) && pDefinition.isHidden())
            {
                // Only hidden by group prompts are collected
                isByGroup = true;
                filterItems.add(pDefinition);
            }
        }
        else if(expression instanceof DataItem)
        {
            // If we got here, it's the data item

            filterItems.add(expression);
        }
        else if(expression instanceof MultipleConditionalExpression)
        {
            MultipleConditionalExpression conditional =
                (MultipleConditionalExpression) expression;

            for(int i = 0; i < conditional.getExpressionCount(); i++)
            {
                ExpressionInterface expr = conditional.getExpression(i);
                boolean isExprByGroup = getFilterItems(businessQuery, expr, filterItems);
                isByGroup = isByGroup || isExprByGroup;
            }
        }
        return isByGroup;
    }
    
    /**
     * This will check the old by group type
     * @param key Where to get the prompt by the key
     */
    private static boolean isOldByGroupFilter(List FilterItems, String key)
    {
        FilterItem filterItem;
        ExpressionInterface expression;
        SimpleConditionalExpression_Comparison comparison; 
        ExpressionInterface leftExpression;
        ExpressionInterface rightExpression;
        Prompt prompt;
        FunctionCall function;
        PromptDefinitionInterface pDefinition;
        List args;
        Iterator argsIterator;
        for(Iterator iter = FilterItems.iterator(); iter.hasNext();)
        {
            filterItem = (FilterItem) iter.next();
            expression = filterItem.getExpression();
            if(expression instanceof SimpleConditionalExpression_Comparison)
            {
                comparison = (SimpleConditionalExpression_Comparison) expression;
                leftExpression = comparison.getLeftExpression();
                if(leftExpression instanceof FunctionCall)
                {
                    function = (FunctionCall) leftExpression;
                    args = function.getArguments();
                    if(args != null)
                    {
                        argsIterator = args.iterator();
                        if(argsIterator.hasNext())
                        {
                            if(argsIterator.next() instanceof DataItem)
                            {
                                // The expression is a FunctionCall with a dataItem parameter
                                if(function.getFunction() != null)
                                {
                                    // And the function is 'Left'.
                                    if(FunctionNameID.LEFT.equals(function.getFunction().getFunctionNameID()))
                                    {
                                        rightExpression = comparison.getRightExpression();
                                        if(rightExpression instanceof Prompt)
                                        {
                                            prompt = (Prompt) rightExpression;
                                            pDefinition = prompt.getPromptDefinition();
                                            // Get a hidden prompt with same key as ByGroup's prompt
                                            if(pDefinition != null && pDefinition.isHidden() && pDefinition.getPromptName().equals(key))
                                            {
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
      

   /**
    * This will return the base data item of the resultItem.
    * @param resultItem the dataItem object.
    *
    */
   public static DataItem returnBaseDataItem(DataItem resultItem)
   {
	   DataItem indexItem = resultItem;
	   while(indexItem instanceof DataItemReference)
	       indexItem = ((DataItemReference)indexItem).getBaseDataItem();

	   return indexItem;

   }
   /**
    * Determines the correct value that corresponds with the value on the right side of the by group
    * expression.
    * @param value contains the value to use for the ByGroup.
    * @param businessQuery the current businessQuery
    * @param expressionType the type of returned expression.
    * @return String value or data or text of the by group.
    * @throws MetadataException if error occurs
    */
   private static String getByGroupValue(Object value, BusinessQuery businessQuery, int expressionType) throws MetadataException
   {
       String result = null;
       // A Date is rendered as query text for the IOM connection using the target expression type;
       // a MissingValues uses its query string form; anything else uses toString.
       if (value instanceof Date )
       {
           AbstractTimeValueExpression abstractTimeValue =
               AbstractTimeValueExpression.newValue((Date) value, expressionType);
           result =
               abstractTimeValue
                   .generateQueryText((DataSelection) businessQuery, ConnectionType.IOM);
       }
       else if (value instanceof MissingValues)
       {
           result = MissingValues.toQueryString((MissingValues) value);
       }
       else
       {
           result = value.toString();
       }
       return result;
   }

   /**
    * The method searches the given filter list and return the filter whose intra model id
    * starts with key
    * @param filters the list of filter to be search
    * @param key the key to be matched
    * @return the filter which id equals key or starts with key, null if not found
    */
   private static FilterItem getFilter(List filters, String key)
   {
       FilterItem result = null;
       List filterList = new ArrayList();
       Iterator it = filters.iterator();
       // Stops at the first top-level filter that contains a match; within it, the first match is
       // the leftmost one in tree order.
       while(it.hasNext() && result == null)
       {
           FilterItem filter = (FilterItem) it.next();
           if(isByGroupFilter(filter, key, filterList))
           {
               // filterList is shared across iterations, but it only gains entries on a match, and
               // the loop ends at the first match, so index 0 is the hit.
               result = (FilterItem) filterList.get(0);
           }
       }
       return result;
   }
   
   /**
    * Recursively the method searches the given filter for the filter(s) whose intra model id
    * starts with key.  It stores the matching by group filters
    * within the provided list.
    * @param filter the filter item
    * @param key the key to be matched
    * @param byGroupFilters The by group filter items matching that key, may be null
    * @return true if any matching filter was found
    */        
   private static boolean isByGroupFilter(FilterItem filter, String key, List byGroupFilters)
   {
       boolean isByGroupFilter = false;  
       // The match is by prefix, not equality, so a key can also match a longer ID that begins
       // with it; for example "ByGroupDataItem_a" matches "ByGroupDataItem_ab". A node whose own
       // ID matches is not descended into even if it is a CompoundFilter.
       if(filter.getIntraModelID().startsWith(key)) 
       {
           isByGroupFilter = true;
           if(byGroupFilters != null)
           {
               byGroupFilters.add(filter);  
           }
       }
       else if (filter instanceof CompoundFilter)
       {
           CompoundFilter cpFilter = (CompoundFilter) filter;
           boolean isLeftByGroup = isByGroupFilter(cpFilter.getLeftFilter(), key, byGroupFilters);
           boolean isRightByGroup = isByGroupFilter(cpFilter.getRightFilter(), key, byGroupFilters);
           isByGroupFilter = isLeftByGroup || isRightByGroup;
       }   
       return isByGroupFilter;        
   }

   
   protected static String getMessage(String key)
   {
       return IQDataServicesResourceBundle.getStringResource(key);
   }

   protected static String getMessage(String key, Object[] args)
   {
       return IQDataServicesResourceBundle.getMessageString(key, args);
   }

   protected static MessageFormatter getMessageFormatter(String key)
   {
       return IQDataServicesResourceBundle.getMessageFormatter(key);
   }
   
   protected static MessageFormatter getMessageFormatter(String key, Object[] args)
   {
       return IQDataServicesResourceBundle.getMessageFormatter(key, args);
   }

}
