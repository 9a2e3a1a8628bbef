package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.services.session.SessionContextInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSelectionImpl 
	extends AbstractBusinessModel
	implements DataSelection, CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport 
{
    public static final String ELEMENT_DATA_SELECTION = "DataSelection";
	
	private static final int SELECTED_ITEMS_LIST = 0;
	private static final int RESULT_ITEMS_LIST = 1;
	private List selectedItems = ListUtils.newList();
    private Map cachedSelectedItemsByRole = new HashMap();
    private List cachedResultItems = ListUtils.newCOWList();
    private List sortOrderPrecedence = ListUtils.newList();
    private List filters = ListUtils.newList();
    private List _disabledActions = new ArrayList(0);
    private List validActions = new ArrayList();    
    private QueryProperties queryProperties = new QueryProperties();
    private String emptyDataFormat = "";
    private List rowSteps = ListUtils.newList();
    private List columnSteps = ListUtils.newList();
    private List sortRowCriteria = ListUtils.newList();
    private List sortColumnCriteria = ListUtils.newList();
    private BusinessQueryActionType sortRowDirection = BusinessQueryActionType.SORT_NONE;
    private BusinessQueryActionType sortColumnDirection = BusinessQueryActionType.SORT_NONE;
    private BusinessQueryTotalLocationType totalLocation =
            BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
    private BusinessQueryTotalModeType totalMode = BusinessQueryTotalModeType.VISUAL_VALUES;
    private String grandTotalRowLabel;
    private String grandTotalColumnLabel;
    private String subTotalRowLabel;
    private String subTotalColumnLabel;
    /**
     * Totals start with no row or column totaling.
     */
    private String totalRowType = "TOTAL_NONE";
    private String totalColumnType = "TOTAL_NONE";

    /**
     * The coalesced indicator starts as true for every new instance.
     */
    private boolean coalescedIndicator = true;
        
    protected QueryPrompts _queryPrompts;  
    
    private Map strategyProperties = new HashMap();
    
    /** 
     * Types of allowed filters. 
     */
    private static final Class[] VALID_TYPES_FILTER_IMPLS = 
	{ FilterItemImpl.class, CompoundFilterImpl.class };
    
    /**
     * Types of allowed data item.
     */
    private static final Class[] VALID_TYPES_DATA_ITEM_IMPLS = 
	{ DataItemImpl.class, DataItemReferenceImpl.class };
    
    /**
     * This Map translates BusinessQueryProperty values into the corresponding
     * "set property value" BusinessQueryActionType (e.g. 
     * BusinessQueryProperty.RETURN_UNFORMATTED_DATA is translated to
     * BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA).
     */
    private static final HashMap propertyToActionType = new HashMap();
    
    static {
        // Only the properties listed here map to a "set property" action. A property missing from
        // this map has no corresponding action type.
        propertyToActionType.put(BusinessQueryProperty.RETURN_DISTINCT_VALUES, 
                BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES);
        
        propertyToActionType.put(BusinessQueryProperty.EXCLUDE_EMPTY_DATA, 
                BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA);
        
        propertyToActionType.put(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE, 
                BusinessQueryActionType.PROPERTY_BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);

        propertyToActionType.put(BusinessQueryProperty.RETURN_UNFORMATTED_DATA,
                BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA);

        propertyToActionType.put(BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION,
                BusinessQueryActionType.PROPERTY_INLINE_SETOPERATIONDATASELECTION);

        propertyToActionType.put(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS,
                BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);

        propertyToActionType.put(BusinessQueryProperty.JOIN_PATH_OPTIMIZATIONS_DISABLED,
            BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED);

    }        

    /**
     * Events that change the query definition.
     */
    private static final List EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE =
        ListUtils.newList();
    static
    {
        // These are the event descriptions that count as changing the query definition. They are
        // matched as exact strings, so the wording must stay identical to the text used where the
        // events are fired.
        EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The role of a result item has changed");
        EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The list of result items has changed");
        EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The list of filters has changed");
        EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The sort order list has changed");
        EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The totaling of result items has changed");
        EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The total label of result items has changed");
        EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("Olap sort direction has changed");
        EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("Olap sort criteria has changed");
        EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The solve order has changed");
        EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The step list has changed");
        EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("A query property has changed");
        EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The empty data format has changed");
        EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("An object referenced by the BusinessQuery has changed");
    }
    
    /**
     * A list of those BusinessQueryActionType values that are valid actions
     * for relational queries.
     */
    protected static final List VALID_RELATIONAL_ACTIONS;
    static {        
        // The relational actions include explicit join paths and join optimization settings, but
        // not FORMAT_EMPTY or the plain ascending and descending sorts, which are OLAP only.
        VALID_RELATIONAL_ACTIONS = new ArrayList();

        VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.FILTER_ITEM);
        VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES);
        VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA);        
        VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA);
        VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);        
        VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.RESULT_ITEM);
        VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING);
        VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING);
        VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_CRITERIA);
        VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_ORDER_PRECEDENCE);                        
        VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.TOTAL);
        VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.EXPLICIT_JOIN_PATH);
        VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED);
    }

    /**
     * A list of those BusinessQueryActionType values that are valid actions
     * for OLAP queries.
     */
    protected static final List VALID_OLAP_ACTIONS;
    
     static {
        // The OLAP actions include FORMAT_EMPTY and the plain sort directions, but not distinct
        // values or explicit join paths.
        VALID_OLAP_ACTIONS = new ArrayList();
        
        VALID_OLAP_ACTIONS.add(BusinessQueryActionType.FILTER_ITEM); 
        VALID_OLAP_ACTIONS.add(BusinessQueryActionType.FORMAT_EMPTY);
        VALID_OLAP_ACTIONS.add(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA);
        VALID_OLAP_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA);
        VALID_OLAP_ACTIONS.add(BusinessQueryActionType.RESULT_ITEM);
        VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_ASCENDING);
        VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_DESCENDING);
        VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING);
        VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING);
        VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_NONE);
        VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_CRITERIA);
        VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_ORDER_PRECEDENCE);        
        VALID_OLAP_ACTIONS.add(BusinessQueryActionType.TOTAL);
    }

    /**
     * Cancel support starts from the CancelQuerySupport default and is set per instance.
     */
    boolean _cancelEnabled = CancelQuerySupport.isCancelQueryEnabledByDefault();

    private List _explicitJoinPath = ListUtils.newList();

    /**
     * Types of allowed joins in an explicit join path.
     */
    private static final Class[] VALID_TYPES_JOIN_PATH_IMPLS =
	{ JoinImpl.class };
    
    protected DataSelectionFactory getDataSelectionFactory()
    {
        // This is a protected hook, so subclasses can supply a different factory for creating the
        // new lookthrough child.
        return DataSelectionFactory.getInstance();
    }
    
    public DataSelectionImpl() {
        }
    
    /**
     * Constructs a DataSelectionImpl with a parent business model.
     * 
     * @param parentBusinessModel parent business model.
     */
    public DataSelectionImpl(AbstractBusinessModel parentBusinessModel) {
        super(parentBusinessModel);
        init();
        }

    /**
     * Constructs a DataSelectionImpl with a SessionContext and business 
     * object server.
     * 
     * @param session the SessionContext
     * @param metadataServer the business object server.
     */
    public DataSelectionImpl(SessionContextInterface session, IntelligentQueryMetadataServiceInterface metadataServer) {
        super(session, metadataServer);
        init();
    }

    private void init()
    {
        // Valid actions are built here, so the no-argument constructor, which skips init, leaves
        // both the actions list and the prompts unset.
        initializeValidActions();
        // The guard keeps any prompts object that is already set instead of replacing it.
        if(_queryPrompts == null){
            _queryPrompts = new QueryPrompts(this);
            }
    }

    public BusinessQuery getParentQuery() {
        BusinessQuery parentQuery = null;
        BusinessModel parent = getParentBusinessModel();
        // This returns null when the parent is missing or is not a BusinessQuery, for example when
        // the parent is another DataSelection.
        if (parent instanceof BusinessQuery) {
            parentQuery = (BusinessQuery) parent;
        }
        return parentQuery;
    }
    
    public DataSelection getParentDataSelection() {
        DataSelection parentDS = null;
        BusinessModel parent = getParentBusinessModel();
        // This returns null unless the parent is itself a DataSelection, as it is for a nested
        // lookthrough DS.
        if (parent instanceof DataSelection) {
            parentDS = (DataSelection) parent;
        }
        return parentDS;
    }
    
    public void initialize(BusinessModel baseModel) {
        // This model does not support initialization from a base model, and calls always throw.
        throw new UnsupportedOperationException();
    }
    
    public BusinessModel getBusinessModel() {
        return this;
    }

    /**
     * Perform the processing necessary to create a new DS above the current
     * child.  This involves building the new DS (LookThroughDS) above the
     * current child, reparenting the DS below the *current* DS to be under
     * the *new* DS, and altering the ResultItems list to have a proper meaning
     * for each DS. Specifically, the new DS's result items become Lookthrough 
     * DIRs pointing to the old DS's result items.
     * The newly created Lookthrough DS is always above the passed-in child.
     * It is illegal to pass in a child that does not belong to the current DS.
     * @param currentChildDS a child DS of the current DS
     * @return the newly created LookthroughDS
     * @throws MetadataException
     */
    public LookThroughDataSelection insertNewChild(LookThroughDataSelection currentChildDS)
        throws MetadataException
    {
        // A null child is rejected here. The list overload would otherwise receive a list holding
        // null and fail later on the type check.
        if (currentChildDS == null) throw new IllegalArgumentException(getMessage("DataSelectionImplInsertNewChildNotEnabled.txt"));        
        
        // The single-child form delegates to the list form, so both share the same validation and
        // reparenting rules.
        List aboveTheseKids = ListUtils.newList();
        aboveTheseKids.add(currentChildDS);
        
        return insertNewChild(aboveTheseKids);
    }
    
    /**
     * Perform the processing necessary to create a new DS above the current
     * children.  This involves building the new DS (LookThroughDS) above the
     * given children, reparenting them to be under the *new* DS, and altering
     * the ResultItems list to have a proper meaning for each DS. Specifically,
     * the new DS's result items become Lookthrough DIRs pointing to the old
     * DS's result items.
     * It is illegal to pass in children that do not belong to the current DS.
     * 
     * Each dataItemReference in the children that points to this DS's data items
     * will now point to a dataItemReference in the new child DS.
     * 
     * @param aboveTheseChildren the Lookthrough DSs above which a new Lookthrough DS should 
     * be built. The list itself is not modified.
     * @return the newly created LookthroughDS
     * @throws MetadataException
     */
    public LookThroughDataSelection insertNewChild(List aboveTheseChildren)
        throws MetadataException
    {        
        // A null list is rejected. An empty list passes the checks and still creates a new
        // lookthrough child, which receives copies of this DS's selected items.
        if (aboveTheseChildren == null) throw new IllegalArgumentException(getMessage("DataSelectionImplNullList.txt"));
        
        // The family state is dumped before and after the change only when debug is enabled.
        // Building that string walks the whole model family.
        if (Logger.isDebugEnabled(this)) {
            Logger.debug("DataSelectionImpl.insertNewChild() entered on " + getIdentityString(), this);
            StringBuffer msg = new StringBuffer(200);
            msg.append(" ... inserting above these children: ").append(aboveTheseChildren.size()).append(": ");
            for (int i=0; i<aboveTheseChildren.size(); i++) {
                Object obj = aboveTheseChildren.get(i);
                if (obj instanceof DataSelection) {
                    msg.append( ((DataSelection)obj).getIdentityString() ).append(";");
                }
            }
            Logger.debug(msg.toString(), this);
            Logger.debug("State of business model family BEFORE inserting new child:", this);
            String logthis = getFamilyStateDebugString();
            Logger.debug(logthis, this);
        }

        // Ensure correct type, no duplicates.
        // Save a copy.
        aboveTheseChildren = ListUtils.newList(aboveTheseChildren);
        // Every element must be a LookThroughDataSelectionImpl. The casts in the loops below rely
        // on this check.
        Utils.ensureProperArgumentTypes(aboveTheseChildren,new Class []{
                                                LookThroughDataSelectionImpl.class });
        // Duplicates are removed so that a child listed twice is reparented and scanned only once.
        Utils.removeDuplicates(aboveTheseChildren);
        
        List currentChildren = getChildren();
        // Every requested child must already be a direct child of this DS. Otherwise the call
        // fails before the new DS is created, so a rejected call leaves the model tree unchanged.
        for (Iterator it=aboveTheseChildren.iterator(); it.hasNext(); ) {
            Object kid = it.next();
            if (currentChildren.contains(kid) == false) {
                throw new MetadataException(
                    getMessageFormatter("DataSelectionImplNotCurrentChild.txt"));
            }
        }
                                                
        // Create new child DS (lookthrough DS).
        LookThroughDataSelectionImpl newChild = (LookThroughDataSelectionImpl)getDataSelectionFactory().newLookThroughDataSelectionNonStatic(this);
        
        // Reparent children to be under newly created DS.
        // Reparent linkages as well
        for (Iterator it=aboveTheseChildren.iterator(); it.hasNext(); ) {
            AbstractBusinessModel child = (AbstractBusinessModel)it.next();
            // Reparenting happens before the references are redirected. This way the children
            // already hang under the new DS when their references are pointed at it.
            child.reParentLinkage(newChild);
        }        

        // References in the children whose base data item belongs to this DS are
        // redirected to new references created in the new Lookthrough DS. One new
        // reference is created per base data item.
        Map oldParentToNewParentDIRs = new HashMap();
        for (Iterator itKids= aboveTheseChildren.iterator(); itKids.hasNext(); ) {
            LookThroughDataSelectionImpl kid = (LookThroughDataSelectionImpl)itKids.next();
            List childDIRs = kid.getObjects(false, DataItemReferenceImpl.class);
            for (Iterator it=childDIRs.iterator(); it.hasNext(); ) {
                DataItemReferenceImpl dir = (DataItemReferenceImpl)it.next();
                DataItem parentDataItem = dir.getBaseDataItem();
                // Only references whose base item belongs to this DS are redirected. References
                // whose base item lies further up or elsewhere keep pointing where they did, and a
                // null base item is left untouched.
                if( parentDataItem != null && parentDataItem.getBusinessModel() == this ) {
                    // The base data item belongs to this DS. Reset the reference
                    // to point to the new lookthrough DS's reference.
                    DataItemReference newDir = (DataItemReference)oldParentToNewParentDIRs.get(parentDataItem);
                    // The map holds one new reference per base data item. This makes several child
                    // references to the same item share one reference in the new DS, and the
                    // selected-items loop below reuses the same entries.
                    if (newDir == null) {
                        newDir = newChild.newDataItemReference(parentDataItem);
                        newChild.addBusinessItem(newDir);
                        oldParentToNewParentDIRs.put(parentDataItem, newDir);
                    }
                    dir.setBaseDataItem(newDir);          
                }
            }
        }                

        // Copy all this DS's selected items into the newly constructed DS.
        // Items owned by this DS are replaced by references created in the new
        // DS; items owned elsewhere are carried down as they are.
        List parentSelectedItems = this.getSelectedItems();
        for (Iterator it = parentSelectedItems.iterator();it.hasNext();) {
            SelectedItem si = (SelectedItem)it.next();
            DataItem di = si.getItem();
            // An item already redirected during the reference pass reuses that same new reference.
            // Without this lookup, the new DS would gain a second reference to the same base data
            // item.
            DataItem newChildResultItem = (DataItem)oldParentToNewParentDIRs.get(di);
            if (newChildResultItem == null) {
                // Items owned by another model are shared as they are. Only items owned by this DS
                // get a fresh reference in the new child.
                if (di.getBusinessModel() == this) {
                    // DI belongs to this DS, so a new DIR is created in the new DS.
                    newChildResultItem = newChild.newDataItemReference(di);
                    newChild.addBusinessItem(newChildResultItem);
                }
                else {
                    newChildResultItem = di;
                }
            }
            
            SelectedItem newSelectedItem = new SelectedItem(newChildResultItem, si.getRole(), si.getFormatType());
            // Each copied item is inserted at index 0, so the new child's selected items come out
            // in reverse of this DS's order. For example, parent items A, B, C become C, B, A in
            // the new child.
            newChild.insertSelectedItemAt(newSelectedItem, 0);
        }
        if (Logger.isDebugEnabled(this)) {
            Logger.debug("State of business model family AFTER inserting new child:", this);
            String logthis = getFamilyStateDebugString();
            Logger.debug(logthis, this);
        }
        
        // fire change event 
        fireChangeEvent("child business model added");
        return newChild;
    }

}
