package com.ralnoro.commands.dataselectors;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.actionprovider.CommandStatusInterface;
import com.ralnoro.actionprovider.CommandSupportedInterface;
import com.ralnoro.dataselectors.DataSelectorInterface;
import com.ralnoro.dataselectors.filters.AdvancedFilterModelInterface;
import com.ralnoro.dataselectors.filters.BaseFilterObjectFactory;
import com.ralnoro.dataselectors.filters.BusinessModelToAdvancedFilterModelAdapter;
import com.ralnoro.dataselectors.filters.BusinessQueryToAdvancedFilterModelAdapter;
import com.ralnoro.dataselectors.filters.BusinessQueryToFilterableListModelAdapter;
import com.ralnoro.dataselectors.filters.DefaultAdvancedFilterModelAdapter;
import com.ralnoro.dataselectors.filters.DefaultFilterLogicTestNode;
import com.ralnoro.dataselectors.filters.DefaultFilterValue;
import com.ralnoro.dataselectors.filters.FilterConditionInterface;
import com.ralnoro.dataselectors.filters.FilterItemInterface;
import com.ralnoro.dataselectors.filters.FilterLogicEditableTestNodeInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeObjectMap;
import com.ralnoro.dataselectors.filters.FilterObjectFactoryInterface;
import com.ralnoro.dataselectors.filters.FilterQualifierInterface;
import com.ralnoro.dataselectors.filters.FilterValueInterface;
import com.ralnoro.dataselectors.filters.FilterableItemInterface;
import com.ralnoro.dataselectors.filters.FilterableListModelInterface;
import com.ralnoro.dataselectors.filters.PersistentFilterInterface;
import com.ralnoro.dataselectors.filters.PersistentFilterProviderModelInterface;
import com.ralnoro.dataselectors.filters.SearchValueProviderModelInterface;
import com.ralnoro.dataselectors.filters.SimpleFilterLogicTreeInterface;
import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeBasedFilterAdapterInterface;
import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeFilterUtil;
import com.ralnoro.dataselectors.qualifiers.QualifiersEditorFactory;
import com.ralnoro.dataselectors.qualifiers.QualifiersSelectorAdapter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.swing.dataselectors.editors.EditorInterface;
import com.ralnoro.swing.dataselectors.editors.ExpressionValueEditorInterface;
import com.ralnoro.swing.dataselectors.editors.FilterItemEditorInterface;
import com.ralnoro.swing.dataselectors.editors.PromptValueEditorInterface;
import com.ralnoro.swing.dataselectors.editors.QualifiersEditorInterface;
import com.ralnoro.swing.visuals.dataselectors.calculateditems.ExpressionValueEditorAdapter;
import com.ralnoro.swing.visuals.dataselectors.calculateditems.FilterItemEditorAdapter;
import com.ralnoro.swing.visuals.dataselectors.filters.OLAPRelativeTimeFilterPanel;
import com.ralnoro.swing.visuals.dataselectors.filters.PendingActionSelector;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.awt.Frame;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The AdvancedFilterSelectorCommand is a command-based interface used to display
 * a selector for editing filters. The set* properties of this command collect
 * the values submitted by the editor into an action information map, which is
 * then applied to the filter model when the command is processed or committed.
 * Pending actions (add, update, delete, group, split, move, ...) are forwarded
 * to the selector when it implements PendingActionSelector.
 */
