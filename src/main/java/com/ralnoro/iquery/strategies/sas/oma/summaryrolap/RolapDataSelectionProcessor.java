package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.impl.ObjectUtilities;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.CloneDataSelectionFactory;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles RolapDataSelection specific SQL data selection processing. When
 * creating list items, each item is checked for functions. If the function
 * is an aggregation, the function is extracted, any child items are issued as a
 * raw leaf data item and a new business item is created with the function
 * defined as the item's expression (also need to set the agg type).
 */
public class RolapDataSelectionProcessor extends DataSelectionProcessorAbstract
{

	/**
	 * Clone of the processed selection that holds the raw leaf items and the aggregation items to
	 * query; built by populate and released by dispose.
	 */
	private DataSelection _leafDataItemsDataSelection;
    // map rsid, map (original data item or expression, aggregation text for rsid)
	private Map _aliasMap = new HashMap ();
	private JoinGenerationInterface _joinGenerator;  

    /**
     * Constructor
     * 
     * @param dataSelection The data selection to process.
     */
    public RolapDataSelectionProcessor(DataSelection dataSelection) 
    {
		super(dataSelection);
    }

    /**
     * The superclass populate must run first, because the leaf selection is cloned from the state
     * it sets up.
     */
    public void populate() throws GenerationException {
        super.populate();
        populateLeafDataItemsDataSelection(_dataSelection);       
    }
    
    public DataSelection populateLeafDataItemsDataSelection (DataSelection dataSelection) throws GenerationException {
        
        DataSelection leafDS = this.populateClonedDataSelection(dataSelection);
        try
        {
            // The suffix keeps the clone's ID apart from the source selection's ID;
            // getItemFromOriginalDS rebuilds original IDs from the source ID instead.
            leafDS.setID(dataSelection.getID() + "_LEAFDS");
            // have to remove items so the cube does not treat them as summary
            Map aliasMap = mapDataItemLeaves(leafDS,dataSelection);
            setDataItemLeavesMap(aliasMap);
        }
        catch (MetadataException e1)
        {
            throw new GenerationException(e1,IQDataServicesResourceBundle.getStringResource(
            "RolapDataSelectionProcessor.populateLeafDataItemsDataSelection.MetadataException.txt"));
        }
        setLeafDataItemsDataSelection(leafDS);
        return leafDS;
    }
    
    /**
     * This processor always yields an empty list, so it never splits into several data selections.
     */
    public Collection populateMultipleDataSelections (DataSelection dataSelection)
    {
        List dataSelections = new ArrayList();
        return dataSelections;
    }
    
    
    /**
     * Extract the leaf DataItems contained within each selected DataItem of the
     * leaf DataSelection. Leaves are determined by calling
     * DataItem.getLeafDataItems() for aggregate items calculated after
     * aggregation. The leaf dataItems are added to the leaf DataSelection as new
     * result items and the items they were extracted from are removed from it.
     *  
     * @return map of result set id to the alias map of that result item
     * @throws MetadataException
     * @throws GenerationException Something bad happened trying to build the
     *         queryObject hierarchy.
     */
    public Map mapDataItemLeaves(DataSelection leafDS,DataSelection dataSelection)  throws MetadataException, GenerationException
    {
        // The counter is threaded through every selected item so that generated "<rsid>_AGGR_{n}"
        // names keep counting instead of restarting at each item.
        int newRaseLeafCounter = 0 ;
        Map newResultItems =  new HashMap();
                
        // This list is taken once, while the loop body adds and removes result items on leafDS;
        // whether that changes this list depends on DataSelection.
        List selectedItems = leafDS.getSelectedItems();
        
        for(Iterator selectedItemsIter = selectedItems.iterator(); selectedItemsIter.hasNext(); )        
        {            
            SelectedItem selectedItem = (SelectedItem)selectedItemsIter.next();    
            DataItem resultItem = selectedItem.getItem();
    
            // Items with no role are treated as BACKGROUND, and their leaves are added under that
            // role.
            Role role = leafDS.getResultItemRole(resultItem);
            if(role == null)
                role = Role.BACKGROUND;
    
            String resultSetID = resultItem.getResultSetID();
            Map aliasMap = new HashMap();
            // get a list of daya item leaves
            newRaseLeafCounter = extractDataItemLeaves(leafDS, dataSelection, newRaseLeafCounter, newResultItems, resultItem, role, resultSetID, aliasMap);
            // Each result set ID maps to its own alias map. A later item with the same ID replaces
            // the earlier entry.
            newResultItems.put(resultSetID,aliasMap);                    
        }

        return newResultItems;
    }

