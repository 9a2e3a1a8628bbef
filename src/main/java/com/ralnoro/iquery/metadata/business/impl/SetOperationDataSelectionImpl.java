package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AggregateEntity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationType;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.services.session.SessionContextInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/** 
 * <i>Designed for internal iQuery use only</i>
 * NOT STABLE
 * 
 * An impl for {@link SetOperationDataSelection}
 * 
 */
public class SetOperationDataSelectionImpl extends AbstractBusinessModel implements SetOperationDataSelection, CancelQuerySupport.CancellableQuery {

	/**
	 * The list of the data selections involved in the operation encapsulated in this object.
	 */
	private List _dataSelections;
	
	/**
	 * The set operation applied to the data selections.
	 */
	private SetOperationType _setOperation;
	
	/**
	 * Indicates whether the set operation is to be generated as an inline query.
	 */
	private boolean _generateInlineQuery;
	
	
	public SetOperationDataSelectionImpl(AbstractBusinessModel parentBusinessModel) {
		super(parentBusinessModel);
		_dataSelections = ListUtils.newList();
		_setOperation = SetOperationType.UNION;
		_generateInlineQuery = false;
	}
	
	/**
	 * @param dataSelections a List of DataSelection objects- not null, must not have exactly 1 item.
	 * @throws IllegalArgumentException If the given List is null 
	 *            or if it has only one value in it. 
	 */
	public void setDataSelections( List dataSelections ) {
		if ( dataSelections == null ) {
			throw new IllegalArgumentException(getMessage("SetOperationDataSelectionImpl.NullArgDataSelections.txt"));
		}
		// A list of exactly one is rejected, but an empty list is accepted. Validation then
		// reports that two selections are required.
		if ( dataSelections.size() == 1 ) {
			throw new IllegalArgumentException( getMessage("SetOperationDataSelectionImpl.InvalidArgOneDataSelection.txt") );
		}
		
		// The given list is copied into a new list, so later changes to the caller's list do not
		// change this object. The returned list from getDataSelections is still the live internal
		// list.
		_dataSelections = ListUtils.newList( dataSelections );
	}
	
	/**
	 * @return the List of DataSelections that are used to define this object. Editing the list that is returned by this method 
	 * will edit the dataSelections in this object.
	 */
	public List getDataSelections() {
		// This returns the internal list itself, not a copy. Adding or removing entries here
		// bypasses the size checks in setDataSelections.
		return _dataSelections;
	}
	
	/**
	 * Set this to one of these values (see {@link SetOperationType#INTERSECT}, etc)
	 * @param operation
	 */
	public void setSetOperation(SetOperationType operation) {
		_setOperation = operation;
	}
	
	/**
	 * Get back one of these values (see {@link SetOperationType#INTERSECT}, etc)
	 * @return the set operation
	 */
	public SetOperationType getSetOperation() {
		return _setOperation;
	}

	/**
	 * find the first DataSelection in the list and return it. If no list, return null.
	 * @return the first DataSelection in the list {@link #getDataSelections()},
	 * 		or null if there are no DataSelections defined.
	 */
	private DataSelection _getFirstDataSelection() {
		
		// The first selection stands in for the whole set in most getters, because validation
		// requires every selection to have matching columns and types. Returns null when the list
		// is null or empty.
		DataSelection returnValue = null;
		if ( _dataSelections != null && 
			 _dataSelections.size() > 0 ) {
			returnValue = (DataSelection)_dataSelections.get( 0 );
		}
		return returnValue;
	}
	