public class AdvancedFilterSelectorCommand extends BaseSelectorCommand
implements CommandSupportedInterface, CommandStatusInterface {

    /** The key used to locate Advanced Filter Selector resource properties. */
    public static final String RB_KEY = "AdvancedFilterSelectorCommand.";

    /** The second key used to locate Advanced Filter Selector resource properties (for common messages.properties). */
    public static final String RB_KEY2 = "AdvancedFilterSelectorPanel.";

    /** The key that identifies which test condition is currently being queried or altered. */
    public static final String SELECTED_CONDITION = "selectedCondition";

    /** The key that identifies which data item is currently being queried for values. */
    private static final String SELECTED_ITEM = "selectedItem";

    /**
     * Used to indicate that the current pending action is to add the current filter
     * fragment to the filter being edited.
     */
    public static final String ADD_ACTION = "addAction";

    /**
     * Used to indicate that the current pending action is to update an existing filter fragment.
     */
    public static final String UPDATE_ACTION = "updateAction";

    /**
     * Used to indicate that the current pending action is to delete a filter fragment.
     */
    public static final String DELETE_ACTION = "deleteAction";

    /**
     * Used to indicate that the current pending action is to delete all filter fragments.
     */
    public static final String DELETEALL_ACTION = "delAllAction";

    /**
     * Used to indicate that the current pending action is to set the filter
     */
    public static final String SET_ACTION = "setAction";

    /**
     * Used to indicate that the current pending action is to edit the filter.
     */
    public static final String EDIT_ACTION = "editAction";

    /**
     * Used to indicate that the ANDed qualifiers are currently being defined.
     */
    public static final String AND_ACTION = "andAction";

    /**
     * Used to indicate that the ORed qualifiers are currently being defined.
     */
    public static final String OR_ACTION = "orAction";

    /**
     * Used to indicate that the NOT modifier  to qualifiers are currently
     * being defined.
     */
    public static final String NOT_ACTION = "notAction";

    /**
     * Used to indicate that the test node grouping is to be split into discrete node tests.
     */
    public static final String SPLIT_ACTION = "splitAction";

    /**
     * Used to indicate that the a grouping of discrete node tests is to be grouped together into one composite result.
     */
    public static final String GROUP_ACTION = "groupAction";

    /**
     * Used to indicate that the current pending action is to raise the current filter.
     */
    public static final String UP_ACTION = "upAction";

    /**
     * Used to indicate that the current pending action is to lower the current filter.
     */
    public static final String DOWN_ACTION = "downAction";

    /**
     * Switches the editor to "qualifier mode".
     */
    public static final String QUALIFIER_ACTION = "qualifierAction";

    /**
     * Clears the current filter.
     */
    public static final String CLEAR_ACTION="clearAction";

    /**
     * Clears all filters.
     */
    public static final String CLEARALL_ACTION="clearAllAction";

    /**
     * Cancels the current edit session.
     */
    public static final String CANCEL_ACTION = "cancelAction";

    /**
     * Indicates that the user has made a decision about qualifiers in the OLAP editor.
     */
    public static final String OLAPOK_ACTION = "olapOKAction";
    
    /**
     * Indicates that the user has made a decision about value data in a value picker.
     */
    public static final String VALUEPICKER_UPDATE_ACTION = "valuePickerUpdateAction";

    /**
     * Imports an existing (persistent) filter.
     */
    public static final String IMPORT_ACTION = "importAction";

    /**
     * Indicates that the filter item being filtered has changed.
     */
    public static final String FILTERITEM_CHANGED = "filterItemChanged";

    /**
     * Indicates that the condition being used to qualify the (current) filter item has changed.
     */
    public static final String CONDITION_CHANGED = "conditionChanged";

    /**
     * Indicates that the filter item qualifier being applied to the (current) filter item has changed.
     */
    public static final String QUALIFIER_CHANGED = "qualifierChanged";

    /**
     * Indicates that the user has just modified (i.e. checked or unchecked) the
     * qualifier checkbox in the Advanced Filter selector panel.
     */
    public static final String QUALIFIER_CHECKED = "qualifierChecked";

    /**
     * Indicates that the user has applied changes to the qualified measure.
     */
    public static final String QUALIFIER_APPLIED = "qualifierApplied";
    
    /** The current action being processed by the controller. */
    private String action;

    /** Indicates whether the filter value is valid - value is tested during the processing cycle. */
    private boolean validFilterValue = true;

    /** Contains the information about the current controller action which is extracted from the input object. */
    protected HashMap actionInfo = new HashMap();

    /** The key used to indicate commit and other processing errors. */
    private static final String ERROR="ERROR";

    /** Provides an ID-to-item map for filter items, supports alternate lookup. */
    private Map _filterItemMap;

    /** Provides a qualifier controller to access the Qualifier MVC view. */
    private QualifiersEditorInterface qualifierEditor;

    /** Maintains a copy of the filter after state has been validated. */
    private AdvancedFilterModelInterface validatedModel;

    /** Provides diagnostic output, to help detect what's going on inside. */
    private CommonLoggerInterface log = null;
    
    /** Indicates that user has entered values using the editor, so commit can handle them properly. */
    private String valueEntryType;

    /**
     * Create a new command that can be used with an action provider and
     * its related command system.
     */
    public AdvancedFilterSelectorCommand(){
        super();
        log = LoggerRepository.getLogger(AdvancedFilterSelectorCommand.class.getName(), null);
        log.debug("_DEBUG_:default constructor");
    }

    /**
     * Create a new command that can be used with an action provider and its
     * related command system, described by the given command string.
     */
    public AdvancedFilterSelectorCommand(String name){
        super(name);
        log = log = LoggerRepository.getLogger(AdvancedFilterSelectorCommand.class.getName(), null);
        log.debug("_DEBUG_:second constructor, name is",name);
    }

    /**
     * Create a new command that can be used with an action provider and its
     * related command system, described by the given command string and
     * action class.
     */
    public AdvancedFilterSelectorCommand(String name, String actionClass){
        super(name, actionClass);
        log = log = LoggerRepository.getLogger(AdvancedFilterSelectorCommand.class.getName(), null);
        log.debug("_DEBUG_:third constructor, actionClass is",actionClass);
        log.debug("_DEBUG_:leaving third constructor");
    }

    /**
     * Displays the filter editor, based upon the current selector model.
     *
     * @param component the selector invoking the editor, if any.
     */
    protected void show(Object component){
        log.debug("_DEBUG_:show: ENTERing method");
        Object myModel = getModel();
        // A null model is logged rather than thrown, so nothing is shown and the base show is
        // never called.
        if(myModel != null){
            log.debug("_DEBUG_:show: model class is "+myModel.getClass().getName());
            Object newSelectorModel = null;
            if(myModel instanceof AdvancedFilterModelInterface){
                newSelectorModel = (AdvancedFilterModelInterface)myModel;
            }
            else if(myModel instanceof FilterableListModelInterface){
                newSelectorModel = (FilterableListModelInterface)myModel;
            }
            else if((myModel instanceof BusinessQuery) ||
                    (myModel instanceof BusinessQueryProviderInterface)){
                BusinessQuery businessQuery=(myModel instanceof BusinessQuery ? (BusinessQuery)myModel : ((BusinessQueryProviderInterface)myModel).getBusinessQuery());
                // An OLAP query gets a filterable-list adapter with qualifier editors, and any
                // other query gets an advanced-filter adapter. Environment 1 is used under Swing
                // and 2 otherwise, as isSwing decides.
                if(businessQuery.getInputStructure().isOLAP()){
                    //special case: OLAP content: static content
                    newSelectorModel = new BusinessQueryToFilterableListModelAdapter(businessQuery,isSwing()?1:2);
                    List editorList = new ArrayList();
                    String title = RB.getStringResource(RB_KEY, "qualifierEditorTitle.txt");
                    if (isSwing()) {
                        //combine the expression value editor with the OLAP qualifier editor
                        QualifiersEditorInterface aQualifierEditor = QualifiersEditorFactory.newSwingEditor(businessQuery, title);
                        editorList.add(aQualifierEditor);
                        // The anonymous subclass turns off saving of invalid expressions before
                        // the dialog is laid out. It must run before super.layoutDialog so the
                        // setting is in place when the dialog builds.
                        ExpressionValueEditorInterface exprValueEditor = new ExpressionValueEditorAdapter(businessQuery.getBusinessModel(),null) {
                            protected void layoutDialog(Frame parent) {
                                if (_editDialog != null) {
                                    _editDialog.setSaveInvalidExpressionsEnabled(false);
                                }
                                super.layoutDialog(parent);
                            }
                        };
                        editorList.add(exprValueEditor);
                    }
                    else {
                        
                        // In the web environment the qualifier editor is kept in a field, because
                        // updateSelectionModel reads it back through getQualifierEditor when a
                        // qualified measure is applied.
                        qualifierEditor = new QualifiersSelectorAdapter(businessQuery);
                        QualifiersEditorFactory.setProperties(qualifierEditor, "QualifiersEditorBQ.", Locale.getDefault());
                        editorList.add(qualifierEditor);
                    }
                    //hook up editors
                    setEditors((FilterableListModelInterface)newSelectorModel, editorList);
                }
                else {
                    //standard (non-OLAP) BQ with Advanced Filter selector
                    newSelectorModel = new BusinessQueryToAdvancedFilterModelAdapter(businessQuery);
                    ((BusinessQueryToAdvancedFilterModelAdapter)newSelectorModel)
                    .setEnvironment((isSwing())?1:2);
                    if (isSwing()) {
                        List editorList = new ArrayList();
                        ExpressionValueEditorInterface exprValueEditor = new ExpressionValueEditorAdapter(businessQuery.getBusinessModel(),null) {
                            protected void layoutDialog(Frame parent) {
                                if (_editDialog != null) {
                                    _editDialog.setSaveInvalidExpressionsEnabled(false);
                                }
                                super.layoutDialog(parent);
                            }
                        };
                        editorList.add(exprValueEditor);
                        FilterItemEditorInterface filterItemEditor = new FilterItemEditorAdapter(businessQuery.getBusinessModel(),null) {
                            protected void layoutDialog(Frame parent) {
                                if (_editDialog != null) {
                                    _editDialog.setSaveInvalidExpressionsEnabled(false);
                                }
                                super.layoutDialog(parent);
                            }
                        };
                        editorList.add(filterItemEditor);
                        setEditors((AdvancedFilterModelInterface)newSelectorModel, editorList);
                    }
                }
            }
            else if(myModel instanceof BusinessModel){
                BusinessModel bModel = (BusinessModel)myModel;
                newSelectorModel = new BusinessModelToAdvancedFilterModelAdapter(bModel);
                ((BusinessModelToAdvancedFilterModelAdapter)newSelectorModel).setEnvironment((isSwing())?1:2);
            }
            else {
                throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "invalidModel.txt"));
            }

            //cache the filter items of a filterable list model in a separate map

            DataSelectorInterface mySelector = getSelector();

            //reset the item map
            if (newSelectorModel instanceof FilterableListModelInterface){
                // The item map must be rebuilt before the selector sees the new model, because
                // OLAP updates look items up in it by ID.
                setFilterItemMap(((FilterableListModelInterface)newSelectorModel).getFilterableItems());
            }

            if(mySelector != null && newSelectorModel != null){
                setSelectorModel(newSelectorModel);
                getSelector().setSelectorModel(newSelectorModel);

                AdvancedFilterModelInterface mySelectorModel = null;
                if(newSelectorModel instanceof AdvancedFilterModelInterface) {
                    mySelectorModel = (AdvancedFilterModelInterface)newSelectorModel;
                }

                if (mySelector != null && mySelectorModel != null) {
                    mySelector.setSelectorModel(mySelectorModel);
                    // The cursor goes to the first fragment when any exist, otherwise to -1. A
                    // cursor of -1 means the list view is shown and no fragment is being edited.
                    if (mySelectorModel.getFilterLogicList().getFilterList().size()>0) {
                        //synch up the model cursor
                        mySelectorModel.setSelectionCursor(0);
                    }
                    else {
                        //synch up the model cursor
                        mySelectorModel.setSelectionCursor(-1);
                    }

                    // The web environment always starts in the list view, whatever the fragment
                    // count.
                    if (!isSwing()) {
                        mySelectorModel.setSelectionCursor(-1);
                    }

                }
            }
            else {
                log.error("_DEBUG_:show: ERROR - selector or adapter is NULL!");
            }

            //reset the state object
            eventInfo.clear();
            actionInfo.clear();
            log.debug("_DEBUG_:show: EXITing method");
            super.show(component);
        }
        else {
            log.error("_DEBUG_:show: ERROR - model is NULL!");
        }
    }

    /**
     * Attaches the specified editors to any OLAP filter models present in the
     * given list model.
     *
     * <p>This method is present to support OLAP-based filter models, and should
     * rarely be called in other contexts.</p>
     *
     * @param filterableList the list of filterable items.
     * @param editors the list of filter editors, if any.
     */
    protected void setEditors(FilterableListModelInterface filterableList, List editors)
    {
        // Each filterable item carries its own filter model, and every one of them gets the same
        // editor instances.
        if (filterableList != null && editors != null)
        {
            List filterableItems = filterableList.getFilterableItems();
            AdvancedFilterModelInterface filterModel;
            FilterableItemInterface filterItem;
            for (Iterator listIter = filterableItems.iterator(); listIter.hasNext(); )
            {
                filterItem = (FilterableItemInterface)listIter.next();
                filterModel = filterItem.getFilterModel();
                setEditors(filterModel, editors);
            }
        }
    }

    /**
     * Release resources prior to losing focus.
     */
    protected void cleanUp() {
        // The fields are cleared before the models are detached. Afterwards getValidatedModel has
        // to look the model up again instead of returning a model from a closed session.
        closeSelector();
        qualifierEditor = null;
        _filterItemMap = null;
        validatedModel = null;

        // Clearing the application data drops the object map that held the filter items and
        // values.
        if(getSelectorModel() instanceof AdvancedFilterModelInterface) {
            ((AdvancedFilterModelInterface)getSelectorModel()).setApplicationData(null);
            //try to enable garbage collection
        }
        getSelector().setSelectorModel(null);
        setSelectorModel(null);
        setModel(null);
    }

    /**
     * Attaches the given editors to the specified filter model.
     *
     * <p>This method expects a list of editors. Each editor is bound to the
     * model according to the editor interface it implements.</p>
     *
     * @param filterModel the model that will be using the list of editors.
     * @param editors the components provided to connect to the user.
     */
    protected void setEditors(AdvancedFilterModelInterface filterModel, List editors){
        Object editor;

        if(filterModel != null && editors != null){
            for(Iterator iter = editors.iterator(); iter.hasNext(); ){
                editor = iter.next();
                if (editor instanceof EditorInterface)
                    setEditor(filterModel,(EditorInterface)editor);
            }
        }
    }

    /**
     * Attaches the given editor to the specified filter model.
     *
     * @param filterModel the model that will be using the editor.
     * @param editor the components provided to connect to the user.
     */
    protected void setEditor(AdvancedFilterModelInterface filterModel, EditorInterface editor){
        // Each editor is bound to at most one slot, tested in this order. An editor that
        // implements several interfaces only fills the first one that matches.
        if(filterModel != null && (editor instanceof EditorInterface)){
            if(editor instanceof ExpressionValueEditorInterface){
                filterModel.setExpressionValueEditor((ExpressionValueEditorInterface)editor);
            }
            else if(editor instanceof FilterItemEditorInterface){
                filterModel.setFilterItemEditor((FilterItemEditorInterface)editor);
            }
            else if(editor instanceof QualifiersEditorInterface){
                filterModel.setFilterQualifierEditor((QualifiersEditorInterface)editor);
            }
            else if(editor instanceof PromptValueEditorInterface){
                   filterModel.setPromptValueEditor((PromptValueEditorInterface)editor);
            }
        }
    }

    /*
     * Returns true if the container is likely to be a swing panel; otherwise returns
     * false indicating web environment
     */
    protected boolean isSwing()
    {
        // The container counts as Swing exactly when no "request" attribute is set; a web
        // container always supplies one.
        if( this.getAttribute("request")==null)
            return true;
        return false;
    }

    /**
     * Handles commands issued to the command processor, and updates
     * the filter with the information collected by the set* methods.
     *
     * @param target the object the command is processed for.
     */
    protected void process(Object target){
        log.debug("_DEBUG_:process: ENTERing method");
        //clear the invalid value detected switch...
        validFilterValue = true;

        eventInfo.clear();
        // The set* methods run inside super.process, so actionInfo is filled only after this call.
        // The QUALIFIER_CHECKED value copied on the next line must therefore be read after it.
        super.process(target);   //this will dispatch the appropriate set or get methods
        eventInfo.put("qualifierChecked", actionInfo.get(QUALIFIER_CHECKED));

        boolean modified = false;
        // Only the web environment applies the collected values here. Under Swing they are applied
        // at commit.
        if(!isSwing()){
            modified = updateSelectionModel();
        }
        //process extended properties, passing them along
        String[] cmd = (String[])actionInfo.get("action");
        // setValueListItem stores {"getValues", itemID}; the request is forwarded only when both
        // entries are present.
        if(cmd != null && cmd.length >= 2) {
            if("getValues".equals(cmd[0])) {
                eventInfo.put("action","getValues");
                eventInfo.put("data",cmd[1]);
            }
        }

        if(modified) {
            contentsChanged = true;
            eventSource = getModel();
            eventInfo.put("request",getAttribute("request"));
            eventInfo.put("response",getAttribute("response"));
            eventInfo.put("selectionModel",getSelectionModel());
        }

        //flush action info - this only loads up one time
        actionInfo.clear();
        //handle the Apply button

        if (!isSwing() && isOlap() && OLAPOK_ACTION.equals(getPendingAction())) {
            AdvancedFilterModelInterface validModel=getValidatedModel(false);
            if (validModel != null) {
                log.debug("_DEBUG_:process: Committing filter changes...");
                validModel.commitChanges();
            }
        }
        log.debug("_DEBUG_:process: EXITing method");
    }

    /**
     * Cancel the current command, clearing up the current filter selector.
     *
     * @param target the filter selector that was active.
     */
    public void cancel(Object target)
    {
        log.debug("_DEBUG_:cancel: Entering method");
        eventInfo.clear();
        cleanUp();
        super.cancel(target);
        log.debug("_DEBUG_:cancel: Leaving method");
    }

    /**
     * Commit the current command, applying the pending filter changes to the
     * selector model and refreshing the business query when one is provided.
     * The filter selector is cleaned up unless an error was detected.
     *
     * @param target the filter selector generating the commit event.
     */
    protected void commit(Object target) throws IOException {
        log.debug("_DEBUG_:commit: Entering method...");
        eventInfo.clear();
        boolean commitOk = false;

        // Falls back to the selector's own model when the command's model has already been
        // cleared.
        Object aModel = getSelectorModel();
        if(aModel == null){
            aModel = getSelector().getSelectorModel();
        }
        if(aModel != null && aModel instanceof FilterableListModelInterface){
            FilterableListModelInterface filterableList = (FilterableListModelInterface) aModel;
            commitOk = filterableList.commitChanges();
        }

        AdvancedFilterModelInterface validModel=null;
        // A Swing advanced-filter model is taken straight from the selector, while a list model,
        // or any web model, goes through the cached or item-based lookup.
        if (isSwing() && !(aModel instanceof FilterableListModelInterface)) {
            validModel=_validateModel();
        }
        else {
            validModel=getValidatedModel(false);
        }

        String error=null;
        if(validModel != null){
            // The collected values are applied here in two cases: always under Swing, and in the
            // web environment for a non-OLAP model that has no fragments yet, so one pending
            // fragment can still be saved on commit.
            if ((!validModel.isOLAP() && !isSwing()  && (validModel.getSelectionCount()<1))||(isSwing())) {
                updateSelectionModel();
                error=(String)eventInfo.get(ERROR);
            }

            log.debug("_DEBUG_:commit: Applying filter data source...");
            // When validation left an error message, commitChanges is skipped but commitOk stays
            // true.
            if (error==null)
                commitOk = validModel.commitChanges();
            else
                commitOk = true;

        }
        if ( commitOk ) {
            contentsChanged = true;
            eventSource = getModel();
            eventInfo.put("request",getAttribute("request"));
            eventInfo.put("response",getAttribute("response"));
            eventInfo.put("ROW_COLUMN","INITIALIZE");

           // A business query provider must be refreshed so the query reflects the committed
           // filter. Any failure is logged and reported as commit=false instead of being thrown.
           if (model instanceof  BusinessQueryProviderInterface) {
              BusinessQueryProviderInterface bqProvider = (BusinessQueryProviderInterface)model;
              try {
                   BusinessQuery bQuery = bqProvider.getBusinessQuery();
                   bqProvider.refreshBusinessQuery(bQuery);
              } catch (IntelligentQueryException ex){
                  log.error(ex.getMessage(), ex);
                  commitOk = false;
              } catch (Throwable ex) {
                  log.error(ex.getMessage(), ex);
                  commitOk = false;
              }
           }  
        }
        eventInfo.put("commit", Boolean.valueOf(commitOk));
        // When there is an error the selector is left open and not cleaned up, so the user can see
        // the message and correct the value.
        if(error==null){
            cleanUp();
            super.commit(target);
        }
        log.debug("_DEBUG_:commit: Leaving method...");
    }

    /**
    * Modifies the current selection object.
    *
    * @param selection the node to set as the current selection.
    */
    protected void setSelection(FilterLogicTestNodeInterface selection){
        AdvancedFilterModelInterface myModel;
        if(isSwing())
        {
            myModel=_validateModel();
        }
        else
        {
            myModel=getValidatedModel(false);
        }
        if(myModel != null){
            myModel.setSelection(selection);
        }
    }

    /**
     * Returns the current selection object (node).
     *
     * @return the currently active filter node.
     */
    protected FilterLogicTestNodeInterface getSelection(){
        AdvancedFilterModelInterface myModel;
        if(isSwing())
        {
            myModel=_validateModel();
        }
        else
        {
            myModel=getValidatedModel(false);
        }

        if(myModel != null){
            return myModel.getSelection();
        }
        return null;
    }

    /**
    * Updates the internal model.
    *
    * @return true if the model was altered, false if it wasn't.
    */
    public boolean updateSelectionModel()
    {
        log.debug("_DEBUG_:updateSelectionModel: ENTERing method...");

        // Pending actions are compared by reference, so getPendingAction must return the same
        // constant instances that setPendingAction stored.
        String pendingAction=getPendingAction();
        if(pendingAction==CLEAR_ACTION)
        {
            eventInfo.put(CLEAR_ACTION,CLEAR_ACTION);
            String value=(String)actionInfo.get(CLEAR_ACTION);
            // A missing index means -1, which clears nothing.
            int selectedRow=-1;
            if(value!=null)
                selectedRow = Integer.parseInt(value);

            if(selectedRow>-1)
            {
                Object sModel = getSelectorModel();
                if(sModel instanceof FilterableListModelInterface)
                {
                    List list = ((FilterableListModelInterface)sModel).getFilterableItems();
                    // The index is a position in the filterable-item list; a value outside the
                    // list throws here.
                    FilterableItemInterface item =
                        (FilterableItemInterface)list.get(selectedRow);
                    item.clearFilter();
                    return true;
                }
            }

        }
        else if(pendingAction==CLEARALL_ACTION)
        {
            eventInfo.put(CLEARALL_ACTION,CLEARALL_ACTION);
            Object sModel = getSelectorModel();
            if(sModel instanceof FilterableListModelInterface)
            {
                ((FilterableListModelInterface)sModel).clearAll();
                return true;
            }
        }
        else if(pendingAction==OLAPOK_ACTION)
        {
           eventInfo.put(OLAPOK_ACTION,OLAPOK_ACTION);
        }
        else if(pendingAction==VALUEPICKER_UPDATE_ACTION)
        {
           eventInfo.put(VALUEPICKER_UPDATE_ACTION,VALUEPICKER_UPDATE_ACTION);
        }
        else if(pendingAction==IMPORT_ACTION)
        {
            eventInfo.put(IMPORT_ACTION,IMPORT_ACTION);
            AdvancedFilterModelInterface myModel = getValidatedModel(false);
            String filterToImportID = (String)actionInfo.get(IMPORT_ACTION);

            // Import needs the object map set as application data, because it holds the persistent
            // filters keyed by ID.
            FilterLogicTestNodeObjectMap objectMap = (FilterLogicTestNodeObjectMap)myModel.getApplicationData();
            PersistentFilterInterface pFilter =
            (PersistentFilterInterface)objectMap.getPersistentFilterMap().get(filterToImportID);
            // The ID must resolve to a filter and the model must be able to build trees from
            // persistent filters; otherwise the import is only logged.
            if(pFilter != null && myModel instanceof PersistentFilterProviderModelInterface) {
                //we were able to find the filter list based upon its unique id
                doImportFilter(myModel,pFilter,objectMap);
                return true;
            }
            else {
                log.error("_DEBUG_:Unable to locate persistent filter with ID: "+filterToImportID);
            }
        }
        else if(getAction() != null && getAction().equals(CANCEL_ACTION))
        {
            eventInfo.put(CANCEL_ACTION,CANCEL_ACTION);
            AdvancedFilterModelInterface myModel = getValidatedModel(false);
            if(myModel != null){
                //cancel any changes that may have been made
                myModel.cancel();
                //get back to the list view
                myModel.setSelectionCursor(-1);
            }
            return false;
        }

        //get the model object and obtain the selection node
        AdvancedFilterModelInterface myModel = getValidatedModel(false);
        if(myModel == null)
            return false;
        // Ticking the qualifier box switches back to the table view before any values are applied.
        if(action != null&&action.equalsIgnoreCase("qualifierChecked"))
        {
            myModel.setSelectionCursor(-1);//get back to table
            getSelector().setSelectorModel(myModel);
        }
        FilterLogicEditableTestNodeInterface changableSelection=getChangableSelectionModel();
        boolean modified = false;
        // Values are applied only when a request is present, which means only in the web
        // environment.
        if( this.getAttribute("request")!=null)
                modified=updateSelectionModel(changableSelection,myModel);

        if(modified){
            log.debug("_DEBUG_:updateSelectionModel: Setting modified selection model...");
        }

        log.debug("_DEBUG_:updateSelectionModel: EXITing method...");
        return modified;
    }

    /**
     * Import the given persistent filter into the filter being edited.
     *
     * @param afsModel the currently active selection model for the filter selector.
     * @param pFilter the persistent filter to import into the active filter being edited.
     * @param objectMap the object map used to map the filter values.
     */
    private void doImportFilter(AdvancedFilterModelInterface afsModel, PersistentFilterInterface pFilter, FilterLogicTestNodeObjectMap objectMap){
        PersistentFilterProviderModelInterface pfpModel = (PersistentFilterProviderModelInterface)afsModel;
        SimpleFilterLogicTreeInterface pTree = pfpModel.getSelectionTree(pFilter);

        // A single understood test, or any OLAP import, is loaded into the editor as one fragment.
        // Anything else is appended to the current tree as a whole.
        if(isOlap() ||pTree.getUnderstoodTestNodeList().size() == 1) {
            FilterLogicTestNodeInterface iNode = pTree.getLeafAt(0);
            //changing selection cursor will trigger an event, so check model type
            if(isOlap() && afsModel.getSelectionCount()==1)
                afsModel.setSelectionCursor(0);
            else
                afsModel.setSelectionCursor(-1);

            FilterLogicEditableTestNodeInterface changableSelection = getChangableSelectionModel();

            changableSelection.setFilterLabel(iNode.getFilterLabel());

            changableSelection.setFilterDescription(iNode.getFilterDescription());

            changableSelection.setFilterItem(iNode.getFilterItem());
            changableSelection.setCondition(iNode.getCondition());

            // Prompt values are replaced by their defaults, so the editor shows concrete values
            // instead of prompts.
            List valuesList=convertPromptValuesToDefaultValues(afsModel, iNode.getTestValuesList(),changableSelection);

            if(OLAPTimeFilterUtil.isOLAPRelativeTimeCondition(iNode)){
                Object valueData=OLAPTimeFilterUtil.getTestNodeValueObject(iNode);
                if(valueData instanceof OLAPTimeBasedFilterAdapterInterface){
                    //we DON'T want to use the default properties in this context
                    ((OLAPTimeBasedFilterAdapterInterface)valueData).setModified(true);

                }
            }

            changableSelection.setTestValuesList(valuesList);
            changableSelection.setFilterItemQualifiers(iNode.getFilterItemQualifiers());
            // The mapping is done after the filter item is set, because mapping reads the item
            // back from the node.
            try {
                if(!isOlap()) {
                    if(afsModel instanceof SearchValueProviderModelInterface) {
                        SearchValueProviderModelInterface vpModel = (SearchValueProviderModelInterface)afsModel;
                        int valueIndex = 0;
                        ValueProviderInterface vp = vpModel.getValueProvider(changableSelection,valueIndex);
                        objectMap.mapValues(changableSelection.getFilterItem(),vp,getLocale());
                    } else {
                        objectMap.mapValues(changableSelection.getFilterItem());
                    }
                } else {
                    objectMap.mapOLAPValues(changableSelection.getFilterItem());
                }
            }
            catch(Exception ex) {
                //log and continue: sometimes no values may be available
                log.error("_DEBUG_:Error while mapping filter values!",ex);
            }

            // The model is reassigned so the selector redraws with the imported contents.
            getSelector().setSelectorModel(afsModel);
        }
        else {
            //append the imported tree to the current filter tree
            SimpleFilterLogicTreeInterface mTree = afsModel.getSelectionTree();
            mTree.add(pTree);
            afsModel.setSelectionCursor(-1);
            // Only the append branch sets this event, which the web view reads as its combo state.
            eventInfo.put("comboState","active");

        }
    }

    /**
     * Converts each Prompt value in the given list to filter values created from
     * the prompt's default value.
     *
     * <p>If the delegate model object is not a DefaultAdvancedFilterModelAdapter,
     * or does not provide a BaseFilterObjectFactory as its factory provider, the
     * values are copied without conversion.</p>
     *
     * @param afsModel the model to which the list of filter values applies.
     * @param values the list of filter values to be checked for Prompt values.
     * @param testNode the node whose properties are to be used when values are converted from
     * prompts to default filter values.
     * @return the processed list of values, or the original list.
     */
    private List convertPromptValuesToDefaultValues(AdvancedFilterModelInterface afsModel, List values,
                                                         FilterLogicTestNodeInterface testNode){
        if(values != null && afsModel != null){
            List valueList=new ArrayList();
            FilterValueInterface filterValue;
            FilterObjectFactoryInterface factory;
            BaseFilterObjectFactory objectFactory;
            Prompt prompt;
            Object unformattedValue;
            Object defaultPromptValue;
            int size=values.size();
            Object value;
            Iterator iterator;
            // Each Prompt in the list gives one filter value per default value. When the default
            // is a List, every element is added inside the loop and filterValue is set to null so
            // nothing is added twice. A Prompt with a default list of 3 entries gives 3 values.
            for(int i=0; i < size; i++){
                value=values.get(i);
                if(value instanceof FilterValueInterface){
                    filterValue=(FilterValueInterface)value;
                    unformattedValue=filterValue.getUnformattedValue();
                    if(unformattedValue instanceof Prompt &&
                        afsModel instanceof DefaultAdvancedFilterModelAdapter){
                        prompt=(Prompt)unformattedValue;
                        factory=((DefaultAdvancedFilterModelAdapter)afsModel).getFilterObjectFactory();
                        if(factory instanceof BaseFilterObjectFactory){
                            objectFactory=(BaseFilterObjectFactory)factory;
                            defaultPromptValue=prompt.getPromptDefinition().getDefaultValue();
                            if(defaultPromptValue instanceof List){
                                List defaultList=(List)defaultPromptValue;
                                iterator=defaultList.iterator();
                                while(iterator.hasNext()){
                                    defaultPromptValue=iterator.next();
                                    filterValue=objectFactory.createFilterValueFromNative(defaultPromptValue,testNode);
                                    valueList.add(filterValue);
                                }
                                filterValue=null;
                            }
                            else {
                              filterValue=objectFactory.createFilterValueFromNative(defaultPromptValue,testNode);
                            }
                        }
                    }
                    // A non-Prompt FilterValueInterface falls through unchanged and is copied
                    // here.
                    if(filterValue != null){
                        valueList.add(filterValue);
                    }
                }
                else {
                   valueList.add(value);
                }
            }
            return valueList;
        }
        return values;
    }

    /**
     * A node can be updated only when an item and a condition ID were submitted and either a value
     * list is present under the chosen key or an empty list is allowed. The key is picked from the
     * condition argument count, the value source and valueEntryType.
     */
    protected boolean updatable(FilterLogicEditableTestNodeInterface changableSelection){

        boolean update=false;
        String selectedItem = (String)actionInfo.get(SELECTED_ITEM);
        String selectedQualifier = (String)actionInfo.get("selectedQualifier");
        String selectedCondition = (String)actionInfo.get(SELECTED_CONDITION);

        // A node with no filter item cannot be updated, whatever was submitted.
        if(changableSelection.getFilterItem() == null){
            return update;
        }

        AdvancedFilterModelInterface afsModel = getValidatedModel(false);
        if(afsModel == null){
            return update;
        }
        FilterLogicTestNodeObjectMap objectMap = (FilterLogicTestNodeObjectMap)afsModel.getApplicationData();
        boolean emptyAllowed=false;
        String valueListKey=null;

        // The argument counts follow getConditionArgumentCount: -1 for a list of values, 0 for no
        // values, 1 or 2 for one or two values, and 3 for one value that has to be typed.
        switch(getConditionArgumentCount(changableSelection)){
            case -1:
                if(isOlap()) {
                    List csQualifiers= changableSelection.getFilterItemQualifiers();
                    if(csQualifiers!=null && csQualifiers.size()>0)
                        valueListKey = "filterValueTextTyped";
                    else
                        valueListKey = "filterValuesInList";
                }
                else{
                    if(objectMap.getFilterValues()!=null)
                        valueListKey = "filterValuesInList";
                    else
                        valueListKey = "filterValueTextTyped";
                }
                break;

            case 0:
                emptyAllowed=true;
                break;
            case 1:
                if (objectMap.getFilterValues()==null && !isOlap())
                    valueListKey = "filterValueTextTyped";
                else
                    valueListKey = "filterValueSingle";
                break;
            case 2:
                if(objectMap.getFilterValues() != null)
                    valueListKey = "filterValuesBetween";
                else
                    valueListKey = "filterValuesBetweenTextTyped";
                break;
            case 3: //Text typed arg
                valueListKey = "filterValueTyped";
                break;
            default:
                break;
        }
        if (!isOlap()) {
            // For non-OLAP date, time and datetime items the calendar key replaces whatever was
            // chosen above.
            long type=changableSelection.getFilterItem().getItemType();
            //date, time and datetime items use calendar values
            if (type==4L || type==5L || type==6L)
                valueListKey="startCalendar";
        }
        //If Selector type has been defined use it ...
        if (valueEntryType!=null && valueEntryType.trim().length()>0) {
            if ("valueList".equals(valueEntryType))
                valueListKey = "filterValuesInList";
            else if ("betweenTyped".equals(valueEntryType))
                valueListKey = "filterValuesBetweenTextTyped";
            else if ("betweenCombo".equals(valueEntryType))
                valueListKey = "filterValuesBetween";
            else if ("valueCombo".equals(valueEntryType))
                valueListKey = "filterValueSingle";
            else if ("valueTyped".equals(valueEntryType))
                 valueListKey = "filterValueTextTyped";
        }

        Object valueList=null;

        if (valueListKey!=null) {
            valueList = actionInfo.get(valueListKey);
            if(valueList instanceof List)
                processValueList((List)valueList);
        }

        //allow empty value list for OLAP Relative Time values
        if(OLAPTimeFilterUtil.isOLAPRelativeTimeCondition(true,getValidatedModel(false),getSelectedCondition())){
            emptyAllowed=true;
        }

        if(selectedItem != null &&
           selectedCondition != null &&
           (valueList != null || emptyAllowed)) {
            update=true;
        }
        return update;
    }

    /**
     * Applies the collected action information to the given selection node and model.
     *
     * @param changableSelection the selection node object in the current filter.
     * @param afsModel the currently active selection model for the filter selector.
     * @return true if the model was altered, false if it wasn't.
     */
    protected boolean updateSelectionModel(FilterLogicEditableTestNodeInterface changableSelection,AdvancedFilterModelInterface afsModel) {
        if(afsModel == null){
            return false;
        }

        log.debug("_DEBUG_:updateSelectionModel#2: selection model = "+changableSelection);
        boolean modified = false; // keyword flag, return value
        boolean olapModel = isOlap();
        FilterLogicTestNodeObjectMap objectMap = (FilterLogicTestNodeObjectMap)afsModel.getApplicationData();
        // The object map resolves IDs against the node being edited, so the node must be bound
        // before any lookup below.
        objectMap.setTestNode(changableSelection);

        String pendingAction = getPendingAction();
        // Field values are applied only with no pending action, OLAP OK, add, update or value
        // picker update. Structural actions skip straight to updateSelectionCombination.
        if (pendingAction == null || pendingAction == OLAPOK_ACTION ||
            pendingAction == ADD_ACTION || pendingAction.equals(UPDATE_ACTION)||
            pendingAction == VALUEPICKER_UPDATE_ACTION) {
        	
        	
            long itemType = 0;
        	String value = null;
        	
           
            value = (String)actionInfo.get("filterName");
            if (value!=null) {
                log.debug("_DEBUG_:updateSelectionModel#2: setting name to "+value);
                changableSelection.setFilterLabel(value);
                eventInfo.put("filterName",value);
                modified = true;
            }

            value = (String)actionInfo.get(SELECTED_ITEM);

            String anAction=getAction();
            // With no action set, only a name change can be applied.
            if (anAction==null)
            	return modified;
            if(anAction.equals(QUALIFIER_CHECKED)){
                //set the boolean flag here - forces switch back to table
                String checkVal=actionInfo.get(QUALIFIER_CHECKED)==null?"off":"on";
                
                
                eventInfo.put(QUALIFIER_CHECKED,checkVal);
                modified = true;
            }
            
            if(value != null && objectMap != null) {
            	Map map = null;
            	// OLAP items are found in the command's own item map, which setFilterItemMap
            	// builds from the filterable list. Non-OLAP items come from the object map.
            	if(olapModel){ //for olap get them from map above
            		 map = this.getFilterItemMap();
            	}else{
            			 map = objectMap.getFilterItemMap();
            	}
                                    
                if(map != null) {
                    log.debug("_DEBUG_:updateSelectionModel#2: finding item mapped to "+value);
                    FilterItemInterface item = (FilterItemInterface)map.get(value);
                    if(item != null){
                    	  itemType = item.getItemType();
                        FilterItemInterface oldItem = changableSelection.getFilterItem();
                        // Choosing a different item clears the old values and remaps the
                        // conditions, because both depend on the item.
                        if(item != oldItem){
                            //SETTING ITEM AND CLEARING VALUES
                            changableSelection.setFilterItem(item);
                            changableSelection.setTestValuesList(new ArrayList(0));
                            objectMap.mapCondition(item);
                            if(olapModel){
                                objectMap.mapQualifier(item);
                            }
                            else if(objectMap.getMappedFilterItem() != item ||
                                    objectMap.getFilterValuesList() == null ||
                                    objectMap.getFilterValuesList().size() == 0){
                                try {
                                    if(afsModel instanceof SearchValueProviderModelInterface) {
                                        //use value providers if the model supports it
                                        SearchValueProviderModelInterface vpModel = (SearchValueProviderModelInterface)afsModel;
                                        int valueIndex = 0;
                                        ValueProviderInterface vp = vpModel.getValueProvider(changableSelection,valueIndex);
                                        objectMap.mapValues(changableSelection.getFilterItem(),vp,getLocale());
                                    } else {
                                        //use object map directly if no provider available
                                        objectMap.mapValues(item);
                                    }
                                }
                                catch(Exception ex) {
                                    //suppress exception - sometimes no values available
                                }
                            }
                        }
     
                        if(anAction.equalsIgnoreCase(FILTERITEM_CHANGED)){
                            if(olapModel)
                            {
	                            objectMap.mapOLAPValues(item);//FILL SOME LISTS
                            }
                            eventInfo.put(SELECTED_ITEM,value);
                        }
                        modified = true;
                    }
                }
                
            }
            
            //no need to proceed further when the OLAP filter item changed
            if(olapModel && action.equalsIgnoreCase(FILTERITEM_CHANGED))
                return true;

            value = (String)actionInfo.get("selectedQualifier");
            
            if(value != null && objectMap != null) {
                Map map = objectMap.getFilterQualifierMap();
                if(map != null) {
                	FilterQualifierInterface item = (FilterQualifierInterface)map.get(value);
                	
                	// A qualifier ID missing from the standard map is looked up among the
                	// qualified measures the user created.
                	if(item ==null){//fall back to the user-created qualified measures
            			Map map2= objectMap.getQualifiedMeasure();
                		if(map2!=null){
                			item= (FilterQualifierInterface)map2.get(value);
                		}

                	}
                	
                    log.debug("_DEBUG_:updateSelectionModel#2: setting qualifier item to "+item);
                    if(item != null){

                        changableSelection.setFilterItemQualifiers(
                            Collections.singletonList(item));
                        if(anAction.equalsIgnoreCase(QUALIFIER_CHANGED))
                            eventInfo.put("selectedQualifier",item);
                    }
                    // This counts as a modification even when neither map knows the ID.
                    modified = true;

                }
            }
            value = (String)actionInfo.get(SELECTED_CONDITION);
            if(value  != null && objectMap != null) {

                Map map = objectMap.getFilterConditionMap();
                // For OLAP, a condition ID missing from the standard map is resolved against the
                // qualified condition map.
                if(map != null && (map.get(value)==null) && olapModel) //check if normal bq or qualified one
	                map = objectMap.getFilterQualifiedConditionMap();
                if(map != null) {
                    FilterConditionInterface condition = (FilterConditionInterface)map.get(value);
                    log.debug("_DEBUG_:updateSelectionModel#2: setting condition to "+condition);
                    FilterConditionInterface csCondition=changableSelection.getCondition();
                    if((condition!=null && condition.getCondition()==OLAPRelativeTimeFilterPanel.class)
                       	||(csCondition!=null && csCondition.getCondition()==OLAPRelativeTimeFilterPanel.class)){
                       		//relative time values are reset when switching to or from a relative time condition
                      changableSelection.setTestValuesList(null);
                    }
                    changableSelection.setCondition(condition);
                    if(anAction.equalsIgnoreCase(CONDITION_CHANGED))
                        eventInfo.put(SELECTED_CONDITION,condition);
                    modified = true;

                }
            }
            // Needs an editor from getQualifierEditor; under Swing that field stays null, so
            // nothing is applied there. The cast assumes an OLAP model here is a
            // DefaultAdvancedFilterModelAdapter.
            if (olapModel && anAction.equalsIgnoreCase(QUALIFIER_APPLIED)) {
                //apply the qualified measure defined by the user

                    Map valueMap = (Map)actionInfo.get("qualifiedMeasure");
                    if (valueMap != null) {
                        qualifierEditor = getQualifierEditor();
                        if (qualifierEditor != null) {
                            afsModel.setFilterQualifierEditor(qualifierEditor);
                            FilterQualifierInterface newFilterQualifier = ((DefaultAdvancedFilterModelAdapter)afsModel).applyFilterQualifierEditorChanges(changableSelection,valueMap);
                            //cache the modified qualifier object
                            objectMap.setQualifiedMeasure(newFilterQualifier);
                            changableSelection.setFilterItemQualifiers(Collections.singletonList(newFilterQualifier));
                            eventInfo.put("selectedQualifier",newFilterQualifier);
                            modified = true;
                            getSelector().setSelectorModel(afsModel);
                        }
                    }

            }

             //date, time and datetime items take their values from the calendar properties
             if(!isOlap() && (itemType == 4L
                                    || itemType == 5L
                                    || itemType == 6L)){

	             // Calendar values are not read in the same cycle that changes the item, because
	             // the posted calendar fields still belong to the previous item.
	             if(!action.equalsIgnoreCase(FILTERITEM_CHANGED)){
                     changableSelection.setTestValuesList(getCalendar(itemType));
                     modified = true;
                 }

             }else{
                 String valueListKey=null;

                 switch(getConditionArgumentCount(changableSelection)){
                     case -1:
                         if(isOlap()) {
                              List csQualifiers= changableSelection.getFilterItemQualifiers();
                              if(csQualifiers!=null && csQualifiers.size()>0)
                                  valueListKey = "filterValueTextTyped";
                              else
                                  valueListKey = "filterValuesInList";
                          }
                          else {
                          	if(objectMap.getFilterValues()!=null)
                                  valueListKey = "filterValuesInList";
                          	else 
                          		valueListKey = "filterValueTextTyped";
                          }
                          break;
                     case 1:
                         if (objectMap.getFilterValues()==null && !isOlap())
                             valueListKey = "filterValueTextTyped";
                         else
                             valueListKey = "filterValueSingle";
                         break;
                     case 2:
                    	if(objectMap.getFilterValues() != null)
                            valueListKey = "filterValuesBetween";
                         else
                             valueListKey = "filterValuesBetweenTextTyped";

                         break;
                     case 3:
                         valueListKey = "filterValueTyped";//Text typed arg
                         break;
                     default:
                         break;
                 }
                 //allow empty value list for OLAP Relative Time values
                 if(OLAPTimeFilterUtil.isOLAPRelativeTimeCondition(true,getValidatedModel(false),getSelectedCondition())){
                     valueListKey = "filterValuesInList";
                 }
                if (valueEntryType!=null && valueEntryType.trim().length()>0) {
             	    if ("valueList".equals(valueEntryType))
                        valueListKey = "filterValuesInList";
                    else if ("betweenTyped".equals(valueEntryType))
                        valueListKey = "filterValuesBetweenTextTyped";
                    else if ("betweenCombo".equals(valueEntryType))
                        valueListKey = "filterValuesBetween";
                    else if ("valueCombo".equals(valueEntryType))
                        valueListKey = "filterValueSingle";
                    else if ("valueTyped".equals(valueEntryType))
                         valueListKey = "filterValueTextTyped";
                }

                List valueList = null;
                boolean canUpdate=updatable(changableSelection);
                // Values are taken only for value-setting actions or in COMMIT mode, and only when
                // updatable agrees.
                if(valueListKey!=null && canUpdate && (pendingAction==ADD_ACTION || pendingAction==UPDATE_ACTION || pendingAction==OLAPOK_ACTION || pendingAction==VALUEPICKER_UPDATE_ACTION
                   || mode.equals("COMMIT")) )
                {
                    valueList = (List)actionInfo.get(valueListKey);
                    processValueList(valueList);
                    // This branch runs only when canUpdate is false, which the enclosing condition
                    // already excludes.
                    if(!canUpdate){
                         //report an error unless the edit was cancelled
                        if(!anAction.equals(CANCEL_ACTION))    
                         eventInfo.put(ERROR,getErrorMessage(itemType,valueList,afsModel.getLocale()));
                    }
                    else
                      {
                        if(valueList!=null)
                        {
                            List newList=new ArrayList(valueList);
                            //copy so the node doesn't share the list held in actionInfo
                            changableSelection.setTestValuesList(newList);
                        }

                        // Validation runs for an OLAP OK, or when an item was chosen in this
                        // cycle, which makes itemType non-zero.
                        if((olapModel && pendingAction==OLAPOK_ACTION )||itemType!=0){

                            eventInfo.remove(ERROR); //clear the message left by a previous failed operation
                            try {

                                //relative time conditions are always treated as valid
                                validFilterValue=(!OLAPTimeFilterUtil.isOLAPRelativeTimeCondition(true,getValidatedModel(false),getSelectedCondition()))?afsModel.isValidFilter(changableSelection):true;
                                // An invalid value clears the node's values, so a later commit
                                // cannot save it.
                                if (!validFilterValue){
                                   changableSelection.setTestValuesList(null);
                                   eventInfo.put(ERROR,getErrorMessage(itemType,valueList,afsModel.getLocale()));
                                  }
                            }
                            catch (Exception ex){
                            	eventInfo.put(ERROR,getErrorMessage(itemType,valueList,afsModel.getLocale()));
                              changableSelection.setTestValuesList(null);
                              validFilterValue=false;
                            }
                        }

                        // Returns true with the error in eventInfo, so the caller redraws and
                        // shows the message.
                        if(!validFilterValue){
                            return true;
                        }

                        eventInfo.put("filterValues",valueList);
                        modified = true;

                    }
                }
            }
        }

        // Structural actions (add, edit, delete, move and so on) are handled as combination
        // changes. Their result replaces any modified flag set above.
        if ( pendingAction != null && pendingAction != OLAPOK_ACTION && pendingAction != VALUEPICKER_UPDATE_ACTION)
        {
            modified = updateSelectionCombination( afsModel, changableSelection, objectMap );
        }
        else
        {
		    boolean updatable=updatable(changableSelection);
		    if ( updatable )
		    {
                // With no fragments, a commit or an OLAP OK adds the node as the first fragment.
                // With exactly one, OLAP OK or a value picker update replaces it in place.
                if((afsModel.getSelectionCount()<1 && (mode.equals("COMMIT")))
                    || afsModel.getSelectionCount()<1 && pendingAction==OLAPOK_ACTION)
                {
                    afsModel.addSelection(changableSelection);
                    afsModel.setSelectionCursor(-1);
                }
                else if(afsModel.getSelectionCount()==1 && (pendingAction==OLAPOK_ACTION || pendingAction == VALUEPICKER_UPDATE_ACTION ))
                {
                    afsModel.setSelectionCursor(0);
                    afsModel.setSelection(changableSelection);
                }
		    }
        }

        log.debug("_DEBUG_:updateSelectionModel#2: EXITing method, modified="+modified);
        return modified;
    }

    /*
     * Builds the error message for an invalid or incomplete filter value;
     * string items get a hint that the value may need quotes.
     */

	private String getErrorMessage(long itemType, List valueList, Locale locale) {
		
		 String message = com.ralnoro.swing.visuals.dataselectors.filters.RB.getStringResource(RB_KEY2, "invalidFilterValue.txt", locale);
         // An empty list, a single null, or an empty first value gives the "incomplete" message
         // instead of "invalid".
         if(valueList==null||valueList.size()==0||(valueList.size()==1 && valueList.get(0)==null)||"".equals(valueList.get(0)))
         {
            message = com.ralnoro.swing.visuals.dataselectors.filters.RB.getStringResource(RB_KEY2, "filterIncomplete.txt", locale);
         }
         else if(itemType == 3L)
         {
            message = message+" "+com.ralnoro.swing.visuals.dataselectors.filters.RB.getStringResource(RB_KEY2, "stringMayNeedQuotes.txt", locale);
         }
         return message;
	}

	/**
	 * Builds a list of start and end dates from comma-separated fields in GMT. Dates are
	 * "day,month,year" and datetimes add ",hour,minute,second". For example "15,0,2020" sets a
	 * date in month 0 of 2020, because GregorianCalendar months count from zero.
	 */
	protected List getCalendar(long type)
	{
		
		String startCal= (String)actionInfo.get("startCalendar");
		List list = new ArrayList();
		GregorianCalendar cal=new GregorianCalendar();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Two characters or fewer count as no value, so nothing is added for that end.
		if (startCal!=null && startCal.length()>2)
		{

			// Clearing first means fields that are not set start from their defaults rather than
			// from the current time.
			cal.clear();
			String[] values=startCal.split(",");
			if (values!=null && values.length==6 && type == 6L)
				cal.set(Integer.parseInt(values[2]),Integer.parseInt(values[1]),Integer.parseInt(values[0]),Integer.parseInt(values[3]),Integer.parseInt(values[4]),Integer.parseInt(values[5])); //year - month - date - hour - minutes - seconds
			else if (values.length==3 && type == 4L)
				cal.set(Integer.parseInt(values[2]),Integer.parseInt(values[1]),Integer.parseInt(values[0]));  //year - month - date
			else if (values.length==3 && type == 5L)
				cal.set(-1,-1,-1,Integer.parseInt(values[0]),Integer.parseInt(values[1]),Integer.parseInt(values[2])); //hour -minutes-seconds

			list.add(0,cal.getTime());
		}
		startCal = (String)actionInfo.get("endCalendar");
		if (startCal!=null && startCal.length()>2)
		{

			cal.clear();
			String[] values=startCal.split(",");
			if (values.length==6 && type == 6L)
				cal.set(Integer.parseInt(values[2]),Integer.parseInt(values[1]),Integer.parseInt(values[0]),Integer.parseInt(values[3]),Integer.parseInt(values[4]),Integer.parseInt(values[5])); //year - month - date - hour - minutes - seconds
			else if (values.length==3 && type == 4L)
				cal.set(Integer.parseInt(values[2]),Integer.parseInt(values[1]),Integer.parseInt(values[0]));  //year - month - date
			else if (values.length==3 && type == 5L)
				cal.set(-1,-1,-1,Integer.parseInt(values[0]),Integer.parseInt(values[1]),Integer.parseInt(values[2])); //hour -minutes-seconds

			if (list.isEmpty())
				list.add(null);
			list.add(1,cal.getTime());
		}
		return list;
	}

    /**
     * Returns the Qualifier Editor. Can be used to override the Qualifier Editor,
     * or return the system Qualifier Editor if it exists.
    */
    protected QualifiersEditorInterface getQualifierEditor()
    {
        return qualifierEditor;
    }

    /**
     * Stores the qualified measure values, each keyed by itself.
     */
    public void setQualifiedMeasure(String[] values){
        // Each value is used as both key and value; the map is consumed when a qualified measure
        // is applied.
        Map map=new HashMap();
        if (values != null) {
            for (int i=0; i < values.length; i++) {
                map.put(values[i],values[i]);
            }
        }
        actionInfo.put("qualifiedMeasure",map);
    }

    public String[] getQualifiedMeasure(){
        return null;
    }