    /**
     * @param leafDS
     * @param dataSelection
     * @param newRaseLeafCounter
     * @param newResultItems 
     * @param resultItem
     * @param role
     * @param resultSetID
     * @param aliasMap
     * @throws MetadataException
     * @throws GenerationException
     * @throws InvalidIDException
     * @return newRaseLeafCounter
     */
    private int extractDataItemLeaves(DataSelection leafDS, DataSelection dataSelection, int newRaseLeafCounter, Map newResultItems, DataItem resultItem, Role role, String resultSetID, Map aliasMap) throws GenerationException, MetadataException, InvalidIDException
    {
        // This is empty unless the item is an aggregate, has leaf items, and is calculated after
        // aggregation.
        Collection leaves = extractDataItemLeaves(resultItem);

        boolean hasLeaves = !leaves.isEmpty();
        boolean hasTypedAgg = false;
        for(Iterator leavesIter = leaves.iterator(); leavesIter.hasNext(); )
        {
            //dataItem (clone) from the additonal data selection we're going to use to query the warehouse
            DataItem leafDataItem = (DataItem)leavesIter.next();
            // A leaf whose own expression contains typed aggregations becomes generated
            // aggregation items; only a leaf without them is added as a plain LEAF_ reference.
            int numberFound = refactorDirectlyEmbeddedUserTypedAggs (dataSelection, resultSetID, aliasMap, role, leafDataItem, leafDS,newResultItems, newRaseLeafCounter);

            boolean leafHadEmbeddedAggregations = numberFound > 0;
            newRaseLeafCounter += numberFound;

            if(leafHadEmbeddedAggregations)
            {
                hasTypedAgg = true;
            }
            else
            {
                // Alias keys are items of the original selection, not clones, so callers can look
                // them up with the original items.
                DataItem originalDSLeafItem = getItemFromOriginalDS (dataSelection, leafDS, leafDataItem);
                
                // create a business item in the new dataset
                DataItem extraResultItem = createBusinessItem(leafDS, resultItem, role, leafDataItem);

                aliasMap.put(originalDSLeafItem, generateIdentifier(extraResultItem.getResultSetID()));
            }
        }

        // The result item itself is also scanned. This catches aggregations typed directly into
        // its expression even when it has no leaves.
        int numberFound = refactorDirectlyEmbeddedUserTypedAggs (dataSelection, resultSetID, aliasMap, role, resultItem, leafDS, newResultItems,newRaseLeafCounter);
        boolean leafHadEmbeddedAggregations = numberFound > 0;
        if(leafHadEmbeddedAggregations)
        {
            hasTypedAgg = true;
        }
        newRaseLeafCounter += numberFound;

        // The item is removed only when something replaced it, either leaf references or generated
        // aggregation items. Otherwise it stays in the leaf selection unchanged.
        if(hasLeaves || hasTypedAgg)
            leafDS.removeResultItem(resultItem);        
        return newRaseLeafCounter;
    }
    
    /**
     * Given a data item, find all of the leaf raw data items it contains
     * @param item to get raw leaves for.
     * @return Collection of raw leaf DataItems
     * @throws GenerationException Something bad happened trying to build the
     *         queryObject hierarchy.
     */
    public static Collection extractDataItemLeaves (DataItem item)  throws GenerationException 
    {
        List rolapDataItemLeaves = new ArrayList();
        
        // for aggregate functions with leaf data items do not be fooled by user typed aggregation 
        // in which case leafDataItems, will contain only the item itself, in which case 
        // it is not a real agg and should be left alone
        List leafDataItems = item.getLeafDataItems();        
        // A user-typed aggregation can report itself as its only leaf, so
        // isPostAggregationCalculated must also hold before the leaves count as real.
        if(item.getUsage().equals(DataItemActionType.USAGE_AGGREGATE) && leafDataItems.size() > 0 && isPostAggregationCalculated (item))
            rolapDataItemLeaves.addAll(leafDataItems);
        return rolapDataItemLeaves;
    }
    
