package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.services.session.SessionContextInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DataSelectionImpl
        extends AbstractBusinessModel
        implements DataSelection, CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport

{

    private List selectedItems = ListUtils.newList();
    private List sortOrderPrecedence = ListUtils.newList();
    private List filters = ListUtils.newList();
    /**
     *  This list always has BusinessQueryActionType
     *  objects inside it: the actions that are
     *  disabled for this DataSelection.
     */
    private List _disabledActions = new ArrayList(0);

    private QueryProperties queryProperties = new QueryProperties();

    private String emptyDataFormat = "";
    private List rowSteps = ListUtils.newList();
    private List columnSteps = ListUtils.newList();
    private List sortRowCriteria = ListUtils.newList();
    private List sortColumnCriteria = ListUtils.newList();
    /**
     * Defaults here apply when an attribute is missing on either read path. In the version 1 path,
     * totalRow and the labels are overwritten even when absent.
     */
    private BusinessQueryActionType sortRowDirection = BusinessQueryActionType.SORT_NONE;
    private BusinessQueryActionType sortColumnDirection = BusinessQueryActionType.SORT_NONE;
    private BusinessQueryTotalLocationType totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
    private BusinessQueryTotalModeType totalMode = BusinessQueryTotalModeType.VISUAL_VALUES;
    private String grandTotalRowLabel;
    private String grandTotalColumnLabel;
    private String subTotalRowLabel;
    private String subTotalColumnLabel;
    private String totalRowType = "TOTAL_NONE";
    private String totalColumnType = "TOTAL_NONE";
    private boolean coalescedIndicator = true;

    /**
     *  Created lazily while reading; may be null.
     */
    protected QueryPrompts _queryPrompts;

    private List _explicitJoinPath = ListUtils.newList();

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

}