/**
* Processes updates for the selection combination, used to construct
* the aggregate fragments defined by the editor.
*
* <p>This method is used when a node is added, split, moved, negated, etc. </p>
*
* @param afsModel the filter model being updated..
* @param changableSelection the filter node to set into the model.
* @param objectMap the native object map used to keep structural filter values
*        of various types.
*
* @return true if the command resulted in a model change, false if not.
*/
    public boolean updateSelectionCombination(
        AdvancedFilterModelInterface afsModel,
        FilterLogicEditableTestNodeInterface changableSelection,
        FilterLogicTestNodeObjectMap objectMap )
    {
        FilterLogicTestNodeInterface fltni = changableSelection;
        String value;
        boolean modified = false;

        try
        {
            if(afsModel == null){
                return false;
            }

            String pendingAction = getPendingAction();
            int selectedRow;
            value = null;
            log.debug("_DEBUG_:updateSelectionModel: Pending Action: "+pendingAction);
            if(pendingAction == ADD_ACTION)
            {
                log.debug("_DEBUG_:updateSelectionModel: processing 'add filter' request...");

                //create a whole new one
                fltni = new DefaultFilterLogicTestNode( fltni );
                int cursor=afsModel.getSelectionCursor();
                log.debug("_DEBUG_:updateSelectionModel: selection cursor is at "+cursor);
                afsModel.addSelection( fltni );
                // The cursor returns to the list view once the fragment is added.
                afsModel.setSelectionCursor(-1);
                eventInfo.put("addFilter",fltni);
                eventInfo.put("combinationUpdate", "update");

                log.debug("_DEBUG_:updateSelectionModel: mapping changable selection to "+FilterLogicTestNodeObjectMap.getID(fltni));
                log.debug("_DEBUG_:updateSelectionModel: adding filter: "+fltni);
                getSelector().setSelectorModel(afsModel);
                modified = true;
            }
            if(pendingAction == EDIT_ACTION)
            {
                value = (String)actionInfo.get("editFilterAction");
                // A missing or non-numeric index throws. The catch below logs it and no change is
                // reported.
                selectedRow = Integer.parseInt( value);
                if(selectedRow > - 1)
                {
                    afsModel.setSelectionCursor(selectedRow);
                }

                // Values for the fragment under edit are mapped so the editor can show its value
                // choices.
                if(!isOlap()) {// OLAP filters compute their own values

                    FilterLogicTestNodeInterface editNode =
                    afsModel.getSelection();

                   if (afsModel instanceof SearchValueProviderModelInterface){
                        SearchValueProviderModelInterface vpModel = (SearchValueProviderModelInterface)afsModel;
                        int valueIndex = 0;
                        ValueProviderInterface vp = vpModel.getValueProvider(editNode,valueIndex);
                        objectMap.mapValues(editNode.getFilterItem(),vp,getLocale());
                    } else {
                        objectMap.mapValues(editNode.getFilterItem());
                    }
                }

                //replace the selection with an editable copy
                afsModel.setSelection(new DefaultFilterLogicTestNode(afsModel.getSelection()));
                getSelector().setSelectorModel(afsModel);

                eventInfo.put("editFilter",fltni);
                modified = true;
            }
            if(pendingAction == UPDATE_ACTION)
            {
                value = (String)actionInfo.get("updateFilterAction");
                log.debug("_DEBUG_:updateSelectionModel: PROCESSING UPDATE REQUEST, item ID="+value);
                selectedRow=-1;
                if(value!=null)
                    selectedRow=Integer.parseInt( value);

                if(selectedRow > - 1)
                {
                    afsModel.setSelectionCursor(selectedRow);

                    // The stored fragment is replaced by a copy of the edited node at the given
                    // index.
                    afsModel.setSelection(new DefaultFilterLogicTestNode(fltni));
                    getSelector().setSelectorModel(afsModel);

                    eventInfo.put("updateFilter", fltni);
                    eventInfo.put("combinationUpdate", "update");
                    modified = true;

                }
            }
            else if(pendingAction == DELETE_ACTION)
            {
                value = (String)actionInfo.get("deleteFilterAction");
                selectedRow=-1;
                if(value!=null)
                    selectedRow = Integer.parseInt( value);
                if(selectedRow > - 1)
                {
                    SimpleFilterLogicTreeInterface tree = afsModel.getSelectionTree();

                    eventInfo.put("deleteFilter",fltni);
                    eventInfo.put("combinationUpdate", "update");

                    // Removal is attempted only when the model has at least one fragment.
                    if ( afsModel.getSelectionCount() > 0 )
                    {
                        tree.removeLeafAt( selectedRow );
                    }
                    afsModel.setSelectionCursor( -1 );
                    getSelector().setSelectorModel( afsModel );
                    modified = true;

                }
            }

            // The tree is read after any add or delete above, so the index-based actions below see
            // the current fragments.
            SimpleFilterLogicTreeInterface tree = afsModel.getSelectionTree();
            if(pendingAction == AND_ACTION)
            {
                value = (String)actionInfo.get("andFilterAction");
                selectedRow = Integer.parseInt( value);
                if(selectedRow > - 1)
                {
                    tree.setLeafConditionalRelationType(selectedRow, "AND");
                    tree.refreshNodeList();
                    modified = true;
                    eventInfo.put("combinationUpdate", "update");
                }
            }
            else if(pendingAction == OR_ACTION)
            {
                value = (String)actionInfo.get("orFilterAction");

                selectedRow=-1;
                if(value!=null)
                    selectedRow = Integer.parseInt( value);

                if(selectedRow > - 1)
                {
                    tree.setLeafConditionalRelationType(selectedRow, "OR");
                    tree.refreshNodeList();
                    modified = true;
                    eventInfo.put("combinationUpdate", "update");
                }
            }
            else if(pendingAction == NOT_ACTION)
            {
                value = (String)actionInfo.get("notFilterAction");
                selectedRow = Integer.parseInt( value );
                if(selectedRow > - 1)
                {
                    boolean currentState = tree.isLeafNegated(selectedRow);

                    tree.setLeafNegated(selectedRow, ! currentState);
                    tree.refreshNodeList();
                    eventInfo.put("combinationUpdate", "update");
                    modified = true;
                }
            }
            else if(pendingAction == GROUP_ACTION)
            {
                int minValue=Integer.parseInt((String)actionInfo.get("groupFilterMin"));
                int maxValue=Integer.parseInt((String)actionInfo.get("groupFilterMax"));

                // The range may arrive in either order; "3,1" groups leaves 1 to 3.
                if (minValue>maxValue)
                    tree.groupLeaves(maxValue,minValue);
                else
                    tree.groupLeaves(minValue,maxValue);

                tree.refreshNodeList();
                eventInfo.put("combinationUpdate", "update");
                modified = true;
            }
            else if(pendingAction == SPLIT_ACTION)
            {
                value = (String)actionInfo.get("splitFilterAction");
                selectedRow = Integer.parseInt(value);
                if(selectedRow > - 1)
                {
                    tree.splitGroup(selectedRow);
                    tree.refreshNodeList();
                    eventInfo.put("combinationUpdate", "update");
                    modified = true;
                }

            }
            else if(pendingAction == UP_ACTION)
            {
                value = (String)actionInfo.get("upFilterAction");
                selectedRow = Integer.parseInt( value);
                if(selectedRow > - 1)
                {

                    // getSelection returns the node at the cursor, so the cursor is moved to
                    // capture the node and restored afterwards. _findNodeIndex also moves the
                    // cursor, which is why the restore comes after it.
                    int oldSelectionCursor = afsModel.getSelectionCursor();
                    afsModel.setSelectionCursor(selectedRow);
                    FilterLogicTestNodeInterface movedTestNode = afsModel.getSelection();

                    tree.moveLeafUp(selectedRow);
                    tree.refreshNodeList();
                    int movedIndex = _findNodeIndex(movedTestNode);
                    afsModel.setSelectionCursor(oldSelectionCursor);
                    // Reports the node's new index, or -1 if it cannot be found after the move.
                    eventInfo.put(UP_ACTION, new Integer(movedIndex));
                    modified=true;
                }
            }
            else if(pendingAction == DOWN_ACTION)
            {
                value = (String)actionInfo.get("downFilterAction");
                selectedRow = Integer.parseInt( value);
                if(selectedRow > - 1)
                {
                    int oldSelectionCursor = afsModel.getSelectionCursor();
                    afsModel.setSelectionCursor(selectedRow);
                    FilterLogicTestNodeInterface movedTestNode = afsModel.getSelection();

                    tree.moveLeafDown(selectedRow);
                    tree.refreshNodeList();
                    int movedIndex = _findNodeIndex(movedTestNode);
                    afsModel.setSelectionCursor(oldSelectionCursor);
                    eventInfo.put(DOWN_ACTION,new Integer(movedIndex));
                    modified = true;
                }
            }
        }
        catch(Exception ex) {
            log.error("_DEBUG_:updateSelectionModel: Exception thrown!",ex);
            //suppress it
        }
        log.debug("_DEBUG_:updateSelectionModel: EXITing method, modified="+modified);
        return modified;
    }

    /**
     * Returns the index of the fragment that is the same object as testNode, or -1. It moves the
     * selection cursor as a side effect, so callers have to restore it.
     */
    private int _findNodeIndex(FilterLogicTestNodeInterface testNode) {
        AdvancedFilterModelInterface afsModel = getValidatedModel(false);
        if (afsModel != null) {
            int count = afsModel.getSelectionCount();
            for (int i = 0; i < count; i++) {
                afsModel.setSelectionCursor(i);
                FilterLogicTestNodeInterface currentNode = afsModel.getSelection();
                if (testNode == currentNode) {
                    return i;
                }
            }
        }
        return -1;
    }