	/**
	 * Run the checks to see if we are in a valid state 
	 * 
	 * @return list of Reasons
	 */
	private List _getReasonsNotValid() {
		
		List reasons = ListUtils.newList();
		
		// List of the COLUMN DataItems of each selection.
		// It's a list of Lists, to make for orthogonal comparisons.
		List nonHiddenResultItems = ListUtils.newList();
        
		//
		// Check #DS >= 2, and all non-hidden result items have the same count and types
		//
		
		if ( _dataSelections != null &&
			 _dataSelections.size() >= 2 ) {
			
			Iterator it = _dataSelections.iterator();
			while ( it.hasNext() ) {
				// A fresh list is built for each selection, so nonHiddenResultItems stays
				// index-aligned with _dataSelections.
				List columnResultItems = ListUtils.newList();
				DataSelection selection = (DataSelection)it.next();
				
				Iterator resultIt = selection.getSelectedItems().iterator();
				while( resultIt.hasNext() ) {
					SelectedItem si = (SelectedItem)resultIt.next();
					Role role = si.getRole();
					if ( role == Role.COLUMN ) {
						DataItem item = si.getItem();
						
						// Pass-- everything OK
						columnResultItems.add( item );
					}
					else {
						// Output roles other than COLUMN are not acceptable.
						boolean isOutputResultItem = Role.isOutputResultRole( selection, role );
						if ( isOutputResultItem ) {
						    Reason reason =
						        new Reason(
						                this,
						                Reason.REASON_VALIDATE_RULE_FAILED,
						                Reason.SUBREASON_ID_NOT_SET,
						                "DataSourceRelationalQueryImpl.InvalidRole.txt",
						                null);
						    reasons.add(reason);
						}
					}
				}
			
				nonHiddenResultItems.add( columnResultItems );
			}
			
			// First, make sure there are the same number of non-hidden items.
			
			// 'count' is the reference list size to compare each non-Hidden item set with
			boolean isMatchingCounts = true;
			
			// Safe only because the outer check guarantees at least two selections, so index 0
			// exists. The first selection's COLUMN count is the reference every other selection is
			// compared against.
			int expectedCount = ((List)nonHiddenResultItems.get( 0 )).size();
			it = nonHiddenResultItems.iterator();
			while ( it.hasNext() ) {
				List columnresultItems = (List)it.next();
				if( columnresultItems.size() != expectedCount) {
					Reason reason = new Reason(  this, Reason.REASON_VALIDATE_RULE_FAILED, 
							                     Reason.SUBREASON_SET_OPERATION_REQUIRES_SAME_NUMBER_OF_NONHIDDEN_ITEMS,
							                     "SetOperationDataSelectionImpl.UnequalNumberNonHiddenItems.fmt.txt",
									 			 new String[]{getIdentityString()});
					reasons.add( reason );
					isMatchingCounts = false;
				}
			}
			
			// If the counts match, the items at each position must have the same expression type.
			for ( int index = 0; 
				  isMatchingCounts && 
				  index < expectedCount; 
				  index++ ) {

				// The first selection's item at this position sets the expected type. A mismatch
				// adds one Reason per differing selection at each position, so several Reasons
				// with code 84 can be reported.
				int expectedType = ((DataItem)((List)nonHiddenResultItems.get( 0 )).get( index )).getExpressionType();
				
				it = nonHiddenResultItems.iterator();
				while ( it.hasNext() ) {
					List columnresultItems = (List)it.next();
					
					DataItem item = (DataItem)columnresultItems.get( index );
					if( item.getExpressionType() != expectedType ) {
						Reason reason = new Reason(  this, Reason.REASON_VALIDATE_RULE_FAILED, 
								                     Reason.SUBREASON_SET_OPERATION_NONHIDDEN_ITEM_TYPES_MUST_MATCH,
								                     "SetOperationDataSelectionImpl.TypesNotSame.fmt.txt",
										 			 new String[]{getIdentityString()});
						reasons.add( reason );
					}
				}
			}
			
			// Ensure the operation contains only relational data selections.
			for (it = _dataSelections.iterator(); it.hasNext();) {
				DataSelection selection = (DataSelection)it.next();
			
				if( !selection.getInputStructure().isRelational() ) {
				    Reason reason =
				        new Reason(
				                this,
				                Reason.REASON_VALIDATE_RULE_FAILED,
				                Reason.SUBREASON_SET_OPERATION_ONLY_RELATIONAL_QUERIES_SUPPORTED,
				                "SetOperationDataSelectionImpl.OnlyRelationalQueriesSupported.fmt.txt",
				                new String[]{getIdentityString()});
				    reasons.add(reason);
				}
			}
			
			// Check that all queries return unformatted data, or that none do.
			boolean expectedFormatting = ((DataSelection)_dataSelections.get( 0 )).getQueryProperty( BusinessQueryProperty.RETURN_UNFORMATTED_DATA );
			
			it = _dataSelections.iterator();
			while( it.hasNext() ){
				DataSelection selection = (DataSelection)it.next();
				if (selection.getQueryProperty( BusinessQueryProperty.RETURN_UNFORMATTED_DATA ) != expectedFormatting ) {
					Reason reason = new Reason(  this, Reason.REASON_VALIDATE_RULE_FAILED, 
				            Reason.SUBREASON_SET_OPERATION_FORMATS_DO_NOT_MATCH,
				            "SetOperationDataSelectionImpl.FormatsDoNotMatch.fmt.txt",
				 			new String[]{getIdentityString()});
					reasons.add( reason );
					
				}
			}
		}
		else {
			
			// The valid case is two or more selections.
			Reason reason = new Reason(  this, Reason.REASON_VALIDATE_RULE_FAILED, 
					                     Reason.SUBREASON_SET_OPERATION_REQUIRES_TWO_SELECTIONS,
					                     "SetOperationDataSelectionImpl.TwoSelectionsRequired.fmt.txt",
							 			 new String[]{getIdentityString()});
			reasons.add( reason );
		}
		
		return reasons;
	}
	
	/**
	 * @see DataSelection#addResultItem(DataItem,Role)
	 */
	public void addResultItem(DataItem dataItem, Role role) throws MetadataException {
        throw new UnsupportedOperationException();
	}
	
	/**
	 * @see DataSelection#addResultItems(List, Role)
	 */
	public void addResultItems(List dataItems, Role role) throws MetadataException {
        throw new UnsupportedOperationException();
	}
	
	
	/**
	 * @see DataSelection#addStep(StepInterface,Role)
	 */
	public void addStep(StepInterface step, Role stepRole) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see DataSelectionFactory#newSetOperationDataSelection(BusinessModel)
	 * @see DataSelection#copy()
	 */
	public DataSelection copy() throws MetadataException {
		
        // The copy is created under the same parent business model as this object.
        SetOperationDataSelection returnValue =
        	DataSelectionFactory.getInstance().newSetOperationDataSelection( getParentBusinessModel() );

        returnValue.setSetOperation( _setOperation );

        // The child DataSelections are shared with the copy, not copied themselves.
        // setDataSelections rejects a list of exactly one item, so copying an object that holds
        // one selection throws IllegalArgumentException. The inline-query flag is carried over
        // to the copy.
        returnValue.setDataSelections( _dataSelections );
        returnValue.setQueryProperty( BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION, _generateInlineQuery );
        
        return returnValue;
	}

	
	
	/**
	 * <i>Overrides method in superclass.</i>
	 * @see AbstractModelItem#fireChangeEvent(java.lang.String)
	 */
	protected void fireChangeEvent(String eventID) {
		super.fireChangeEvent( eventID );
	}
	

