/*
 * Wraps a DataSelection and passes each call of the interface straight to it, with arguments and
 * results unchanged. The one field holds the wrapped selection and is the only state, so the
 * wrapper has no behaviour of its own. What sets it apart is its type: code that meets it can tell
 * a prefiltered selection from a plain one, and can reach the original through getDecorated. A
 * change made through the wrapper is seen through the wrapped object, and the other way round. No
 * call order is needed beyond construction.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.session.SessionContextInterface;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Locale;
import org.w3c.dom.Element;
import com.ralnoro.iquery.metadata.*;
import com.ralnoro.iquery.metadata.business.*;

/**
 * A data selection that filter set rules already filtered: it behaves as the
 * selection it decorates, and marks it so that it is not filtered again.
 */
public class PrefilteredDataSelectionDecorator implements DataSelection {

    /**
     * Set once in the constructor and never replaced. Every method below reads it, so each answer,
     * and each change, comes from this object.
     */
    private final DataSelection _dataSelection;

    /**
     * The argument is stored as given, with no null check. A null is only noticed when a forwarded
     * call dereferences the field and throws NullPointerException.
     */
    public PrefilteredDataSelectionDecorator(DataSelection decorated) {
        _dataSelection = decorated;
    }

    /** The decorated object. */
    public DataSelection getDecorated() {
        // The class does not override equals or hashCode, so a wrapper is equal only to itself. A
        // list that holds the undecorated selection reports false for contains(wrapper), so use
        // this getter to compare with the original or look it up.
        return _dataSelection;
    }

    /**
     * Mutators such as this one change the decorated selection in place. Any code that still holds
     * the original reference sees the change.
     */
    public void addBusinessItem(BusinessItem businessItem) throws MetadataException {
        _dataSelection.addBusinessItem(businessItem);
    }

    public void addBusinessRule(BusinessRule rule) throws MetadataException {
        _dataSelection.addBusinessRule(rule);
    }

    public void addDataSource(DataSource dataSource) throws MetadataException {
        _dataSelection.addDataSource(dataSource);
    }

    /**
     * The listener is registered on the decorated selection, not on the wrapper. removeListener on
     * the wrapper forwards to the same object, so either reference can later remove it.
     */
    public void addListener(PropertyChangeListener listener) {
        _dataSelection.addListener(listener);
    }

    public void addResultItem(DataItem dataItem, Role role) throws MetadataException {
        _dataSelection.addResultItem(dataItem, role);
    }

    public void addResultItems(List dataItems, Role role) throws MetadataException {
        _dataSelection.addResultItems(dataItems, role);
    }

    /**
     * Membership is judged by the decorated selection alone, so for the same argument the wrapper
     * and the original give the same answer.
     */
    public boolean contains(BusinessModelObject businessModelObject) {
        return _dataSelection.contains(businessModelObject);
    }

    public boolean contains(boolean includeBaseModels, BusinessModelObject businessModelObject) {
        return _dataSelection.contains(includeBaseModels, businessModelObject);
    }

    /**
     * The result is the decorated selection's copy, returned as is and not wrapped again. A caller
     * that needs the copy treated as prefiltered has to wrap it in a new decorator.
     */
    public DataSelection copy() throws MetadataException {
        return _dataSelection.copy();
    }

    /**
     * Disposes the decorated selection itself, and any other holder of the original reference
     * still points at it. The wrapper has nothing of its own to release.
     */
    public void dispose() {
        _dataSelection.dispose();
    }

    public String generateIntraModelID(String proposedID) {
        return _dataSelection.generateIntraModelID(proposedID);
    }

    public BusinessModel getBaseModel() {
        return _dataSelection.getBaseModel();
    }

    public BusinessItem getBusinessItemByID(String id) throws MetadataException {
        return _dataSelection.getBusinessItemByID(id);
    }

    public BusinessModel getBusinessModel() {
        return _dataSelection.getBusinessModel();
    }

    public CascadeRuleSet getCascadeRuleSet() throws MetadataException {
        return _dataSelection.getCascadeRuleSet();
    }