/**
 * Performs initial checks on the selector model. If a selector and a
 * selector model are available, the model is returned as an advanced
 * filter model; otherwise null is returned.
 *
 * @return the selector model, or null.
 */
    private AdvancedFilterModelInterface _validateModel()
    {
        if ( getSelector() == null )
        {
            log.warn("_DEBUG_:_validateModel: selector is null - aborting");
            return null;
        }
        Object myModel = getSelectorModel();
        if ( myModel == null )
        {
            myModel = getSelector().getSelectorModel();
        }
        if ( myModel == null )
        {
            log.warn("_DEBUG_:_validateModel: selector model is null - aborting");
            return null;
        }
        // The cast throws when the selector holds a filterable list model, so callers must use
        // this only for advanced-filter models.
        return (AdvancedFilterModelInterface)myModel;
    }

    /**
    * Returns the currently selected filter.
    *
    * @return the test node representing the current selection.
    */
    protected FilterLogicTestNodeInterface getSelectionModel()
    {
        return getSelection();
    }

    /**
     * Sets the name of the current filter node.
     *
     * @param name the name to apply.
     */
    public void setFilterName( String name )
    {
        log.debug("_DEBUG_:setFilterName: ENTERing method");
        actionInfo.put("filterName", name);
        log.debug("_DEBUG_:setFilterName: EXITing method");
    }

    /**
     * Returns the name associated with the current selection node.
     *
     * @return the filter name.
     */
    public String getFilterName(){
        String name = getSelectionModel().getFilterLabel();
        return name;
    }

