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

    private final DataSelection _dataSelection;

    public PrefilteredDataSelectionDecorator(DataSelection decorated) {
        _dataSelection = decorated;
    }

    /** The decorated object. */
    public DataSelection getDecorated() {
        return _dataSelection;
    }

    public void addBusinessItem(BusinessItem a0) throws MetadataException {
        _dataSelection.addBusinessItem(a0);
    }

    public void addBusinessRule(BusinessRule a0) throws MetadataException {
        _dataSelection.addBusinessRule(a0);
    }

    public void addDataSource(DataSource a0) throws MetadataException {
        _dataSelection.addDataSource(a0);
    }

    public void addListener(PropertyChangeListener a0) {
        _dataSelection.addListener(a0);
    }

    public void addResultItem(DataItem a0, Role a1) throws MetadataException {
        _dataSelection.addResultItem(a0, a1);
    }

    public void addResultItems(List a0, Role a1) throws MetadataException {
        _dataSelection.addResultItems(a0, a1);
    }

    public boolean contains(BusinessModelObject a0) {
        return _dataSelection.contains(a0);
    }

    public boolean contains(boolean a0, BusinessModelObject a1) {
        return _dataSelection.contains(a0, a1);
    }

    public DataSelection copy() throws MetadataException {
        return _dataSelection.copy();
    }

    public void dispose() {
        _dataSelection.dispose();
    }

    public String generateIntraModelID(String a0) {
        return _dataSelection.generateIntraModelID(a0);
    }

    public BusinessModel getBaseModel() {
        return _dataSelection.getBaseModel();
    }

    public BusinessItem getBusinessItemByID(String a0) throws MetadataException {
        return _dataSelection.getBusinessItemByID(a0);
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

    public List getEffectiveFilters() {
        return _dataSelection.getEffectiveFilters();
    }

    public List getEffectiveJoinPath() throws MetadataException {
        return _dataSelection.getEffectiveJoinPath();
    }

    public List getEffectiveResultItems() {
        return _dataSelection.getEffectiveResultItems();
    }

    public List getEffectiveRules(Class a0) {
        return _dataSelection.getEffectiveRules(a0);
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

    public List getObjects(boolean a0, Class a1) {
        return _dataSelection.getObjects(a0, a1);
    }

    public List getObjects(int a0, Class a1) {
        return _dataSelection.getObjects(a0, a1);
    }

    public BusinessModel getParentBusinessModel() {
        return _dataSelection.getParentBusinessModel();
    }

    public DataSelection getParentDataSelection() {
        return _dataSelection.getParentDataSelection();
    }

    public BusinessQuery getParentQuery() {
        return _dataSelection.getParentQuery();
    }

    public PromptValuesInterface getPromptValues() {
        return _dataSelection.getPromptValues();
    }

    public boolean getQueryProperty(BusinessQueryProperty a0) {
        return _dataSelection.getQueryProperty(a0);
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

    public List getRelevantRules(Class a0) {
        return _dataSelection.getRelevantRules(a0);
    }

    public List getResources(Class a0) {
        return _dataSelection.getResources(a0);
    }

    public List getResources(Class a0, int a1) {
        return _dataSelection.getResources(a0, a1);
    }

    public Role getResultItemRole(DataItem a0) throws MetadataException {
        return _dataSelection.getResultItemRole(a0);
    }

    public List getResultItems() {
        return _dataSelection.getResultItems();
    }

    public List getResultItems(Role a0) throws MetadataException {
        return _dataSelection.getResultItems(a0);
    }

    public int getResultSetIndex(String a0) {
        return _dataSelection.getResultSetIndex(a0);
    }

    public List getSelectedItems() {
        return _dataSelection.getSelectedItems();
    }

    public List getSelectedItems(Role a0) throws MetadataException {
        return _dataSelection.getSelectedItems(a0);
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

    public List getSortCriteria(Role a0) {
        return _dataSelection.getSortCriteria(a0);
    }

    public BusinessQueryActionType getSortDirection(Role a0) {
        return _dataSelection.getSortDirection(a0);
    }

    public List getSortItems() {
        return _dataSelection.getSortItems();
    }

    public List getSortOrderPrecedence() {
        return _dataSelection.getSortOrderPrecedence();
    }

    public StepInterface getStep(int a0, Role a1) {
        return _dataSelection.getStep(a0, a1);
    }

    public List getSteps(Role a0) {
        return _dataSelection.getSteps(a0);
    }

    public StructureOfData getStructure() {
        return _dataSelection.getStructure();
    }

    public String getTotalLabel(Role a0, String a1) {
        return _dataSelection.getTotalLabel(a0, a1);
    }

    public BusinessQueryTotalLocationType getTotalLocation() {
        return _dataSelection.getTotalLocation();
    }

    public BusinessQueryTotalModeType getTotalMode() {
        return _dataSelection.getTotalMode();
    }

    public String getTotalType(Role a0) {
        return _dataSelection.getTotalType(a0);
    }

    public List getUnresolvedResources() {
        return _dataSelection.getUnresolvedResources();
    }

    public void insertResultItemsAt(DataItem a0, Role a1, int a2) throws MetadataException {
        _dataSelection.insertResultItemsAt(a0, a1, a2);
    }

    public void insertSelectedItemAt(SelectedItem a0, int a1) throws MetadataException {
        _dataSelection.insertSelectedItemAt(a0, a1);
    }

    public boolean isActionSupported(BusinessQueryActionType a0) {
        return _dataSelection.isActionSupported(a0);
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

    public DataItemReference newDataItemReference(DataItem a0) throws MetadataException {
        return _dataSelection.newDataItemReference(a0);
    }

    public DataSourceRelationalQuery newDataSourceRelationalQuery(BusinessQuery a0) throws MetadataException {
        return _dataSelection.newDataSourceRelationalQuery(a0);
    }

    public DataSourceTable newDataSourceTable(AccessPathToRelationalData a0, Table a1) throws MetadataException {
        return _dataSelection.newDataSourceTable(a0, a1);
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

    public List removeBusinessItem(BusinessItem a0) throws MetadataException {
        return _dataSelection.removeBusinessItem(a0);
    }

    public void removeChild(BusinessModel a0) {
        _dataSelection.removeChild(a0);
    }

    public void removeListener(PropertyChangeListener a0) {
        _dataSelection.removeListener(a0);
    }

    public void removeResultItem(DataItem a0) throws MetadataException {
        _dataSelection.removeResultItem(a0);
    }

    public void removeResultItems(List a0) throws MetadataException {
        _dataSelection.removeResultItems(a0);
    }

    public void removeSelectedItem(SelectedItem a0) throws MetadataException {
        _dataSelection.removeSelectedItem(a0);
    }

    public String retrieveStrategyClassName() {
        return _dataSelection.retrieveStrategyClassName();
    }

    public void setAxisValuesCoalesced(boolean a0) {
        _dataSelection.setAxisValuesCoalesced(a0);
    }

    public void setDescription(String a0) {
        _dataSelection.setDescription(a0);
    }

    public void setFilters(List a0) throws MetadataException {
        _dataSelection.setFilters(a0);
    }

    public void setID(String a0) throws MetadataException {
        _dataSelection.setID(a0);
    }

    public void setLabel(String a0) throws MetadataException {
        _dataSelection.setLabel(a0);
    }

    public void setQueryProperty(BusinessQueryProperty a0, boolean a1) throws MetadataException {
        _dataSelection.setQueryProperty(a0, a1);
    }

    public void setResultItemRole(DataItem a0, Role a1) throws MetadataException {
        _dataSelection.setResultItemRole(a0, a1);
    }

    public void setResultItems(List a0) throws MetadataException {
        _dataSelection.setResultItems(a0);
    }

    public void setSortCriteria(List a0, Role a1) throws MetadataException {
        _dataSelection.setSortCriteria(a0, a1);
    }

    public void setSortDirection(BusinessQueryActionType a0, Role a1) throws MetadataException {
        _dataSelection.setSortDirection(a0, a1);
    }

    public void setSortOrderPrecedence(List a0) throws MetadataException {
        _dataSelection.setSortOrderPrecedence(a0);
    }

    public void setSteps(List a0, Role a1) throws MetadataException {
        _dataSelection.setSteps(a0, a1);
    }

    public void setTotalLabel(String a0, Role a1, String a2) throws IllegalArgumentException {
        _dataSelection.setTotalLabel(a0, a1, a2);
    }

    public void setTotalLocation(BusinessQueryTotalLocationType a0) throws IllegalArgumentException {
        _dataSelection.setTotalLocation(a0);
    }

    public void setTotalMode(BusinessQueryTotalModeType a0) throws IllegalArgumentException {
        _dataSelection.setTotalMode(a0);
    }

    public void setTotalType(String a0, Role a1) throws MetadataException {
        _dataSelection.setTotalType(a0, a1);
    }

    public Element write(Element a0) throws MetadataException {
        return _dataSelection.write(a0);
    }
}