	/**
	 * @see BusinessModel#getBusinessModel()
	 * @return the BusinessModel of the first DataSelection in the list
	 */
	public BusinessModel getBusinessModel() {
		
		// When there are no selections this returns null rather than throwing, and so do the other
		// delegating getters.
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection == null ) {
			return null;
		}
		return firstDataSelection.getBusinessModel();
	}
	
	/**
	 * Returns {@link #getFilters()}.
	 * 
	 * @see DataSelection#getEffectiveFilters()
	 */
	public List getEffectiveFilters() {
		return getFilters();
	}

	
	/**
	 * Returns {@link #getResultItems()}.
	 * 
	 * @see BusinessModel#getEffectiveResultItems()
	 */
	public List getEffectiveResultItems() {
		return getResultItems();
	}

	/**
	 * Delegates to the first DataSelection; null if there is none.
	 * 
	 * @param type the rule type
	 */
	public List getEffectiveRules( Class type ) {
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection == null ) {
			return null;
		}
		return firstDataSelection.getEffectiveRules( type );  
	}

	
	/**
	 * Returns {@link #getSortOrderPrecedence()}.
	 *      
	 * @see DataSelection#getEffectiveSortOrderPrecedence()
	 */
	public List getEffectiveSortOrderPrecedence() {
		return getSortOrderPrecedence();
	}

	
	/**
	 * @see com.ralnoro.iquery.metadata.business.DataSelection#getEmptyDataFormat()
	 */
	public String getEmptyDataFormat() {
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection == null ) {
			return null;
		}
		return firstDataSelection.getEmptyDataFormat();
	}
	
	
	/**
	 * This returns the compound entity of the set's data selections.
	 * 
	 * @return an EntityInterface with the children as sub-entities, keyed by index
	 * @see BusinessModel#getEntity()
	 */
	public EntityInterface getEntity() {
		
		AggregateEntity entity = new AggregateEntity();
		// With fewer than two selections the aggregate entity is empty. The same two-or-more guard
		// is used in getPromptValues.
		if ( _dataSelections != null &&
			 _dataSelections.size() >= 2 ) {
			
			for ( int index = 0; index < _dataSelections.size(); index++ ) {
				DataSelection selection = (DataSelection)_dataSelections.get( index );
				// Each child entity is keyed by its position as a string, "0", "1" and so on, so
				// the keys follow list order.
				entity.addEntity( selection.getEntity(), 
						          Integer.toString( index ) );
			}
		}
		
		return entity.getEntityInterface();
	}
	
	/**
	 * @see BusinessModel#getPromptValues()
	 */
	public PromptValuesInterface getPromptValues() {

		// This prompt group is hidden and only carries the delegates. Each child's prompt values
		// are added in list order.
		PromptGroup pGroup = new PromptGroup();
		pGroup.setPromptGroupHidden( true );
		pGroup.setPromptGroupLabel( "SetOperationDataSelection PromptGroup", Locale.getDefault() );
		
		// Wrap it in promptvalues that delegate to each data selection's prompt values
		PromptValues values = new PromptValues( pGroup, null );
		
		if ( _dataSelections != null &&
			 _dataSelections.size() >= 2 ) {
			
			for ( int index = 0; index < _dataSelections.size(); index++ ) {
				DataSelection selection = (DataSelection)_dataSelections.get( index );
				PromptValuesInterface pv = selection.getPromptValues();
				values.addPromptValuesDelegate( pv );
			}
		}
		return values;
	}

	
	/**
	 * No filters are supported; always returns an empty list.
	 * @see DataSelection#getEffectiveFilters()
	 */
	public List getFilters() {
		return ListUtils.newList();
	}

	/**
	 * @see BusinessModel#getInputStructure()
	 */
	public StructureOfData getInputStructure() {
		
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection == null ) {
			// Returns a new default StructureOfData rather than null when there are no selections.
			StructureOfData inputStructure = new StructureOfData();
			return inputStructure;
		}
		return firstDataSelection.getInputStructure();
	}
	
	
	/**
	 * Get the parent DataSelection of the first DataSelection in the list.
	 * 
	 * @see DataSelection#getParentDataSelection()
	 */
	public DataSelection getParentDataSelection() {
		
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection == null ) {
			return null;
		}
		return firstDataSelection.getParentDataSelection();
	}

	
	/**
	 * @see DataSelection#getParentQuery()
	 */
	public BusinessQuery getParentQuery() {
		return null;
	}
 
	
	/**
	 * If you ask for BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION, then
	 * we will return true if this object was flagged as
	 * one to be run as a subquery. RETURN_UNFORMATTED_DATA is passed
	 * through to the first DataSelection.
	 * 
	 * @see BusinessQueryProperty#RETURN_UNFORMATTED_DATA
	 * @see BusinessQueryProperty#INLINE_SETOPERATIONDATASELECTION
	 * @see DataSelection#getQueryProperty(BusinessQueryProperty)
	 */
	public boolean getQueryProperty( BusinessQueryProperty key ) {
		boolean result = false;
		// RETURN_UNFORMATTED_DATA takes the first selection's value. Validation requires every
		// selection to agree on it, so the first one is representative.
		if( key == BusinessQueryProperty.RETURN_UNFORMATTED_DATA ) {
		
			DataSelection firstDataSelection = _getFirstDataSelection();
			if ( firstDataSelection != null ) {
				result = firstDataSelection.getQueryProperty( key );
			}
		}
		else if( key == BusinessQueryProperty.RETURN_DISTINCT_VALUES ) {
			
			// Every operator except UNION ALL removes duplicates
			if( _setOperation != SetOperationType.UNION_ALL ) {
				result = true;
			}
		}
		else if( key == BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION ) {
			result = _generateInlineQuery;
		}
		return result;
	}
	
	/**
	 * <i>Overrides method</i>
	 * 
	 * @see AbstractBusinessModel#accumulateReasonsNotPersistable(List)
	 */
	protected void accumulateReasonsNotPersistable( List reasons ) {
		super.accumulateReasonsNotPersistable( reasons );
		
		// add all of the reasons from the child DataSelections
		Iterator it = _dataSelections.iterator();
		while( it.hasNext() ) {
			DataSelection selection = (DataSelection)it.next();
			reasons.addAll( selection.getReasonsNotPersistable() );
		}
	}
	
	/**
     * Collects the reasons of the child DataSelections and of this object,
     * or only a cycle reason if the definition has a cycle.
     * 
     * @see DataSelection#getReasonsNotValid()
     */
	public List getReasonsNotValid() {
		List objects = ListUtils.newList();
		
		// A cycle has to be fixed before the deeper checks can be run
		if ( hasCycleInDownwardDefinition() ) {
			objects.add(new Reason(
					this,
					Reason.REASON_NOT_USABLE_IN_QUERY,
					Reason.SUBREASON_OBJECT_HAS_CYCLE_IN_ITS_DEFINITION,
					"AbstractModelItem.ObjectHasCycleInItsDefinition.fmt.txt",
					new String[] {getIdentityString()}));
		}
		else {
			
			// add all of the reasons from the child DataSelections
			Iterator it = _dataSelections.iterator();
			while( it.hasNext() ) {
				DataSelection selection = (DataSelection)it.next();
				List moreReasons = selection.getReasonsNotValid();
				objects.addAll( moreReasons );
			}
			
			// get the reasons not valid from this object (the 'not enough children/not matching item count' etc checks)
			objects.addAll( _getReasonsNotValid() );
		}
		return objects;
	}
	
	/**
	 * Return a reference to this object.
	 * 
	 * @see BusinessModel#getReferenceInfo()
	 */
	public BusinessModelReferenceInfo getReferenceInfo() {
		return new BusinessModelReferenceInfoImpl(this, getID());
	}

	/**
	 * Delegates to the first DataSelection; an empty list if there is none.
	 */
	public List getRelevantRules( Class type ) {
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection == null ) {
			return ListUtils.newList();
		}
		return firstDataSelection.getRelevantRules( type );
	}
	

	/**
	 * @see BusinessModel#getResultItemRole(DataItem)
	 */
	public Role getResultItemRole(DataItem dataItem) throws MetadataException {
		
		Role resultItemRole = null;
		DataSelection firstDataSelection = _getFirstDataSelection();
		if( firstDataSelection != null ) {
			resultItemRole = firstDataSelection.getResultItemRole( dataItem );
		}
		return resultItemRole;
	}

	/**
	 * @see BusinessModel#getResultItems()
	 */
	public List getResultItems() {
		
		List resultItems;
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			resultItems = firstDataSelection.getResultItems();
		}
		else {
			resultItems = ListUtils.newList();
		}
		return resultItems;
	}
	
	/**
	 * @see BusinessModel#getSelectedItems()
	 */
	public List getSelectedItems() {
		
		List resultItems;
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			resultItems = firstDataSelection.getSelectedItems();
		}
		else {
			resultItems = ListUtils.newList();
		}
		return resultItems;
		
	}
	
	/**
	 * @see DataSelection#getResultItems(Role)
	 */
	public List getResultItems( Role withThisRole ) throws MetadataException {
		
		List resultItems;
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			resultItems = firstDataSelection.getResultItems( withThisRole );
		}
		else {
			resultItems = ListUtils.newList();
		}
		return resultItems;
	}
	
	/**
	 * @see com.ralnoro.iquery.metadata.business.DataSelection#getSelectedItems(com.ralnoro.iquery.metadata.business.Role)
	 */
	public List getSelectedItems( Role withThisRole ) throws MetadataException {
		
		List resultItems;
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			resultItems = firstDataSelection.getSelectedItems( withThisRole );
		}
		else {
			resultItems = ListUtils.newList();
		}
		return resultItems;
	}
	
	/**
	 * Delegates to the first DataSelection.
	 * 
	 * @param dataItemID string ID of a result item.
	 * @return the result set index, or -1 if there is no DataSelection
	 */
	public int getResultSetIndex( String dataItemID ) {
		int index = -1;
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			index = firstDataSelection.getResultSetIndex( dataItemID );
		}
		return index;
	}
	
	
	/**
	 * @see BusinessModel#getSolveOrderPrecedence()
	 */
	public List getSolveOrderPrecedence() {
		
		List solveOrder;
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			solveOrder = firstDataSelection.getSolveOrderPrecedence();
		}
		else {
			solveOrder = ListUtils.newList();
		}
		return solveOrder;
	}
	
	/**
	 * @param businessSortRole Role to get the sort criteria for
	 * @see DataSelection#getSortCriteria(Role)
	 */
	public List getSortCriteria(Role businessSortRole) {
		
		List sortCriteria;
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			sortCriteria = firstDataSelection.getSortCriteria(businessSortRole);
		}
		else {
			sortCriteria = ListUtils.newList();
		}
		return sortCriteria;
	}
	
	/**
	 * Get the sorting direction for this particular role from the first DataSelection.
	 * 
	 * @param businessSortRole
	 * @return the sort direction, SORT_NONE if there is no DataSelection
	 * 
	 * @see #getSortCriteria(Role)
	 */
	public BusinessQueryActionType getSortDirection(Role businessSortRole) {
		// SORT_NONE is the default so that callers never receive null when there are no
		// selections.
		BusinessQueryActionType sortDirection = BusinessQueryActionType.SORT_NONE;// anything so it is not null

		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			sortDirection = firstDataSelection.getSortDirection(businessSortRole);
		}
		return sortDirection;
		
	}
	
	/**
	 * Get the list of sort items of the first DataSelection.
	 * 
	 * @see #getSortCriteria(Role)
	 * @see DataSelection#getSortItems()
	 */
	public List getSortItems() {
		
		List sortItems;
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			sortItems = firstDataSelection.getSortItems();
		}
		else {
			sortItems = ListUtils.newList();
		}
		return sortItems;
	}
	
	/**
	 * @see BusinessModel#getSortOrderPrecedence()
	 */
	public List getSortOrderPrecedence() {
		List sortOrder;
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			sortOrder = firstDataSelection.getSortOrderPrecedence();
		}
		else {
			sortOrder = ListUtils.newList();
		}
		return sortOrder;
	}
	
	
	public StepInterface getStep( int stepNumber, Role stepRole ) {
		StepInterface step = null;
		
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			step = firstDataSelection.getStep(stepNumber, stepRole);
		}
		return step;
	}
	
	
	/**
	 * @see DataSelection#getSteps(Role)
	 */
	public List getSteps(Role stepRole) {
		List steps;
		
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			steps = firstDataSelection.getSteps( stepRole );
		}
		else {
			steps = ListUtils.newList();
		}
		return steps;
	}
	
	/**
	 * Get the <em>label</em> of the total specified for role from the first DataSelection,
	 * or <code>null</code> if there is none.
	 * @param businessTotalRole
	 * @param typeOfTotal a total type <em>string</em>
	 * 
	 * @see DataSelection#getTotalLabel(Role,java.lang.String)
	 */
	public String getTotalLabel(Role businessTotalRole, String typeOfTotal) {
		
		String label = null;
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			label = firstDataSelection.getTotalLabel( businessTotalRole, typeOfTotal );
		}
		return label;
	}

	
	/**
	 * @see BusinessModel#getTotalLocation()
	 */
	public BusinessQueryTotalLocationType getTotalLocation() {
		BusinessQueryTotalLocationType totalLocation = null;
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			totalLocation = firstDataSelection.getTotalLocation();
		}
		return totalLocation;
	}
	
	/**
	 * Get the totals mode of the first DataSelection.
	 * @return {@link BusinessQueryTotalModeType#CUSTOMIZED} or
	 * 			{@link BusinessQueryTotalModeType#DEFAULT}, or null.
	 * 
	 * @see DataSelection#getTotalMode()
	 */
	public BusinessQueryTotalModeType getTotalMode() {
		BusinessQueryTotalModeType totalMode = null;
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			totalMode = firstDataSelection.getTotalMode();
		}
		return totalMode;
	}
	
	/**
	 * @see BusinessModel#getTotalType(Role)
	 */
	public String getTotalType(Role businessTotalRole) {
		
		// "TOTAL_NONE" is returned when there are no selections.
		String totalType = "TOTAL_NONE";
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			totalType = firstDataSelection.getTotalType( businessTotalRole );
		}
		return totalType;
	}
	
	
	/**
	 * Only the inline property action is valid.
	 * @see BusinessModel#getValidActions()
	 */
	public List getValidActions() {
		List returnList = ListUtils.newList();
		returnList.add( BusinessQueryActionType.PROPERTY_INLINE_SETOPERATIONDATASELECTION  );
		return returnList;
	}
	
	
	/**
	 * @see BusinessModel#initialize(BusinessModel)
	 */
	public void initialize(BusinessModel baseModel) {
		// no action
	}
	
	
	/**
	 * Not supported.
	 * @see #removeChildAndCollapse(LookThroughDataSelection)
	 */
	public LookThroughDataSelection insertNewChild(List aboveTheseChildren)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}
	
	/**
	 * Not supported.
	 * @see #removeChildAndCollapse(LookThroughDataSelection)
	 */
	public LookThroughDataSelection insertNewChild(LookThroughDataSelection currentChildDS)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}
	

	/**
	 * @see DataSelection#insertResultItemsAt(DataItem,Role,int)
	 */
	public void insertResultItemsAt(DataItem dataItem, Role role, int index) throws MetadataException {
        throw new UnsupportedOperationException();
	}
	
	/**
	 * @see DataSelection#insertSelectedItemAt(SelectedItem,int)
	 */
	public void insertSelectedItemAt( SelectedItem item, int index ) throws MetadataException {
        throw new UnsupportedOperationException();
	}
        
	/**
	 * Only the inline property action is supported.
	 * 
	 * @see BusinessModel#isActionSupported(BusinessQueryActionType)
	 */
	public boolean isActionSupported(BusinessQueryActionType actionType) {
		boolean returnValue = false;
		if( actionType == BusinessQueryActionType.PROPERTY_INLINE_SETOPERATIONDATASELECTION ) {
			returnValue = true;
		}
		return returnValue;
	}

	
	/**
	 * Return true if we can execute this DataSelection as it stands.
	 *
	 * @see BusinessModel#isValid()
	 */
	public boolean isValid() {
		return getReasonsNotValid().size() == 0;
	}
	
    /**
     * @see LookThroughDataSelection#removeChildAndCollapse(LookThroughDataSelection)
     */
	public void removeChildAndCollapse(LookThroughDataSelection child)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	
	/**
	 * Not supported.
	 * 
	 * @see BusinessModel#removeResultItem(DataItem)
	 */
	public void removeResultItem(DataItem dataItem) throws MetadataException {
        throw new UnsupportedOperationException();
	}
	
	/**
	 * @see BusinessModel#removeSelectedItem(SelectedItem)
	 */
	public void removeSelectedItem( SelectedItem item ) throws MetadataException {
        throw new UnsupportedOperationException();
	}
	
	
    /**
     * @see BusinessModel#removeResultItems(List)
     */
	public void removeResultItems( List dataItems ) throws MetadataException {
        throw new UnsupportedOperationException();
	}
	
	
	/**
	 * @see DataSelection#removeStep(int,Role)
	 */
	public void removeStep(int stepNumber, Role stepRole) throws MetadataException {
        throw new UnsupportedOperationException();
	}
	
	
	/**
	 * Always uses the relational strategy.
	 * 
	 * @see BusinessModel#retrieveStrategyClassName()
	 */
	public String retrieveStrategyClassName() {
		// Set operations are validated as relational only, so this strategy name is fixed.
		String strategyClassName = "com.ralnoro.iquery.strategies.sas.oma.relational.RelationalStrategy";
		
		return strategyClassName;
	}
	
    /**
     * @see com.ralnoro.iquery.metadata.business.BusinessQuery#setActionSupported(BusinessQueryActionType,boolean)
     */
	public void setActionSupported(BusinessQueryActionType actionType, boolean actionSupported) throws MetadataException {
        throw new UnsupportedOperationException();
	}

    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#setEmptyDataFormat(java.lang.String)
     */
	public void setEmptyDataFormat(String replacementString) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 * 
	 * @see #getFilters()
	 */
	public void setFilters(List inputFilters) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	
	/**
	 * Only INLINE_SETOPERATIONDATASELECTION can be set.
	 * @see com.ralnoro.iquery.metadata.business.DataSelection#setQueryProperty( BusinessQueryProperty, boolean )
	 */
	public void setQueryProperty( BusinessQueryProperty key, boolean value ) throws MetadataException {
		if( key == BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION ) {
			// This is the only property that can be set. It fires a change event so listeners see
			// the inline flag change, and any other key throws UnsupportedOperationException.
			_generateInlineQuery = value;
			fireChangeEvent("A query property has changed");
		}
		else {
			throw new UnsupportedOperationException();
		}
	}
	

	/**
	 * Not supported.
	 * 
	 * @see BusinessModel#setResultItemRole(DataItem,Role)
	 */
	public void setResultItemRole(DataItem dataItem, Role role) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see BusinessModel#setResultItems(List)
	 */
	public void setResultItems( List dataItems) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	
	/**
	 * @see BusinessModel#setSelectedItems(List)
	 */
	public void setSelectedItems( List newSelectedItems ) throws MetadataException {
        throw new UnsupportedOperationException();
	}
	

	/**
	 * Not supported.
	 * 
	 * @see DataSelection#setSolveOrderPrecedence(java.util.List)
	 */
	public void setSolveOrderPrecedence(List solveOrderPrecedence) throws MetadataException {
        throw new UnsupportedOperationException();
	}
	
	
    /**
     * Not supported.
     * 
     * @see DataSelection#setSortCriteria(List,Role)
     */
    public void setSortCriteria(List criteria, Role businessSortRole) throws MetadataException {
        throw new UnsupportedOperationException();
    }
        
    
	
	/**
     * Not supported.
     * @see DataSelection#setSortDirection(BusinessQueryActionType,Role)
     * @param sortDirection
     * @param businessSortRole
     */
    public void setSortDirection(BusinessQueryActionType sortDirection, Role businessSortRole) throws MetadataException {
        throw new UnsupportedOperationException();
    }

	/**
	 * Not supported.
	 * 
	 * @see BusinessModel#setSortOrderPrecedence(java.util.List)
	 */
	public void setSortOrderPrecedence(List inputPrecedence) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	
	public void setSteps(List setOfSteps, Role stepRole)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 * 
	 * @see DataSelection#setTotalLabel(java.lang.String,Role,java.lang.String)
	 */
	public void setTotalLabel(String totalLabel,Role businessTotalRole, String typeOfTotal ) throws IllegalArgumentException {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see BusinessModel#setTotalType(java.lang.String,Role)
	 */
	public void setTotalType(String totalingType, Role businessTotalRole)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see BusinessModel#setTotalLocation(BusinessQueryTotalLocationType)
	 */
	public void setTotalLocation(BusinessQueryTotalLocationType totalLocation) {
        throw new UnsupportedOperationException();
	}
	
	/**
	 * Not supported.
	 */
	public void setTotalMode( BusinessQueryTotalModeType totalMode ) {
        throw new UnsupportedOperationException();
	}
	
	public void setAxisValuesCoalesced( boolean indicator ) {
        throw new UnsupportedOperationException();
	}
	
	public boolean isAxisValuesCoalesced() {
		DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection != null ) {
			return firstDataSelection.isAxisValuesCoalesced();
		}
		return false;
	}
	
	// Element name used for persistence
	protected String getDefinitionElementName() {
		return "SetOperationDataSelection";
	}
	
	
	/**
     * Writes only an empty element for this object.
     * @see BusinessModel#write(Element,BusinessModelResourceList)
     */
	public Element write(Element parentElement, BusinessModelResourceList accumulatedResources)
        throws MetadataException {
        
        // Only an empty element named by getDefinitionElementName is written. The operation and
        // child selections are not persisted.
        Element bmElement = newSubelement( parentElement, getDefinitionElementName() );
        
        return bmElement;
    }

	/**
	 * Not supported.
	 */
	public synchronized void addBusinessItem(BusinessItem businessItem)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 */
	public synchronized void addBusinessItem(int index,
			BusinessItem businessItem) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
     * Can't accept rules in this implementation.
     */
	public void addBusinessRule(BusinessRule rule) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
     * Can't accept rules in this implementation.
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#addBusinessRule(int,com.ralnoro.iquery.metadata.business.BusinessRule)
	 */
	public void addBusinessRule(int index, BusinessRule rule)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 */
	public void addDataSource(DataSource dataSource) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
     * Not supported.
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#addDataSource(int,com.ralnoro.iquery.metadata.business.DataSource)
	 */
	public void addDataSource(int index, DataSource dataSource)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @param includeBaseModels
	 * @param businessModelObject
	 * @return
	 */
	public boolean contains(boolean includeBaseModels,
			BusinessModelObject businessModelObject) {
		return super.contains(includeBaseModels, businessModelObject);
	}

	/**
	 * <i>Overrides method in superclass</i>
	 */
	public boolean contains(BusinessModelObject businessModelObject) {
		return super.contains(businessModelObject);
	}

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @param proposedID
	 * @return
	 */
	public String generateIntraModelID(String proposedID) {
		return super.generateIntraModelID(proposedID);
	}

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @return
	 * @throws MetadataException
	 */
	public List getAvailableStoredProcesses() throws MetadataException {
		return super.getAvailableStoredProcesses();
	}

	/** 
	 * <i>Overrides method in superclass</i> <p>
	 * @return
	 */
	public BusinessModel getBaseModel() {
		return super.getBaseModel();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 */
	public List getBaseModelIDs() {
		return super.getBaseModelIDs();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param id
	 * @return
	 * @throws MetadataException
	 */
	public BusinessItem getBusinessItemByID(String id) throws MetadataException {
		return super.getBusinessItemByID(id);
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param id
	 * @return
	 * @throws MetadataException
	 */
	public BusinessRule getBusinessRuleByID(String id) throws MetadataException {
		return super.getBusinessRuleByID(id);
	}

	/** 
	 * <i>Overrides method in superclass</i> <p>
	 */
	public List getChildren() {
		return super.getChildren();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @return
	 */
    public Locale getDataLocale() {
        return super.getDataLocale();
    }

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param id
	 * @return
	 * @throws MetadataException
	 */
	public DataSource getDataSourceByID(String id) throws MetadataException {
		return super.getDataSourceByID(id);
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 */
	public List getDescendents() {
		return super.getDescendents();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 */
	public String getDescription() {
		return super.getDescription();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 */
	public String getFamilyStateDebugString() {
		return super.getFamilyStateDebugString();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @return
	 */
	public String getID() {
		return super.getID();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 */
	public String getLabel() {
        return super.getLabel();
	}

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @return
	 */
	public IntelligentQueryMetadataServiceInterface getMetadataService() {
		return super.getMetadataService();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param includeBaseModels
	 * @param objectType
	 * @return
	 */
    public synchronized List getObjects(boolean includeBaseModels, Class objectType) {
        return super.getObjects(includeBaseModels, objectType);
    }

	/**
     * <i>Overrides method.</i>
     * 
     * Collects the objects of all child DataSelections.
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getObjects(int,java.lang.Class)
	 */
    public List getObjects(int flags, Class objectType) {
        
        List objects = ListUtils.newList();

		// Iterate each DataSelection and accumulate its objects
		Iterator it = _dataSelections.iterator();
		while( it.hasNext() ) {
			DataSelection selection = (DataSelection)it.next();
			// Results are concatenated in list order with no removal of duplicates, unlike
			// getEffectiveDataSources.
			objects.addAll( selection.getObjects( flags, objectType ) );
		}
        
        return objects;
    }
    
	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @param baseObject
	 * @return
	 * @throws MetadataException
	 */
    public List getObjectsBasedOn(BusinessModelObject baseObject, Class classToReturn) throws MetadataException {
        return super.getObjectsBasedOn(baseObject, classToReturn);
    }

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @param objectType
	 * @return
	 */
	public synchronized List getObjectsWithInvalidIDs(Class objectType) {
		return super.getObjectsWithInvalidIDs(objectType);
	}

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @return
	 */
	public BusinessModel getParentBusinessModel() {
        return super.getParentBusinessModel();
    }

	/**
     * <i>Overrides method.</i>
     * <p>
	 * @return
	 */
	public List getReasonsUnusable() {
		
		List objects = ListUtils.newList();
		// The cycle check comes before recursing into children, the same as in getReasonsNotValid,
		// so a cycle cannot cause endless recursion.
		if ( hasCycleInDownwardDefinition() ) {
			objects.add(new Reason(
					this,
					Reason.REASON_NOT_USABLE_IN_QUERY,
					Reason.SUBREASON_OBJECT_HAS_CYCLE_IN_ITS_DEFINITION,
					"AbstractModelItem.ObjectHasCycleInItsDefinition.fmt.txt",
					new String[] {getIdentityString()}));
		}
		else {
			
			// If any of the child DataSelections are unusable, then this BM as a whole is unusable.
			Iterator it = _dataSelections.iterator();
			while( it.hasNext() ) {
				DataSelection selection = (DataSelection)it.next();
				
				objects.addAll( selection.getReasonsUnusable() );
			}
		}
		return objects;
	}

	/**
     * <i>Overrides Method</i>
     * 
     * Collects the resources of all child DataSelections.
     *
	 * @param c class to return
	 * @return
	 */
	public List getResources( Class c, int flags ) {
		List resources = ListUtils.newList();
		
		
		// Iterate each DataSelection and accumulate its resources
		Iterator it = _dataSelections.iterator();
		while( it.hasNext() ) {
			DataSelection selection = (DataSelection)it.next();
			resources.addAll( selection.getResources( c, flags ) );
		}
		
		return resources;
	}

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @param c
	 * @return
	 */
	public List getResources(Class c) {
		return super.getResources(c);
	}

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @return
	 * @throws MetadataException
	 */
	public ServerProperties getServerProperties() throws MetadataException {
		return super.getServerProperties();
	}

	/** 
	 * <i>Overrides method in superclass</i> <p>
	 */
	public SessionContextInterface getSession() {
		return super.getSession();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @see BusinessModel#getStructure()
	 */
	public StructureOfData getStructure() {
		
		return super.getStructure();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 */
	public List getUnresolvedResources() {
		return super.getUnresolvedResources();
	}

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * No data source is compatible.
	 * @param dataSource
	 * @return
	 */
	public boolean isDataSourceCompatible(DataSource dataSource) {
		
		// A set operation takes no data sources of its own, so no data source is compatible with
		// it.
		return false;
	}

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @param ID
	 * @return
	 */
	public boolean isIntraModelIDInUse(String ID) {
		return super.isIntraModelIDInUse(ID);
	}

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @param ID
	 * @return
	 */
	public boolean isLegalID(String ID) {
		return super.isLegalID(ID);
	}

	/**
     * <i>Overrides method in superclass</i>
	 * <p>
	 * @return
	 */
	public boolean isPersistable() {
		return super.isPersistable();
	}

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @return
	 */
	public boolean isReadOnly() {
		return super.isReadOnly();
	}

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @return
	 */
	public boolean isUsableInQuery() {
		return super.isUsableInQuery();
	}

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @param label
	 * @return
	 */
	public boolean isValidLabel(String label) {
		
		return super.isValidLabel(label);
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#newCompoundFilter()
	 */
	public CompoundFilter newCompoundFilter() throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataItem()
	 */
	public RootDataItem newDataItem() throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/** 
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataItemReference(DataItem)
	 */
	public DataItemReference newDataItemReference(DataItem baseDataItem) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see BusinessModel#newDataSourceCube(com.ralnoro.iquery.metadata.physical.OlapServer, com.ralnoro.iquery.metadata.physical.OlapSchema, com.ralnoro.iquery.metadata.physical.Cube)
	 * @see BusinessModel#newDataSourceCube(com.ralnoro.iquery.metadata.physical.AccessPathToOlapData, com.ralnoro.iquery.metadata.physical.Cube)
	 */
	public DataSourceCube newDataSourceCube(SASOlapServer server,
			OlapSchema schema, Cube cube) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see BusinessModel#newDataSourceTable(com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData,com.ralnoro.iquery.metadata.physical.Table)
	 * @see BusinessModel#newDataSourceTable(com.ralnoro.iquery.metadata.physical.RelationalServer,com.ralnoro.iquery.metadata.physical.RelationalSchema,com.ralnoro.iquery.metadata.physical.Table)
	 */
	public DataSourceTable newDataSourceTable(RelationalServer server, RelationalSchema accessingSchema, Table table) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDrillThroughToDetail()
	 */
	public DrillThroughToDetail newDrillThroughToDetail() throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see BusinessModel#newFilterItem()
	 */
	public FilterItem newFilterItem() throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#newGoverning()
	 */
	public Governing newGoverning() throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/** Not supported.
	 * @see BusinessModel#newJoin()
	 */
	public Join newJoin() throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/** 
	 * Returns null if there is no DataSelection, otherwise not supported.
	 * @see BusinessModel#newPrompt()
	 */
	public Prompt newPrompt() throws MetadataException {
        // With no selections this returns null; with any selection it throws. newRunStoredProcess
        // behaves the same way.
        DataSelection firstDataSelection = _getFirstDataSelection();
		if ( firstDataSelection == null ) {
			return null;
		}
        throw new UnsupportedOperationException();
	}

	/** 
	 * Returns null if there is no DataSelection, otherwise not supported.
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#newRunStoredProcess()
	 */
    public RunStoredProcess newRunStoredProcess() throws MetadataException {
        DataSelection firstDataSelection = _getFirstDataSelection();
        if ( firstDataSelection != null ) {
			throw new UnsupportedOperationException();
		}
        return null;
    }

	/**
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#removeBusinessItem(com.ralnoro.iquery.metadata.business.BusinessItem)
	 */
	public synchronized List removeBusinessItem(BusinessItem businessItem)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#removeBusinessRule(com.ralnoro.iquery.metadata.business.BusinessRule)
	 */
	public void removeBusinessRule(BusinessRule rule)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/** Cannot remove children
	 * @see BusinessModel#removeChild(BusinessModel)
	 */
	public void removeChild(BusinessModel child) {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#removeDataSource(com.ralnoro.iquery.metadata.business.DataSource)
	 */
	public List removeDataSource(DataSource dataSource)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param oldResource
	 * @param newResource
	 * @param businessModel
	 * @throws MetadataException
	 */
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel businessModel)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param oldResource
	 * @param newResource
	 * @param businessModel
	 * @param recursive
	 * @throws MetadataException
	 */
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel businessModel, boolean recursive)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param oldResource
	 * @param newResource
	 * @throws MetadataException
	 */
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param oldResource
	 * @param newResource
	 * @param recursive
	 * @throws MetadataException
	 */
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, boolean recursive)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/** 
	 * Not supported.
	 * <i>Overrides method in superclass</i> <p>
	 */
	public synchronized void setBusinessItems(List items)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param description
	 */
	public void setDescription(String description) {
		super.setDescription(description);
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param ID
	 * @throws MetadataException
	 */
	public void setID(String ID) throws MetadataException {
		super.setID(ID);
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param label
	 * @throws MetadataException
	 */
	public void setLabel(String label) throws MetadataException {
		super.setLabel(label);
	}

	/**
	 * Not supported.
	 * <i>Overrides method in superclass</i> <p>
	 */
	public void setReadOnly() {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see BusinessModel#toString()
	 */
	public String toString() {
		// Throws NullPointerException if setSetOperation was given null.
		return _setOperation.toString();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param element
	 * @param resources
	 * @return
	 * @throws MetadataException
	 */
	public Element writeExternalReference(Element element,
			BusinessModelResourceList resources) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param element
	 * @param resources
	 * @return
	 * @throws MetadataException
	 */
	public Element writeUse(Element element, BusinessModelResourceList resources)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * <i>Overrides method in superclass</i>
	 * <p>
	 * @param baseResource
	 * @param classToReturn
	 * @return
	 * @throws MetadataException
	 */
	public List getObjectsBasedOn(PhysicalResource baseResource,
			Class classToReturn) throws MetadataException {
		return super.getObjectsBasedOn(baseResource, classToReturn);
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataSourceCube(com.ralnoro.iquery.metadata.physical.AccessPathToOlapData, com.ralnoro.iquery.metadata.physical.Cube)
	 */
	public DataSourceCube newDataSourceCube(AccessPathToOlapData accessPath,
			Cube cube) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataSourceCube(com.ralnoro.iquery.metadata.physical.OlapServer, com.ralnoro.iquery.metadata.physical.OlapSchema, com.ralnoro.iquery.metadata.physical.Cube)
	 */
	public DataSourceCube newDataSourceCube(OlapServer server,
			OlapSchema schema, Cube cube) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataSourceRelationalQuery(com.ralnoro.iquery.metadata.business.BusinessQuery)
	 */
	public DataSourceRelationalQuery newDataSourceRelationalQuery(
			BusinessQuery businessQuery) throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#newDataSourceTable(com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData, com.ralnoro.iquery.metadata.physical.Table)
	 */
	public DataSourceTable newDataSourceTable(
			AccessPathToRelationalData accessPath, Table table)
			throws MetadataException {
        throw new UnsupportedOperationException();
	}

	/**
	 * No looking through this one; always returns an empty list.
	 */
	public List getQueryResources(Class c, int flags) {
		// Unlike getResources, this does not collect resources from the child selections.
		return ListUtils.newList();
	}
	
	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param listener
	 */
	public void addListener(PropertyChangeListener listener) {
		super.addListener(listener);
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param listener
	 */
	public void removeListener(PropertyChangeListener listener) {
		super.removeListener(listener);
	}


	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @return
	 */
	public List getListeners() {
		return super.getListeners();
	}

	/**
	 * <i>Overrides method in superclass</i> <p>
	 * @param event
	 */
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
	}
	
	/**
     * <i>Overrides method</i>
     * 
     * This returns unique dataSources for all children-- dupes removed.
     * 
     * @see BusinessModel#getEffectiveDataSources()
	 * @return List of DataSources
	 */
	public List getEffectiveDataSources() throws MetadataException {
		List combinedDataSources = ListUtils.newList();
		
		// Iterate each DataSelection and accumulate its data sources
		Iterator it = _dataSelections.iterator();
		while( it.hasNext() ) {
			DataSelection selection = (DataSelection)it.next();
			List selectionsDataSources = selection.getEffectiveDataSources();
			
			// A data source shared by several selections appears only once, in the order it was
			// first met.
			Utils.addButNoDuplicates( combinedDataSources, selectionsDataSources );
		}
		
		return combinedDataSources;
	}
	
	/**
     * Not supported.
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getEffectiveJoinPath()
	 */
	public List getEffectiveJoinPath() throws MetadataException
	{
        throw new UnsupportedOperationException();
	}
	
	/**
     * Always null.
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#getModelReference()
	 */
	public AbstractModelReference getModelReference() throws MetadataException {
		return null;
	}
	
	/**
	 * <i>Overrides method in superclass</i>; does nothing. <p>
	 */
	protected void replaceDirectReferences(Object replaceThis, Object withThis) {
	}
	
	/**
     * Unregisters this query from cancel support and clears the list of data selections.
     * 
     * @see AbstractModelItem#clearReferencesToModelItems()
     */
	
	protected void clearReferencesToModelItems() {
		
		super.clearReferencesToModelItems();
		
		// Unregistering happens before the list is cleared, so this object is removed from cancel
		// support even though it loses its children.
		CancelQuerySupport.unRegisterQuery( this );
		
		if ( _dataSelections != null ) {
			_dataSelections.clear();
		}
	}
    
    protected void accumulateDirectlyReferencedModelsInDownwardDefinition(
            List intoList) {
        
        super.accumulateDirectlyReferencedModelsInDownwardDefinition(
                intoList);
        
    		if ( _dataSelections != null ) {
    			// The child DataSelections are this object's direct downward references.
    			// hasCycleInDownwardDefinition depends on this list.
    			intoList.addAll(_dataSelections);
    		}
    }

	
	//////
	//
	//   Cancel support
	//
	//////
	
	// Interface CancellableQuery
	boolean _cancelEnabled;

	public boolean isCancelEnabled()
	  {
	    return _cancelEnabled;
	  }

	public void setCancelEnabled( boolean enable )
	  {
	    if ( ! enable )
	      {
	        // Disabling cancel also unregisters this query immediately. Enabling it only sets the
	        // flag.
	        CancelQuerySupport.unRegisterQuery( this );
	      }
	    
	    _cancelEnabled = enable;
	  }

	  { // init block
	    // This instance initializer runs before the constructor body, so each new object starts
	    // with the cancel-enabled default.
	    _cancelEnabled = CancelQuerySupport.isCancelQueryEnabledByDefault();
	  }

	/**
	 * <i>Overrides method in superclass</i>; does nothing.
	 * 
	 * @param resolutionContext
	 */
	protected void resolveExternalDependenciesV1( ReadingContext resolutionContext )
		throws MetadataException {
		
	}

	public FilterCascadeRule newFilterCascadeRule() throws MetadataException {
		throw new UnsupportedOperationException();
	}

	public CascadeRuleSet getCascadeRuleSet() throws MetadataException {
		throw new UnsupportedOperationException();
	}

	public Map write(Element parentElement, Map writeOptions) throws MetadataException {
		throw new UnsupportedOperationException();
	}

}