    public List getChildren() {
        return _dataSelection.getChildren();
    }

    public Locale getDataLocale() {
        return _dataSelection.getDataLocale();
    }

    public String getDescription() {
        return _dataSelection.getDescription();
    }

    public List getEffectiveDataSources() throws MetadataException {
        return _dataSelection.getEffectiveDataSources();
    }

    /**
     * The list is whatever the decorated selection reports, because the wrapper removes no
     * filters. Skipping filters that were already applied is left to code that checks for this
     * wrapper type.
     */
    public List getEffectiveFilters() {
        return _dataSelection.getEffectiveFilters();
    }

    public List getEffectiveJoinPath() throws MetadataException {
        return _dataSelection.getEffectiveJoinPath();
    }

    public List getEffectiveResultItems() {
        return _dataSelection.getEffectiveResultItems();
    }

    /**
     * The rule type is passed through as is, so the choice of rules and the order they come in
     * belong to the decorated selection.
     */
    public List getEffectiveRules(Class type) {
        return _dataSelection.getEffectiveRules(type);
    }

    public List getEffectiveSortOrderPrecedence() {
        return _dataSelection.getEffectiveSortOrderPrecedence();
    }

    public String getEmptyDataFormat() {
        return _dataSelection.getEmptyDataFormat();
    }

    public EntityInterface getEntity() {
        return _dataSelection.getEntity();
    }

    public List getFilters() {
        return _dataSelection.getFilters();
    }

    public String getID() {
        return _dataSelection.getID();
    }

    public String getIdentityString() {
        return _dataSelection.getIdentityString();
    }

    public StructureOfData getInputStructure() {
        return _dataSelection.getInputStructure();
    }

    public String getLabel() {
        return _dataSelection.getLabel();
    }

    public IntelligentQueryMetadataServiceInterface getMetadataService() {
        return _dataSelection.getMetadataService();
    }

    public List getObjects(boolean includeBaseModels, Class objectType) {
        return _dataSelection.getObjects(includeBaseModels, objectType);
    }

    public List getObjects(int flags, Class objectType) {
        return _dataSelection.getObjects(flags, objectType);
    }

    public BusinessModel getParentBusinessModel() {
        return _dataSelection.getParentBusinessModel();
    }

    /**
     * Returns the decorated selection's parent, which is reached without going through this
     * wrapper. Walking up from here leaves the wrapper behind.
     */
    public DataSelection getParentDataSelection() {
        return _dataSelection.getParentDataSelection();
    }

    public BusinessQuery getParentQuery() {
        return _dataSelection.getParentQuery();
    }

    public PromptValuesInterface getPromptValues() {
        return _dataSelection.getPromptValues();
    }

    /**
     * Query properties are read from the decorated selection. Setting one through setQueryProperty
     * on either reference changes the value both report.
     */
    public boolean getQueryProperty(BusinessQueryProperty key) {
        return _dataSelection.getQueryProperty(key);
    }

    public List getReasonsNotPersistable() {
        return _dataSelection.getReasonsNotPersistable();
    }

    public List getReasonsNotValid() {
        return _dataSelection.getReasonsNotValid();
    }

    public List getReasonsUnusable() {
        return _dataSelection.getReasonsUnusable();
    }

    public BusinessModelReferenceInfo getReferenceInfo() {
        return _dataSelection.getReferenceInfo();
    }

    public List getRelevantRules(Class type) {
        return _dataSelection.getRelevantRules(type);
    }

    public List getResources(Class resourceClass) {
        return _dataSelection.getResources(resourceClass);
    }

    public List getResources(Class resourceClass, int flags) {
        return _dataSelection.getResources(resourceClass, flags);
    }

    public Role getResultItemRole(DataItem dataItem) throws MetadataException {
        return _dataSelection.getResultItemRole(dataItem);
    }

    public List getResultItems() {
        return _dataSelection.getResultItems();
    }

    public List getResultItems(Role withThisRole) throws MetadataException {
        return _dataSelection.getResultItems(withThisRole);
    }