    /**
     * @param leafDS
     * @param originalResultItem
     * @param originalRole
     * @param leafDataItem
     * @throws MetadataException
     * @return DataItem
     */
    private static DataItem createBusinessItem(DataSelection leafDS, DataItem originalResultItem, Role originalRole, DataItem leafDataItem) throws MetadataException, GenerationException
    {
        DataItem baseItem = leafDataItem;
        DataItem leafItemRef = leafDS.newDataItemReference(baseItem);
        // The prefix keeps the reference's result set ID from colliding with the item it refers
        // to.
        leafItemRef.setResultSetID("LEAF_" + leafItemRef.getResultSetID());
        transferAttributes(originalResultItem, leafItemRef);

        leafDS.addBusinessItem(leafItemRef);
        leafDS.addResultItem(leafItemRef, originalRole);
        
        // Usage is set after the item is added, so every leaf reference ends up aggregate whatever
        // it inherited.
        leafItemRef.setUsage(DataItemActionType.USAGE_AGGREGATE);
        
        return leafItemRef;
    }
    
    /**
     * @param originalResultItem
     * @param leafItemRef
     * @throws MetadataException
     */
    private static void transferAttributes(DataItem originalResultItem, DataItem leafItemRef) throws MetadataException
    {
        List oldSteps = originalResultItem.getSteps();
        if (oldSteps != null)
            leafItemRef.setSteps(oldSteps);
        
        List sortCriterias = originalResultItem.getSortCriteria();
        if (sortCriterias != null && sortCriterias.size()>0)
            leafItemRef.setSortCriteria(sortCriterias);
        
        DataItemActionType sortDirection = originalResultItem.getSortDirection();
        if (sortDirection != null)
            leafItemRef.setSortDirection(sortDirection);
    }