/**
 * Sets the description associatd with the current selection node.
 *
 * @param description the description to attach to the filter.
 */
    public void setFilterDescription( String description )
    {
        log.debug("_DEBUG_:setFilterDescription: ENTERing method");
        actionInfo.put("filterDescription", description);
        log.debug("_DEBUG_:setFilterDescription: EXITing method");
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getFilterDescription()
    {
        return null;
    }

    /**
     * Sets the selected qualifier.
     * <p>
     * The qualifier is set using an item ID, which is then assembled
     * into its appropriate object form.
     *
     * @param itemID the identifier associated with the qualifier.
     */
    public void setSelectedQualifier( String itemID){
        log.debug("_DEBUG_:setSelectedQualifier: ENTERing method");
        actionInfo.put("selectedQualifier", itemID);
        log.debug("_DEBUG_:setSelectedQualifier: EXITing method");
    }

    /**
     * Retrieves the ID of the selected qualifier, or null if none was set.
     *
     * @return the currently selected qualifier ID.
     */
    public String getSelectedQualifier()
    {
        return (String)actionInfo.get("selectedQualifier");
    }

    /**
     * Sets the condition to use based upon an item ID.
     *
     * @param itemID the identifier of the condition to retrieve from the selector model.
     */
    public void setSelectedCondition( String itemID )
    {
        log.debug("_DEBUG_:setSelectedCondition: ENTERing method");
        actionInfo.put(SELECTED_CONDITION, itemID);
        log.debug("_DEBUG_:setSelectedCondition: EXITing method");
    }

    /**
     * Retrieves the ID of the currently selected test condition.
     *
     * @return the condition ID, or null if none was set.
     */
    public String getSelectedCondition()
    {
        return (String)actionInfo.get(SELECTED_CONDITION);
    }

/**
 * Sets the values selected in the editor for the filter fragment.
 * <p>
 * For OLAP models the values are unique member IDs, converted to value items;
 * a leading '*' adds all children of the referenced value.
 *
 * @param values the array of values the editor wants to attach to the filter node.
 */
    public void setSelectedFilterValues(String[] values){
        log.debug("_DEBUG_:setSelectedFilterValues: ENTERing method");
        AdvancedFilterModelInterface afsModel = getValidatedModel(false);
        if(values != null)
        {
            if(afsModel != null && isOlap()) {
                DataItem dataItem=BaseFilterObjectFactory.getDataItem(afsModel.getSelection().getFilterItem());
                if(dataItem==null){
                    return;
                }
                List list = new ArrayList();
                String value;
                ValueItem valueItem;
                for(int i=0; i < values.length; i++){
                    value=values[i];
                    // A leading '*' asks for every descendant of the referenced value instead of
                    // that value itself.
                    if (value.length()>0 && value.charAt(0)=='*') {
                        addAllChildrenToList(value.substring(1),afsModel,list);
                    }
                    else {
                        valueItem = null;
                        try{
                            // A member ID that cannot be resolved is kept as its raw string, so
                            // the value is not lost.
                            valueItem=BaseFilterObjectFactory.createValueItemFromUniqueMemberID(dataItem,value);
                        } catch(MetadataException me) {
                            log.error("_DEBUG_:setSelectedFilterValues: MetadataException thrown!",me);
                        } catch (OLAPException oe) {
                            log.error("_DEBUG_:setSelectedFilterValues: OLAPException thrown!",oe);
                        }
                        if (valueItem!=null) {
                            list.add(valueItem);
                        }
                        else {
                            list.add(value);
                        }
                    }
                }
                actionInfo.put("filterValuesInList",list);
            }
            else
            {

                List vList = new ArrayList(values.length);
                vList.addAll(Arrays.asList(values));
                actionInfo.put("filterValuesInList", vList);
            }
        }
        log.debug("_DEBUG_:setSelectedFilterValues: EXITing method");
    }

    public void setSelectedFilterValues(List values)
    {
        actionInfo.put("filterValuesInList", values);
    }

   private void addAllChildrenToList(String value,AdvancedFilterModelInterface afsModel,List list) {

       FilterLogicTestNodeObjectMap objectMap =
       (FilterLogicTestNodeObjectMap)afsModel.getApplicationData();
       Map map = objectMap.getFilterValueMap();

       // Walks the value's tree breadth first and registers each descendant under its
       // identity-hash ID, the same ID form getID produces.
       DefaultMutableTreeNode node=(DefaultMutableTreeNode)getFilterValue(value,afsModel);
       Enumeration nodes = node.breadthFirstEnumeration();

       nodes.nextElement(); //skip the root, breadth first enumeration includes it

       while (nodes.hasMoreElements()) {
           Object cnode=nodes.nextElement();

           list.add(cnode);
           String id =  Integer.toHexString(System.identityHashCode(cnode));
           map.put(id,cnode);
       }
    }

   // Given the unique value (IDENTITY_HASH_CODE)
    // get the object behind it ...this is the filter value
    private FilterValueInterface getFilterValue(String uniqueId,AdvancedFilterModelInterface afsModel){

        FilterValueInterface fvi=null;
         // IDs must start with "@". The first and last characters are removed before lookup, so
         // "@7f3a2b#" looks up "7f3a2b".
         if(afsModel != null && uniqueId != null && uniqueId.startsWith("@")){

             FilterLogicTestNodeObjectMap objectMap =
             (FilterLogicTestNodeObjectMap)afsModel.getApplicationData();
             Map values = objectMap.getFilterValueMap();
             if(values!=null) {
                 String tempId = uniqueId.substring(1,uniqueId.length()-1);//strip the enclosing characters
                 Object itemObject=values.get(tempId);
                 if (itemObject instanceof ValueItem){
                     ValueItem vi= (ValueItem)itemObject;
                     int dataType = (int)objectMap.getMappedFilterItem().getItemType();
                     Object format = null;
                     // A ValueItem becomes a filter value typed after the mapped filter item, with
                     // its raw value used as the unformatted value.
                     fvi = new DefaultFilterValue(vi.getValue(),vi.getLabel(),dataType,format,vi.getValue());

                 }
                 if (itemObject instanceof FilterValueInterface){
                   fvi=(FilterValueInterface)itemObject;

                 }
             }
        }
        return fvi;
    }

    // Just get the raw object given the unique value (IDENTITY_HASH_CODE)
     protected Object getFilterValueObject(String uniqueId,AdvancedFilterModelInterface afsModel){

         Object fvi=null;
          if(afsModel != null && uniqueId != null && uniqueId.startsWith("@")){

              FilterLogicTestNodeObjectMap objectMap =
              (FilterLogicTestNodeObjectMap)afsModel.getApplicationData();
              Map values = objectMap.getFilterValueMap();
              if(values!=null) {
                  String tempId = uniqueId.substring(1,uniqueId.length()-1);//strip the enclosing characters
                  Object itemObject=values.get(tempId);
                  if (itemObject instanceof ValueItem){
                      fvi =(ValueItem)itemObject;

                  }
                  else if (itemObject instanceof FilterValueInterface){
                    fvi=(FilterValueInterface)itemObject;
                  }
              }
         }
         return fvi;
     }

/**
 * Always returns null.
 *
 * @return null.
 */
    public String[] getSelectedFilterValues()
    {
        return null;
    }

    /**
     * Adds a value to the list of selected values, used for case where
     * only one value is needed.
     *
     * @param value the identifier of the value to add.
     */
    public void setFilterValue(String value){
        log.debug("_DEBUG_:setFilterValue: ENTERing method");

        AdvancedFilterModelInterface myModel = getValidatedModel(false);
        if(myModel != null && !isOlap()) {
            List list = new ArrayList();
            Object valToAdd = getFilterValue(value,myModel);
            if(valToAdd==null)
                valToAdd = value;
            list.add( valToAdd );
            actionInfo.put( "filterValueSingle", list );
        }
        else {
            List list = new ArrayList(1);
            list.add( value );
            actionInfo.put( "filterValueSingle", list );
        }
        log.debug("_DEBUG_:setFilterValue: EXITing method");
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getFilterValue()
    {
        return null;
    }

    /**
     * Sets the value associated with a single test parameter.
     *
     * @param value the value to use in the test condition.
     */
    public void setFilterValueText(String value)
    {
        log.debug("_DEBUG_:setFilterValueText: ENTERing method");

        Object data=null;
        // An empty string is stored as null, so updatable sees no value.
        if(value!=null && value.length()>0)//filter must handle nulls
        {
           List list = new ArrayList(1);
           list.add( value );
           data=list;
        }
        actionInfo.put( "filterValueTextTyped",data );
        log.debug("_DEBUG_:setFilterValueText: EXITing method");
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getFilterValueText()
    {
        return null;
    }

    /**
     * Sets the maximum value used for two-parameter conditions, such as BETWEEN.
     *
     * @param value the maximum value to the between condition.
     */
    public void setFilterValueMax( String value)
    {
        log.debug("_DEBUG_:setFilterValueMax: ENTERing method");
        List dataValues = (List)actionInfo.get("filterValuesBetween");
        AdvancedFilterModelInterface afsModel = getValidatedModel(false);
        if(dataValues == null)
        {
            dataValues = new ArrayList(2);
        }
        // Pads the between list to two entries. Setting only the maximum gives [null, max].
        while(dataValues.size() < 2)
        {
            dataValues.add( null );
        }
        Object valToAdd = null;

        // Non-OLAP values are resolved from "@..." IDs to filter values. Unresolved text is stored
        // as it was typed.
        if(afsModel != null && !isOlap()){
            valToAdd = getFilterValue(value,afsModel);
        }
        if(valToAdd==null)
            valToAdd = value;

        dataValues.set( 1, valToAdd );
        actionInfo.put( "filterValuesBetween", dataValues );
        log.debug("_DEBUG_:setFilterValueMax: EXITing method");
    }

    /**
     * Always returns null.
     */
    public String getFilterValueMax()
    {
        return null;
    }

    /**
     * Sets the minimum value used for two-parameter conditions, such as BETWEEN.
     *
     * @param value the minimum value to the between condition.
     */
    public void setFilterValueMin( String value )
    {
        log.debug("_DEBUG_:setFilterValueMin: ENTERing method");
        List dataValues = (List)actionInfo.get("filterValuesBetween");
        if(dataValues == null)
        {
            dataValues = new ArrayList(2);
        }
        AdvancedFilterModelInterface myModel = getValidatedModel(false);
        // Pads only to one entry, so setting only the minimum gives [min].
        while(dataValues.size() < 1)
        {
            dataValues.add(null);
        }
        if(!isOlap() && myModel != null){
            Object valToAdd = getFilterValue(value,myModel);
            if(valToAdd==null)
                valToAdd = value;
            dataValues.set( 0, valToAdd);
        }
        else{
            dataValues.set( 0, value);
        }

        actionInfo.put( "filterValuesBetween", dataValues );
        log.debug("_DEBUG_:setFilterValueMin: EXITing method");
    }

    /**
     * Replaces value IDs in the list stored under the given key with the mapped value objects.
     */
    private void processValueList(String listKey){

        if(listKey != null){

            List list = (List)actionInfo.get(listKey);
            processValueList(list);

            if(list != null){
                actionInfo.put(listKey,list);
            }
        }
    }

    /**
     * Replaces value IDs in the given list with the mapped value objects.
     */
    private void processValueList(List list){

         // Entries that do not resolve are left unchanged. ValueItem entries are written back as
         // they are.
         if(list != null){
            AdvancedFilterModelInterface myModel = getValidatedModel(false);
            Object value;
            Object entry;
            int size=list.size();
            for(int i=0; i < size; i++){
                entry=list.get(i);
                if(entry instanceof String){
                    value = getFilterValueObject((String)entry,myModel);
                    if(value==null)
                        continue;
                    list.set(i,value);
                }
                else if(entry instanceof ValueItem){
                    list.set(i,entry);
                }
            }
        }
    }

    /**
     * Always returns null.
     */
    public String getFilterValueMin()
    {
        return null;
    }

    /**
     * Sets the maximum value used for two-parameter text-based conditions, such as BETWEEN.
     *
     * @param value the maximum value to the between condition.
     */
    public void setFilterValueMaxText( String value)
    {
        log.debug("_DEBUG_:setFilterValueMaxText: ENTERing method");
        List dataValues = (List)actionInfo.get("filterValuesBetweenTextTyped");
        if(dataValues == null)
        {
            dataValues = new ArrayList(2);
        }
        while(dataValues.size() < 2)
        {
            dataValues.add( null );
        }
        dataValues.set( 1, value );
        actionInfo.put( "filterValuesBetweenTextTyped", dataValues );
        log.debug("_DEBUG_:setFilterValueMaxText: EXITing method");
    }

    /**
     * Always returns null.
     */
    public String getFilterValueMaxText()
    {
        return null;
    }

    /**
     * Sets the minimum value used for two-parameter text-based conditions, such as BETWEEN.
     *
     * @param value the minimum value to the between condition.
     */
    public void setFilterValueMinText( String value )
    {
        log.debug("_DEBUG_:setFilterValueMinText: ENTERing method");
        List dataValues = (List)actionInfo.get("filterValuesBetweenTextTyped");
        if(dataValues == null)
        {
            dataValues = new ArrayList(2);
        }
        while(dataValues.size() < 1)
        {
            dataValues.add(null);
        }
        dataValues.set( 0, value);
        actionInfo.put( "filterValuesBetweenTextTyped", dataValues );
        log.debug("_DEBUG_:setFilterValueMinText: EXITing method");
    }

    /**
     * Always returns null.
     */
    public String getFilterValueMinText()
    {
        return null;
    }

    /**
     * Sets the manually entered values.
     * <p>
     * Accepts a string, and parses it using the StreamTokenizer to extract
     * the set of values to work with. Words and quoted strings are collected
     * into a List; numbers are ignored.
     *
     * @param values the values typed into the editor
     */
    public void setTypedFilterValues(String values){
        log.debug("_DEBUG_:setTypedFilterValues: ENTERing method");
        List dataValues = new ArrayList();
        // Words and quoted strings are collected; a quoted entry is stored without its quotes.
        // Comment parsing is turned off so slashes stay part of the text.
        StreamTokenizer st = new StreamTokenizer(new StringReader(values));
        st.wordChars('0','9');
        st.slashStarComments(false);
        st.slashSlashComments(false);
        try{
            while(st.nextToken() != StreamTokenizer.TT_EOF){
                switch(st.ttype){
                    case StreamTokenizer.TT_NUMBER:
                        //do nothing
	                break;

	                case StreamTokenizer.TT_WORD:
	                case '"':
	                case '\'':
	                    dataValues.add(st.sval);
	                break;
               }
            }
        }
        catch(IOException ioe){
            //bury it
        }
        // Stored under a key that the value-key selection in this class never chooses.
        actionInfo.put("filterValuesInListTyped", dataValues);
        log.debug("_DEBUG_:setTypedFilterValues: EXITing method");
    }

    /**
     * Always returns null.
     */
    public String getTypedFilterValues(){
     return null;
    }

    /**
     * Sets the typed value.
     *
     * @param value the value typed into the field.
     */
    public void setFilterValueTyped( String value )
    {
        log.debug("_DEBUG_:setFilterValueTyped: ENTERing method");
        Object data=value;
        // A non-empty value is wrapped in a one-element list, while an empty or null value is
        // stored as it is.
        if (value!=null && value.length()>0)
        {
        	List list = new ArrayList(1);
        	list.add( value );
            data=list;
        }
        actionInfo.put( "filterValueTyped", data);
        log.debug("_DEBUG_:setFilterValueTyped: EXITing method");
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getFilterValueTyped(){
        return null;
    }

    /**
     * Sets the typed maximum value for two-parameter text-based conditions, such as
     * BETWEEN.
     *
     * @param value the maximum value to the between condition.
     */
    public void setTypedFilterValueMax( String value)
    {
        log.debug("_DEBUG_:setTypedFilterValueMax: ENTERing method");
        List dataValues = (List)actionInfo.get("filterValuesBetweenTyped");
        if(dataValues == null)
        {
            dataValues = new ArrayList(2);
        }
        while(dataValues.size() < 2)
        {
            dataValues.add( null );
        }
        dataValues.set( 1, value );
        actionInfo.put( "filterValuesBetweenTyped", dataValues );
        log.debug("_DEBUG_:setTypedFilterValueMax: EXITing method");
    }

    /**
     * Always returns null.
     */
    public String getTypedFilterValueMax(){
        return null;
    }

    /**
     * Sets the minimum value used for two-parameter text-based conditions, such as BETWEEN.
     *
     * @param value the minimum value to the between condition.
     */
    public void setTypedFilterValueMin( String value )
    {
        log.debug("_DEBUG_:setTypedFilterValueMin: ENTERing method");
        List dataValues = (List)actionInfo.get("filterValuesBetweenTyped");
        if(dataValues == null)
        {
            dataValues = new ArrayList(2);
        }
        while(dataValues.size() < 1)
        {
            dataValues.add(null);
        }
        dataValues.set( 0, value);
        actionInfo.put( "filterValuesBetweenTyped", dataValues );
        log.debug("_DEBUG_:setTypedFilterValueMin: EXITing method");
    }

    /**
     * Always returns null.
     */
    public String getTypedFilterValueMin(){
        return null;
    }

    /**
     * Requests the value list for a specific filter item.
     *
     * @param itemID the identfier of the item for which values are being requested.
     */
    public void setValueListItem(String itemID){
        log.debug("_DEBUG_:setValueListItem: ENTERing method");
        actionInfo.put("action",new String[] {"getValues",itemID});
        log.debug("_DEBUG_:setValueListItem: EXITing method");
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getValueListItem()
    {
        return null;
    }

    /**
     * Sets the ID of the filter item currently being edited by the selector.
     *
     * @param itemID the identfier of the selected filter item.
     */
    public void setFilterItem(String itemID) {
        log.debug("_DEBUG_:setFilterItem: ENTERing method");
        actionInfo.put("selectedItem", itemID);
        log.debug("_DEBUG_:setFilterItem: EXITing method");
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getFilterItem(){
        return null;
    }

    /**
     * Sets the ID of the qualifier to currently being edited by the selector.
     * <p>
     * Used to attach qualifiers to filter conditions.
     *
     * @param itemID the identfier of the qualifier currently being edited.
     */
    public void setFilterQualifier(String itemID) {
        log.debug("_DEBUG_:setFilterQualifier: ENTERing method");
        actionInfo.put("selectedQualifier", itemID);
        log.debug("_DEBUG_:setFilterQualifier: EXITing method");
    }

    /**
     * Returns the ID of the selected qualifier.
     *
     * @return the qualifier ID, or null if none was set.
     */
    public String getFilterQualifier(){
        return (String)actionInfo.get("selectedQualifier");
    }

/**
 * Sets the ID of the operator to currently being edited by the selector.
 * <p>
 * The operator is used to tie together multiple filter fragments.
 *
 * @param itemID the identfier of the operator used to tie together fragments.
 */
    public void setFilterOperator(String itemID) {
        log.debug("_DEBUG_:setFilterOperator: ENTERing method");
        actionInfo.put("selectedOperator", itemID);
        log.debug("_DEBUG_:setFilterOperator: EXITing method");
    }

/**
 * Returns the ID of the selected operator.
 *
 * @return the operator ID, or null if none was set.
 */
    public String getFilterOperator(){
        return (String)actionInfo.get("selectedOperator");
    }

    /**
     * Add the currently assembled selection to the filter combination.
     *
     * @param value the value passed with the add request.
     */
    public void setAddFilter(String value)
    {
        log.debug("_DEBUG_:setAddFilter: ENTERing method");
        setPendingAction(ADD_ACTION);
        actionInfo.put("addFilterAction",value);
        log.debug("_DEBUG_:setAddFilter: EXITing method");
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getAddFilter(){
        return null;
    }

    /**
     * Perform update action on value associated with current selection.
     *
     * @param itemID the identifer of the selection to update.
     */
    public void setUpdateFilter(String itemID){
        log.debug("_DEBUG_:setUpdateFilter: ENTERing method");
        setPendingAction(UPDATE_ACTION);
        actionInfo.put("updateFilterAction", itemID);
        log.debug("_DEBUG_:setUpdateFilter: EXITing method");
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getUpdateFilter(){
        return null;
    }

    /**
     * Edit the filter fragment specified by the identifier.
     *
     * @param itemID the identifer of the selection to edit.
     */
    public void setEditFilter(String itemID){
        log.debug("_DEBUG_:setEditFilter: ENTERing method");
        setPendingAction(EDIT_ACTION);
        actionInfo.put("editFilterAction", itemID);
        log.debug("_DEBUG_:setEditFilter: EXITing method");
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getEditFilter(){
        return null;
    }

    public void setDeleteFilter(String itemID){
        log.debug("_DEBUG_:setDeleteFilter: ENTERing method");
        setPendingAction(DELETE_ACTION);
        actionInfo.put("deleteFilterAction", itemID);
        log.debug("_DEBUG_:setDeleteFilter: EXITing method");
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getDeleteFilter(){
        return null;
    }

    /**
     * Applies the delete all filter action.
     *
     * @param dummy unused.
     */
    public void setDeleteAllFilters(String dummy){
        log.debug("_DEBUG_:setDeleteAllFilters: ENTERing method");
        setPendingAction(DELETEALL_ACTION);
        log.debug("_DEBUG_:setDeleteAllFilters: EXITing method");
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getDeleteAllFilters(){
        return null;
    }

    /**
     * Sets the AND relation on the filter fragment with the given index.
     */
    public void setAndFilter(String itemID){
        setPendingAction(AND_ACTION);
        actionInfo.put("andFilterAction", itemID);
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getAndFilter(){
        return null;
    }

    /**
     * Sets the OR relation on the filter fragment with the given index.
     */
    public void setOrFilter(String itemID){
        setPendingAction(OR_ACTION);
        actionInfo.put("orFilterAction", itemID);
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getOrFilter(){
        return null;
    }

    /**
     * Toggles the negation of the filter fragment with the given index.
     */
    public void setNotFilter(String itemID){
        setPendingAction(NOT_ACTION);
        actionInfo.put("notFilterAction", itemID);
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getNotFilter(){
        return null;
    }

/**
 * Groups a range of tests, given as "min,max".
 */

    public void setGroupFilter(String items) {
        setPendingAction(GROUP_ACTION);
        // Expects "min,max"; "1,3" stores "1" and "3" as strings, which are parsed when the action
        // is processed.
        int index=items.indexOf(",");

        String min=items.substring(0,index); //_MIN range
        String max=items.substring(index+1,items.length()); //_MAX range

        if (min!=null && max!=null) {
            actionInfo.put("groupFilterMin", min);
            actionInfo.put("groupFilterMax", max);
        }
        else {
            actionInfo.put("groupFilterMin", "-1");
            actionInfo.put("groupFilterMax", "-1");
        }
    }


/**
 * Always returns null.
 *
 * @return null.
 */
    public String getGroupFilter(){
        return null;
    }

/**
 * Break apart a complex test.
 */
    public void setSplitFilter(String itemID){
        setPendingAction(SPLIT_ACTION);
        actionInfo.put("splitFilterAction", itemID);
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getSplitFilter(){
        return null;
    }

    /**
     * Sets the up action to reorder test.
     */
    public void setUpFilter(String itemID){
        setPendingAction(UP_ACTION);
        actionInfo.put("upFilterAction", itemID);
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getUpFilter(){
        return null;
    }

    /**
     * Sets the down action to reorder test.
     */
    public void setDownFilter(String itemID){
        setPendingAction(DOWN_ACTION);
        actionInfo.put("downFilterAction", itemID);
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getDownFilter(){
        return null;
    }

    /**
     * Sets the qualifier mode pending action.
     */
    public void setQualifierMode(String itemID){
        setPendingAction(QUALIFIER_ACTION);
        actionInfo.put("qualifierAction", itemID);
    }

    public String getQualifierMode(){
        return null;
    }

    /**
     * Sets the OLAP OK pending action.
     */
    public void setOlapOkAction(String itemID){
        setPendingAction(OLAPOK_ACTION);
    }

    /**
     * Sets the value picker update pending action.
     */
    public void setValuePickerUpdateAction(String itemID){
        setPendingAction(VALUEPICKER_UPDATE_ACTION);
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getOlapOkAction(){
        return null;
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getValuePickerUpdateAction(){
        return null;
    }
    


    /**
     * Sets the action
     *
     * @param action the action which processes.
     */
    public void setAction(String action)
    {
      this.action = action;
    }

    /**
     * Returns the private action
     *
     * @return the action.
     */
    public String getAction()
    {
      return action;
    }

    /**
     * Clear a specific filter
     * @param itemID the index of the filterable item to clear
     */
    public void setClearFilter(String itemID)
   {
          setPendingAction(CLEAR_ACTION);
          actionInfo.put(CLEAR_ACTION, itemID);
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getClearFilter(){
        return null;
    }

    /**
     * Clears all filters
     */
    public void setClearAllFilter(String all)
    {
          setPendingAction(CLEARALL_ACTION);
           actionInfo.put(CLEARALL_ACTION, "true");
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getClearAllFilter(){
        return null;
    }


     /**
     * Load a persistent filter
     * @param itemID the persistent filter to load
     */
    public void setImportFilter(String itemID)
    {
          setPendingAction(IMPORT_ACTION);
          actionInfo.put(IMPORT_ACTION,itemID);
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getImportFilter(){
        return null;
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getStartCalendar(){
        return null;
    }

    /**
     * Sets the start filter value for dates and times.
     *
     * @param calendar comma separated date and/or time fields.
     */
    public void setStartCalendar(String calendar)
    {
        actionInfo.put("startCalendar", calendar);
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public String getEndCalendar(){
        return null;
    }

    /**
     * Sets the end filter value for dates and times.
     *
     * @param calendar comma separated date and/or time fields.
     */
    public void setEndCalendar(String calendar)
    {
        actionInfo.put("endCalendar", calendar);
    }

    public String getValueEntryType() {
        return valueEntryType;
    }

    public void setValueEntryType(String type) {
        valueEntryType=type;
    }

    /**
     * Returns the number of value parameters.
     *
     * <p>Note that if the condition takes one argument but no value list,
     * 3 is returned so the web-based framework will prompt for a typed value.</p>
     *
     * @param selectionModel the model whose condition will be used to determine
     * the number of arguments required.
     * @return the argument count.
     */
    private int getConditionArgumentCount(FilterLogicTestNodeInterface selectionModel){
        if(selectionModel != null){
            return getConditionArgumentCount(selectionModel.getCondition());
        }
        return 0;
    }

    /**
     * Returns the number of arguments for the specified condition.
     *
     * <p>Note that if the condition takes one argument but no value list,
     * 3 is returned so the web-based framework will prompt for a typed value.</p>
     *
     * @param condition the condition to test for the number of arguments.
     * @return the argument count.
     */
    private int getConditionArgumentCount(FilterConditionInterface condition){
        if(condition != null){
            int count=condition.getConditionArgumentCount();
            // A condition with one argument but no value list reports 3, so the web editor asks
            // for a typed value.
            if (count==1 && !condition.isValueListAllowed())
                return 3;
            else
                return condition.getConditionArgumentCount();
        }
        return 0;
    }


    /**
     * Returns the currently active filter node as a mutable node.
     *
     * @return the object representing the currently selected test.
     */
    protected FilterLogicEditableTestNodeInterface getChangableSelectionModel(){
        return getChangableSelectionModel(getSelectionModel());
    }

    /**
     * Returns a mutable variant of the given node.
     * <p>
     * If a mutable variant of the node is passed in, it is returned directly.
     * Otherwise, a new instance is created and initialized using the node's
     * properties; if the node is null, an empty node is created.
     *
     * @param node the test node containing the condition data.
     * @return a mutable copy of the node passed in.
     */
    protected FilterLogicEditableTestNodeInterface getChangableSelectionModel(FilterLogicTestNodeInterface node){
        // A node that is already editable is returned itself, not copied, so changes reach the
        // model's node directly.
        FilterLogicEditableTestNodeInterface changableSelection = null;
        if(node == null){
            changableSelection = new DefaultFilterLogicTestNode();
        }
        else if(node instanceof FilterLogicEditableTestNodeInterface){
            changableSelection = (FilterLogicEditableTestNodeInterface)node;
        }
        else{
            changableSelection = new DefaultFilterLogicTestNode(node);
        }
        return changableSelection;
    }

    /**
     * Utility method for locating a unique identifier for the object
     * using the <code>System.identityHashCode()</code> method.
     *
     * @param object the object to get a hex unique ID from.
     * @return a hex unique identifier from the object specified.
     */
    protected static String getID(Object object){
        String id=null;
        if(object!=null){
        // The ID is the hex identity hash, so it is stable for the same object but tells nothing
        // about equal values.
        id = Integer.toHexString(System.identityHashCode(object));
        }
        return id;
    }

    /**
     * @return true if the selector's model is an OLAP advanced filter model.
     */
    protected boolean isOlap()
    {
        DataSelectorInterface mySelector=getSelector();
        if(mySelector!=null){
        Object sModel=mySelector.getSelectorModel();
	        if(sModel instanceof AdvancedFilterModelInterface){
	            return ((AdvancedFilterModelInterface)sModel).isOLAP();
	        }else
	                return false;
        }
        return false;
    }

    /**
     * Returns the filter item map, keyed by the filter item IDs.
     *
     * @return a Map
     */
    public Map getFilterItemMap()
    {
        return _filterItemMap;
    }

    /**
     * Sets the filter item map to the specified value. This method resets
     * the internal Map - it is cleared, then the first filter item of each
     * filterable item's data source is indexed by its ID.
     *
     * @param list the list of filterable items.
     */
    public void setFilterItemMap(List list)
    {
        if(_filterItemMap == null)
        {
            _filterItemMap = new HashMap();
        }
        else
        {
            _filterItemMap.clear();
        }
        if(list != null)
        {
            Iterator itemIterator = list.iterator();
            FilterableItemInterface item;
            FilterItemInterface filterItem;
            while(itemIterator.hasNext())
            {
                item = (FilterableItemInterface)itemIterator.next();
                // Each item's model is reset to the list view while it is indexed.
                item.getFilterModel().setSelectionCursor(-1);
                // Only the first filter item of each data source is indexed. The key matches the
                // one getValidatedModel compares against.
                filterItem = (FilterItemInterface)item.getFilterModel().getDataSource().getFilterItemList().get(0);
                _filterItemMap.put(getID(filterItem),filterItem);
            }
        }
    }

    /**
     * Gets the validated model if one exists, otherwise attempts
     * to return the selector model (or selector's selectormodel)
     * if one exists.
     * <p>
     * The model is looked up again when the filter item has changed.
     *
     * @return the current AdvancedFilterModelInterface based upon the
     *         currently selected item.
     */
    public AdvancedFilterModelInterface getValidatedModel(boolean updateSelector)
    {
        // The cached model is reused until the filter item changes, and only then is it looked up
        // again.
        if(validatedModel == null ||
           (action != null && action.equalsIgnoreCase(FILTERITEM_CHANGED)))
        {
            Object myModel = getSelectorModel();
            if(myModel == null && getSelector() != null)
            {
                myModel = getSelector().getSelectorModel();
            }
            if(myModel != null && myModel instanceof AdvancedFilterModelInterface)
            {
                validatedModel = (AdvancedFilterModelInterface)myModel;
            }
            else if(myModel != null && myModel instanceof FilterableListModelInterface)
            {
                // For a list model the model is picked by the posted item ID. Without an ID, any
                // model cached earlier stays in place.
                String selectedItem = (String)actionInfo.get(SELECTED_ITEM);
                if(selectedItem != null)
                {
                    List list = ((FilterableListModelInterface)myModel).getFilterableItems();
                    FilterableItemInterface item;
                    FilterItemInterface filterItem;
                    for(int i = 0; i < list.size(); i++)
                    {
                        item = (FilterableItemInterface)list.get(i);
                        filterItem =
                        (FilterItemInterface)item.getFilterModel().getDataSource().getFilterItemList().get(0);
                        if(getID(filterItem).equals(selectedItem))
                        {
                            validatedModel = item.getFilterModel();
                            // OLAP models, or callers that ask for it, are pushed to the selector.
                            // Otherwise an object map is built for a model that lacks one.
                            if(updateSelector || validatedModel.isOLAP())
                            {
                                getSelector().setSelectorModel(validatedModel);
                            }
                            else
                            {
                                Object appData = validatedModel.getApplicationData();
                                if(!(appData instanceof FilterLogicTestNodeObjectMap))
                                {
                                    FilterLogicTestNodeObjectMap objectMap = new FilterLogicTestNodeObjectMap();
                                    objectMap.mapFilterItems(validatedModel.getDataSource());
                                    if(validatedModel instanceof PersistentFilterProviderModelInterface)
                                    {
                                        objectMap.mapPersistentFilters(((PersistentFilterProviderModelInterface)validatedModel).getPersistentFilterList());
                                    }
                                    validatedModel.setApplicationData(objectMap);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        return validatedModel;
    }

    public int getCommandStatus(ActionSupportFilter filter) {
        Object myModel = filter.getAttribute("model");
        // Starts at 0 and stays 0 when the OLAP result items cannot be read.
        int i = 0; //if unknown assume 'enabled'
        List items = null;
        if(myModel instanceof BusinessQueryProviderInterface) {
            BusinessQueryProviderInterface businessQueryProvider = (BusinessQueryProviderInterface)myModel;
            BusinessQuery businessQuery=businessQueryProvider.getBusinessQuery();
            if (businessQuery!=null)
                if(businessQuery.getInputStructure().isOLAP()) {
                    try {
                        items=businessQuery.getResultItems(Role.COLUMN);
                        items.addAll(businessQuery.getResultItems(Role.ROW));
                        items.addAll(businessQuery.getResultItems(Role.BACKGROUND));
                    } catch (MetadataException e) {
                        items=null;
                    }
                }
                else {
                    boolean isFilterSupported=businessQuery.isActionSupported(BusinessQueryActionType.FILTER_ITEM);
                    return (isFilterSupported ? i : 2);
                }
            if (items!=null)
                i=_getCommandStatus(items);
        }
        else {
            i = 4;
        }
        return i;
    }

    /*
     * Utility method that factors out command state processing for OLAP BQ
     */
    private int _getCommandStatus(List items){
        // Returns 0 as soon as any item supports a step member or data-based filter, and 4 when
        // none does.
        for(int j = 0,size=items.size(); j<size; j++) {
            DataItem di = (DataItem)items.get(j);
            if(di.isActionSupported(DataItemActionType.STEP_MEMBER_FILTER) ||
                    di.isActionSupported(DataItemActionType.STEP_DATABASED_FILTER)) {
                return 0;
            }
        }
        return 4;
    }
    
	/**
	 * Returns true if we support the model, so we support the filter ...
	 * 
	 * @see CommandSupportedInterface#isSupported(ActionSupportFilter)
	 */
    public boolean isSupported(ActionSupportFilter actionFilter){
		// A DataSelection is reported as supported here, although show does not accept one as a
		// model.
		Object myModel=actionFilter.getAttribute("model");
		if(myModel == null) {
		    return false;
		}
		if(myModel instanceof  AdvancedFilterModelInterface){
		    return true;
		}
		if(myModel instanceof DataSelection) {
		    return true;
		}
		if(myModel instanceof BusinessQueryProviderInterface) {
		    return true;
		}
		if(myModel instanceof BusinessModel) {
		    return true;
		}
		if(myModel instanceof BusinessQuery) {
		    return true;
		}
		return false;
	}

    /**
    * Returns the pending action of the selector, or null if the selector
    * does not track pending actions.
    */
    public String getPendingAction(){
        Object mySelector=getSelector();
        // Selectors that do not track pending actions always return null, so every update is then
        // treated as a field edit.
        if(mySelector instanceof PendingActionSelector){
            return  ((PendingActionSelector)mySelector).getPendingAction();
        }
        else
            return null;
    }
    /**
    * Sets the pending action on the selector so it knows the last thing that was done.
    */
    public void setPendingAction(String value){
        Object mySelector=getSelector();
         if(mySelector instanceof PendingActionSelector){
             ((PendingActionSelector)getSelector()).setPendingAction(value);
        }
    }

    public AdvancedFilterModelInterface getCurrentValidatedModel()
    {
        return validatedModel;
    }
    public void setWhereCheckbox(String state)
    {
        // Posting any value marks the box as checked. When nothing is posted, updateSelectionModel
        // treats the box as unchecked.
        actionInfo.put(QUALIFIER_CHECKED,state);
    }
    public String getWhereCheckbox()
    {
        return null;
    }

}
