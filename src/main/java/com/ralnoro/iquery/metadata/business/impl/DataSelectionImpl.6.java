package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.StepManager;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.prompts.PromptValuesInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class DataSelectionImpl extends AbstractBusinessModel
    implements DataSelection, CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport
{
	
    /**
     * Steps on the row axis.
     */
    private List rowSteps = ListUtils.newList();

    /**
     * Steps on the column axis.
     */
    private List columnSteps = ListUtils.newList();
    
    /**
     * OLAP sort criteria for rows.
     */
    private List sortRowCriteria = ListUtils.newList();
    
    /**
     * OLAP sort criteria for columns.
     */
    private List sortColumnCriteria = ListUtils.newList();
    
    /**
     * Sort direction for rows.
     */
    private BusinessQueryActionType sortRowDirection =
    	BusinessQueryActionType.SORT_NONE;
    
    /**
     * Sort direction for columns.
     */
    private BusinessQueryActionType sortColumnDirection =
    	BusinessQueryActionType.SORT_NONE;
    
    /** 
     * Location of the totals.
     */
    private BusinessQueryTotalLocationType totalLocation =
    	BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
    
    /**
     * Mode of the totals.
     */
    private BusinessQueryTotalModeType totalMode =
    	BusinessQueryTotalModeType.VISUAL_VALUES;
    
    /**
     * Grand Total Row Label.
     */
    private String grandTotalRowLabel;
    
    /**
     * Grand Total Column Label.
     */
    private String grandTotalColumnLabel;

    /** 
     * Sub-Total Row Label.
     */
    private String subTotalRowLabel;
    
    /** 
     * Sub-Total Column Label.
     */
    private String subTotalColumnLabel;
    
    /**
     * Total type for rows.
     */
    private String totalRowType = "TOTAL_NONE";
    
    /**
     * Total type for columns.
     */
    private String totalColumnType = "TOTAL_NONE";
    
    /**
     * Whether the OLAP axes are coalesced.
     */
    private boolean coalescedIndicator = true;
    
    /**
     * Data Selection and prompts
     */
    protected QueryPrompts _queryPrompts;
    
    private String emptyDataFormat = "";
    
    /**
     * Selected items.
     */
    private List selectedItems 	= ListUtils.newList();
    
    // Role -> {selected items, data items}, rebuilt by rebuildCachedItems()
    private Map cachedSelectedItemsByRole = new HashMap();
    private List cachedResultItems = ListUtils.newCOWList();
    
    /**
     * Sort Order Precedence
     */
    private List sortOrderPrecedence = ListUtils.newList();
    
    /**
     * Filters
     */
    private List filters 		= ListUtils.newList();

    /**
     * general properties
     */
    private QueryProperties queryProperties = new QueryProperties();


	/**
     * Disabled actions.
     */
    private List _disabledActions = new ArrayList(0);
    
    private List validActions = new ArrayList();
    
    private List _explicitJoinPath = ListUtils.newList();
    
    /**
     * Adds a <code>Reason</code> to the <code>List</code> 
     * <code>"reasons"</code> for each <code>FractionOfTotalExpression</code>
     * used in a step of this <code>DataSelection</code>.  In fact, steps
     * only.
     * 
     * @param reasons
     * @param inputStructure
     */
    private void getReasonsStepFilterNotValid(List reasons, 
                                              StructureOfData inputStructure) {
        // Step filters exist only on OLAP input, so relational input adds no reasons.
        if ( inputStructure.isOLAP() ) {
            
            // getSteps is expected to return a new list here, since the column steps are appended
            // to it.
            List steps = getSteps(Role.ROW);
            List tmp = getSteps(Role.COLUMN);
            steps.addAll(tmp);
    	    for (int i = 0; i < steps.size(); i++) {
    	    	StepInterface step = (StepInterface)steps.get(i);
    	        List fotExprs = 
    	        	step.getResources(FractionOfTotalExpression.class, 65535);
    	        if ( fotExprs != null && !fotExprs.isEmpty() ) {
        	        Iterator iter = fotExprs.iterator();
		            while( iter.hasNext() ) {
		                FractionOfTotalExpression fote = (FractionOfTotalExpression)iter.next();
		                // This fallback text is used when the readable form cannot be built; the
		                // failure is only logged so one bad expression does not stop the remaining
		                // reasons.
		                String offendingFoTText = " " + fote;
		                try { 
		                    offendingFoTText =
		                        StringExpressionUtil.getInstance().getReadableText(fote);
		                }
		                catch(MetadataException e) {
		                   Logger.warn("MetadataException encountered getting StringExpression for FOT." ,this);                                                                                            
		                }
		                
		                String msgKey = "DataSelectionImpl.StepFilters.FractionOfTotal.fmt.txt";
		                String[] args = new String[] { offendingFoTText, step.toString()};
		                // One reason is added per fraction-of-total expression, so a step with two
		                // such expressions contributes two reasons.
		                Reason r = new Reason(step, 4, 112,
		                                      msgKey, args);
		                reasons.add(r);
		            } //while fotExprs                
    	        } //if fots not empty
    	        
    	    } //for all steps
        } //if OLAP
    } //getReasonsStepFilterNotValid(List, StructureOfData)

    /**
     * Gets a <code>List</code> of all <code>BusinessModelObject</code>s which 
     * are explicitly referenced by this data selection: its result items,
     * sort order precedence and filters.  Contrast this with
     * <code>getAllEffectiveReferencedBusinessModelObjects()</code>, which
     * returns a <code>List</code> of <i>all</i> 
     * <code>BusinessModelobject</code>s used by this data selection,
     * <b>implicitly or explicitly</b>.     
     * <p>
     * The <code>List</code> which is returned by this method is guaranteed
     * to be non-<code>null</code>, but may be empty.
     * 
     * @return All explicitly referenced <code>BusinessModelObject</code>s.
     */
    protected List getAllExplicitlyReferencedBusinessModelObjects() {
        List bmos = ListUtils.newList();
        
        // Duplicates are dropped so an object that is both a result item and a filter appears
        // once.
        Utils.addButNoDuplicates(bmos, getResultItems());
        Utils.addButNoDuplicates(bmos, getSortOrderPrecedence());
        Utils.addButNoDuplicates(bmos, getFilters());
        
        return bmos;
    } //getAllExplicitlyReferencedBusinessModelObjects()
    
    /**
     * Gets a <code>List</code> of all <code>BusinessModelObject</code>s which 
     * are referenced by this data selection.  Note that a 
     * <code>BusinessModelObject</code> may implicitly be used <i>but 
     * not directly used</i> by a data selection.  An example of this is
     * a <code>BusinessRule</code> which is applied to a
     * <code>DataSelection</code>--the data selection itself <i>does <b>not</b>
     * use</i> any of the <code>BusinessRule</code>'s objects, yet the
     * <code>BusinessRule</code> is referenced and thus used by the 
     * <code>DataSelection</code>.     
     * <p>
     * The <code>List</code> which is returned by this method is guaranteed
     * to be non-<code>null</code>, but may be empty.
     * 
     * @return All effectively referenced <code>BusinessModelObject</code>s.
     */
    protected List getAllEffectiveReferencedBusinessModelObjects() {
        List bmos = ListUtils.newList();
        
        Utils.addButNoDuplicates(bmos, getEffectiveResultItems());
        Utils.addButNoDuplicates(bmos, getEffectiveSortOrderPrecedence());
        Utils.addButNoDuplicates(bmos, getEffectiveFilters());
        
        // Add rules
        Utils.addButNoDuplicates(bmos, getEffectiveRules(BusinessRule.class));
        
        return bmos;
    } //getAllEffectiveReferencedBusinessModelObjects()

    /**
     * Emits a warning (if <code>DEBUG</code>-level debugging is enabled for 
     * the <code>Logger</code>) for each object in <code>listOfBusinessModelObjects</code>
     * which is not contained by this query.  An example where this would occur 
     * is where:
     * <ul>
     * <li> the <code>BusinessModelObjectInterface</code> is 
     *      <code>null</code>
     * <li> the <code>BusinessModelObjectInterface</code> is used in this query
     *      but not defined by this query's model
     * </ul>
     */
    private void warnOfPotentialIllegalModelUsage(List listOfBusinessModelObjects) {
        // The list is not walked at all unless debug logging is on, since the only effect is debug
        // output.
        if ( !Logger.isDebugEnabled(this) ) {
            // Take this opportunity to save users some time: if we aren't
            // debugging, no need to process the list!
            return;
        }
        
        Iterator it = listOfBusinessModelObjects.iterator();
        while (it.hasNext()) {
            Object itsBmo = it.next();

            // Catch offending objects and emit warning(s) as appropriate
            warnOfPotentialIllegalModelUsage(itsBmo);       
        } //while BusinessModelObjects
    } //warnOfPotentialIllegalModelUsage(List)
    
    /**
     * Emits a warning (if <code>DEBUG</code>-level debugging is enabled for 
     * the <code>Logger</code>) for the given object if the object isn't contained
     * by this query.  An example where this would occur is where:
     * <ul>
     * <li> the <code>BusinessModelObjectInterface</code> is 
     *      <code>null</code>
     * <li> the <code>BusinessModelObjectInterface</code> is used in this query
     *      but not defined by this query's model     
     * </ul>
     */
    private void warnOfPotentialIllegalModelUsage(Object obj) {
        if ( !Logger.isDebugEnabled(this) ) {
            // Take this opportunity to save users some time: if we aren't
            // debugging, no need to process
            return;
        }
            
        if ( obj instanceof AbstractBusinessModelObject ) {

            AbstractBusinessModelObject bmoi = (AbstractBusinessModelObject) obj;
            
            BusinessModel bm = bmoi.getBusinessModel();
            
            // Objects are compared by identity with this query's model; an object from a different
            // model instance is reported even if the IDs match.
            if ( bm != getBusinessModel() ) {
                // Query and object aren't from same hierarchy of BM
                Logger.debug(getMessage("BusinessQueryImplIllegalModelUsage.txt"), this);
                
                String[] msgArgs = {bmoi.getIdentityString()};
                String msg = getMessage("BusinessQueryImplObjectAndAttributes.fmt.txt",msgArgs);
                Logger.debug(msg ,this);
                
                String[] msgArgs2 = {bm.getID(), getBusinessModel().getID(), getBusinessModel().getID()};
                String msg2 = getMessage("BusinessQueryImplObjectUsedDirect.fmt.txt",msgArgs2);                
                Logger.debug(msg2 ,this);
            }
        } else {
            // Passed object wasn't of correct type
            String[] msgArgs = {String.valueOf(obj)};
            String msg = getMessage("BusinessQueryImplModelObjectExpected.fmt.txt",msgArgs);
            Logger.debug(msg ,this);
        }        
    } //warnOfPotentialIllegalModelUsage(Object)

    /**
     * Adds a step to the row or column axis.
     */
    public void addStep(StepInterface step, Role stepRole) throws MetadataException {
        if (stepRole.equals(Role.ROW)) {
            StepManager.addStep(step, rowSteps);
        } else {
            // Any role other than ROW and COLUMN is rejected; ROW is tested first, so no change
            // event fires for a rejected role.
            if (!stepRole.equals(Role.COLUMN)) {
                String msg = getMessage("BusinessQueryBadRole.txt");
                Logger.error(msg, this);
                throw new IllegalArgumentException(msg);
            }
            StepManager.addStep(step, columnSteps);
        }
        fireChangeEvent("The step list has changed");
    }

    /**
     * Gets a step of the row or column axis.
     */
    public StepInterface getStep(int stepNumber, Role stepRole) {
        if (stepRole.equals(Role.ROW)) {
            return StepManager.getStep(stepNumber, rowSteps);
        }
        if (stepRole.equals(Role.COLUMN)) {
            return StepManager.getStep(stepNumber, columnSteps);
        }
        String msg = getMessage("BusinessQueryBadRole.txt");
        Logger.error(msg, this);
        throw new IllegalArgumentException(msg);
    }

    /**
     * Gets the steps of the row or column axis.
     */
    public List getSteps(Role stepRole) {
        if (stepRole.equals(Role.ROW)) {
            return StepManager.getSteps(rowSteps);
        }
        if (stepRole.equals(Role.COLUMN)) {
            return StepManager.getSteps(columnSteps);
        }
        String msg = getMessage("BusinessQueryBadRole.txt");
        Logger.error(msg, this);
        throw new IllegalArgumentException(msg);
    }

    /**
     * Sets the steps of the row or column axis.
     */
    public void setSteps(List setOfSteps, Role stepRole) throws MetadataException {
        if (stepRole.equals(Role.ROW)) {
            StepManager.setSteps(setOfSteps, rowSteps);
        } else {
            if (!stepRole.equals(Role.COLUMN)) {
                String msg = getMessage("BusinessQueryBadRole.txt");
                Logger.error(msg, this);
                throw new IllegalArgumentException(msg);
            }
            StepManager.setSteps(setOfSteps, columnSteps);
        }
        fireChangeEvent("The step list has changed");
    }

    /**
     * Removes a step from the row or column axis.
     */
    public void removeStep(int stepNumber, Role stepRole) throws MetadataException {
        if (stepRole.equals(Role.ROW)) {
            StepManager.removeStep(stepNumber, rowSteps);
        } else {
            if (!stepRole.equals(Role.COLUMN)) {
                String msg = getMessage("BusinessQueryBadRole.txt");
                Logger.error(msg, this);
                throw new IllegalArgumentException(msg);
            }
            StepManager.removeStep(stepNumber, columnSteps);
        }
        fireChangeEvent("The step list has changed");
    }

    /**
     * Collects the resources of the given type from all effectively
     * referenced business model objects.
     */
    public List getQueryResources(Class c, int flags) {
        List _resourceList = ListUtils.newList();
        List bmos = getAllEffectiveReferencedBusinessModelObjects();
        Iterator iter = bmos.iterator();
        while (iter.hasNext()) {
            BusinessModelObject item = (BusinessModelObject) iter.next();
            // Null entries among the referenced objects are skipped; resources from different
            // objects are concatenated without removing duplicates.
            if (item != null) {
                List resources = item.getResources(c, flags);
                _resourceList.addAll(resources);
            }
        }
        return _resourceList;
    }

    public List getValidActions() {
        // A copy is returned so callers cannot change the valid actions.
        return new ArrayList(validActions);
    }

    public boolean isActionSupported(BusinessQueryActionType actionType) {
        return validActions.contains(actionType) && !_disabledActions.contains(actionType);
    }

    /**
     * Enables or disables a valid action.  Enabling an action which is not
     * valid fails.
     */
    public void setActionSupported(BusinessQueryActionType actionType, boolean actionSupported) throws MetadataException {
        // Disabling is only recorded for valid actions not already disabled, so the disabled list
        // never holds duplicates or invalid actions. Enabling an invalid action throws; enabling
        // an already enabled one is a no-op, but a change event still fires in every non-throwing
        // case.
        Utils.ensureNonNullArgument(actionType);
        if (actionSupported) {
            if (validActions.contains(actionType)) {
                _disabledActions.remove(actionType);
            } else if (actionSupported) {
                throw new MetadataException(getMessageFormatter("BusinessQueryImplInvalidAction.txt"));
            }
        } else if (validActions.contains(actionType) && !_disabledActions.contains(actionType)) {
            _disabledActions.add(actionType);
        }
        fireChangeEvent("The list of supported actions has changed");
    }

    /**
     * Gets the position of the given data item among the output result
     * items, or -1 if it is not found.
     */
    public int getResultSetIndex(String dataItemID) {
        int indexToReturn = -1;
        int i = 0;
        // A null ID never matches and yields -1 without walking the list.
        if (dataItemID != null) {
            List sil = getSelectedItems();
            Iterator it = sil.iterator();
            // The loop stops as soon as a match is found; the continue skips the increment so the
            // index stays at the match. The index counts only items whose role is an output result
            // role, so with selected items [A(row), B(filter-only), C(row)] the ID of C gives 1,
            // not 2.
            while (it.hasNext() && indexToReturn == -1) {
                SelectedItem selectedItem = (SelectedItem) it.next();
                Role role = selectedItem.getRole();
                boolean isOutputResultItem = Role.isOutputResultRole(this, role);
                if (isOutputResultItem) {
                    try {
                        DataItem dataItem = selectedItem.getItem();
                        String id = dataItem.getID();
                        if (id != null && id.equals(dataItemID)) {
                            indexToReturn = i;
                            continue;
                        }
                        i++;
                    } catch (InvalidIDException e) {
                        // An item whose data item cannot be resolved still occupies a position in
                        // the result set, so the counter advances to keep later indexes aligned.
                        i++;
                    }
                }
            }
        }
        return indexToReturn;
    }

    protected EntityInterface getInternalEntity() {
        // Relies on _queryPrompts having been set before use; it is not created here.
        return _queryPrompts.getEntityBasedPrompts();
    }

    public PromptValuesInterface getPromptValues() {
        return _queryPrompts.getParameterizedValues();
    }

    protected List getParameterizedStoredProcesses() {
        return getEffectiveRules(RunStoredProcess.class);
    }

    /**
     * Overrides model's method to return an internally-maintained structure 
     * of data (which) is universal across this <code>DataSelection</code>.
     */
    public EntityInterface getEntity() {
        return getInternalEntity();
    } //getEntity()

    /**
     * Gets the name of the strategy class matching the input structure.
     */
    public String retrieveStrategyClassName() {
        StructureOfData inputStructure = getInputStructure();
        String strategy = null;
        // Any input that is not relational, OLAP or otherwise, gets the OLAP strategy.
        if (inputStructure.isRelational()) {
            strategy = "com.ralnoro.iquery.strategies.sas.oma.relational.RelationalStrategy";
        } else {
            strategy = "com.ralnoro.iquery.strategies.sas.oma.olap.OLAPStrategy";
        }
        return strategy;
    }
    
    public BusinessModelReferenceInfo getReferenceInfo() {
        return new BusinessModelReferenceInfoImpl( this, getID() );
    }
    
    public AbstractModelReference getModelReference() {
        // The cast holds because getReferenceInfo always builds a BusinessModelReferenceInfoImpl.
        return (AbstractModelReference)getReferenceInfo();  
    }
    
    private Map strategyProperties = new HashMap();
    
    /** 
     * Sets the strategy properties
     */
    public void setStrategyProperties( Map strategyProperties ) {
        // The map is stored by reference, so later changes by the caller show through.
        this.strategyProperties = strategyProperties;
    }
    
    /** 
     * Gets the strategy properties
     */
    public Map getStrategyProperties() {
        return strategyProperties;
    }
    
    public DataSelection  copy()
        throws MetadataException {

    	BusinessModel reusedParentBusinessModel = getParentBusinessModel();
    	BusinessModelReferenceInfo reusedParentBusinessModelRefInfo = 
    	    reusedParentBusinessModel.getReferenceInfo();

	    // The parent model is passed for reuse so the copy shares it instead of reading a second
	    // instance.
	    Map reuseTheseBusinessModels = new HashMap();
	    reuseTheseBusinessModels.put(reusedParentBusinessModelRefInfo,
	    		                     reusedParentBusinessModel);
	    // write needs a parent element; this throwaway document only hosts the serialized
	    // selection, which is then read back to build an independent copy.
	    Element fakeParent = newDocumentWithElementName("bogus");
    	
    	Element dsElement = write(fakeParent);
	    DataSelection newDataSelection = getDataSelectionFactory().
	        readDataSelectionNonStatic( dsElement, reuseTheseBusinessModels, getMetadataService(), getSession() );
	    
	    return newDataSelection;
    }

    private void rebuildCachedItems(){
    	
    	// The existing map and lists are cleared in place rather than replaced, so callers holding
    	// references or iterators over the cached lists keep seeing the same objects after a
    	// rebuild.
    	if (cachedSelectedItemsByRole == null){
    		cachedSelectedItemsByRole = new HashMap();
    	} else {
    		// clear, but do not create new refs so as to not kill iterators
    		Set cachedValues = cachedSelectedItemsByRole.entrySet();
    		Iterator iterator = cachedValues.iterator();
            while (iterator.hasNext()) {
            	Map.Entry entry = (Map.Entry) iterator.next();
            	Object[] value = (Object[])entry.getValue();
            	((List)value[0]).clear(); 
            	((List)value[1]).clear(); 
            }
    	}
    	
    	//  a copy on write array list - speedup, but stale iterators
    	if (cachedResultItems == null){
    		// The copy-on-write list lets readers iterate without locking while a rebuild runs; an
    		// iterator taken before the clear keeps showing the old contents.
    		cachedResultItems = ListUtils.newCOWList(selectedItems.size());
    	} else {
    		// clear, but dont replace or iterators will be stale
    	    cachedResultItems.clear(); 
    	}
    	
    	// Each selected item is added to the flat result list and to its role's pair, where slot 0
    	// holds the selected items and slot 1 their data items, in selectedItems order.
    	Iterator iterator = selectedItems.iterator();    	
        while (iterator.hasNext()) {
        	// contained items need to be recached
        	SelectedItem item = (SelectedItem) iterator.next();
        	cachedResultItems.add(item.getItem());
        	Role role = item.getRole();
        	Object[] list = (Object[])cachedSelectedItemsByRole.get(role);
        	// A role's pair is created on first sight only; roles that no longer have items keep
        	// an empty pair from the clear above instead of being removed.
        	if (list == null){
        		list = new Object[2];
        		list[0] = ListUtils.newCOWList();
        		list[1] = ListUtils.newCOWList();
        		cachedSelectedItemsByRole.put(role,list); 
        	} 
        	((List)list[0]).add(item);
        	((List)list[1]).add(item.getItem());
        }
    }
    
    protected String getDefinitionElementName(){
    	return "DataSelection";
    }

    /**
     * Writes this <code>DataSelection</code>; the resource list is ignored.
     * 
     * @return Element
     * @throws MetadataException
     */
    public Element write( Element element, BusinessModelResourceList bogus) throws MetadataException {
    	return write( element );
    }
    
    /**
     * Persists a <code>DataSelection</code> in XML under
     * <code>parentElement</code> and returns a <code>Map</code> holding the
     * written element and the referenced information maps.  No write options
     * are supported.
     */
    public Map write(Element parentElement, Map writeOptions) throws MetadataException {
    	// Write options must be null or empty, since none are defined.
    	if (parentElement == null) 
    		throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
    	// Check write options
    	validateBusinessQueryWriteOptions(writeOptions);

    	// Write the query under the parent element
        AbstractModel.ModelWritingResults internalResults = writeAsInlineXMLUnder(parentElement);
        
        HashMap resultMap = new HashMap();
        
        // Copy the results into the map
        resultMap.put("MODEL_ELEMENT", internalResults.getElement());
        resultMap.put("REFERENCED_INFOMAPS", internalResults.getReferencedInfoMaps());
    	
    	return resultMap;
    }
    
    public static void validateBusinessQueryWriteOptions(Map writeOptions) {
    	// A non-empty options map is rejected outright, even with unknown keys.
    	if (	
    		    (	   writeOptions != null
    		      && writeOptions.size() > 0
    		    )
    	   ) {
    		String msg = getMessage("DataSelectionImpl.NoWriteOptionsDefined.fmt.txt");
    		throw new IllegalArgumentException(msg);
    	}
    }
    
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
    	// Attributes equal to their defaults are left out below, so readers must apply the same
    	// defaults (SORT_NONE, TOTAL_NONE, VISUAL_VALUES, bottom/right totals, coalesced axes)
    	// when an attribute is absent.
    	setAttrWithEmptyDefault(thisElement, "emptyDataFormat", 
    			emptyDataFormat);
        // ? sortRowDirection
        if (sortRowDirection != null 
            && !sortRowDirection.equals(BusinessQueryActionType.SORT_NONE)) {
	    	setEnumAttr(
		    	thisElement,
		    	"sortRowType",
			    sortRowDirection);
        }
        // ? sortColumnDirection
        if (sortColumnDirection != null 
            && !sortColumnDirection.equals(BusinessQueryActionType.SORT_NONE)) {
	    	setEnumAttr(
		    	thisElement,
			    "sortColumnType",
			    sortColumnDirection);
        }

        if (totalRowType != null && !totalRowType.equals("TOTAL_NONE")) {
        	setAttr(
        			thisElement, 
        			"totalRow", totalRowType);
        }
        
        if (totalColumnType != null && !totalColumnType.equals("TOTAL_NONE")) {
        	setAttr(
        			thisElement, 
        			"totalColumn", totalColumnType);
        }
        
        // ? totalMode
        if (totalMode != null && !totalMode.equals(BusinessQueryTotalModeType.VISUAL_VALUES)) {
	    	setEnumAttr(
		    	thisElement,
                "totalMode",
			    totalMode);
        }
        if (totalLocation != null 
            && !totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT)) {       
		    setEnumAttr(
			    thisElement,
			    "totalLocation",
			    totalLocation);
        }
        // Coalescing is true by default, so it is written only when false.
        if (!coalescedIndicator){
    	    setBooleanAttr(
        	    thisElement, 
        	    "axisOLAPCoalesced", 
        	    coalescedIndicator);
        }

        setAttr(thisElement, "subTotalRowLabel", 
                subTotalRowLabel);
        setAttr(thisElement, "subTotalColumnLabel", 
                subTotalColumnLabel);
        setAttr(thisElement, "grandTotalRowLabel", 
                grandTotalRowLabel);
        setAttr(thisElement, "grandTotalColumnLabel", 
                grandTotalColumnLabel);
        
	    // Sort criteria and steps go before selected items; keep the order readers expect when
	    // adding elements.
	    writeOLAPSortCriteria(sortRowCriteria, thisElement, 
    	                     writingContext, "OLAPQuerySortRowCriteria");
        writeOLAPSortCriteria(sortColumnCriteria, thisElement, 
                             writingContext, "OLAPQuerySortColumnCriteria");
        writeRelatedObjects(rowSteps, thisElement, writingContext, "RowSteps");
        writeRelatedObjects(columnSteps, thisElement, writingContext,"ColumnSteps");

        writeDisabledActions( _disabledActions, thisElement, writingContext );        
        
        // The selected items
        writeRelatedObjects(selectedItems, thisElement, writingContext,"SelectedItems");
        
        // Sort order precedence
        writeRelatedObjects(sortOrderPrecedence, thisElement, writingContext,
                "SortOrderPrecedence");
       
        // Filters
        writeRelatedObjects(filters, thisElement, writingContext, "Filters");       
       
        //  Queries props, only when there is something to persist
        if (queryProperties.containsPersistableValues()) {
            writeRelatedObject(queryProperties, thisElement, writingContext, "QueryProps");
        }

        writeRelatedObjects(_explicitJoinPath, thisElement, writingContext, "ExplicitJoinPath");
                
        // Prompts are written last.
        _queryPrompts.writeDefinition(thisElement, writingContext);
    } //writeDefinition()    
    
    private static void writeDisabledActions( List actions, Element element, 
    		WritingContext writingContext ) throws MetadataException {
    	// Nothing is written when no actions are disabled, so an absent attribute means all valid
    	// actions are enabled.
    	if ( actions != null  && actions.size() > 0 ) {
    		setEnumListAttr( element, "disabledActions", actions );
    	}
    }
    
    private void writeOLAPSortCriteria( List criteria, 
                                        Element thisElement,
                                        WritingContext writingContext,
                                        String relationshipElement) throws MetadataException {
        if (criteria != null && criteria.size() > 0) {
        	List critPersistors = new ArrayList();
        	for (int i = 0; i < criteria.size(); i++) {
        		Object oneCriteria = criteria.get(i);
        		// Null criteria are skipped, and if all are null the relationship element is not
        		// written at all.
        		if (oneCriteria != null) {
        			// OLAP sort criteria are written through a dedicated persistor
        			PersistenceProvider persistor = 
        			PersistenceProvider.newProviderForWritingOneOlapQuerySortCriteria(oneCriteria);
        			critPersistors.add(persistor);
        		}
        	}
        	if (critPersistors.size() > 0) {
        		writeRelatedObjects(critPersistors, thisElement, writingContext, 
                    	            relationshipElement);
        	}
        	
        }
    }

}