    /**
     * The id lookup and any result for an unknown id, such as a negative index, come from the
     * decorated selection unchanged.
     */
    public int getResultSetIndex(String dataItemID) {
        return _dataSelection.getResultSetIndex(dataItemID);
    }

    public List getSelectedItems() {
        return _dataSelection.getSelectedItems();
    }

    public List getSelectedItems(Role withThisRole) throws MetadataException {
        return _dataSelection.getSelectedItems(withThisRole);
    }

    public ServerProperties getServerProperties() throws MetadataException {
        return _dataSelection.getServerProperties();
    }

    public SessionContextInterface getSession() {
        return _dataSelection.getSession();
    }

    public List getSolveOrderPrecedence() {
        return _dataSelection.getSolveOrderPrecedence();
    }

    public List getSortCriteria(Role businessSortRole) {
        return _dataSelection.getSortCriteria(businessSortRole);
    }

    public BusinessQueryActionType getSortDirection(Role businessSortRole) {
        return _dataSelection.getSortDirection(businessSortRole);
    }

    public List getSortItems() {
        return _dataSelection.getSortItems();
    }

    public List getSortOrderPrecedence() {
        return _dataSelection.getSortOrderPrecedence();
    }

    public StepInterface getStep(int stepNumber, Role stepRole) {
        return _dataSelection.getStep(stepNumber, stepRole);
    }

    public List getSteps(Role stepRole) {
        return _dataSelection.getSteps(stepRole);
    }

    public StructureOfData getStructure() {
        return _dataSelection.getStructure();
    }

    public String getTotalLabel(Role businessTotalRole, String typeOfTotal) {
        return _dataSelection.getTotalLabel(businessTotalRole, typeOfTotal);
    }

    public BusinessQueryTotalLocationType getTotalLocation() {
        return _dataSelection.getTotalLocation();
    }

    public BusinessQueryTotalModeType getTotalMode() {
        return _dataSelection.getTotalMode();
    }

    public String getTotalType(Role businessTotalRole) {
        return _dataSelection.getTotalType(businessTotalRole);
    }

    public List getUnresolvedResources() {
        return _dataSelection.getUnresolvedResources();
    }

    /**
     * The index is passed through unchecked, so any range rule is the decorated selection's.
     */
    public void insertResultItemsAt(DataItem dataItem, Role role, int index) throws MetadataException {
        _dataSelection.insertResultItemsAt(dataItem, role, index);
    }

    public void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException {
        _dataSelection.insertSelectedItemAt(item, index);
    }

    public boolean isActionSupported(BusinessQueryActionType actionType) {
        return _dataSelection.isActionSupported(actionType);
    }

    public boolean isAxisValuesCoalesced() {
        return _dataSelection.isAxisValuesCoalesced();
    }

    public boolean isUnresolved() {
        return _dataSelection.isUnresolved();
    }

    public boolean isValid() {
        return _dataSelection.isValid();
    }

    public CompoundFilter newCompoundFilter() throws MetadataException {
        return _dataSelection.newCompoundFilter();
    }

    public RootDataItem newDataItem() throws MetadataException {
        return _dataSelection.newDataItem();
    }

    public DataItemReference newDataItemReference(DataItem baseDataItem) throws MetadataException {
        return _dataSelection.newDataItemReference(baseDataItem);
    }

    public DataSourceRelationalQuery newDataSourceRelationalQuery(BusinessQuery businessQuery) throws MetadataException {
        return _dataSelection.newDataSourceRelationalQuery(businessQuery);
    }

    public DataSourceTable newDataSourceTable(AccessPathToRelationalData accessPath, Table table) throws MetadataException {
        return _dataSelection.newDataSourceTable(accessPath, table);
    }

    public FilterItem newFilterItem() throws MetadataException {
        return _dataSelection.newFilterItem();
    }

    public Governing newGoverning() throws MetadataException {
        return _dataSelection.newGoverning();
    }

    public Join newJoin() throws MetadataException {
        return _dataSelection.newJoin();
    }

