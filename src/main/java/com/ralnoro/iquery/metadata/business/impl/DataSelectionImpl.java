package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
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
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainer;
import com.ralnoro.iquery.metadata.business.FilterCascadeInterface;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinPathGenerator;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.StepManager;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Credentials;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.DataSelectionOrganizer;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionInterface;
import com.ralnoro.services.session.SessionContextInterface;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DataSelectionImpl 
	extends AbstractBusinessModel
	implements DataSelection, CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport 
{
    public static final String ELEMENT_DATA_SELECTION = "DataSelection";
	
	private static final int SELECTED_ITEMS_LIST = 0;
	private static final int RESULT_ITEMS_LIST = 1;
    /**
     * Selected items.
     */
	private List selectedItems = ListUtils.newList();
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
    private List filters = ListUtils.newList();
    /**
     * Disabled actions.
     */
    private List _disabledActions = new ArrayList(0);
    private List validActions = new ArrayList();    
    /**
     * general properties
     */
    private QueryProperties queryProperties = new QueryProperties();
    private String emptyDataFormat = "";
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
    private BusinessQueryActionType sortRowDirection = BusinessQueryActionType.SORT_NONE;
    /**
     * Sort direction for columns.
     */
    private BusinessQueryActionType sortColumnDirection = BusinessQueryActionType.SORT_NONE;
    /**
     * The default placement matches what a null argument to setTotalLocation resolves to.
     */
    private BusinessQueryTotalLocationType totalLocation =
            BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
    /**
     * Mode of the totals.
     */
    private BusinessQueryTotalModeType totalMode = BusinessQueryTotalModeType.VISUAL_VALUES;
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
     * Totals start with no row or column totaling.
     */
    private String totalRowType = "TOTAL_NONE";
    /**
     * Total type for columns.
     */
    private String totalColumnType = "TOTAL_NONE";

    /**
     * The coalesced indicator starts as true for every new instance.
     */
    private boolean coalescedIndicator = true;
        
    /**
     * Data Selection and prompts
     */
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

   

	/***************************************************************************
	 * I N S E R T   N E W   C H I L D   S U P P O R T
	 * 
	 **************************************************************************/    
   	/**
	 * Removes the supplied child from the children of this business model, and re-parents the children of the
	 * supplied child to this business model.
	 * @param child the look-through data selection to remove.
	 * @exception MetadataException if this is not done correctly to preserve the metadata relationships of the model and
	 * all of the business model objects.
	 */
	public void removeChildAndCollapse(LookThroughDataSelection child) throws MetadataException {
		// A null child is rejected before anything is logged or changed, so the model is left
		// untouched.
		if (child==null) throw new IllegalArgumentException(getMessage("DataSelectionImplInsertNewChildNotEnabled.txt"));
		/***********************************************************************
		 * The removal fails with a MetadataException when a descendant of the
		 * child still references one of the child's own business model objects
		 * that is not a DataItemReference.
		 */
	
		if (Logger.isDebugEnabled(this)) {
			Logger.debug("DataSelectionImpl.removeChildAndCollapse() entered on " + this.getIdentityString(), this);
			Logger.debug(" ... removing this child: " + child.getIdentityString(), this);
			Logger.debug("State of business model family BEFORE removing child:", this);
			String logthis = getFamilyStateDebugString();
			Logger.debug(logthis, this);
		}		
		/*
		 * 1. Partition the direct TOP-LEVEL business model objects into two partitions:  those that are DataItemReference items, and those that are masters
		 */
		List lookThroughBmos = ListUtils.newList();
		List nonLookThroughBmos = ListUtils.newList();
		List childBmos = child.getObjects(false, BusinessModelObject.class);
		for (Iterator childBmosIterator=childBmos.iterator() ; childBmosIterator.hasNext() ; ) {
			BusinessModelObject bmo = (BusinessModelObject) childBmosIterator.next();
			if (bmo instanceof DataItemReference) {
				lookThroughBmos.add(bmo);
			} else {
				nonLookThroughBmos.add(bmo);
			}		
		}
		/*
		 * 2. compile list of resources used by all of the descendants of the given child organized both by the resource, and by the business model referencing the resource
		 */
		List descendents = child.getDescendents();
		HashMap bmToResourcesReferenced = new HashMap();
		// This maps each resource to the business models that use it. A model is added once per
		// resource it references, so it can appear in several lists. A resource nobody uses has no
		// entry, which is what the null checks below rely on.
		HashMap resourceToBmThatReferencesIt = new HashMap();
		for (Iterator descendentsIterator = descendents.iterator() ; descendentsIterator.hasNext() ; ) {
			BusinessModel descendent = (BusinessModel)descendentsIterator.next();
			List descendentResources = descendent.getResources(BusinessModelObject.class);
			for (Iterator resourcesIterator=descendentResources.iterator() ; resourcesIterator.hasNext() ; ) {
				BusinessModelObject resource = (BusinessModelObject)resourcesIterator.next();
				List bmsThatReferenceResource = (List) resourceToBmThatReferencesIt.get(resource);
				if (bmsThatReferenceResource==null) {
					bmsThatReferenceResource = ListUtils.newList();
					resourceToBmThatReferencesIt.put(resource, bmsThatReferenceResource);
				}
				bmsThatReferenceResource.add(descendent);
			}
			// This keeps the full resource list for each descendant, including resources that were
			// already counted for other descendants.
			bmToResourcesReferenced.put(descendent, descendentResources);
		}
		/*
		 * 3. do referential integrity check, for all the items, if not in the lookthroughbmo list
		 */
		for (Iterator nonLookThroughIterator=nonLookThroughBmos.iterator(); nonLookThroughIterator.hasNext() ; ) {
			AbstractBusinessModelObject nonLookThroughBmo = (AbstractBusinessModelObject)nonLookThroughIterator.next();
			List bmsThatReferenceIt = (List) resourceToBmThatReferencesIt.get(nonLookThroughBmo);
			// Any descendant still using a non-reference object blocks the whole removal. Only the
			// first such model is named in the message.
			if (bmsThatReferenceIt!=null) {
				//uh-oh... someone is still referencing this thing
				String[] msgArgs = new String[] {nonLookThroughBmo.getIdentityString(),((AbstractBusinessModel)bmsThatReferenceIt.get(0)).getIdentityString()};
				MessageFormatter msg = getMessageFormatter("DataSelectionImplNoRemoveOfChild.fmt.txt",msgArgs);
				Logger.error(msg.toString(),this);
				throw new MetadataException(msg);
			}
		}
		/*
		 * 4. Referential integrity is OK.. the first partition has data item references; every business model that
		 * references such a look-through item is re-pointed to the item's base data item.
		 */
		for (Iterator lookThroughIterator = lookThroughBmos.iterator() ; lookThroughIterator.hasNext() ; ) {
			DataItemReference lookThroughDIR = (DataItemReference)lookThroughIterator.next();
			List bmsThatReferenceIt = (List) resourceToBmThatReferencesIt.get(lookThroughDIR);
			// A reference that no descendant uses needs no replacement, and it disappears along
			// with the child.
			if (bmsThatReferenceIt!=null) {
				//some business models still reference this look-through data item reference
				for (Iterator referencingIterator=bmsThatReferenceIt.iterator() ; referencingIterator.hasNext() ; ) {
					AbstractBusinessModel bmThatReferencesIt = (AbstractBusinessModel) referencingIterator.next();
					//use the replaceResource() call to change all references
					bmThatReferencesIt.replaceResource(lookThroughDIR, lookThroughDIR.getBaseDataItem());
				}
			}
		}
		/*
		 * 5. re-parent all the children under this BusinessModel.  We do this by using the reParentLinkage() method of the AbstractBusinessModel class
		 */
		for (Iterator grandChildIterator = child.getChildren().iterator(); grandChildIterator.hasNext() ; ) {
			AbstractBusinessModel grandChild = (AbstractBusinessModel)grandChildIterator.next();
			grandChild.reParentLinkage(this);
		}
		/*
		 * 6. remove the look-through child from this.children
		 */
		removeChild(child);
		if (Logger.isDebugEnabled(this)) {
			Logger.debug("State of business model family AFTER removing child:", this);
			String logthis = getFamilyStateDebugString();
			Logger.debug(logthis, this);
		}		
		// A single change event is fired, and only after the family is consistent again. The
		// exception paths above fire no event.
		fireChangeEvent("child business model removed");
	}    

    
    /***************************************************************************
	 * F I L T E R   S U P P O R T
	 **************************************************************************/

   

    /**
     * Return the filter on this query.  This is a newly made copy.  Callers may modify the list without
     * changing this business query.
     * @return the filter on this query, as a newly made copy.
     */
    public List getFilters() { return ListUtils.newList(filters); }

    /** This returns the set of filter items in effect in this business model, but in the base order of this business model.
     * For a select statement, for instance, this should return the items in the WHERE clause. The list
     * returned is newly made. */
	public List getEffectiveFilters() {
		// Filters are copied into a new list with duplicates dropped, in their stored order.
		List out = ListUtils.newList();
		addButNoDuplicates(out, this.getFilters());
		return out;
	}

     /**
     * Sets the filter items for this business model.  This will replace all of the filter items that are currently in
     * this business query.
     * @param inputFilters the new list of filters.
     * @exception IllegalArgumentException if the filters are not all filter objects.
     * @exception MetadataException if adding a filter is not supported.
     */
    public void setFilters(List inputFilters) throws MetadataException {
        //COPY: Work on a defensive copy of the input.
        inputFilters = getDefensiveCopy(inputFilters);

        //VALIDATION 1: Check type.
        boolean OK = objectsAreOfTypes(inputFilters, VALID_TYPES_FILTER_IMPLS);
        // Type validation comes before the support check, so a wrong-typed list fails with
        // IllegalArgumentException even when filtering is not enabled.
        if (!OK) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplAllObjectsNotFilterObjects.txt"));
        }

        //VALIDATION 2: Support check.
        if (!isActionSupported(BusinessQueryActionType.FILTER_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplFilterNotEnabled.txt"));
        }

        //DELEGATION: Perform the setting.
        //Stop listening to the old filters.
        Iterator iterator = null;
        
        // The query stops listening to the old filters before replacing them, so their later
        // changes no longer reach this query.
        if (!filters.isEmpty()) {
            iterator=filters.iterator();
            
            while (iterator.hasNext()) {
                ((FilterItem) iterator.next()).removeListener(this);
            }            
        }
        
        // The stored list is the defensive copy, and getFilters hands out a copy of it. The list
        // is therefore only changed through this method.
        filters = inputFilters;
        
        // This query listens to every new filter, so a change to any filter can be reflected in
        // this query's change events.
        if (!filters.isEmpty()) {
            iterator=filters.iterator();
            
            while (iterator.hasNext()) {
            	((FilterItem) iterator.next()).addListener(this);
            }
        }        

        fireChangeEvent("The list of filters has changed");
    }


    /***************************************************************************
	 * S O R T   S U P P O R T
	 **************************************************************************/
        /**
     * Returns the data source order precedence in which sorting is to occur.  This point is not physically correct
     * taking into account rotations, nesting, etc.  However the user desires sorting to occur, and thus this must be
     * represented.  The list is newly created because modification to the list will not
     * affect this business query.
     * @return the data source order precedence in which sorting is to occur.
     */
    public List getSortOrderPrecedence() { return ListUtils.newList(sortOrderPrecedence); }

    /**
     * Sets the precedence of sorting of the data source.  This indicates the order in which, logically, sorts are
     * ranked according to the query.
     */
    public void setSortOrderPrecedence(List inputPrecedence) throws MetadataException {
        //COPY: Work on a defensive copy of the input.
        inputPrecedence = getDefensiveCopy(inputPrecedence);

        //VALIDATION 1: Check type.
        boolean OK = objectsAreOfTypes(inputPrecedence, VALID_TYPES_DATA_ITEM_IMPLS);
        // As with filters, the type check runs before the support check.
        if (!OK) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplAllObjectsNotDataItem.txt"));
        }

        //VALIDATION 2: Check for support.
        if (!isActionSupported(BusinessQueryActionType.SORT_ORDER_PRECEDENCE)) {
            throw new MetadataException(getMessageFormatter("BusinessQueryImplSortOrderPrecedenceNotSupported.txt"));
        }

        //DELEGATION: Do the setting.
        sortOrderPrecedence = inputPrecedence;
        fireChangeEvent("The sort order list has changed");
    }

    /**
     * Returns the data items in the order in which sorting will occur. Each object in the list implements DataItem.
     * The list is newly made.
     */
	public List getSortItems() {
		// The sort items are computed from the effective precedence each time, so the list is
		// newly built on every call.
		return getEffectiveSortOrderPrecedence();
	}

    /***************************************************************************
     * E F F E C T I V E   S O R T   O R D E R   P R E C E D E N C E
     **************************************************************************/
    /**
     * Should return a list in the order in which sorting will occur, but this will return the actual Data Items, as
     * they are mapped from the virtual sort order, but they may be the result item inside the result set. The
     * list is newly made.
     * @return the data items to sort on, in sort order.
     */
	public List getEffectiveSortOrderPrecedence() {
		return getEffectiveSortOrderPrecedence(this.getSortOrderPrecedence());
	}
    
    /** Maps the given virtual sort order to the sorted selected items, followed by any other sorted selected items. */
    protected List getEffectiveSortOrderPrecedence(List virtualSortOrder) {
		if (Logger.isDebugEnabled(this)) {
			Logger.debug("<< DataSelectionImpl.getEffectiveSortOrderPrecedence()", this);
			Logger.debug("Virtual sort order found: " + Utils.toString(virtualSortOrder), this);
		}
		    	
        //Iterate over all the items in the select, and if they're sorted, map the equivalent item found in the
		//virtual sort order to the selected item.
		Map virtualDataItemToSelectedItemMap = new HashMap();
		List selectedItemsList = this.getSelectedItems();

		// The first pass maps each sorted selected item to the entry in the virtual sort order
		// that it stands for.
		for (Iterator selectedItemsIterator=selectedItemsList.iterator() ; selectedItemsIterator.hasNext() ; ) {
			SelectedItem selectedItem = (SelectedItem)selectedItemsIterator.next();
			DataItem resultItem = selectedItem.getItem();
            DataItemActionType sortDirection = null;
			// An unresolved item is treated as unsorted instead of failing the whole sort
			// calculation.
			try {
				sortDirection = resultItem.getSortDirection();
			} catch (MetadataUnresolvedException ure) {
				//Let's not fret.. if something happens, then we treat this as not sorting
			}
			if (sortDirection!=null && !sortDirection.equals(DataItemActionType.SORT_NONE)) {
				DataItem di = resultItem;
				boolean done = false;
				// The loop follows base data items only through references that are equivalent to
				// their parent, and stops at the first match. For example, if a selected reference
				// R2 is based on R1, which is based on D, and only D is in the sort order, then R2
				// is mapped under D. The loop also stops on a reference that is not equivalent to
				// its parent, on a null base, or on a plain data item.
				while (!virtualSortOrder.contains(di) && !done) {
					if (di instanceof DataItemReferenceImpl) {
						DataItemReferenceImpl diri = (DataItemReferenceImpl)di;
						if (diri.isEquivalentToParent()) {
							di = diri.getBaseDataItem();
							if (di==null) done = true;
						} else {
							done = true;
						}
					} else {
						done = true;
					}
				}
				// If two selected items resolve to the same virtual item, the later one replaces
				// the earlier one in the map.
				if (virtualSortOrder.contains(di)) virtualDataItemToSelectedItemMap.put(di, selectedItem);
			}
		}
		/*
		 * Now, ok, we've got a map of those sortable items that are actually in the select whose equivalent is also found
		 * in the sort order.  What we want is to iterate over the virtual sort order items, and find the mapped actual
		 * selected sort item, if the mapping exists. If it doesn't exist, just ignore the item.
		 */
		List sortOnTheseItems = ListUtils.newList();
		// The output follows the virtual order. Virtual items with no selected equivalent are
		// skipped, and the result holds the selected item's own data item, not the virtual one.
		for (Iterator virtualSortIterator = virtualSortOrder.iterator() ; virtualSortIterator.hasNext() ; ) {
			DataItem vdi = (DataItem)virtualSortIterator.next();
			SelectedItem mappedItem = (SelectedItem)virtualDataItemToSelectedItemMap.get(vdi);
			if (mappedItem!=null) {
				sortOnTheseItems.add(mappedItem.getItem());
			} else {
				if (Logger.isDebugEnabled(this)) Logger.debug("Did not find an equivalent result item for : " + vdi.getIdentityString(), this);
			}
		}
		/*
		 * Now, what we have left is the rest of the sort domain for this select.  These items may not have been
		 * part of the virtual sort order, but they still need to be sorted.  At this point they get added to the list.
		 */
        for (Iterator selectedIterator = selectedItemsList.iterator() ; selectedIterator.hasNext() ; ) {
			SelectedItem si = (SelectedItem)selectedIterator.next();
			DataItem di = si.getItem();
			
			DataItemActionType sortDirection = null;
			try {
				sortDirection = di.getSortDirection();
			} catch (MetadataUnresolvedException ure) {
				//Let's not fret.. if something happens, then we treat this as not sorting
			}
			// The contains check keeps an item that was already placed by the first pass from
			// being added twice.
			if (sortDirection!=null && !sortDirection.equals(DataItemActionType.SORT_NONE) &&
				!sortOnTheseItems.contains(di)) sortOnTheseItems.add(di);
        }
		if (Logger.isDebugEnabled(this)) Logger.debug("Actual sort order: " + Utils.toString(sortOnTheseItems),this);
		return sortOnTheseItems;
    }

    
    /***************************************************************************
	 * O L A P   S O R T   S U P P O R T
	 **************************************************************************/

    /**
     * Should set the sort-criteria to be used on the Olap cube for a row or column role.
     * @param criteria the sort-criteria; null is treated as an empty list.
     * @exception IllegalArgumentException if the role is not one of COLUMN, ROW, or null.
     * @exception MetadataException if SORT CRITERIA is not supported.
     */
    public void setSortCriteria(List criteria, Role businessSortRole) throws MetadataException {
        //CHECKING
        if (!isActionSupported(BusinessQueryActionType.SORT_CRITERIA)) {
            throw new MetadataException(getMessageFormatter("BusinessQueryImplSortCriteriaNotSupported.txt"));
        }

        //DELEGATION
        if (criteria==null) criteria = ListUtils.newList();
        // A null role is treated as the column role. Only a non-null role other than ROW or COLUMN
        // is rejected.
        if (businessSortRole==Role.COLUMN) sortColumnCriteria = ListUtils.newList(criteria);
        else if (businessSortRole==Role.ROW) sortRowCriteria = ListUtils.newList(criteria);
        else if (businessSortRole!=null) {
            String msg = getMessage("BusinessQueryImplSortCriteriaRoleError.txt");
            Logger.error(msg, this);
            throw new IllegalArgumentException(msg);
        } else {
            sortColumnCriteria = ListUtils.newList(criteria);
        }
        fireChangeEvent("Olap sort criteria has changed");
    }

    /**
     * Should return the sort-criteria (lists of data items) to be used in the resulting query.
     * @return the sort-criteria (lists of data items) to be used in the resulting query.
     */
    public List getSortCriteria(Role businessSortRole) {
        // The criteria are returned as copies, so callers cannot change the stored criteria.
        if (businessSortRole==Role.COLUMN) return ListUtils.newList(sortColumnCriteria);
        if (businessSortRole==Role.ROW) return ListUtils.newList(sortRowCriteria);
        if (businessSortRole==null) return ListUtils.newList(sortColumnCriteria);
        // Unlike the setter, an invalid role here is only logged and yields an empty list.
        Logger.error(getMessage("BusinessQueryImplSortCriteriaRoleError.txt"), this);
        return ListUtils.newList();
    }

    /**
	 * Returns the direction to be used on the sorting.
	 * @return the direction to be used on the sorting.
	 */
	public BusinessQueryActionType getSortDirection(Role businessSortRole) {
        if (businessSortRole==Role.COLUMN) return sortColumnDirection;
        if (businessSortRole==Role.ROW) return sortRowDirection;
        if (businessSortRole==null) return sortColumnDirection;
        // An invalid role is logged and reported as SORT_NONE instead of throwing.
        Logger.error(getMessage("BusinessQueryImplSortCriteriaRoleError.txt"),this);
        return BusinessQueryActionType.SORT_NONE;
	}
    /**
     * Should set the sort-direction to be used on the Olap cube.
     * @param sortDirection the sort direction, for instance SORT_NONE.
     * @exception IllegalArgumentException if the role is not one of COLUMN, ROW, or null.
     * @exception MetadataException if the sort direction is not supported.
     */
	public void setSortDirection(BusinessQueryActionType sortDirection, Role businessSortRole) throws MetadataException {
        // The direction itself is checked as an action type, so each direction, including
        // SORT_NONE, must be supported.
        if (!isActionSupported(sortDirection)) {
            throw new MetadataException(getMessageFormatter("BusinessQueryImplSortDirectionNotSupported.txt"));
        } else {
            // As with the criteria, a null role means COLUMN.
            if (businessSortRole==Role.COLUMN) sortColumnDirection = sortDirection;
            else if (businessSortRole==Role.ROW) sortRowDirection = sortDirection;
            else if (businessSortRole!=null) {
                String msg = getMessage("BusinessQueryImplSortCriteriaRoleError.txt");
                Logger.error(msg,this);
                throw new IllegalArgumentException(msg);
            } else {
                sortColumnDirection = sortDirection;
            }
            fireChangeEvent("Olap sort direction has changed");
        }

	}

    /***************************************************************************
	 * T O T A L   S U P P O R T 
	 **************************************************************************/

    /**
     * Should set the total-type to be used on the Olap cube for a row or column role.
     * @param totalingType one of the Data Selection totaling types.
     * @exception MetadataException if TOTAL is not supported.
     * @throws an IllegalArgumentException if the role is not one of COLUMN, ROW, or NULL.
     */
    public void setTotalType(String totalingType, Role businessTotalRole) throws MetadataException {
        //CHECKING
        if (!isActionSupported(BusinessQueryActionType.TOTAL)) {
            // The totaling type string is stored without any check of its value.
            throw new MetadataException(getMessageFormatter("BusinessQueryImplTotalingNotSupported.txt"));
        }

        //DELEGATION
        if (businessTotalRole==Role.COLUMN) totalColumnType = totalingType; else
        if (businessTotalRole==Role.ROW) totalRowType = totalingType; else
        if (businessTotalRole!=null) {
            String msg = getMessage("BusinessQueryImplTotalingRoleError.txt");
            Logger.error(msg, this);
            throw new IllegalArgumentException(msg);   
        } else {
            totalColumnType = totalingType;
        }
        fireChangeEvent("The totaling of result items has changed");
    }

    /**
     * Should return the total-type to be used on the Olap-cube, given a row or column role.
     * @return the total-type to be used on the Olap-cube.
     */
    public String getTotalType(Role businessTotalRole) {
        // If the role is neither ROW, COLUMN nor null, the method falls back to "TOTAL_NONE"
        // without logging.
        if (businessTotalRole==Role.COLUMN) return totalColumnType;
        if (businessTotalRole==Role.ROW) return totalRowType;
        if (businessTotalRole==null) return totalColumnType;
        return "TOTAL_NONE";
    }

    /**
     * Should set the total-label to be used for the total-item in a row or column-direction.
     * @param totalLabel the total-label for this query, on a row or column-direction.
     * @throws an IllegalArgumentException if the role is not one of COLUMN, ROW, or NULL.
     * @throws an IllegalArgumentException if one of the total types is not a valid value.
     */
	public void setTotalLabel(String totalLabel, Role businessTotalRole, String typeOfTotal) throws IllegalArgumentException {
        // The value of typeOfTotal is compared by calling equals on it, so a null typeOfTotal
        // throws NullPointerException for every role except an invalid non-null one.
        if (businessTotalRole==Role.COLUMN) {
            // "ALLTOTAL" sets both the grand total and subtotal labels. "GRANDTOTAL" and
            // "AXISTOTAL" share the grand total label.
            if (typeOfTotal.equals("ALLTOTAL")) {
                grandTotalColumnLabel = totalLabel;
                subTotalColumnLabel = totalLabel;              
            } else if (typeOfTotal.equals("GRANDTOTAL") || 
                typeOfTotal.equals("AXISTOTAL")) {
                grandTotalColumnLabel = totalLabel;
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                    subTotalColumnLabel = totalLabel;
            } else { 
                String msg = getMessage("BusinessQueryImplInvalidTotalLabel.txt");
                Logger.error(msg, this);
                throw new IllegalArgumentException(msg); 
            }     
        }
        else if (businessTotalRole==Role.ROW) {
            if (typeOfTotal.equals("ALLTOTAL")) {
                grandTotalRowLabel = totalLabel;
                subTotalRowLabel = totalLabel;              
            } else if (typeOfTotal.equals("GRANDTOTAL") || 
                typeOfTotal.equals("AXISTOTAL")) {
                grandTotalRowLabel = totalLabel;
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                    subTotalRowLabel = totalLabel;
            } else { 
                String msg = getMessage("BusinessQueryImplInvalidTotalLabel.txt");
                Logger.error(msg, this);
                throw new IllegalArgumentException(msg); 
            }
        }
        else if (businessTotalRole!=null) {
            String msg = getMessage("BusinessQueryImplTotalingRoleError.txt");
            Logger.error(msg, this);
            throw new IllegalArgumentException(msg);   
        }
        else {
            // A null role writes the column labels.
            if (typeOfTotal.equals("ALLTOTAL")) {
                grandTotalColumnLabel = totalLabel;
                subTotalColumnLabel = totalLabel;              
            } else if (typeOfTotal.equals("GRANDTOTAL") || 
                typeOfTotal.equals("AXISTOTAL")) {
                grandTotalColumnLabel = totalLabel;
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                    subTotalColumnLabel = totalLabel;
            } else { 
                String msg = getMessage("BusinessQueryImplInvalidTotalLabel.txt");
                Logger.error(msg, this);
                throw new IllegalArgumentException(msg); 
            }   
        }
        // The event fires only after a label was stored, because every invalid input throws first.
        fireChangeEvent("The total label of result items has changed");
	}
    
    
    /**
     * Should set the location where the total should be placed.
     * @param totalLocation one of BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT,
     * BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT or BusinessQueryTotalLocationType.TOTAL_PARENT_PLACEHOLDER;
     * null is treated as TOTAL_ROW_BOTTOM_COLUMN_RIGHT.
     * @throws an IllegalArgumentException if the location is not one of the above.
     */    
    public void setTotalLocation(BusinessQueryTotalLocationType totalLocation) throws IllegalArgumentException {
        // A null location is normalized to the default placement, so a location of null can never
        // be stored.
        if (totalLocation==null) {
            totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
        }
        if (!totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT) && 
            !totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT) && 
            !totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_PARENT_PLACEHOLDER))
        {
            String msg = getMessage("BusinessQueryImplTotalingLocationError.txt");
            Logger.error(msg, this);
            throw new IllegalArgumentException(msg);
        } else if (this.totalLocation!=totalLocation) {
            this.totalLocation = totalLocation;
            fireChangeEvent("Placement of totals have changed.");    
        }    
    }
    
    /**
     * Should set the total mode to be used.
     * @param totalMode the total mode, for instance BusinessQueryTotalModeType.VISUAL_VALUES.
     */     
    public void setTotalMode(BusinessQueryTotalModeType totalMode) throws IllegalArgumentException {
        // The mode is stored without validation, and an event fires even if the mode has not
        // changed.
        this.totalMode = totalMode;
        fireChangeEvent("The totaling mode for query has changed");
    }
    
    public void setAxisValuesCoalesced(boolean coalescedIndicator) {
        this.coalescedIndicator = coalescedIndicator;
    }

    /**
     * Should get the total location used.
     * @return the total location (one of BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT,
     * BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT or BusinessQueryTotalLocationType.TOTAL_PARENT_PLACEHOLDER)
     */ 
    public BusinessQueryTotalLocationType getTotalLocation() {
        return totalLocation;
    }
    
    /**
     * Should get the total mode used.
     * @return the total mode, for instance BusinessQueryTotalModeType.VISUAL_VALUES.
     */ 
    public BusinessQueryTotalModeType getTotalMode() {
        return totalMode;
    }
    
    /**
     * Should return the total-label to be used for the total-item, given a row or column role.
     * @return the total-label for the total-item for the row or column role.
     */
	public String getTotalLabel(Role businessTotalRole, String typeOfTotal) {
        if (businessTotalRole==Role.COLUMN) {
            // For "ALLTOTAL" the getter returns only the grand total label, even though the setter
            // writes both labels.
            if (typeOfTotal.equals("ALLTOTAL"))
                return getGrandTotalColumnLabel();
            else if (typeOfTotal.equals("GRANDTOTAL") || 
                typeOfTotal.equals("AXISTOTAL")) 
                return getGrandTotalColumnLabel();
            else if (typeOfTotal.equals("SUBTOTAL")) 
                    return getSubTotalColumnLabel();
            else {
                // An unknown total type yields a single space, while an unknown role yields an
                // empty string.
                Logger.error(getMessage("BusinessQueryImplInvalidTotalLabel.txt"),this);
                return " ";
            }     
        }    	
        else if (businessTotalRole==Role.ROW) {
            if (typeOfTotal.equals("ALLTOTAL"))
                return getGrandTotalRowLabel();
            else if (typeOfTotal.equals("GRANDTOTAL") || 
                typeOfTotal.equals("AXISTOTAL")) 
                return getGrandTotalRowLabel();
            else if (typeOfTotal.equals("SUBTOTAL")) 
                    return getSubTotalRowLabel();
            else {
                Logger.error(getMessage("BusinessQueryImplInvalidTotalLabel.txt"),this);
                return " ";
            }
        }
        else if (businessTotalRole==null) {
            if (typeOfTotal.equals("ALLTOTAL"))
                return getGrandTotalColumnLabel();
            else if (typeOfTotal.equals("GRANDTOTAL") || 
                typeOfTotal.equals("AXISTOTAL")) 
                return getGrandTotalColumnLabel();
            else if (typeOfTotal.equals("SUBTOTAL")) 
                    return getSubTotalColumnLabel();
            else {
                Logger.error(getMessage("BusinessQueryImplInvalidTotalLabel.txt"),this);
                return " ";
            }
        }
        else 
            return "";
	}

    private String getGrandTotalRowLabel() {
        // An unset label falls back to the localized default text, so callers always get a
        // non-null grand total label.
        return (grandTotalRowLabel!=null) ? grandTotalRowLabel :  getMessage("BusinessQueryImplGrandTotalLabel.txt");
    }
    
    private String getGrandTotalColumnLabel() {
        return (grandTotalColumnLabel!=null) ? grandTotalColumnLabel : getMessage("BusinessQueryImplGrandTotalLabel.txt");
    }
    
    private String getSubTotalRowLabel() {
        return (subTotalRowLabel!=null) ? subTotalRowLabel : getMessage("BusinessQueryImplSubTotalLabel.txt");
    }

    
    private String getSubTotalColumnLabel() {
    	// The label from the message bundle is used while no label has been set.
    	return this.subTotalColumnLabel != null ? this.subTotalColumnLabel : getMessage("BusinessQueryImplSubTotalLabel.txt");
    }

    /**
    * @see com.ralnoro.iquery.metadata.business.BusinessModel#setSolveOrderPrecedence(List)
    */
    public void setSolveOrderPrecedence(List solveOrderPrecedence) {
        String msg = getMessage("DataSelectionImpl.SettingSolveOrderPrecedenceNotImplemented.txt");
        throw new UnsupportedOperationException(msg);
    }

    /**
      * @see com.ralnoro.iquery.metadata.business.BusinessModel#getSolveOrderPrecedence()
      */
    public List getSolveOrderPrecedence() {
        // A new empty list is returned on each call, because setting the precedence is not
        // supported.
        return ListUtils.newList(0);
    }

    /**
     * @inheritDoc
     */
    public boolean getQueryProperty(final BusinessQueryProperty key) {
        if (null == key) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplkeyNull.txt"));
        }
        final Boolean value = (Boolean) queryProperties.get(key);
        // A property that was never set reads as false.
        return (value == null ? false : value.booleanValue());
    }

    /**
     * Returns the query properties of this data selection.
     * @return the query properties
     */
    QueryProperties getQueryProperties() {
        return queryProperties;
    }

    /**
     * @inheritDoc
     */
    public void setQueryProperty(final BusinessQueryProperty key, final boolean value)
    throws MetadataException {
        setQueryPropertyCheck(key, value);
        // The change event fires only when set reports a change, so setting the same value again
        // fires nothing.
        if (queryProperties.set(key, value)) {
            fireChangeEvent("A query property has changed");
        }
    }

    /**
     * Checks that the given query property may be set on this data selection.
     * @param key - the input property key
     * @param value - the new value to set
     * @throws MetadataException if the property is not supported
     */
    protected void setQueryPropertyCheck(BusinessQueryProperty key, boolean value) throws MetadataException {
        // A property is rejected only when it is one of the listed keys and its matching action is
        // unsupported; any other key passes this check.
        if (null == key) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplQueryPropertyNoNull.txt"));
        }

        //otherwise, check to see if supported
        if ((key == BusinessQueryProperty.RETURN_DISTINCT_VALUES) &&
        (false == isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES))) {
            throw new MetadataException(
                    getMessageFormatter("DataSelectionImplPROPERTY_RETURN_DISTINCT_VALUESNotSupported.txt"));
        }

        if ((key == BusinessQueryProperty.EXCLUDE_EMPTY_DATA) &&
        (false == isActionSupported(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA))) {
            throw new MetadataException(
                    getMessageFormatter("DataSelectionImplPROPERTY_EXCLUDE_EMPTY_DATANotSupported.txt"));
        }

        if ((key == BusinessQueryProperty.RETURN_UNFORMATTED_DATA) &&
            (false == isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA))) {
                throw new MetadataException(
                        getMessageFormatter("DataSelectionImplPROPERTY_RETURN_UNFORMATTED_DATANotSupported.txt")); //$NON-NLS-1$
            }

        if ((key == BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION) &&
                (false == isActionSupported(BusinessQueryActionType.PROPERTY_INLINE_SETOPERATIONDATASELECTION))) {
                    throw new MetadataException(
                            getMessageFormatter("DataSelectionImplPROPERTY_INLINE_SETOPERATIONDATASELECTION.txt")); //$NON-NLS-1$
                }

        if ((key == BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS) &&
                (false == isActionSupported(BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS))) {
            throw new MetadataException(
                    getMessageFormatter("DataSelectionImplPROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS.txt")); //$NON-NLS-1$
        }

        if ((key == BusinessQueryProperty.JOIN_PATH_OPTIMIZATIONS_DISABLED) && (false == isActionSupported(BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED))) { 
        	throw new MetadataException(getMessageFormatter("DataSelectionImpl.PROPERTY_JOIN_PATH_OPIMIZATIONS_DISABLED.NotSupported.txt"));
        }

    }


    /**
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getEmptyDataFormat
     */
    public String getEmptyDataFormat() {
        return emptyDataFormat;
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#setEmptyDataFormat
     */
    public void setEmptyDataFormat(final String replacementString) throws MetadataException {
        if (replacementString == null) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplNullEmptyData.txt"));
        }
        // A null argument is rejected before the action check, and the stored value changes only
        // after both checks pass. An empty string is accepted.
        if (!isActionSupported(BusinessQueryActionType.FORMAT_EMPTY)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplFORMAT_EMPTYNotSupported.txt"));
        }
        emptyDataFormat = replacementString;
        fireChangeEvent("The empty data format has changed");
    }

    /**
    * Could be overridden in order to provide the events that cause the query's definition to change (different resultset results)
    * @return List of event identifiers
    * @see #fireChangeEvent(String)
    */
    protected List getEventsThatCauseQueryDefinitionToChange() {
        return EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE;
    }

    /**
    * Fire a change event with the specified identifier
    * If the identifier is contained in the result from getEventsThatCauseQueryDefinitionToChange
    * a second event is fired
    * @see #getEventsThatCauseQueryDefinitionToChange
    */
    protected void fireChangeEvent(String eventID) {
        super.fireChangeEvent(eventID);
        List events = getEventsThatCauseQueryDefinitionToChange();
        // A listed event ID fires twice: first the specific event, then a generic
        // definition-changed event. Subclasses choose which IDs trigger the second event by
        // overriding getEventsThatCauseQueryDefinitionToChange.
        if (events.contains(eventID)) {
            super.fireChangeEvent("The query's definition has changed and may cause different resultset results since prior to the definition change.");
        }
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#addResultItem(DataItem, Role)
     */
    public void addResultItem(DataItem dataItem, Role role)
    throws MetadataException {
        Utils.ensureNonNullArgument(dataItem);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        warnOfPotentialIllegalModelUsage(dataItem);

        addDataItemToSelectedItems(dataItem, role);

        // The cached result and role lists are rebuilt before the event fires so that listeners
        // already read the new state.
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }


    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#addResultItems(List, Role)
     */
    public void addResultItems(List dataItems, Role role)
    throws MetadataException {
        Utils.ensureNonNullArgument(dataItems);
        Class[] allowedTypes =
          {DataItemImpl.class,
           DataItemReferenceImpl.class};

        // Only DataItemImpl and DataItemReferenceImpl instances are accepted; the check runs
        // before anything is added, so a bad element leaves the list untouched.
        if (!Utils.checkObjectTypes(dataItems, allowedTypes)) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplAllObjectsNotDataItem.txt"));
        }
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        warnOfPotentialIllegalModelUsage(dataItems);
        Iterator iterator = dataItems.iterator();
        while (iterator.hasNext()) {
            DataItem dataItem = (DataItem)iterator.next();
            addDataItemToSelectedItems(dataItem, role);
        }
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    private void addDataItemToSelectedItems(DataItem dataItem, Role role) {
      SelectedItem newItem = new SelectedItem(dataItem, role);
      newItem.addListener(this);

      // If the data item is already selected, its entry is replaced in place, keeping its position
      // and taking the new role. Otherwise the item is appended to the end.
      int index = getIndexOfSelectedItemFor(dataItem);
      if (index != -1) {
          // The replaced SelectedItem keeps this model registered as its listener, because
          // removeListener is not called on it here.
          selectedItems.set(index, newItem);
      } else {
          selectedItems.add(newItem);
      }
    }


    private boolean checkRelativeTimeMeasure()
    {
        boolean isTimePresent = false;
        boolean isValid = true;

        TimeExpressionMeasure timeExpressionMeasure = null;  // Qualifying Relative Time Expression Measure
        Role role = null;  // Role where timeDimension is present
        Role roleOfTimeMeasure = null;  // Role where TimeExpressionMeasure is present

        Iterator itSelectedItems = selectedItems.iterator();
        SelectedItem selectedItem = null;
        DataItem dataItem = null;
        ExpressionInterface dataItemExpression;

        while (itSelectedItems.hasNext()) {

            selectedItem = (SelectedItem)itSelectedItems.next();
            dataItem = selectedItem.getItem();
            dataItemExpression = dataItem.getExpression();

            int dimType;

            // Starting at 3 means items that match none of the branches below never count as a
            // time dimension.
            dimType = 3;

            try {
                // Always check the availability and usability before trying to evaluate the Resource
                if (dataItem.getReasonsUnusable().size() == 0) {
                    if (dataItemExpression instanceof TimeExpressionMeasure) {
                        timeExpressionMeasure = (TimeExpressionMeasure)dataItemExpression;
                        roleOfTimeMeasure = getResultItemRole(dataItem);
                    }
                    else if (dataItemExpression instanceof OMAHierarchy) {
                        Dimension omaDimension = ((OMAHierarchy)dataItemExpression).getOwningDimension();
                        dimType = omaDimension.getDimensionType();
                    } else if (dataItemExpression instanceof ResourceAwareStringExpression &&
                               !dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
                        dimType = BusinessQueryOLAPUtil.getDimensionType(dataItem.getBusinessModel(), dataItemExpression);
                        // A dimension type of 1 is treated the same as 0, so both count as a time
                        // dimension in the check below.
                        if (dimType == 1) {
                            dimType = 0;
                        }
                    }

                    // dimension type 0 marks a time dimension
                    if (dimType == 0) {
                        isTimePresent = true;
                        // When several time dimensions are present, only the role of the last one
                        // found is kept for the check below.
                        role = getResultItemRole(dataItem);
                    }
                }
            } catch (MetadataException e) {
                Object[] msgArgs2 = new Object[] {
                    e.getLocalizedMessage(),
                    IQDataServicesResourceBundle.getStringResource("DataSelectionImplTimeMeasureCheckFailure.txt")
                };
                ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
                Logger.error(msF.toString(), this, e);
                // Any metadata failure while inspecting an item stops the scan and makes the whole
                // check return false.
                isValid = false;
                break;
            }
        }

        // The result is invalid when a time measure is selected with no time dimension, or when
        // the measure's role is an output result role but the time dimension's role is not. With
        // no time measure selected, the result is always true.
        if (isValid && roleOfTimeMeasure != null) {
            if (timeExpressionMeasure != null && !isTimePresent) {
                isValid = false;
            } else if (!Role.isOutputResultRole(this, role) && Role.isOutputResultRole(this, roleOfTimeMeasure)) {
                isValid = false;
            }
        }

        return isValid;
    }

    /**
    * @see com.ralnoro.iquery.metadata.business.DataSelection#insertResultItemsAt(DataItem, Role, int)
    */
    public void insertResultItemsAt(DataItem dataItem, Role role, int index) throws MetadataException {
        if (dataItem == null) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
        }
        if (index < 0) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplIndexValueZero.txt"));
        }
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        // The new SelectedItem is created here, so the duplicate check and the listener
        // registration happen in insertSelectedItemAt.
        insertSelectedItemAt(new SelectedItem(dataItem, role), index);
    }

    /**
    * @see com.ralnoro.iquery.metadata.business.DataSelection#insertSelectedItemAt(SelectedItem, int)
    */
    public void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException {
        if (item == null) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
        }
        if (index < 0) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplIndexValueZero.txt"));
        }
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        // make sure the item has not already been inserted in the list
        DataItem dataItem = item.getItem();
        int indexOf = getIndexOfSelectedItemFor(dataItem);
        if (indexOf == -1) {
            int numOfItems = selectedItems.size();
            // An index past the end appends rather than throwing. For example, index 10 with 3
            // items adds the item at position 3.
            if (index <= numOfItems) {
                selectedItems.add(index, item);
            } else {
                selectedItems.add(item);
            }
            item.addListener(this);

            rebuildCachedItems();
            fireChangeEvent("The list of result items has changed");
        } else {
            // Unlike addResultItem, inserting a data item that is already selected is an error
            // rather than a replacement.
            throw new MetadataException(
                getMessageFormatter("BusinessQueryImplDataItemExist.fmt.txt",
                                  new Object[] { dataItem.getIdentityString() }));
        }
    }

    /**
    * @see com.ralnoro.iquery.metadata.business.DataSelection#removeResultItem(DataItem)
    */
    public void removeResultItem(DataItem dataItem)
      throws MetadataException {
        Utils.ensureNonNullArgument(dataItem);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        removeSelectedItem(dataItem);

        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }


    /**
    * @see com.ralnoro.iquery.metadata.business.DataSelection#removeResultItems(List)
    */
    public void removeResultItems(List dataItems)
    throws MetadataException {
        // A null list skips the removal and fires no event, but the action check still runs first
        // and can throw.
        dataItems = getDefensiveCopy(dataItems);
        Object item;
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        if (dataItems != null) {
            Iterator iterator = dataItems.iterator();
            while (iterator.hasNext()) {
                item = iterator.next();
                // Elements that are not DataItems are ignored silently.
                if (item instanceof DataItem) {
                    removeSelectedItem((DataItem)item);
                }
            }
            rebuildCachedItems();
            fireChangeEvent("The list of result items has changed");
        }
    }

    /**
    * @see com.ralnoro.iquery.metadata.business.DataSelection#removeSelectedItem(SelectedItem)
    */
    public void removeSelectedItem(SelectedItem item) throws MetadataException {
        Utils.ensureNonNullArgument(item);
        removeSelectedItem(item.getItem());
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
    * Helper method that removes the selected item related to the dataItem.
    * If such selected item cannot be found, then nothing will happen.
    */
    private void removeSelectedItem(DataItem dataItem) {
        // Matching steps are removed before the selected item, and this happens even when the data
        // item is not currently selected.
        checkDataItemToBeDeletedForSteps(dataItem);
        int indexOf = getIndexOfSelectedItemFor(dataItem);
        if (indexOf != -1) {
            SelectedItem item = (SelectedItem)selectedItems.get(indexOf);
            // The listener is detached before the item leaves the list so that a removed item no
            // longer notifies this model.
            item.removeListener(this);
            selectedItems.remove(indexOf);
        }
    }

    /**
     * This method checks step objects to see if a step contains the dataitem.
     * If so, that step is removed.
     * @param dataItem
     */
    private void checkDataItemToBeDeletedForSteps(DataItem dataItem) {
        // Only items built on string, constant or resource-aware string expressions are checked
        // against steps; other expression types return without any change.
        ExpressionInterface e = dataItem.getExpression();
        if (e instanceof StringExpression || 
            e instanceof ConstantExpression ||
            e instanceof ResourceAwareStringExpression) {

            Role role = null;
            try {
                role = getResultItemRole(dataItem);
            } catch (MetadataException ee) {
                ee.printStackTrace();
                Logger.error(getMessage("DataSelectionImplResultItemCantRemove.txt"), this);
            }
            // Steps are looked up only for ROW and COLUMN; if the role lookup failed, role stays
            // null and no step is removed.
            if (role == Role.ROW || role == Role.COLUMN) {
                List steps = getSteps(role);

                if (steps == null)
                    return;
                Iterator iStep = steps.iterator();
                DataItem da;
                int ct = 0;
            
                BusinessModel mod = getBusinessModel();
                List businessItems = mod.getResources(BusinessItem.class);
                Iterator businessI = businessItems.iterator();
            
                String da1 = "";
                String da2 = "";
                while (iStep.hasNext()) {
                    StepInterface step = (StepInterface) iStep.next();
                    // The second argument is passed straight to the step as the depth of its
                    // resource search.
                    List dataItemsInStep = step.getResources(DataItem.class, 65535);
                    Iterator dataI = dataItemsInStep.iterator();
                    while (dataI.hasNext()) {
                        da = (DataItem)dataI.next();
                        BusinessItem bi = null;
                    
                        boolean found = false;
                        businessI = businessItems.iterator();
                        //find out if a business item with the dataItem's label exists in the model
                        while (businessI.hasNext()) {
                            bi = (BusinessItem)businessI.next();
                            // This inner iterator is restarted for each data item examined, so
                            // every data item is checked against all business items.
                            if (bi.getLabel().equals(dataItem.getLabel())) {
                                found = true;
                            }
                        }
                    
                        try {
                            da1 = dataItem.getID();
                            da2 = da.getID();
                        } catch (MetadataException ee) {
                            ee.printStackTrace();
                            Logger.error(getMessage("DataSelectionImplResultItemCantRemove.txt"), this);
                            break;
                        }
                        if (found == true && da1.equals(da2)) {
                            try {
                                // The value of ct counts the data items visited across all steps,
                                // not the steps themselves, and it is passed to removeStep as the
                                // position to remove.
                                removeStep(ct, role);
                            } catch (MetadataException ee) {
                                ee.printStackTrace();
                                Logger.error(getMessage("DataSelectionImplResultItemCantRemove.txt"), this);
                                break;
                            }
                            // After a match only the current step's data items stop being scanned;
                            // the loop over steps continues.
                            break;
                        }
                        ct++;
                    }
                }
            }
        }
    }

    /**
    * @see com.ralnoro.iquery.metadata.business.DataSelection#setResultItems(List)
    */
    public void setResultItems(List dataItems) throws MetadataException {
        dataItems = getDefensiveCopy(dataItems);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        // remove all old items
        SelectedItem item;
        // Listeners on the old items are detached first, so a replaced item no longer notifies
        // this model.
        Iterator iterator = selectedItems.iterator();
        while (iterator.hasNext()) {
            item = (SelectedItem)iterator.next();
            item.removeListener(this);
        }
        selectedItems.clear();

        DataItem dataItem;
        SelectedItem selectedItem;
        iterator = dataItems.iterator();
        while (iterator.hasNext()) {
            // Each element must be a DataItem, or a ClassCastException is thrown after the old
            // items have already been cleared. New items get no role argument here.
            dataItem = (DataItem)iterator.next();
            selectedItem = new SelectedItem(dataItem);
            selectedItem.addListener(this);
            selectedItems.add(selectedItem);
        }
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
      * @see com.ralnoro.iquery.metadata.business.DataSelection#setSelectedItems(java.util.List)
      */
    public void setSelectedItems(List newSelectedItems) throws MetadataException {
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        if (newSelectedItems != null) {
            // check for duplicate items in the list that is passed in
            Map tempMapOfDataItems = new HashMap();
            Iterator iterator = newSelectedItems.iterator();
            while(iterator.hasNext()) {
                Object item = iterator.next();
                // Every element must be a SelectedItem with a non-null data item; these checks run
                // before the old items are cleared so that bad input leaves the selection
                // unchanged.
                if (!(item instanceof SelectedItem)) {
                    throw new MetadataException(
                        getMessageFormatter("DataSelectionImpl.SetSelectedItems.NonSelectedItem.txt"));
                }

                SelectedItem selectedItem = (SelectedItem)item;
                DataItem di = selectedItem.getItem();
                if (di == null) {
                    throw new MetadataException(
                        getMessageFormatter("DataSelectionImpl.SetSelectedItems.NullDataItem.txt"));
                }

                if (tempMapOfDataItems.containsKey(di)) {
                    // A data item may appear only once, so the whole list is rejected before any
                    // state changes and the current selection stays intact on failure.
                    throw new MetadataException(
                        getMessageFormatter("DataSelectionImpl.SetSelectedItems.DuplicateItem.fmt",
                                          new Object[] {di}));
                } else {
                    tempMapOfDataItems.put(di, null);
                }
            }
            tempMapOfDataItems.clear();
        }

        SelectedItem item;
        Iterator iterator = selectedItems.iterator();
        while (iterator.hasNext()) {
            item = (SelectedItem)iterator.next();
            item.removeListener(this);
        }
        selectedItems.clear();

        if (newSelectedItems != null) {
            SelectedItem selectedItem;
            for (iterator = newSelectedItems.iterator(); iterator.hasNext();) {
                selectedItem = (SelectedItem)iterator.next();
                selectedItem.addListener(this);
                selectedItems.add(selectedItem);
            }
        }
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
      * Returns a list of selected items.
      * @return list of selected items.
      */
    public List getSelectedItems() {
        // Callers get a new list, so changing it does not alter this selection.
        return ListUtils.newList(selectedItems);
    }

    /**
      * Returns a list of selected items with the given role.
      * @param withThisRole Only items with this role will be returned in the list.
      * @return list of selected items.
      */
    public List getSelectedItems(Role withThisRole)
    throws MetadataException {
        // Each cache entry is an Object array whose first element holds the list of selected items
        // for that role; a role with no entry yields a new empty list.
        Object selectedItemsWithRole[] = (Object[])cachedSelectedItemsByRole.get(withThisRole);

        List results;
        if (selectedItemsWithRole != null) {
            results = ListUtils.newCOWList((List)selectedItemsWithRole[0]);
        } else {
            results = ListUtils.newList();
        }
        return results;
    }

    /**
    * @see com.ralnoro.iquery.metadata.business.DataSelection#getResultItems()
    */
    public List getResultItems() {
      // Each call copies the cached list, so later rebuilds do not show through to earlier
      // callers.
      return ListUtils.newCOWList(cachedResultItems);
    }

    
    /**
     * A combination of result items and the parents result items minus the intersection of the two.
     * 
     * @return the list of data items that are related to the resources used in this model and its parents relative to the current model.
     */
    public List getEffectiveResultItems() {
        
        List returnValue = null;
        BusinessQuery parentQuery = getParentQuery();
        
        boolean ignoreParentEffectiveItems =
            getQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);
    
        if (parentQuery != null && ! ignoreParentEffectiveItems) {
    
            List resultItems = getResultItems();
            returnValue = ListUtils.newList( resultItems );
    
            List parentResultItems = parentQuery.getEffectiveResultItems();
            Iterator it = parentResultItems.iterator();
    
            while (it.hasNext()) {
                DataItem item = (DataItem) it.next();
    
                // Items already present by equals are skipped, so a shared item appears once, at
                // its position in this query's result items.
                if (!returnValue.contains(item)) {
                    boolean found = false;
    
                    // Look through this query's result items to see if there
                    // are any items which reference this parent item. If there are,
                    // then the referencing result item takes precedence.
                    Iterator riIT = resultItems.iterator();
                    while (riIT.hasNext()) {
                        DataItem resultItem = (DataItem) riIT.next();
                        // A local reference to the parent item hides the parent item itself; the
                        // test is identity against the reference's direct base only, not a chain
                        // of references.
                        if (resultItem instanceof DataItemReference &&
                            ( (DataItemReference) resultItem).getBaseDataItem() == item) {
                            found = true;
                            break;
                        }
                    }
    
                    if (!found) {
                        returnValue.add(item);
                    }
                }
            }
    
        } else {
            // Without a parent, or when the property says to ignore it, the plain result items are
            // returned as they are, not a copy.
            returnValue = getResultItems();
        }
    
        return returnValue;
    }

    /**
     * Returns the rules of the given type that apply to this data selection.
     * @param type the type of rule.
     * @return the list of the effective rules for this data selection and the cascading models.
     */
    public List getRelevantRules(Class type) {
        return getEffectiveRules(type);
    }
    
    /**
     * This is the method that implements the functionality for {@link #getRelevantRules}
     * @param type the type of rule.
     * @return the list of the effective rules of the given type.
     */
    public List getEffectiveRules(Class type) {

        List returnList = ListUtils.newList();
    
        BusinessModel businessModel = getBusinessModel();
    
        // These three rule types resolve to the single most specific instance instead of a merged
        // list; all other types collect from this model and its ancestors through getObjects(true,
        // type).
        if (Governing.class.isAssignableFrom(type) ||
            DrillThroughToDetail.class.isAssignableFrom(type) ||
            RequiredDataSources.class.isAssignableFrom(type)) {
    
            // these are effective objects, so get the most specific variant
            // first look to see what's on the current model
            List tmpList = businessModel.getObjects(false, type);
    
            BusinessModel parentModel = businessModel.getParentBusinessModel();
    
            // while we haven't found one continue looking in the parent
            while (parentModel != null && tmpList.size() == 0) {
                businessModel = parentModel;
                tmpList = businessModel.getObjects(false, type);
                parentModel = businessModel.getParentBusinessModel();
    
            }
    
            int len = tmpList.size();
    
            // Of several matches on the winning model only the last one is returned, so
            // later-added rules override earlier ones.
            if (len > 0) {
                // we found one, so take the last element
                returnList.add(tmpList.get(len-1));
            }
    
        } else {
    
            returnList = businessModel.getObjects(true, type);
        }
    
        return returnList;
    }

    public Role getResultItemRole(DataItem dataItem) throws MetadataException {
        Role returnValue = null;
        SelectedItem item = null;

        // Get the index of the selected item in the list of selected items
        int indexOf = getIndexOfSelectedItemFor(dataItem);

        if (indexOf != -1) {
            // This DataItem is explicitly a result item
            item = (SelectedItem) selectedItems.get(indexOf);
        }

        // An explicit selected item reports its own role, which may be null; an item that is only
        // inherited through the parent query reports HIDDEN; anything else returns null.
        if (item != null) {
            returnValue = item.getRole();
        } else if (getEffectiveResultItems().contains(dataItem)) {
            returnValue = Role.HIDDEN;
        }

        return returnValue;
    }

    /**
     * Sets the role of a result item that is currently a selected item.
     * @param dataItem the data item whose role is being set.
     * @param role the role for the item in the selected data model.
     * @throws MetadataException if result items are not supported or the item
     * is not a selected item.
     */
    public void setResultItemRole(DataItem dataItem, Role role)
            throws MetadataException {

        if (dataItem == null) {
            throw new IllegalArgumentException(
                    getMessage("BusinessQueryImplMapItemNull.txt"));
        }

        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(
                    getMessageFormatter(
                            "DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        SelectedItem selectedItem = null;

        // Get the index of the selected item in the list of selected items
        int indexOf = getIndexOfSelectedItemFor(dataItem);

        if (indexOf != -1) {
            selectedItem = (SelectedItem) selectedItems.get(indexOf);
        }

        // Only existing selected items can change role; the role caches are rebuilt after each
        // change so that getResultItems(Role) reflects it.
        if (selectedItem != null) {
            // The data item is a currently selected item
            selectedItem.setRole(role);
            rebuildCachedItems();
        }
        else {
            // The data item is not currently in the list
            // We do not support adding new items to a report.
            throw new MetadataException(
                    getMessageFormatter(
                            "BusinessQueryImplDataItemNotResult.txt"));
        }

    }

    public List getResultItems(Role withThisRole) {

        Object cachedSelectedItemsWithRole[] =
            (Object[]) cachedSelectedItemsByRole.get(withThisRole);

        List results;
        // The cache maps a role to an array whose second element holds the item list; a role with
        // no entry yields a fresh empty list rather than null.
        if (cachedSelectedItemsWithRole != null) {
            results = ListUtils.newCOWList(
                    (List) cachedSelectedItemsWithRole[1]);
        }
        else {
            // Make a blank list
            results = ListUtils.newList();
        }
        return results;

    }

    private int getIndexOfSelectedItemFor(DataItem dataItem) {

        int index = -1;

        int numOfItems = selectedItems.size();
        // The loop stops at the first equal item, so with duplicates the earliest index is
        // returned; -1 means not selected.
        for (int lIndex = 0; lIndex < numOfItems && index == -1; lIndex++) {
            SelectedItem item = (SelectedItem) selectedItems.get(lIndex);
            DataItem selectedDataItem = item.getItem();

            // equals is called on the selected item, so a null dataItem simply yields -1 here.
            if (selectedDataItem.equals(dataItem)) {
                index = lIndex;
            }
        }

        return index;
    }


    
    public StructureOfData getInputStructure() {
    	return super.getStructure();
    }

    private void getReasonsFilterAssignmentsNotValid(List reasons,
            StructureOfData inputStructure) {

        Iterator iterator;
        FilterItem filter;
        Reason reason;
        List exprs;
        
        // check for any fraction of total expressions in filters
        for (iterator = filters.iterator(); iterator.hasNext();) {
            filter = (FilterItem) iterator.next();
            
            // Every FractionOfTotalExpression found in a filter's resources yields one reason, so
            // a filter holding two such expressions reports twice; this check runs for relational
            // and OLAP alike.
            exprs = filter.getResources(FractionOfTotalExpression.class, 0xffff);
    
            for (Iterator iter = exprs.iterator(); iter.hasNext();) {
                FractionOfTotalExpression fote = (FractionOfTotalExpression)iter.next();
                String filterText = filter.getIdentityString();
                String filterExpressionText = ""+filter.getExpression();
                String offendingFoTText = ""+fote;
                try {
                    // The readable text replaces the plain toString form only when conversion
                    // succeeds; on failure the toString text is kept and a warning is logged.
                    filterExpressionText = StringExpressionUtil.getInstance().getReadableText(filter.getExpression());
                }
                catch (MetadataException e) {
                    Logger.warn("MetadataException encountered getting StringExpression for FOT.", this);
                }
                String msgKey = "DataSelectionImpl.Filters.FractionOfTotal.fmt.txt"; 
                String args[] = new String[] { filterText, filterExpressionText, offendingFoTText };
                reason = new Reason(filter, Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_CANNOT_USE_FRACTIONOFTOTAL_IN_FILTER, msgKey, args);
                reasons.add(reason); 
            }
        }


        // for OLAP we can only filter based on result items
        if (inputStructure.isOLAP()) {

            iterator = filters.iterator();
            boolean foundMatchingResult;
            IdentityList filterBySelectedItem = new IdentityList();
            
            filter = null;
            while (iterator.hasNext()) {
                foundMatchingResult = false;
                filter = (FilterItem) iterator.next();
                
                List filterDataItems = filter.getDataItems(0);
                
                Iterator fdiIterator = filterDataItems.iterator();
                
                while (fdiIterator.hasNext()) {
                    DataItem filterDataItem = (DataItem)fdiIterator.next();
                    
                    //Check to make sure that this data item is valid
                    List reasonsForDataItem = filterDataItem.getReasonsUnusable();
                    if (reasonsForDataItem.size() == 0) {
                          // Aliases are unwound to their base item so that a filter on a reference
                          // and a result item on the same base compare as the same item; the
                          // comparison below is by identity, not equals.
                          while (filterDataItem instanceof DataItemReference)
                            filterDataItem = ((DataItemReference) filterDataItem).getBaseDataItem();
                        
                        // Only filters whose base item matches some item in the
                        // result are checked further
                        List sItems = getSelectedItems();
                        Iterator resultIterator = sItems.iterator();
                        DataItem resultDataItem;
                        
                        // The scan stops at the first match, but foundMatchingResult is set once
                        // per filter and is not reset per filter data item, so after one match
                        // every later data item of the same filter is also treated as matched.
                        while (resultIterator.hasNext() && !foundMatchingResult) {
                            SelectedItem resultItem = (SelectedItem)resultIterator.next();
                            resultDataItem = resultItem.getItem();
                            
                            // Search aliases looking for matches
                            while (resultDataItem instanceof DataItemReference)
                                resultDataItem = ((DataItemReference) resultDataItem).getBaseDataItem();
                            
                            if (resultDataItem == filterDataItem)
                                foundMatchingResult = true;
                        }
                        if (! foundMatchingResult)
                            continue;
                        
                        // check to make sure that the filter is not using more than one filtering
                        // on the same item
                        ExpressionInterface filterExpression = filter.getExpression();
                        if (filterExpression instanceof MemberFilterExpression ||
                            filterExpression instanceof TimeFilterFirstLastPeriodsExpression ||
                            filterExpression instanceof TimeFilterNParallelPeriodsExpression ||
                            filterExpression instanceof TimeFilterNPeriodsExpression ||
                            filterExpression instanceof TimeRangeFilterExpression) {
                            // Only one member or time filter may target a given base item; the
                            // second and any later one each add a reason, while other filter
                            // expression types are never counted here.
                            if (!filterBySelectedItem.contains( filterDataItem ))
                                filterBySelectedItem.add( filterDataItem );
                            else {
                                String msgKey = "DataSelectionImplOneFilterPerDataItem.fmt.txt"; 
                                String args[] = new String[] { filterDataItem.getLabel() };
                                reason = new Reason(filterDataItem, Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_OLAP_DDL_FILTER_RULE, msgKey, args);
                                reasons.add(reason); 
                            }
                        }
                    } else {
                        // An unusable filter data item contributes its own reasons and skips the
                        // result-item and duplicate checks entirely.
                        reasons.addAll( reasonsForDataItem );
                    }
                }
            }
        }
    }

    private void getReasonsRoleAssignmentsNotValid(List reasons,
            StructureOfData inputStructure) {
        List list = this.getSelectedItems();
        Iterator iterator = list.iterator();

        if (inputStructure.isRelational()) {

            Role role;
            boolean isMeasure;
            SelectedItem selectedItem;
            Reason reason;
            Role measureRole = null;
            DataItem dataItem;
            int rowCount = 0;
            int columnCount = 0;
            boolean testForMeasureRoleDiff;

            while (iterator.hasNext()) {
                selectedItem = (SelectedItem)iterator.next();
                role = selectedItem.getRole();
                dataItem = selectedItem.getItem();

                // Only aggregate-usage items are treated as measures; hidden-or-inactive roles are
                // excluded from the measure consistency check.
                isMeasure = (dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE);

                // Only care about this if they are an agregatable DI and if there
                // is a role.
                testForMeasureRoleDiff = (isMeasure && role != null &&
                    ! Role.isInactiveRole(this, role));

                if (role == null || role == Role.COLUMN ||
                    role == Role.ROW || role == Role.BACKGROUND ||
                    role == Role.HIDDEN) {

                    if (testForMeasureRoleDiff && role != null) {
                        // this is a measure so make sure their role matches any other measures
                        if (measureRole == Role.HIDDEN ||
                            measureRole == null) {
                            // no visible measure role yet, so remember this one
                            measureRole = role;
                        }
                        else {
                            // if the role is not hidden and we have a role for the measures
                            // make sure they are the same
                            if (role != Role.HIDDEN &&
                                role != measureRole) {
                                reason = new Reason(dataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_OLAP_ROLE_RULE_1,
                                        "BusinessQueryImplRoleToRoleError.txt", null);
                                reasons.add(reason);
                            }
                        }
                    }
                }
                else {
                    // Relational queries accept only null, COLUMN, ROW, BACKGROUND and HIDDEN; any
                    // other role, for example PAGE, is reported here.
                    reason = new Reason(selectedItem.getItem(), Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_ONLY_COLUMN_AND_NULL_ROLE_ALLOWED,
                            "BusinessQueryImplRoleError.txt", null);
                    reasons.add(reason);
                }
                if (role == Role.COLUMN)
                    columnCount++;
                else if (role == Role.ROW)
                    rowCount++;
            }

            // Rows need at least one column, and a relational row layout needs the measures in an
            // output result role; with no visible measure, measureRole stays null and the second
            // reason is added.
            if (rowCount > 0) {
                if (columnCount == 0) {
                    reason = new Reason(null, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_OLAP_ROLE_RULE_6,
                            "BusinessQueryImplRoleOrderError.txt", null);
                    reasons.add(reason);
                }

                // Make sure the role is OK with measures
                if (measureRole == null ||
                    ! Role.isOutputResultRole(this, measureRole)) {
                    reason = new Reason(null, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_NO_ROLAP_MEASURE,
                            "DataSelectionImpl.NoROLAPMeasure.txt", null);
                    reasons.add(reason);
                }
            }
        }
        else if (inputStructure.isOLAP()) {

            DataItem dataItem = null;
            Role role = null;
            
            String dimensionName = null;
            boolean inMeasureDimension = false;
            // Keeps track of the role that each dimension is going to be used for
            Map dimensionMap = new HashMap();
            Map dataItemDimMap = new HashMap();
            try {
            	// If dimension lookup fails the map stays empty; the later label and
            	// reason-tracking helpers then find no holder for a dimension and skip it.
            	dataItemDimMap = getDataItemDimMap(list);
            } catch (MetadataException e1) {
            	e1.printStackTrace();
            }
            
            Reason reason;

            int columnCount = 0;
            int rowCount = 0;
            
            while (iterator.hasNext()) {
                SelectedItem selectedItem = (SelectedItem)iterator.next();
                dataItem = selectedItem.getItem();

                role = selectedItem.getRole();
                // PAGE is rejected for OLAP, but the item still passes through the dimension
                // checks below.
                if (role == Role.COLUMN) columnCount++;
                else if (role == Role.ROW)    rowCount++;
                else if (role == Role.PAGE) {
                    reason = new Reason( dataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_PAGE_ROLE_IN_OLAP_IS_NOT_PERMITTED,
                                        "BusinessQueryImplPageRoleError.txt", null );
                    reasons.add( reason );
                }
                
                try {
                    dimensionName = BusinessQueryOLAPUtil.getDimensionName(this, dataItem);
                    inMeasureDimension = BusinessQueryOLAPUtil.isInMeasureDimension(this, dataItem);
                    
                    // Only check items whose dimension has already been seen
                    if (dimensionMap.containsKey(dimensionName)) {
                    	
                        // Only generate a reason if this data item is not included in any other existing reasons
                    	if (inMeasureDimension) {
                    		
                    		Role existingRole = (Role)dimensionMap.get(dimensionName);
                    		
                    		// CASE 1: IF WE HAVE ANY BACKGROUND ROLE DIS THEN THERE MUST BE ONE AND ONLY ONE DI FOR THAT DIMENSION
                    		// OR THAT DIMENSION HAS TO BE HIDDEN
                    		if (existingRole == Role.BACKGROUND || role == Role.BACKGROUND) {
                    			// With a BACKGROUND role involved, any further visible item of the
                    			// measure dimension is an error, for example measures A BACKGROUND
                    			// and B COLUMN.
                    			if (role != Role.HIDDEN &&
                    			    !isReasonCreated(dataItem, dimensionName, Reason.SUBREASON_OLAP_ROLE_RULE_4, dataItemDimMap)) {
                    				String dataItemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
                    				String args[] = new String[] { dataItemLabels };
                    				reason = new Reason(dataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_OLAP_ROLE_RULE_4,"BusinessQueryImplRoleOneMeasureError.fmt.txt", args);
                            		reasons.add(reason);
                            		addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
                    			}
                    		} 
                    		
                    		// CASE 2: IF WE HAVE ANY OUTPUT RESULT ROLE DIs THEN THEY HAVE TO BE OF THE SAME ROLE
                    		if ((role != null || existingRole != null) &&
                    			role != Role.HIDDEN && 
                    			role != existingRole) {
                    			if (!isReasonCreated(dataItem, dimensionName, Reason.SUBREASON_OLAP_ROLE_RULE_1, dataItemDimMap)) {
                    				String dataItemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
                    				String args[] = new String[] { dataItemLabels };
                    				// If we do not have the same role then this is an error
                    				reason = new Reason(dataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_OLAP_ROLE_RULE_1,"BusinessQueryImplRoleToRoleError.fmt.txt", args);
                            		reasons.add(reason);
                            		addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
                    			}
                    		}

                    		if (role != null && existingRole == null) {
                    			dimensionMap.put(dimensionName, role);
                    		}
                    	} else {
                    		// A non-measure dimension may only be used by one data item
                    		if (!isReasonCreated(dataItem, dimensionName, Reason.SUBREASON_OLAP_ROLE_RULE_2, dataItemDimMap)) {
                    			String dataItemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
                    			String args[] = new String[] { dataItemLabels };
                    			reason = new Reason(dataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_OLAP_ROLE_RULE_2, "BusinessQueryImplRoleMeasureError.fmt.txt", args);
                    			reasons.add(reason);
                    			addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
                    		}
                    		continue;
                    	}
                    }
                } catch (MetadataException e) {
                	reason = new Reason(dataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_NOT_SPECIFIED, e);
                	reasons.add(reason);
                }
                // Hidden items never overwrite the role stored for their dimension, so they cannot
                // mask or cause a role conflict.
                if (role != Role.HIDDEN) {
                    dimensionMap.put(dimensionName, role);
                }
            }
            // As in the relational case, rows without any column are reported once.
            if (rowCount > 0 && columnCount == 0) {
                reason = new Reason(null, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_OLAP_ROLE_RULE_6,
                        "BusinessQueryImplRoleOrderError.txt", null);
                reasons.add(reason);
            }
        }
    }
    // Private Methods
    private String getDataItemLabels(String dimensionName, Map dataItemDimMap) {
    	StringBuffer sb = new StringBuffer();
    	DataItemsReasonsHolder drh = (DataItemsReasonsHolder) dataItemDimMap.get(dimensionName);
    	if (drh == null) return sb.toString();
    	List dataItems = drh.getDataItems();
    	Iterator iter = dataItems.iterator();
    	while (iter.hasNext()) {
    		DataItem item = (DataItem) iter.next();
    		// Labels are joined with ", " and no trailing separator, e.g. A, B, C; a dimension
    		// with no holder yields an empty string.
    		sb.append(iter.hasNext() ? item.getLabel() + ", " : item.getLabel());
    	}
    	return sb.toString();
	}
	private void addReasonToMap(Reason reason, DataItem dataItem,
			String dimensionName, Map dataItemDimMap) {
		DataItemsReasonsHolder drh = (DataItemsReasonsHolder) dataItemDimMap.get(dimensionName);
		if (drh == null) return;
    	List reasonList = drh.getReasons();
    	reasonList.add(reason);
	}
	private boolean isReasonCreated(DataItem dataItem, String dimensionName, int subReason, Map dataItemDimMap) {
		boolean isReasonCreated = false;
		if (dataItemDimMap.containsKey(dimensionName)) {
			DataItemsReasonsHolder drh = (DataItemsReasonsHolder) dataItemDimMap.get(dimensionName);
			List dataItems = drh.getDataItems();
			List reasons = drh.getReasons();
			// A reason counts as created only if the item belongs to that dimension and a reason
			// with the same sub-reason is already stored there, regardless of which item it was
			// raised for.
			if (dataItems.contains(dataItem)) {
				// This data item is in the list
				// Now check to see if we have created this reason yet
				Iterator iter = reasons.iterator();
				while (iter.hasNext()) {
					Reason reason = (Reason) iter.next();
					if (subReason == reason.getSubReason()) {
						isReasonCreated = true;
						break;
					}
				}
				
			}
		}
		return isReasonCreated;
		
	}
	private Map getDataItemDimMap(List selectedItemsList) throws MetadataException {
		Map dataItemDimMap = new HashMap();
		Iterator iter = selectedItemsList.iterator();
		while (iter.hasNext()) {
			SelectedItem selectedItem = (SelectedItem) iter.next();
			DataItem dataItem = selectedItem.getItem();
			// Items are grouped by dimension name in selection order; the name is looked up
			// through the item's own business model, not this query.
			String dimName = BusinessQueryOLAPUtil.getDimensionName(dataItem.getBusinessModel(), dataItem);
			if (dataItemDimMap.containsKey(dimName)) {
				DataItemsReasonsHolder drh = (DataItemsReasonsHolder) dataItemDimMap.get(dimName);
				List dataItems = drh.getDataItems();
				dataItems.add(dataItem);
			} else {
				DataItemsReasonsHolder drh = new DataItemsReasonsHolder();
				List dataItems = drh.getDataItems();
				dataItems.add(dataItem);
				dataItemDimMap.put(dimName, drh);
			}
		}
		return dataItemDimMap;
		
	}

    private void getReasonsFractionOfTotalsNotValid(List reasons, StructureOfData inputStructure) {

        List resultItemsList = getResultItems();
        List selectedItemsList = this.getSelectedItems();
        Iterator iterator = selectedItemsList.iterator();

        if (inputStructure.isRelational()) {

            boolean isRolap = false;
            Map fractionOfTotalItems = null;

            while (iterator.hasNext()) {

                SelectedItem selectedItem = (SelectedItem) iterator.next();
                Role role = selectedItem.getRole();

                // A ROW role on any selected item makes the relational query ROLAP. This decides
                // which fraction-of-total rules are applied below.
                if (role == Role.ROW && !isRolap) {
                    isRolap = true;
                }

                // collect the fraction of total expressions of the active items
                if (role != Role.BACKGROUND && !Role.isInactiveRole(this, role)) {
                    DataItem dataItem = selectedItem.getItem();
                    List foteList = getFractionOfTotalItems(dataItem);
                    if (foteList != null) {
                        if (fractionOfTotalItems == null) {
                            fractionOfTotalItems = new HashMap();
                        }
                        // Keyed by the SelectedItem, so a data item selected twice is checked once
                        // for each selection. A HashMap does not keep order, so reasons for
                        // different items can come out in any order.
                        fractionOfTotalItems.put(selectedItem, foteList);
                    }
                }

            }  // while (iterator.hasNext())


            if (fractionOfTotalItems != null) {

                Iterator iter = fractionOfTotalItems.entrySet().iterator();

                while (iter.hasNext()) {

                    Map.Entry entry = (Map.Entry) iter.next();
                    SelectedItem foteSelectedItem = (SelectedItem) entry.getKey();
                    DataItem foteDataItem = foteSelectedItem.getItem();
                    List foteList = (List) entry.getValue();

                    String dataitemText = foteDataItem.getIdentityString();

                    String expressionText = null;
                    try {
                        expressionText = StringExpressionUtil.getInstance().getReadableText(foteDataItem.getExpression());
                    }catch(MetadataException msee) {
                        // If no readable text can be built, the expression's own string form goes
                        // into the message, so the check goes on instead of failing.
                        expressionText = ""+foteDataItem.getExpression();
                    }

                    Iterator iter2 = foteList.iterator();
                    while (iter2.hasNext()) {

                        FractionOfTotalExpression fote = (FractionOfTotalExpression) iter2.next();
                        DataItem denominator = fote.getDenominator();
                        int denominatorType = fote.getDenominatorType();

                        if (isRolap) {
                            // Denominator type 0 with a named denominator needs that denominator
                            // in the result items and with a role. Other denominator types are not
                            // checked under ROLAP.
                            if (denominatorType == 0 && denominator != null) {
                                // the denominator must be returned by the query
                                if (!resultItemsList.contains(denominator)) {
                                    String offendingFoTText = denominator.getIdentityString();
                                    String msgKey = "DataSelectionImpl.FractionOfTotal.MissingDependency.fmt.txt";
                                    String[] args = {dataitemText, expressionText, offendingFoTText};
                                    Reason reason = new Reason(foteDataItem, Reason.REASON_INVALID_MODELING, Reason.SUBREASON_INVALID_RESULT_ITEM, msgKey, args);
                                    reasons.add(reason);
                                    // A missing denominator gets a single reason. The role check
                                    // is skipped, since an item that is not returned cannot have a
                                    // role.
                                    continue;
                                }
                                // ... and have a role assigned
                                Role denRole = getSelectedItemRole(selectedItems, denominator);
                                if (denRole == null) {
                                    String offendingFoTText = denominator.getIdentityString();
                                    String msgKey = "DataSelectionImpl.FractionOfTotal.NoRoleAssigned.fmt.txt";
                                    String[] args = {dataitemText, expressionText, offendingFoTText};
                                    Reason reason = new Reason(foteDataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_INVALID_RESULT_ITEM, msgKey, args);
                                    reasons.add(reason);
                                }
                            }
                        }
                        // non-ROLAP queries only allow fractions of grand totals
                        else if (denominatorType != 1) {
                            String msgKey = "DataSelectionImpl.FractionOfTotal.OnlyFractionOfGrandTotalsAllowed.fmt.txt";
                            String[] args = {dataitemText, expressionText};
                            Reason reason = new Reason(foteDataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_INVALID_RESULT_ITEM, msgKey, args);
                            reasons.add(reason);
                        }

                    }  // while (iter2.hasNext())

                }  // while (iter.hasNext())

            }  // if (fractionOfTotalItems != null)

        }  // if (inputStructure.isRelational())

    } // getReasonsFractionOfTotalsNotValid

    /**
     * Items are compared by identity, not equals. The first matching selection wins, and the
     * result is null when the item is not selected.
     */
    private Role getSelectedItemRole(List selectedItems, DataItem item) {
        Role result = null;
        Iterator iterator = selectedItems.iterator();
        while (iterator.hasNext() && result == null) {
            SelectedItem selectedItem = (SelectedItem) iterator.next();
            DataItem dataItem = selectedItem.getItem();
            if (dataItem == item) {
                result = selectedItem.getRole();
            }
        }
        return result;
    } // getSelectedItemRole

	protected List getFractionOfTotalItems(DataItem dataItem)
	{
	    DataItem test = dataItem;
	    // resolve reference if that's what we have
	    while( test instanceof DataItemReference )
		{
	        test = ((DataItemReference)test).getBaseDataItem();
	    }
	    // Walks down any chain of references to the base data item, because fraction-of-total
	    // expressions are resources of the base item, not of its references.
	    return test.getResources(FractionOfTotalExpression.class, 65535);
	} // getFractionOfTotalItems


	/**
	 * Always returns four entries in the order hostname, port, userID, password. Any entry is null
	 * when a link in the chain from dimension to credentials is missing, so callers must check
	 * each entry for null and not the list size.
	 */
	public ArrayList getCubeConnectionProperties( final OlapItem olapItem )
														throws MetadataException
	{
	    final ArrayList connectionProps = new ArrayList(4);
	    String hostname = null;
	    String port = null;
	    String userID = null;
	    String password = null;
	    Connection conn = null;

	    //get the parent dimension
		final Dimension dim = olapItem.getOwningDimension();
		if (dim!=null) {

		    //get the parent cube
			final Cube cube = dim.getOwningCube();
			if (cube!=null) {

			    //get the parent OlapSchema object
				final OlapSchema olapSchema = cube.getOwningOlapSchema();
				if (olapSchema!=null) {

				    //get the list of parent SoftwareServers
					final java.util.List servers = olapSchema.getSoftwareServers();
					if (servers.size()>0) {

					    //get 1st server
						final SoftwareServer server = (SoftwareServer) servers.get(0);

					    //get list of connections
						final java.util.List connections = server.getConnections();
						if (connections.size()>0) {

						    //get 1st connection
							conn = (Connection) connections.get(0);

						    //get hostname and port
							hostname = conn.getHostname();
							port     = conn.getPort();

							final java.util.List listCredentials = conn.getCredentialsList();
							if (listCredentials != null && listCredentials.size() != 0)
							{
							    final Credentials credentials = (Credentials) listCredentials.get(0);
							    if (credentials != null)
								{
							        userID   = credentials.getUserid();
							        password = credentials.getPassword();
								} // if (credentials != null)
							} // if (listCredentials != null && listCredentials.size() != 0)
						} // if (connections.size()>0)
					} // if (servers.size()>0)
				} // if (olapSchema!=null)
			} // if (cube!=null)
		} // if (dim!=null)

		//load list of connection properties
		connectionProps.add( hostname );
		connectionProps.add( port );
		connectionProps.add( userID );
		connectionProps.add( password );

		return connectionProps;

	} // getCubeConnectionProperties

    public boolean isValid() {
        // Runs the full check every time, so it costs as much as getReasonsNotValid.
        return getReasonsNotValid().size() == 0;
    }


    public boolean isAxisValuesCoalesced() {
        return coalescedIndicator ;
    }


    public List getReasonsNotValid() {
        List reasons = ListUtils.newList();
         StructureOfData structureOfData = getStructure();


        // check data selection
        try {

            // Each check adds to the same list, and the order of the checks is the order of the
            // reasons. The constant check has to run just before the join path check, since it
            // decides whether join path reasons are added.
            getReasonsResultItemsNotValid(reasons, structureOfData);
            getReasonsRoleAssignmentsNotValid(reasons, structureOfData);
            getReasonsFractionOfTotalsNotValid(reasons, structureOfData);

			boolean onlyConstants = false;
			int preConstantSize = reasons.size();
			getConstantOnlyReasons(reasons, structureOfData);
			// onlyConstants is true when getConstantOnlyReasons added no reason, which happens
			// when the query is not relational, has no result items or has at least one
			// non-constant result item. Only then does a bad join path give a reason of its own,
			// so a constants-only query gets the "no data sources" reason and no join path reason.
			if (preConstantSize == reasons.size()) {
				onlyConstants = true;
			}

            List joinPath = getJoinPathAddingReasons(reasons, onlyConstants);
            getReasonsBusinessModelObjectUsesNotValid(reasons, joinPath);
            getReasonsResultIDsNotValid(reasons);
            getReasonsFilterAssignmentsNotValid(reasons, structureOfData);
            getReasonsBusinessQueryRankFilterNotValid(reasons, structureOfData);
            getReasonsStepFilterNotValid(reasons, structureOfData);
            getReasonsRelationalDataSourcesNotValid(reasons, structureOfData);

       } catch (MetadataUnresolvedException e) {

       		BusinessModelResource unres = e.getUnresolvedResource();
       		String msgkey = null;

       		// OMR object
       		if (unres instanceof AbstractModelRepositoryResource) {
       			msgkey = "DataSelectionImpl.QueryNotRunnableBecauseOfUnresolvedOMRObject.fmt.txt";
       		}

       		// IQ object
       		else {
       			msgkey = "DataSelectionImpl.QueryNotRunnableBecauseOfUnresolvedIQObject.fmt.txt";
       		}

       		Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_IS_UNRESOLVED,
       					    msgkey, new String[] {unres.getIdentityString()} );
       		reasons.add(reason);
       }
        if (reasons.size() > 0) {
            if (Logger.isDebugEnabled(this))
			{
                Logger.debug("DataSelectionImpl.getReasons() is returning a non-empty list for this data selection: "+getIdentityString(),this);
                Logger.debug(" ... reasons are: "+reasons.toString(),this);
                Logger.debug("State of business model family:",this);
                // The family state string is built only when debug logging is on, since it may
                // cost a lot to build.
                String logthis = getFamilyStateDebugString();
                Logger.debug(logthis,this);
            }
        }

        return reasons;
    }

    /**
     * Check to see if any of the underlying datasources contained in the data
     * selection are not valid.  This is done using the MetadataDataSource
     * object.  If any data sources are marked unusable, their reasons are added
     * for the selection.  The data sources are accessible
     * via {@link com.ralnoro.iquery.generation2.MetadataDataSource#getUniqueDataSources(boolean)}
     * and reasons unusable are accessible via
     * {@link com.ralnoro.iquery.metadata.business.DataSource#getReasonsUnusable()}
     *
     * @param reasonsOut
     *                        what to add reasons to
     * @param inputStructure
     *                        what structure our query is using
     */
    private void getReasonsRelationalDataSourcesNotValid(List reasonsOut, StructureOfData inputStructure)
    {
    	// if this is a relational query we'll have some data sources to worry about
		if( ! inputStructure.isOLAP() )
		{
			// instantiate a MetadataDataSource object
			MetadataDataSource mds = new MetadataDataSource();
			// hand it our query
			try
			{
				mds.initializeDataForModel(this);
				List dataSources = mds.getUniqueDataSources(true);
				Iterator it = dataSources.iterator();
				while(it.hasNext())
				{
					DataSource ds = (DataSource)it.next();
					List reasons = ds.getReasonsUnusable();
					// if we came up with any reasons why one of the data
					// sources isn't usable, add them to our reason set
					if (reasons.size() > 0)	reasonsOut.addAll(reasons);
				}
			}catch(IQueryServicesException iqse)
			{
				// If the data sources cannot be worked out, no reason is added here, so the
				// selection can still pass validation and fail only when it runs.
				Logger.debug("Could not determine data sources for query.  Query will fail when executed.",this,iqse);
			}
		}
    } // getReasonsRelationalDataSourcesNotValid(List, StructureOfData)


    /**
     * Checks that at least one item is visible, that starting levels are only used on hierarchies,
     * and the category limits: 31 for relational and ROLAP queries, plus usage and aggregation
     * rules for ROLAP.
     */
    private void getReasonsResultItemsNotValid(List reasons, StructureOfData inputStructure) {

        boolean atleastOneVisibleItem = false;
        boolean hasRow = false;

        int selectedCategoriesCount = 0;

        // check the roles and count the category items
        Iterator iter = selectedItems.iterator();
        while (iter.hasNext()) {
            SelectedItem selectedItem = (SelectedItem) iter.next();

            Role role = selectedItem.getRole();

            if (role == Role.ROW && !hasRow)
			{
                hasRow = true;
            }

            // if this isn't a hidden item then we have an item to be displayed
            // in the result set from a user perspective
            boolean isOutputResultItem = Role.isOutputResultRole(this,role);
            if(! atleastOneVisibleItem && isOutputResultItem)
			{
                atleastOneVisibleItem = true;
            }
            if(selectedItem.getItem().getUsage() == DataItemActionType.USAGE_CATEGORY) {
            	selectedCategoriesCount++;
            }
        }

		// check the use of starting levels
		iter = selectedItems.iterator();
		while (iter.hasNext())
		{
			SelectedItem selectedItem = (SelectedItem) iter.next();
			DataItem baseItem = selectedItem.getItem();
			ExpressionInterface expression = baseItem.getExpression();
			String startingLevelName = null;


			try
			{
				startingLevelName = baseItem.getStartingLevelName();
			}
			catch (MetadataException metadataException)
			{
				// An error reading the starting level gives a reason, but the loop keeps going.
				// startingLevelName stays null, so the hierarchy check below is skipped for that
				// item.
				Reason reason =
						      new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_UNABLE_TO_GET_STARTING_LEVEL,
										 metadataException);
				reasons.add(reason);

			} // Catch

			if (startingLevelName != null && !(expression instanceof Hierarchy))
			{
				// a starting level is only valid on a hierarchy
				Reason reason =
						      new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_INVALID_STARTING_LEVEL,
										 "DataSelectionImplInvalidUseOfStartingLevel.txt", null);
				reasons.add(reason);

			}	// if (startingLevelName != null && !(expression instanceof Hierarchy))
		}	// while (iter.hasNext())

        // ROLAP here means a ROW item in a relational query, the same test used for fractions of
        // totals.
        boolean isRolap = hasRow && inputStructure.isRelational();

        // check technology-specific rules
        // make sure there is at least one resulting column
        if (atleastOneVisibleItem)
		{
			// relative time measures are checked for OLAP queries
			boolean isValid = true;
			if( inputStructure.isOLAP() ) {
				isValid = checkRelativeTimeMeasure();
			}

			if( ! isValid )
			{
				Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_NO_TIME_DIM_FOR_TIME_MEASURE, "DataSelectionImplBadTimeMeasure.txt", null);
				reasons.add(reason);
			}

            // check relational table limitations:
            // more than 31 categories are invalid when totals are needed
            if (inputStructure.isRelational() && !hasRow)
			{

                boolean tooManyCats = false;
                // With 32 or more categories, a plain relational query is rejected only when
                // totals are needed, either column totals or totals required by fraction-of-total
                // items. For example, 40 categories with TOTAL_NONE and no such items stays valid.
                if (selectedCategoriesCount > 31)
				{
                	String totalType = getTotalType(Role.COLUMN);
                	// The totals type is compared by value, so any "TOTAL_NONE" string counts as
                	// having no totals.
                	boolean hasTotals = totalType != null && !totalType.equals("TOTAL_NONE");
                	if (hasTotals) {
                		tooManyCats = true;
                	} else {
                		// need to check totals associated with the fraction of totals
                		try {
                			List fotItems = new ArrayList();
                			fotItems = FractionOfTotalUtilImpl.getFractionOfTotalItems(this);
                			tooManyCats = fotItems != null && fotItems.size() > 0;
                		} catch (GenerationException ge) {
                			Logger.debug("Exception occurred when trying to get fraction of total items ", this, ge);
                		}

                	}
                }
                if (tooManyCats) {
                    Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_RELATIONAL_GT_31CATEGORIES_NOT_SUPPORTED,
                    							"DataSelectionImpl.RelationalTooManyCategories.txt", null);
                    reasons.add(reason);
                }
			}
            // if this is a ROLAP query with too many category items
            else if (isRolap)
			{
                // check limitation - down to 31
                if (selectedCategoriesCount > 31)
				{
                    Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_ROLAP_GT_31CATEGORIES_NOT_SUPPORTED,
                    							"DataSelectionImpl.RolapTooManyCategories.txt", null);
                    reasons.add(reason);
                }

				// now check each item for an OMR usage types that aren't
				// allowed in ROLAP queries
				iter = selectedItems.iterator();

				while (iter.hasNext())
				{
					SelectedItem selectedItem = (SelectedItem) iter.next();
					DataItem dataItem = selectedItem.getItem();
					Role role = selectedItem.getRole();

					// if this is a "result role"
					if( Role.isOutputResultRole(this,role) )
					{
						// ... does the item have a usage type that's not
						// supported for output result items in ROLAP?
						DataItemActionType usage = dataItem.getUsage();
						// Output items in ROLAP may only be aggregates or categories.
						boolean usageIsNotSupport = ! (usage.equals(DataItemActionType.USAGE_AGGREGATE)
													   || usage.equals(DataItemActionType.USAGE_CATEGORY) );
						if( usageIsNotSupport )
						{
							// add an error
							String msgKey="DataSelectionImpl.UsageType.NotSupportedInROLAP.fmt.txt";
							String itemText = dataItem.getLabel();
							String[] args = {itemText, usage.toString(), role+""};
							Reason reason= new Reason(dataItem, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_ROLAP_USAGE_NO_ALLOWED, msgKey, args);

							reasons.add(reason);
						}
						else // usage is supported but we need to check other factors
						{
							// is the usage type aggregate?
							if( usage.equals(DataItemActionType.USAGE_AGGREGATE) )
							{
								// get the aggregation operation
								Function itemFunction = dataItem.getAggregationType();

								// An aggregate with no aggregation function is not checked for
								// distinct counting.
								if (itemFunction != null) {
									// get the id so we can do function/check identification
									// based on our own static final FunctionNameID object
									FunctionNameID itemFunctionID = itemFunction.getFunctionNameID();

									// if it's either COUNT_DISTINCT or NDISTINCT we'll need to add a reason
									// that count distinct is not allowed in ROLAP queries
									if (FunctionNameID.COUNT_DISTINCT.equals(itemFunctionID) || FunctionNameID.N_DISTINCT.equals(itemFunctionID)) {
										// add an error
										String msgKey="DataSelectionImpl.CountDistinct.NotSupportedInROLAP.fmt.txt";
										String itemText = dataItem.getLabel();
										String[] args = {itemText, usage.toString()};
										Reason reason= new Reason(dataItem, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_ROLAP_COUNT_DISTINCT_NOT_ALLOWED, msgKey, args);
										reasons.add(reason);
									} // if (FunctionNameID.COUNT_DISTINCT.equals(itemFunctionID) || FunctionNameID.N_DISTINCT.equals(itemFunctionID)) {
								} // if (itemFunction != null) {
							} // if( usage.equals(DataItemActionType.USAGE_AGGREGATE) ) {
						} // if (usage is supported) else {...}
					} // if( Role.isOutputResultRole(this,role) ) {
				} // while (iter.hasNext())
            } // else if (isRolap) {
        }

		else
		{
			// there are no output result items
            Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_NO_NON_HIDDEN_RESULT_ITEMS_IN_QUERY,
            							"DataSelectionImplNoReturnedResultItem.txt", null);
            reasons.add(reason);
		}
	} // getReasonsResultItemsNotValid

    private void getReasonsBusinessModelObjectUsesNotValid(List reasons, List joinPath) {
        // Collect the possibly referenced business model objects
        List bmos = this.getAllEffectiveReferencedBusinessModelObjects();

		// Joins outside the effective join path are removed, so unusable joins that the query
		// never uses give no reasons. With a null path every join is kept.
		if(joinPath!=null)
		{
			// ignore joins that are not in the join path
			Iterator iterator = bmos.iterator();
			while (iterator.hasNext()) {
				Object object = iterator.next();
				if( object instanceof Join && !joinPath.contains(object) ) {
					iterator.remove();
				}
			}
		}

        // Turn them into reasons if they are not valid.
        Iterator it = bmos.iterator();
        while(it.hasNext()) {
            BusinessModelObject bmo = (BusinessModelObject) it.next();
            List thisObjectsReasons = bmo.getReasonsUnusable();

            // union returned list
            reasons.addAll(thisObjectsReasons);
        }

    } // getReasonsBusinessModelObjectUsesNotValid

    private void getReasonsResultIDsNotValid(List reasons) {

        Map resultItemMap = new HashMap();

        Iterator it = selectedItems.iterator();
        while (it.hasNext()) {

            SelectedItem selectedItem = (SelectedItem) it.next();
            DataItem resultItem = selectedItem.getItem();
            String resultSetID = resultItem.getResultSetID();
            // Null IDs are also tracked under a null key, so two items with no result set ID are
            // also counted as duplicates.
            String upperResultSetID = null; // result set IDs are compared case-insensitively
            if (resultSetID != null)
			{
                upperResultSetID = resultSetID.toUpperCase();
            }

            // if it's a dup
            DataItem di = (DataItem) resultItemMap.get(upperResultSetID);
            if (di != null) {

                Reason reason = null;
                // The same data item selected twice and two different items with the same ID get
                // different reasons. For example, "Sales" and "SALES" clash as duplicate IDs.
                if (di == resultItem) {

                    reason = new Reason(resultItem, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_MULTIPLE_DATAITEM_USE,
                    					"BusinessQueryImplSameDataItemMultiple.txt", null);
					reasons.add(reason);
                } else {

                    reason = new Reason(resultItem, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_RESULTSET_ID_CONFLICT,
            						"BusinessQueryImplMultipleDataItemInQuery.txt", null);
					reasons.add(reason);
                }

            } else {
                resultItemMap.put(upperResultSetID, resultItem);
            }
        }
    } // getReasonsResultIDsNotValid


    private void getConstantOnlyReasons(List reasons, StructureOfData inputStructure) {

        boolean constantsOnly = false;

		// get the result items
		List effectResults = this.getEffectiveResultItems();

		// this "no data sources" restriction only
		// applies to relational queries
		if( inputStructure.isRelational() )
		{
			// A relational query whose result items are all constant expressions has no data
			// source to read from. An empty result list never gives this reason.
			constantsOnly = true;

			Iterator it = effectResults.iterator();
			while (it.hasNext() && constantsOnly) {

				DataItem resultItem = (DataItem)it.next();

				// if we find one that is not a constant expression then we know
				// it's a data item
				if (!(resultItem.getExpression() instanceof ConstantExpression)) {
					constantsOnly = false;
				}
			}
		}

		// if all observed items were constants, add a reason
		if (effectResults.size() > 0 && constantsOnly) {

			Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_RESULT_ITEMS_ARE_CONSTANTS_ONLY,
            					"DataSelectionImpl.NoDataSources.txt", null);
			reasons.add(reason);
		}

    } // getConstantOnlyReasons

    private List getJoinPathAddingReasons(List reasons, boolean addReasons) {

        List joinPath = null;

        try {
            joinPath = getEffectiveJoinPath();
            if(addReasons && joinPath == null) {
                Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_JOIN_PATH_INVALID,
                							"DataSelectionImplJoinPathInvalid.txt", null);
				reasons.add(reason);
            }

        } catch (UnsupportedOperationException usoe) {
            // Some selections do not support effective join paths. The path is then null and no
            // reason is added, so later join filtering is skipped.
            if(Logger.isDebugEnabled(this)) Logger.debug("UnsupportedOperationException is expected in some cases, do not worry.  Selection class= ",this,usoe);

        } catch (MetadataException me) {

            // Join path errors are reported only when the query was not constants-only. The
            // reasons carried by the exception are used if it has any, and otherwise one general
            // join path reason is added.
            if (addReasons) {

				List exceptionReasons = me.getReasons();
				if (exceptionReasons != null && exceptionReasons.size() > 0) {
					reasons.addAll(exceptionReasons);
				} else {
					Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_JOIN_PATH_INVALID, me);
					reasons.add(reason);
				}
			}
        }

        return joinPath;
    } // getJoinPathAddingReasons

    private void getReasonsBusinessQueryRankFilterNotValid(List reasons, StructureOfData inputStructure) {

        if(!inputStructure.isOLAP())
		{

            List steps = this.getSteps(Role.ROW);
            // getSteps is taken to return a list the caller may change. Row and column steps are
            // checked together because only the number of filters matters and not their axis.
            steps.addAll(this.getSteps(Role.COLUMN)); // adds are OK, order does NOT matter.
            boolean foundOneAlready = false;
            // Here ROLAP means any ROW result item, with no test that the query is relational
            // beyond the non-OLAP check above.
            boolean isROLAP = !this.getResultItems(Role.ROW).isEmpty();
            for (int i=0; i < steps.size(); i++) {
                StepInterface step = (StepInterface) steps.get(i);

                // only rank filters and data based filters are checked here
                if( !(step instanceof BusinessQueryRankFilter)  && !(step instanceof BusinessQueryDataBasedFilter)) {
                    continue;
                }

                // describe the filter in the messages
                BaseFilter baseFilter = (BaseFilter)step;
                String filterText = baseFilter.getIdentityString();
                String filterExpressionText = baseFilter.toString();

                // these filters need a ROLAP query
                if(!isROLAP) {
                    String msgKey="DataSelectionImpl.RankFilter.NonROLAPQuery.fmt.txt";
                    String[] args = {filterText, filterExpressionText};
                    Reason reason = new Reason(step, Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_NOT_SPECIFIED, msgKey, args);
                    reasons.add(reason);

                }

                else {

                    // Only one rank or data-based filter is allowed. Each filter after the first
                    // gets a reason, and the first one does not.
                    if(foundOneAlready) {

                        String msgKey="DataSelectionImpl.RankFilter.MultipleRankFilters.fmt.txt";
                        String[] args = {filterText, filterExpressionText};
                        Reason reason = new Reason(step, Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_NOT_SPECIFIED, msgKey, args);
                        reasons.add(reason);
                    }
                    foundOneAlready = true;

                    // Check for FractionOfTotal measures used by the Rank Filter
                    List fotExprs = baseFilter.getResources(FractionOfTotalExpression.class,
							 65535);
                    if (fotExprs != null && !fotExprs.isEmpty()) {
                    	Iterator iter = fotExprs.iterator();
                    	while (iter.hasNext()) {

                    		FractionOfTotalExpression fote = (FractionOfTotalExpression)iter.next();
                    		// Falls back to the expression's string form when readable text cannot
                    		// be built, so a reason is always added for each fraction of total.
                    		String offendingFoTText = ""+fote;

                    		try
							{
                    			offendingFoTText = StringExpressionUtil.getInstance()
														.getReadableText(fote);
                    		} // try
                    		catch (MetadataException me)
							{
                    			Logger.warn("MetadataException encountered getting StringExpression for FOT.",this);
                    		} // catch

                    		String msgKey="DataSelectionImpl.RankFilter.FractionOfTotal.fmt.txt";
                    		String[] args ={filterText,filterExpressionText,offendingFoTText};

                    		Reason reason=new Reason(step,Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID,Reason.SUBREASON_CANNOT_USE_FRACTIONOFTOTAL_IN_FILTER,msgKey,args);
                    		reasons.add(reason);
                    	} // (while)
                    } // if (fotExprs != null && !fotExprs.isEmpty()) {
                } // else {...
            } // for (int i=0; i < steps.size(); i++) {
        } // if(!inputStructure.isOLAP()) {
    } // getReasonsBusinessQueryRankFilterNotValid

    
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
		                Reason r = new Reason(step, Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_CANNOT_USE_FRACTIONOFTOTAL_IN_FILTER,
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

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        emptyDataFormat = attrsProvider.consumeAttrEmptyDefault("emptyDataFormat");

        sortRowDirection = BusinessQueryActionType.consumeValue(attrsProvider,
                "sortRowType", BusinessQueryActionType.SORT_NONE);
        sortColumnDirection = BusinessQueryActionType.consumeValue(attrsProvider,
                "sortColumnType", BusinessQueryActionType.SORT_NONE);

        totalLocation = BusinessQueryTotalLocationType.consumeValue(attrsProvider,
                "totalLocation", BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT);
        totalMode = BusinessQueryTotalModeType.consumeValue(attrsProvider,
                "totalMode", BusinessQueryTotalModeType.VISUAL_VALUES);

        coalescedIndicator = attrsProvider.consumeBooleanAttr(
                "axisOLAPCoalesced", true);

        // A missing totalRow falls back to "TOTAL_NONE", matching the field default, for older
        // content without the attribute.
        totalRowType = attrsProvider.consumeAttrAndInternResult("totalRow");
        if (totalRowType == null) { // back-compat
            totalRowType = "TOTAL_NONE";
        }
        totalColumnType = attrsProvider.consumeAttrAndInternResult("totalColumn");
        if (totalColumnType == null) { // back-compat
            totalColumnType = "TOTAL_NONE";
        }
        subTotalRowLabel = attrsProvider.consumeAttr("subTotalRowLabel");
        subTotalColumnLabel = attrsProvider.consumeAttr("subTotalColumnLabel");
        grandTotalRowLabel = attrsProvider.consumeAttr("grandTotalRowLabel");
        grandTotalColumnLabel = attrsProvider.consumeAttr("grandTotalColumnLabel");

        // Never null: an absent disabledActions attribute yields an empty list.
        _disabledActions = consumeDisabledActions(attrsProvider);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);

        sortRowCriteria = riHolder.consumeForeignObjects("OLAPQuerySortRowCriteria", null);
        sortColumnCriteria = riHolder.consumeForeignObjects("OLAPQuerySortColumnCriteria", null);

        rowSteps = riHolder.consumeObjects("RowSteps", StepInterface.class);
        columnSteps = riHolder.consumeObjects("ColumnSteps", StepInterface.class);

        selectedItems = riHolder.consumeObjects("SelectedItems", SelectedItem.class);
        sortOrderPrecedence = riHolder.consumeObjects("SortOrderPrecedence", DataItem.class);
        filters = riHolder.consumeObjects("Filters", FilterItem.class);

        queryProperties = (QueryProperties) riHolder.consumeObject("QueryProps");
        // Older content may lack QueryProps, so defaults are used rather than leaving the field
        // null.
        if (queryProperties == null) { // backwards compatibility
            queryProperties = new QueryProperties();
        }

        _explicitJoinPath = riHolder.consumeObjects("ExplicitJoinPath", Join.class);

        // Kept if one already exists, so prompts gathered earlier are not discarded.
        if (_queryPrompts == null) { // make a container for them
            _queryPrompts = new QueryPrompts(this);
        }
        // Prompts are read last, after the rest of the related objects.
        _queryPrompts.consumeRelatedObjects(riHolder);

    }

    private static List consumeDisabledActions(AttributesProvider attrsProvider) {
        // The value is a comma-separated list of BusinessQueryActionType persistent forms.
        List out = AbstractEnumerationObject.consumeCommaList(attrsProvider, "disabledActions", BusinessQueryActionType.class);
        if (out == null)
            out = new ArrayList(0);
        return out;
    }

    /**
     *  Reads a new DataSelection from its XML element, using the
     *  version 2 reader or the version 1 reader depending on the
     *  model version of the element.
     */
    public static DataSelection readInNewDataSelection(SessionContextInterface session, IntelligentQueryMetadataServiceInterface iqService,
                                                       Element dataSelectionElement, Map reuseModels) throws MetadataException {

        DataSelectionImpl out = new DataSelectionImpl(session,iqService);

        //Codepath split for version 1 vs version 2 of the model's XML
        ModelVersion ver = getModelVersionAttr( dataSelectionElement, "ver" );
        // The model version of the "ver" attribute picks the reader: true uses the version 2
        // reader, false the version 1 path.
        boolean v2XML = out.checkModelVersion( ver );

        if (v2XML) {
            // Read in new XML
            ReadingContextV2 readingContext = new ReadingContextV2( out );
            // Models in reuseModels are shared with the new selection rather than read again.
            readingContext.setModelsToReuse( reuseModels );
            out.readV2( dataSelectionElement, readingContext );
        }
        else {
            // Use old code
            DataSelectionReadingContext readingContext = new DataSelectionReadingContext( out, reuseModels );
            out.readV1(dataSelectionElement, readingContext);
        }
        return out;
    }

    protected void readV2( Element thisElement,
                           ReadingContextV2 readingContext
                            ) throws MetadataException {
        XMLV2ModelHandler xmlHandler = new XMLV2ModelHandler( readingContext );
        pushXMLAndPostProcess( thisElement, xmlHandler, readingContext );
    }

    protected void postPopulationProcessing( ReadingContextV2 readingContext ) throws MetadataException {
        super.postPopulationProcessing(readingContext);

        rebuildCachedItems();
        // Must follow rebuildCachedItems so the valid actions reflect the result items and filters
        // just populated.
        initializeValidActions(); // after adding resultItems, filters, etc ...

        // The parent must already be set by this point, because a missing parent would fail here.
        getParent().addParentToChildLink( this );
    }

    protected void readDefinitionV1( Element thisElement, ReadingContext readingContext ) throws MetadataException {
        // Initialize the 'identity' from xml first.
        setIdentity(getAttr(thisElement, "bmid"));

        // Read referenced model refs
        List modelRefs = v1_readItemListUnderSubelement(thisElement, readingContext, "ReferencedBusinessModels", new Class[]{AbstractModelReference.class});

        ((DataSelectionReadingContext)readingContext).trustedSetModelReferences( modelRefs ); // needs to be saved

        // Now, use the reference to read in the referenced model.
        resolveReferencedModelV1( (DataSelectionReadingContext)readingContext );

        // Read external references
        readExternalReferencesV1( thisElement, readingContext );

        // Resolve external dependencies
        resolveExternalDependenciesV1( readingContext );

        // The superclass read runs only after the referenced model and external references are
        // resolved, so inherited content can bind to them.
        super.readDefinitionV1( thisElement, readingContext );

        // Runs after super.readDefinitionV1 but before result items and filters are read below.
        // The disabled actions gathered further down are merged into _disabledActions afterwards,
        // not replaced.
        initializeValidActions();

        // Read common attributes for DataSelection
        emptyDataFormat = getAttr(thisElement, "emptyDataFormat");

        String actionType = null;

        actionType = getAttr(thisElement, "sortRowType");
        if (actionType != null) {
            sortRowDirection = BusinessQueryActionType.fromPersistentForm(actionType);
        }
        actionType = getAttr(thisElement, "sortColumnType");
        if (actionType != null) {
            sortColumnDirection = BusinessQueryActionType.fromPersistentForm(actionType);
        }
        totalRowType = getAttr(thisElement, "totalRow");
        totalColumnType = getAttr(thisElement, "totalColumn");
        subTotalRowLabel = getAttr(thisElement, "subTotalFormatRow");
        grandTotalRowLabel = getAttr(thisElement, "grandTotalFormatRow");
        subTotalColumnLabel = getAttr(thisElement, "subTotalFormatColumn");
        grandTotalColumnLabel = getAttr(thisElement, "grandTotalFormatColumn");

        // Read Sort Criteria for Row
        sortRowCriteria.clear();
        Element sortRowCriteriaListElement = getFirstSubelementNamed(thisElement, "SortCriteriaRowList");
        if (sortRowCriteriaListElement != null) {
            // Criteria is a list.  Make an array entry for each criteria in this list.
            List criteriaRowElements = getSubelements(sortRowCriteriaListElement);
            Iterator it = criteriaRowElements.iterator();
            while (it.hasNext()) {
                Element oneRowCriteriaElement = (Element) it.next();
                // Read criteria information and populate array
                List oneRowCriteria = new ArrayList();
                int index = 0;
                // Collects rowCrit0, rowCrit1, ... in order and stops at the first missing index,
                // so a gap (rowCrit0, rowCrit2) drops everything after the gap. An element with no
                // rowCrit0 gives an empty list.
                while (index != -1) {
                    String attrValue = getAttr(oneRowCriteriaElement, "rowCrit" + index);
                    if (attrValue == null) {
                        index = -1;
                    } else {
                        oneRowCriteria.add(attrValue);
                        ++index;
                    }
                }
                int size = oneRowCriteria.size();
                Object obj = null;
                // A single criterion is stored as a bare String and anything else as a String[],
                // so readers of sortRowCriteria must handle both shapes. Zero criteria give an
                // empty String[0], not a skipped entry.
                if (size == 1) {
                    obj = oneRowCriteria.get(0);
                } else {
                    String[] array = new String[size];
                    for (int i = 0; i < size; ++i) {
                        array[i] = (String) oneRowCriteria.get(i);
                    }
                    obj = array;
                }
                sortRowCriteria.add(obj);
            }
        }

        List criteriaRowElementDataItems = v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaRowExpList", new Class[]{ExpressionInterface.class});
        if (criteriaRowElementDataItems.size() > 0) {
            // All expressions from SortCriteriaRowExpList go in as one nested List entry, while
            // SortCriteriaRowExp items are added one by one below. The list can hold String,
            // String[], List and expression entries side by side.
            sortRowCriteria.add(criteriaRowElementDataItems);
        }

        criteriaRowElementDataItems = v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaRowExp", new Class[]{ExpressionInterface.class});
        sortRowCriteria.addAll(criteriaRowElementDataItems);

        // Read Sort Criteria for Column
        Element sortColumnCriteriaListElement = getFirstSubelementNamed(thisElement, "SortCriteriaColumnList");
        sortColumnCriteria.clear();
        if (sortColumnCriteriaListElement != null) {
            List criteriaColumnElements = getSubelements(sortColumnCriteriaListElement);
            Iterator it = criteriaColumnElements.iterator();
            while (it.hasNext()) {
                Element oneColumnCriteriaElement = (Element) it.next();
                // Read criteria information and populate array
                List oneColumnCriteria = new ArrayList();
                int index = 0;
                // Same gap rule as for rows: colCrit0, colCrit1, ... are read until the first
                // missing index.
                while (index != -1) {
                    String attrValue = getAttr(oneColumnCriteriaElement, "colCrit" + index);
                    if (attrValue == null) {
                        index = -1;
                    } else {
                        oneColumnCriteria.add(attrValue);
                        ++index;
                    }
                }
                int size = oneColumnCriteria.size();
                Object obj = null;
                // One criterion is a bare String, otherwise a String[] (possibly empty), mirroring
                // the row criteria.
                if (size == 1) {
                    obj = oneColumnCriteria.get(0);
                } else {
                    String[] array = new String[size];
                    for (int i = 0; i < size; ++i) {
                        array[i] = (String) oneColumnCriteria.get(i);
                    }
                    obj = array;
                }
                sortColumnCriteria.add(obj);
            }
        }
        List criteriaColumnDataItems = v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaColumnExpList", new Class[]{ExpressionInterface.class});
        // An empty SortCriteriaColumnExpList adds nothing, so no empty nested list ever appears
        // here.
        if (criteriaColumnDataItems.size() > 0) {
            sortColumnCriteria.add(criteriaColumnDataItems);
        }

        criteriaColumnDataItems = v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaColumnExp", new Class[]{ExpressionInterface.class});
        sortColumnCriteria.addAll(criteriaColumnDataItems);

        rowSteps = v1_readItemListUnderSubelement(thisElement, readingContext, "RowSteps", new Class[]{StepInterface.class});
        columnSteps = v1_readItemListUnderSubelement(thisElement, readingContext, "ColumnSteps", new Class[]{StepInterface.class});

        // Read Disabled Actions
        Element actionElement = getFirstSubelementNamed(thisElement, "SupportedActions");
        if (actionElement != null) {
            NamedNodeMap map = actionElement.getAttributes();
            int mapCount = map.getLength();
            for (int index = 0; index < mapCount; ++index) {
                Node attrNode = map.item(index);
                if (attrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                    String nodeName = attrNode.getNodeName();
                    BusinessQueryActionType action = BusinessQueryActionType.fromPersistentForm(nodeName);
                    if(action == null)
                        continue;

                    // An action attribute that is present but not true counts as disabled. Unknown
                    // attribute names were skipped just above.
                    boolean actionEnabled = getBooleanAttr(actionElement, nodeName, false);
                    if (!actionEnabled) {
                        // Add action to the disabled list.
                        if (! _disabledActions.contains(action)) {
                        _disabledActions.add(action);
                        }
                    }
                }
            }
        }

        // Read the ResultItems.
        readResultItemsV1(getFirstSubelementNamed(thisElement, "ResultItems"), readingContext);
        // Read Sort Order Precedence
        sortOrderPrecedence = v1_readItemListUnderSubelement(thisElement, readingContext, "SortOrderPrecedence", new Class[]{DataItem.class});

        // Now "Filters"
        filters = v1_readItemListUnderSubelement(thisElement, readingContext, "Filters", new Class[]{FilterItem.class});
        // Read query properties
        readQueryPropertiesV1(getFirstSubelementNamed(thisElement, "QueryProperties"));
        // The prompt container is created only when absent, as in the version 2 path.
        if (_queryPrompts == null) { // make a container for them
            _queryPrompts = new QueryPrompts(this);
        }

        _queryPrompts.readQueryPrompts(getFirstSubelementNamed(thisElement, "QueryEntity"));
    }

    protected void resolveExternalDependenciesV1( ReadingContext resolutionContext ) throws MetadataException {
        resolveExternalItemReferences(resolutionContext);
    }

    protected void postReadV1( ReadingContext readingContext ) throws MetadataException {
        rebuildCachedItems();

        // getParent() is set in resolveReferencedModelV1. It stays null when no model reference
        // was read, and this call then fails.
        getParent().addParentToChildLink( this );
    }

    private AbstractModel resolveReferencedModelV1(DataSelectionReadingContext readingContext) throws MetadataException {
        AbstractModel referencedModel = null;
        List modelRefs = readingContext.trustedGetModelReferences();
        if (modelRefs.size() > 0) {
            // Only the first model reference is used, and any others are ignored.
            AbstractModelReference modelRef = (AbstractModelReference) modelRefs.get(0); //First

            // First, look up in the "reuse list".
            referencedModel = readingContext.getModelToReuse(modelRef);
            if (referencedModel == null) {
                // If cannot find it, read it in from its original location.
                referencedModel = readFromLocationV1(modelRef, readingContext);
                if (referencedModel == null) {
                    String modelIDWeNeed = modelRef.getReferencedContainerIdentity();

                    throw new MetadataException(getMessageFormatter("BusinessModelImplModelReadFailed.fmt.txt", new Object[]{modelIDWeNeed, modelRef.getReferencedContainerIdentity(), readingContext.getModelReferencesOfModelsToReuse() }));
                }

                // A model read in just for this code path is marked never changeable.
                referencedModel.markContainerAndContentsNeverChangeable();
            }
        }
        // Runs even with no references, which sets the parent to null.
        setParent(referencedModel);

        return referencedModel;
    }

    protected void resolveExternalItemReferences( ReadingContext resolutionContext ) throws MetadataException {
        DataSelectionExternalResourceResolver handler = new DataSelectionExternalResourceResolver(resolutionContext);
        handler.bindExternalResources();
    }

    private void readResultItemsV1(Element resultItemsElement, ReadingContext readingContext) throws MetadataException {
        if (resultItemsElement != null) {
            List kidElements = getSubelements(resultItemsElement);
            Iterator it = kidElements.iterator();
            while (it.hasNext()) {
                Element kidElement = (Element) it.next();

                DataItem di = (DataItem) readingContext.readModelElement(kidElement);
                String roleAttr = getAttr(kidElement, "role");
                Role role = null;
                if (roleAttr != null) {
                    role = Role.fromPersistentForm(roleAttr);
                }
                int formatType = 0;
                String formatTypeAttr = getAttr(kidElement, "formatType");
                if (formatTypeAttr != null) {
                    // Any formatType value, even an empty one, yields 1. Only the attribute's
                    // absence gives 0.
                    formatType = 1;
                }
                SelectedItem selectedItem = new SelectedItem(di, role, formatType);
                // Each item read gets this selection as its listener and is registered with the
                // reading context before being added.
                selectedItem.addListener(this);
                readingContext.addItemCreatedDuringRead(selectedItem);
                selectedItems.add(selectedItem);
            }
            // Cached items are rebuilt only when a ResultItems element exists. postReadV1 rebuilds
            // them again.
            rebuildCachedItems();
        }
    }

    private void readQueryPropertiesV1(Element queryPropertiesElement) throws MetadataException {
        // With no QueryProperties element, the defaults from the field initializer stay unchanged.
        if (queryPropertiesElement != null) {
            getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.RETURN_DISTINCT_VALUES);
            getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.EXCLUDE_EMPTY_DATA);
            getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
            getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
            getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION);
            getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);
        }
    }

    protected void getAndSetPropertyValue(Element element, BusinessQueryProperty property) throws MetadataException {
        // A property missing from the element is set to false, overwriting any earlier value.
        boolean bool = getBooleanAttr(element, property.getPersistentForm(), false);
        queryProperties.set(property, bool);
    }

	/**
	 * Structures that are neither relational nor OLAP keep the previous list of valid actions.
	 */
	private void initializeValidActions() {
		StructureOfData inputStructure = getInputStructure();
		if (inputStructure.isRelational()) {
			validActions = new java.util.ArrayList(VALID_RELATIONAL_ACTIONS);
		} else if (inputStructure.isOLAP()) {
			validActions = new java.util.ArrayList(VALID_OLAP_ACTIONS);
		}
	}

	public void propertyChange(PropertyChangeEvent event) {
		// if this is a selected item, then the cached items must be rebuilt.
		Object objThatChanged = event.getSource();
		if (objThatChanged != null) {
			List bmos = getAllExplicitlyReferencedBusinessModelObjects();
			// A change to any object referenced by the query is reported with a generic message;
			// only selected items outside that set also force the role cache to be rebuilt.
			if (bmos.contains(objThatChanged)) {
				fireChangeEvent("An object referenced by the BusinessQuery has changed");
			} else if (objThatChanged instanceof SelectedItem) {
				rebuildCachedItems();
				fireChangeEvent(event.getPropertyName());
			}
		}
	}

	/**
	 * @return list of explicitly referenced data sources and data sources
	 *         referenced by explicitly referenced columns.
	 */
	private List getAllExplicitDataSources() throws MetadataException {
		List dataSources = ListUtils.newList();
		// For relational data the sources are derived from the columns each business item resolves
		// to, so a data source reached only through columns is still included; other structures
		// use the directly referenced DataSource objects.
		if (getStructure().isRelational()) {
			List bmos = getAllEffectiveReferencedBusinessModelObjects();
			for (int i = 0; i < bmos.size(); i++) {
				Object obj = bmos.get(i);
				if (obj instanceof BusinessItem) {
					BusinessItem bmi = (BusinessItem) obj;
					List columns = bmi.getResources(QualifiedColumn.class, 65531);
					for (int j = 0; j < columns.size(); j++) {
						QualifiedColumn column = (QualifiedColumn) columns
								.get(j);
						DataSource dataSource = column.getDataSource();
						if (!dataSources.contains(dataSource))
							dataSources.add(dataSource);
					}
				}
			}
		} else {
			Utils.addButNoDuplicates(dataSources, getObjects(true, DataSource.class));
		}
		return dataSources;
	}

	/**
	 * This function returns a list of all the data sources which are explicitly
	 * referenced (including those embedded within other objects, i.e., columns)
	 * as well as those implicitly referenced by virtue of being in the join
	 * path.
	 * <p>
	 * The list is approximated by the following rules:
	 * 
	 * <ol>
	 * <li>If there are RequiredDataSources rules, we will add all data
	 * sources from the last RequiredDataSources object.
	 * <li>If we have a join path, we get all data sources from the join path.
	 * <li>We add any explicitly referenced data sources and any data sources
	 * referenced by the explicitly referenced columns.
	 * </ol>
	 *
	 * @return list of DataSources
	 */
	public List getEffectiveDataSources() throws MetadataException {
		List dataSources = ListUtils.newList();

		// 1. First RequiredDataSources action
		List rdsList = this
				.getEffectiveRules(RequiredDataSources.class);
		// Only the last RequiredDataSources rule counts; earlier ones are ignored. An empty or
		// null rule list adds nothing.
		if (rdsList != null && rdsList.size() > 0) {
			RequiredDataSources rds = (RequiredDataSources) rdsList.get(rdsList
					.size() - 1);
			List requiredDataSources = rds.getDataSources();
			addButNoDuplicates(dataSources, requiredDataSources);
		}

		// 2. Then, join path.
		if (getStructure().isRelational()) {
			JoinPathGenerator joinPathGenerator = new JoinPathGeneratorImpl(
					this);
			joinPathGenerator.generateJoinPath();
			Utils.addButNoDuplicates(dataSources, joinPathGenerator
					.getUniqueDataSources());
		}

		// 3. Then, explicit data sources.
		Utils.addButNoDuplicates(dataSources, getAllExplicitDataSources());

		return dataSources;
	}

	/**
	 * This function returns the join path generated from the effective data
	 * sources. If no join path can be generated, returns an empty list.
	 * The first element in the returned list is a Join object.
	 * 
	 * @return List of Join objects.
	 */
	public List getEffectiveJoinPath() throws MetadataException {
		List joinPath = ListUtils.newList();
		if (getStructure().isRelational()) {
			JoinPathGenerator joinPathGenerator = new JoinPathGeneratorImpl(
					this);
			List joinPath2 = joinPathGenerator.generateJoinPath();
			// The generator's result is used only when its first element is a Join; any other
			// result is reported as an empty path.
			if (joinPath2.size() > 0 && joinPath2.get(0) instanceof Join)
				joinPath = joinPath2;
		}
		return joinPath;
	}

	public CascadeRuleSet getCascadeRuleSet() throws MetadataException {
		CascadeRuleSetImpl results = new CascadeRuleSetImpl();
		// Keyed by prompt definition identity rather than equals, so two distinct definitions that
		// compare equal still get separate cascade rules.
		IdentityHashMap dependentPrompts = new IdentityHashMap();
		PromptValuesInterface queryPv = getPromptValues();
		// This list is trimmed as cascades claim their prompts; whatever remains is later checked
		// for dynamic value providers.
		List allUnusedBusinessPrompts = getBusinessPrompts();
		List allUsedFilters = getEffectiveFilters();

		List filterCascades = new ArrayList();

		// collect the cascades of any FilterCascadeContainers and add in the
		// filters embedded in each filter
		Object[] filters = allUsedFilters.toArray();
		int nFilters = filters.length;
		for (int i = 0; i < nFilters; i++) {
			Object filter = filters[i];
			if (filter instanceof FilterCascadeContainer) {
				FilterCascadeContainer fcc = (FilterCascadeContainer) filter;
				filterCascades.addAll(fcc.getCascades(true));
			}
			addButNoDuplicates(allUsedFilters, ((FilterItem) filter)
							.getResources(FilterItem.class, 1));
		}

		List filterCascadeRules = getObjects(true, FilterCascadeRule.class);
		int numOfCascades = filterCascades.size() + filterCascadeRules.size();
		// Explicit cascade rules are processed before the cascades embedded in filters, so a
		// prompt shared by both gets its rule created from the explicit rule first and then
		// extended.
		if (numOfCascades > 0) {
			Iterator iter = filterCascadeRules.iterator();
			while (iter.hasNext()) {
				FilterCascadeInterface fcr = (FilterCascadeInterface) iter
						.next();
				Prompt businessPrompt = fcr.getBusinessPrompt();
				if (businessPrompt != null
						&& validateFilterUsage(fcr.getDependentFilter(),
								allUsedFilters)) {
					updateDependentPrompts(dependentPrompts, queryPv, fcr);
					allUnusedBusinessPrompts.remove(businessPrompt);
				}
			}
			iter = filterCascades.iterator();
			while (iter.hasNext()) {
				FilterCascadeInterface fc = (FilterCascadeInterface) iter
						.next();
				Prompt businessPrompt = fc.getBusinessPrompt();
				if (businessPrompt != null) {
					updateDependentPrompts(dependentPrompts, queryPv, fc);
					allUnusedBusinessPrompts.remove(businessPrompt);
				}
			}
		}

		// add the cascade rules of all subqueries
		Collection subqueries = DataSelectionOrganizer
				.getAllSubqueries(this);
		Iterator sqIter = subqueries.iterator();
		while (sqIter.hasNext()) {
			BusinessQuery subquery = (BusinessQuery) sqIter.next();
			CascadeRuleSet subQueryRuleSet = subquery.getCascadeRuleSet();
			results.addAllCascadeRules(subQueryRuleSet.getRules());
		}

		// connect the prompts with dynamic value providers to the dependent
		// stored process prompts
		Collection spd = _queryPrompts.getDependentStoredProcessPrompts();
		// Stored process prompts are connected only when at least one cascade rule or unused
		// prompt has a dynamic value provider; otherwise no extra rule items are created.
		if (!spd.isEmpty()) {
			List ccrWithDynamicValueProviders = new ArrayList();
			Set allCascadeRules = dependentPrompts.entrySet();
			Iterator rulesIt = allCascadeRules.iterator();
			// grab those rules that have dynamic prompts
			while (rulesIt.hasNext()) {
				Map.Entry ruleEntry = (Map.Entry) rulesIt.next();
				CascadeRuleImpl rule = (CascadeRuleImpl) ruleEntry.getValue();
				if (usesADynamicValueProvider(rule.getItem().getPrompt())) {
					ccrWithDynamicValueProviders.add(rule);
				}
			}

			// grab the pds from the prompts that aren't used in any cascade.
			int numOfUnusedPrompts = allUnusedBusinessPrompts.size();
			for (int i = 0; i < numOfUnusedPrompts; i++) {
				Prompt businessPrompt = (Prompt) allUnusedBusinessPrompts
						.get(i);
				PromptDefinitionInterface pd = businessPrompt
						.getPromptDefinition();
				if (usesADynamicValueProvider(pd)) {
					PromptValuesInterface pv = queryPv
							.findPromptValuesForPromptDefinition(pd);
					CascadeRuleImpl rule = new CascadeRuleImpl(
							new CascadeRuleItemImpl(pd, pv));
					// A rule is created here even though no filter depends on this prompt, so that
					// the stored process prompts can be attached to it below.
					dependentPrompts.put(pd, rule);
					ccrWithDynamicValueProviders.add(rule);
				}
			}

			// connect up the spds
			if (!ccrWithDynamicValueProviders.isEmpty()) {
				Iterator spdIt = spd.iterator();
				while (spdIt.hasNext()) {
					PromptDefinitionInterface sppd = (PromptDefinitionInterface) spdIt
							.next();
					PromptValuesInterface pdpv = queryPv
							.findPromptValuesForPromptDefinition(sppd);
					CascadeRuleItemImpl crItem = new CascadeRuleItemImpl(sppd,
							pdpv);
					Iterator rulesWithdvp = ccrWithDynamicValueProviders
							.iterator();
					while (rulesWithdvp.hasNext()) {
						CascadeRuleImpl rule = (CascadeRuleImpl) rulesWithdvp
								.next();
						// The same item instance is shared by every rule with a dynamic provider,
						// so each stored process prompt becomes a dependent of all of them.
						rule.addDependentItem(crItem);
					}
				}
			}
		}

		// Rules are added once per prompt definition because dependentPrompts is keyed by
		// identity; a prompt that drives several cascades yields a single rule holding all of its
		// dependent filters and items.
		results.addAllCascadeRules(dependentPrompts.values());
		return results;
	}

	/**
	 * True only when the definition carries a value provider that is dynamic; null gives false.
	 */
	private boolean usesADynamicValueProvider(PromptDefinitionInterface pd) {
		boolean result = false;
		if (pd instanceof ValueProviderDefinitionInterface) {
			ValueProviderDefinitionInterface vp = (ValueProviderDefinitionInterface) pd;
			if (vp.getValueProvider() instanceof DynamicValueProviderInterface) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Adds the cascade's filter and dependent prompts to the rule for its prompt, creating that
	 * rule on first use.
	 */
	private void updateDependentPrompts(IdentityHashMap dependentPrompts,
			PromptValuesInterface queryPv, FilterCascadeInterface fc) {
		PromptDefinitionInterface pd = fc.getPrompt();
		CascadableFilter filter = fc.getDependentFilter();
		CascadeRuleImpl rule = (CascadeRuleImpl) dependentPrompts.get(pd);
		if (rule == null) {
			PromptValuesInterface pv = queryPv
					.findPromptValuesForPromptDefinition(pd);
			rule = new CascadeRuleImpl(new CascadeRuleItemImpl(pd, pv));
			dependentPrompts.put(pd, rule);
		}
		rule.addDependentFilter(filter);

		// add the dependent prompts to the rule
		Collection dps = fc.getDependentPrompts();
		Iterator iterator = dps.iterator();
		while (iterator.hasNext()) {
			PromptDefinitionInterface dpd = (PromptDefinitionInterface) iterator
					.next();
			PromptValuesInterface pdpv = queryPv
					.findPromptValuesForPromptDefinition(dpd);
			rule.addDependentItem(new CascadeRuleItemImpl(dpd, pdpv));
		}
	}

	private boolean validateFilterUsage(CascadableFilter filter, List allUsedFilters) {
		// every filter is currently treated as valid
		return true;
	}

	/**
	 * Collects prompts from every effectively referenced object plus those in prefilters, each
	 * listed once.
	 */
	protected List getBusinessPrompts() {
		List objs = getAllEffectiveReferencedBusinessModelObjects();
		List promptsUsed = new ArrayList();

		Iterator it = objs.iterator();
		while (it.hasNext()) {
			BusinessModelObject bmo = (BusinessModelObject) it.next();
			List bmoPrompts = bmo.getResources(Prompt.class, 65535);

			Utils.addButNoDuplicates(promptsUsed, bmoPrompts);
		}

		// prompts used in prefilters
		List preFilterPrompts = _queryPrompts.getPromptsInPrefilters();
		Utils.addButNoDuplicates(promptsUsed, preFilterPrompts);

		return promptsUsed;
	}

	/**
	 * Adds the join path, steps, filters, selections and sort data after whatever the superclass
	 * collects; null lists are skipped.
	 */
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
			List intoList) {
		super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
		if (_explicitJoinPath != null) {
			intoList.addAll(_explicitJoinPath);
		}
		if (columnSteps != null) {
			intoList.addAll(columnSteps);
		}
		if (filters != null) {
			intoList.addAll(filters);
		}
		if (rowSteps != null) {
			intoList.addAll(rowSteps);
		}
		if (selectedItems != null) {
			intoList.addAll(selectedItems);
		}
		if (sortOrderPrecedence != null) {
			intoList.addAll(sortOrderPrecedence);
		}
		if (sortColumnCriteria != null) {
			accumulateFromSortCriteria(intoList, sortColumnCriteria);
		}
		if (sortRowCriteria != null) {
			accumulateFromSortCriteria(intoList, sortRowCriteria);
		}
	}

	/**
	 * Sort criteria entries may be lists of objects or single model objects; other entry types are
	 * skipped.
	 */
	private void accumulateFromSortCriteria(List intoList, List sortCriteria) {
		if (sortCriteria != null) {
			int size = sortCriteria.size();
			for (int i = 0; i < size; i++) {
				Object obj = sortCriteria.get(i);
				if (obj instanceof List) {
					intoList.addAll((List) obj);
				} else if (obj instanceof AbstractBase) {
					intoList.add(obj);
				}
			}
		}
	}

	/**
	 * Cached results and the role map are updated alongside the primary lists so that a replaced
	 * object leaves no stale reference behind.
	 */
	protected void replaceDirectReferences(Object replaceThis, Object withThis) {
		super.replaceDirectReferences(replaceThis, withThis);
		replaceInList(cachedResultItems, replaceThis, withThis);
		replaceInJavaMap(cachedSelectedItemsByRole, replaceThis, withThis);
		replaceInList(columnSteps, replaceThis, withThis);
		replaceInList(filters, replaceThis, withThis);
		replaceInList(rowSteps, replaceThis, withThis);
		replaceInList(selectedItems, replaceThis, withThis);
		replaceInList(sortColumnCriteria, replaceThis, withThis);
		replaceInList(sortOrderPrecedence, replaceThis, withThis);
		replaceInList(sortRowCriteria, replaceThis, withThis);
		replaceInList(_explicitJoinPath, replaceThis, withThis);
	}

	/**
	 * The query is unregistered from cancel support before its lists are cleared, so it cannot be
	 * cancelled after its references are released.
	 */
	protected void clearReferencesToModelItems() {
		super.clearReferencesToModelItems();

		CancelQuerySupport.unRegisterQuery(this);

		cachedResultItems = (List) clearItemUsages(cachedResultItems);
		cachedSelectedItemsByRole = (HashMap) clearItemUsages(cachedSelectedItemsByRole);

		columnSteps = (List) clearItemUsages(columnSteps);
		filters = (List) clearItemUsages(filters);
		rowSteps = (List) clearItemUsages(rowSteps);
		selectedItems = (List) clearItemUsages(selectedItems);
		sortColumnCriteria = (List) clearItemUsages(sortColumnCriteria);
		sortOrderPrecedence = (List) clearItemUsages(sortOrderPrecedence);
		sortRowCriteria = (List) clearItemUsages(sortRowCriteria);

		_explicitJoinPath = (List) clearItemUsages(_explicitJoinPath);
	}

	public boolean isCancelEnabled() {
		return _cancelEnabled;
	}

	/**
	 * Disabling cancel removes any existing registration at once; enabling only sets the flag.
	 */
	public void setCancelEnabled(boolean enable) {
		if (!enable) {
			CancelQuerySupport.unRegisterQuery(this);
		}
		_cancelEnabled = enable;
	}

	public void setExplicitJoinPath(List explicitJoinPath)
			throws MetadataException {
		// The copy is validated and stored, so later changes to the caller's list do not alter the
		// join path.
		explicitJoinPath = getDefensiveCopy(explicitJoinPath);

		// check that all objects are of the valid join path types, else fail.
		boolean OK = objectsAreOfTypes(explicitJoinPath,
				VALID_TYPES_JOIN_PATH_IMPLS);
		if (!OK) {
			throw new IllegalArgumentException(
					getMessage("BusinessQueryImplAllObjectsNotJoinObjects.txt"));
		}

		// Type checking runs before the action check, so a list with wrong types raises
		// IllegalArgumentException even when explicit joins are not supported.
		if (!isActionSupported(BusinessQueryActionType.EXPLICIT_JOIN_PATH)) {
			throw new MetadataException(
					getMessageFormatter("DataSelectionImplJoinPathNotEnabled.txt"));
		}

		Iterator iterator = null;
		// Listeners are moved from the old joins to the new ones so that changes to a join in the
		// current path trigger propertyChange on this query.
		if (!_explicitJoinPath.isEmpty()) {
			iterator = _explicitJoinPath.iterator();
			while (iterator.hasNext()) {
				Join join = (Join) iterator.next();
				join.removeListener(this);
			}
		}

		_explicitJoinPath = explicitJoinPath;

		if (!_explicitJoinPath.isEmpty()) {
			iterator = _explicitJoinPath.iterator();
			while (iterator.hasNext()) {
				Join join = (Join) iterator.next();
				join.addListener(this);
			}
		}

		fireChangeEvent("The list of explicit joins to use has changed");
	}

	public List getExplicitJoinPath() {
		// A new list is returned so callers cannot change the stored join path without going
		// through setExplicitJoinPath.
		return ListUtils.newList(_explicitJoinPath);
	}

	/**
	 * Pairs the data items with their reasons as two parallel lists.
	 */
	private class DataItemsReasonsHolder {
		List _dataItems = new ArrayList();
		List _reasons = new ArrayList();

		public DataItemsReasonsHolder() {
		}

		private List getDataItems() {
			return _dataItems;
		}

		private List getReasons() {
			return _reasons;
		}
	}
}