    /**
     * @param dataItem
     * @throws MetadataException
     * @throws InvalidIDException
     * @return number of aggregations found in the item's expression
     */
    private int refactorDirectlyEmbeddedUserTypedAggs(DataSelection originalDS, String selectedItemsRSID, Map selectedItemsAliasMap,
        Role selectedRole, DataItem dataItem, DataSelection leafDS, Map newResultItems, int counterStartNum)     throws MetadataException, GenerationException, InvalidIDException
    {
        DataItem originalDSItem = getItemFromOriginalDS(originalDS, leafDS, dataItem);
        // An item whose result set ID differs from the selected item's is handled as a leaf. Leaf
        // results are cached by expression in newResultItems under the leaf's own ID, so a
        // repeated leaf expression reuses the earlier aggregation tree text.
        boolean isLeaf = !dataItem.getResultSetID().equals(selectedItemsRSID);
        int numberFound = 0;
        
        if(ObjectUtilities.isAggregationDefinedInExpression(dataItem))
        {
            ExpressionInterface originalDSItemExpr = originalDSItem.getExpression();
            Map leafAliasMap = null;
            if (isLeaf)
            {
                // The new map is stored back only at the end, and only when numberFound is zero or
                // leafAliasMap holds a result.
                leafAliasMap = (Map)newResultItems.get(dataItem.getResultSetID());
                if (leafAliasMap == null)
                {
                    leafAliasMap = new HashMap();
                }                
            }
            if (isLeaf && leafAliasMap.containsKey(originalDSItemExpr))
            {
                String aggrTreeText = (String)leafAliasMap.get(originalDSItemExpr);                
                if (aggrTreeText != null)
                {
                    selectedItemsAliasMap.put(originalDSItem, aggrTreeText);
                    numberFound = 1;
                }
            }
            else
            {
                // Text is taken from the original item's expression, so the aggregation tree is
                // built against original names.
                String originalExprText = StringExpressionUtil.getInstance().getText(originalDSItemExpr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, originalDS);
    
                //create items for each aggregation and build a text build tree
                List pnAggFunctions = new ArrayList();
                ParsedNode pnAggrTree = null;
                try
                {
                    ParsedNode node = ParserUtil.parsePredicate(originalExprText, false, true, false, false);
                    // Each aggregation found is renamed from the pattern starting at
                    // counterStartNum. For example, RSID "X" with start 2 and two aggregations
                    // gives X_AGGR_2 and X_AGGR_3. The tree text then refers to those names.
                    pnAggrTree = ParserUtil.refactorAggParents (node, selectedItemsRSID+"_AGGR_{0}", counterStartNum, pnAggFunctions);
                }
                catch (Exception e)
                {
                    throw new GenerationException(e, null);
                }
                         
                numberFound = pnAggFunctions.size();
                
                if(numberFound > 0)
                {
                    String aggrTreeText = pnAggrTree.toString();
                    for(Iterator aggFuncsIter = pnAggFunctions.iterator(); aggFuncsIter.hasNext(); )
                    {
                        ParsedNode pnAggFunc = (ParsedNode)aggFuncsIter.next();
                        // The first keyword is read as the generated name, and it is also used as
                        // the new item's result set ID and intra-model ID.
                        String funcName = (String)pnAggFunc.getKeywords()[0];
                        ExpressionInterface funcExpr = null;
                        
                        funcExpr = ParserUtil.newExpressionInterface(pnAggFunc, leafDS, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
                        
                        if (funcExpr instanceof FunctionCall)
                        {                    
                            String rsid = funcName;
                                                    
                            Function aggregationType = ((FunctionCall)funcExpr).getFunction(); 
                            // Only the first argument becomes the new item's expression; any other
                            // arguments are dropped.
                            ExpressionInterface expression = (ExpressionInterface)((FunctionCall)funcExpr).getArguments().get(0);
                            DataItem aggLeaf = leafDS.newDataItem();
                            aggLeaf.setLabel(null);
                            aggLeaf.setExpression(expression);
                            aggLeaf.setUsage(DataItemActionType.USAGE_AGGREGATE);
                            // The type must be marked as supported before it is set as the item's
                            // aggregation type.
                            aggLeaf.setAggregationTypeSupported(aggregationType, true);
                            aggLeaf.setAggregationType(aggregationType);
                            
                            leafDS.addBusinessItem(aggLeaf);
                            
                            DataItem aggLeafRef = leafDS.newDataItemReference(aggLeaf);
                            aggLeafRef.setIntraModelID(rsid);                
                            
                            aggLeafRef.setResultSetID(rsid);
                            leafDS.addBusinessItem(aggLeafRef);
                            leafDS.addResultItem(aggLeafRef, selectedRole);
                        }
                        else if(funcExpr != null)
                        {
                            throw new MetadataException("Invalid function '"+funcExpr+"' found when evaluating user typed aggregation '"+funcName+"'.");
                        }
                        else
                        {
                            throw new MetadataException("No valid function found when looking for user typed aggregation '"+funcName+"'.");
                        }
                        
                    }
                    
                    // For leaves the mapping is cached by expression and recorded against the
                    // original item. For the selected item itself the key is the expression, not
                    // the item.
                    if (isLeaf)
                    {
                        leafAliasMap.put(originalDSItemExpr, aggrTreeText);
                        selectedItemsAliasMap.put(originalDSItem, aggrTreeText);
                    }
                    else
                    {

                        selectedItemsAliasMap.put(originalDSItemExpr, aggrTreeText);
                    }                            
                }
                else if (isLeaf)
                {
                    // A null entry records a leaf already scanned with no aggregations, so
                    // containsKey skips a second parse of the same expression.
                    leafAliasMap.put (originalDSItemExpr, null);
                }
                
                if (isLeaf && newResultItems.get(dataItem.getResultSetID())==null)
                    newResultItems.put(dataItem.getResultSetID(), leafAliasMap);
            }                                  
        }
        
        return numberFound;
    }

    private DataItem getItemFromOriginalDS (DataSelection originalDS, DataSelection leafDS, DataItem dataItem) throws InvalidIDException, MetadataException
    {
        String leafId = dataItem.getID();
        // Items created in the leaf clone carry clone IDs. Their original counterpart is found by
        // joining the source selection ID and the intra-model ID.
        if (dataItem.getBusinessModel() == leafDS)
        {
            leafId = originalDS.getID() + "." + dataItem.getIntraModelID();
        }
        DataItem originalDSItem = (DataItem)originalDS.getBusinessItemByID(leafId);
        return originalDSItem;
    }

    public DataItem getItemFromOriginalDS (DataSelection originalDS, DataItem dataItem) throws InvalidIDException, MetadataException
    {
        // This relies on populate having run; before that, or after dispose, the leaf selection is
        // null.
        return getItemFromOriginalDS(originalDS, _leafDataItemsDataSelection, dataItem);
    }

    /**
     * {@inheritDoc}
     */
    public Collection getLibnameStatements () {
        return new ArrayList();
    }

	public void setJoinGenerator(
		JoinGenerationInterface joinGenerator) {
		_joinGenerator = joinGenerator;
	}

	public JoinGenerationInterface getJoinGenerator() {
		// Callers must set a join generator before asking for it; before that, this throws instead
		// of returning null.
		if (_joinGenerator == null)
			throw new IllegalStateException("Probably shouldn't be asked to return a join generator before one has been set."+
			"The join generator should probably be set after generating a FROM clause.");
		return _joinGenerator;
	}

    /**
     * Returns true of the item in question is or contains an aggregation
     * @param measure
     * @return boolean
     */
    public static boolean isPostAggregationCalculated (DataItem measure)
    {
        boolean result = false;

        boolean isCalculatedItem = measure.isCalculatedItem();
        if(isCalculatedItem)
        {
            boolean aggDefinedInExpression = ObjectUtilities.isAggregationDefinedInExpression(measure);
            if(aggDefinedInExpression)
            {
                result = true;
            }
            else
            {
                // A calculated item whose only leaf is itself has no embedded raw items and so
                // does not need local calculation.
                boolean hasLeafDataItems =  !measure.getLeafDataItems().equals(Collections.singletonList(measure));
                if(hasLeafDataItems)
                    // calculated items without aggregations but with embedded raw data items must be pushed locally
                    result = true;
            }
        }

        return result;
    }
    
    
    public boolean isUsedByRankResultItem(DataItem itemToCheck)
    {
        boolean returnBool = false;
        List selectedItems = _dataSelection.getSelectedItems();
        // The scan stops at the first rank filter whose qualifiers contain the item.
        for(Iterator selectedIt = selectedItems.iterator(); selectedIt.hasNext() && !returnBool; )
        {
            SelectedItem selectedItem = (SelectedItem)selectedIt.next();
            DataItem item = selectedItem.getItem();
            List steps = item.getSteps();
            for(Iterator iter = steps.iterator(); iter.hasNext() && !returnBool; )
            {
                StepInterface element = (StepInterface)iter.next();
                if (element instanceof DataItemRankFilter)
                {
                    DataItemRankFilter rankFilter = (DataItemRankFilter)element;
                    returnBool = rankFilter.getRankQualifiers().contains(itemToCheck);
                }
            }
        }
        return returnBool;
    }
    
    protected void setLeafDataItemsDataSelection(
        DataSelection leafDataItemsDataSelection) {
        _leafDataItemsDataSelection = leafDataItemsDataSelection;
    }

    public DataSelection getLeafDataItemsDataSelection() {
	    return _leafDataItemsDataSelection;
    }
    
    protected void setDataItemLeavesMap(Map aliasMap) {
        _aliasMap = aliasMap;
    }

    public Map getDataItemLeavesMap()
    {
    	return _aliasMap;
    }
    
    public void dispose()
    {
        if(_leafDataItemsDataSelection != null) {
            // The leaf clone is released through the factory and the field is cleared, so a second
            // call does nothing.
            CloneDataSelectionFactory.removeOldClonesOfRelational(_leafDataItemsDataSelection);
            _leafDataItemsDataSelection = null;                        
        }        
    }

    /**
     * @param dataSelection
     * @param item
     * @param role
     * @throws GenerationException
     * @return boolean
     */
    public boolean isNeededForPostProcess(DataSelection dataSelection, DataItem item, Role role) throws GenerationException
    {
        // Only fraction-of-total items can be excluded here; every other item returns true.
        boolean isFotTotalItem = FractionOfTotalUtilImpl.isFractionOfTotalItem(item);
        if(isFotTotalItem)
        {
            DataItem numeratorItem = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
            Role numeratorRole = FractionOfTotalUtilImpl.getNumeratorRoleInQuery(dataSelection, item);
            if(numeratorRole != null)
            {
                // if the numerator itself needs post-processing, it is used instead and this item is not needed
                boolean useNumeratorItemInstead = isNeededForPostProcess(dataSelection, numeratorItem, numeratorRole);
                if(useNumeratorItemInstead){
                    return false;
                }
            }
            else
            {
                Map dsLeavesMap = getDataItemLeavesMap();
                DataItem originalNumeratorItem = null;
                try
                {
                    originalNumeratorItem = getItemFromOriginalDS (_dataSelection, _leafDataItemsDataSelection, numeratorItem);
                }
                catch (MetadataException e)
                {
                    // If the lookup fails here, originalNumeratorItem stays null and the next line
                    // throws NullPointerException.
                    e.printStackTrace();
                }
                String resultSetID = originalNumeratorItem.getResultSetID();
                Map aliases = (Map)dsLeavesMap.get(resultSetID);
                // A numerator that was split into leaves or aggregations in the leaf selection
                // means this item is not needed.
                if(aliases != null && aliases.size() >0){
                    return false;
                }
            }
            // Background or inactive fraction-of-total items are not needed for post-processing.
            boolean isInactiveItem = role == Role.BACKGROUND || Role.isInactiveRole(_dataSelection, role);
            if(isInactiveItem){
                return false;
            }
        }
        return true;
    }
}