    public Prompt newPrompt() throws MetadataException {
        return _dataSelection.newPrompt();
    }

    public RequiredDataSources newRequiredDataSources() throws MetadataException {
        return _dataSelection.newRequiredDataSources();
    }

    public List removeBusinessItem(BusinessItem businessItem) throws MetadataException {
        return _dataSelection.removeBusinessItem(businessItem);
    }

    public void removeChild(BusinessModel child) {
        _dataSelection.removeChild(child);
    }

    public void removeListener(PropertyChangeListener listener) {
        _dataSelection.removeListener(listener);
    }

    public void removeResultItem(DataItem dataItem) throws MetadataException {
        _dataSelection.removeResultItem(dataItem);
    }

    public void removeResultItems(List dataItems) throws MetadataException {
        _dataSelection.removeResultItems(dataItems);
    }

    public void removeSelectedItem(SelectedItem item) throws MetadataException {
        _dataSelection.removeSelectedItem(item);
    }

    /**
     * Reports the decorated selection's strategy class name, not this class, so the name does not
     * show the wrapping; an instanceof test on the object does.
     */
    public String retrieveStrategyClassName() {
        return _dataSelection.retrieveStrategyClassName();
    }

    public void setAxisValuesCoalesced(boolean coalescedIndicator) {
        _dataSelection.setAxisValuesCoalesced(coalescedIndicator);
    }

    public void setDescription(String description) {
        _dataSelection.setDescription(description);
    }

    public void setFilters(List inputFilters) throws MetadataException {
        _dataSelection.setFilters(inputFilters);
    }

    /**
     * The new id is set on the decorated selection, so getID on the wrapper returns it at once.
     */
    public void setID(String ID) throws MetadataException {
        _dataSelection.setID(ID);
    }

    public void setLabel(String label) throws MetadataException {
        _dataSelection.setLabel(label);
    }

    public void setQueryProperty(BusinessQueryProperty key, boolean value) throws MetadataException {
        _dataSelection.setQueryProperty(key, value);
    }

    public void setResultItemRole(DataItem dataItem, Role role) throws MetadataException {
        _dataSelection.setResultItemRole(dataItem, role);
    }

    public void setResultItems(List dataItems) throws MetadataException {
        _dataSelection.setResultItems(dataItems);
    }

    public void setSortCriteria(List criteria, Role businessSortRole) throws MetadataException {
        _dataSelection.setSortCriteria(criteria, businessSortRole);
    }

    public void setSortDirection(BusinessQueryActionType sortDirection, Role businessSortRole) throws MetadataException {
        _dataSelection.setSortDirection(sortDirection, businessSortRole);
    }

    public void setSortOrderPrecedence(List inputPrecedence) throws MetadataException {
        _dataSelection.setSortOrderPrecedence(inputPrecedence);
    }

    public void setSteps(List setOfSteps, Role stepRole) throws MetadataException {
        _dataSelection.setSteps(setOfSteps, stepRole);
    }

    /**
     * The unchecked IllegalArgumentException declared here is whatever the decorated selection
     * throws; the wrapper adds no check of its own.
     */
    public void setTotalLabel(String totalLabel, Role businessTotalRole, String typeOfTotal) throws IllegalArgumentException {
        _dataSelection.setTotalLabel(totalLabel, businessTotalRole, typeOfTotal);
    }

    public void setTotalLocation(BusinessQueryTotalLocationType totalLocation) throws IllegalArgumentException {
        _dataSelection.setTotalLocation(totalLocation);
    }

    public void setTotalMode(BusinessQueryTotalModeType totalMode) throws IllegalArgumentException {
        _dataSelection.setTotalMode(totalMode);
    }

    public void setTotalType(String totalingType, Role businessTotalRole) throws MetadataException {
        _dataSelection.setTotalType(totalingType, businessTotalRole);
    }

    /**
     * The element is written by the decorated selection alone, and nothing about the wrapping is
     * added to it.
     */
    public Element write(Element parentElement) throws MetadataException {
        return _dataSelection.write(parentElement);
    }
}
