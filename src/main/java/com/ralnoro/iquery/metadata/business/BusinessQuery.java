/*
 * A contract for a query that is itself a business model, so every model method applies to it as
 * well. Sorts, totals and steps are set and read per Role, so each role keeps its own settings.
 * Sort directions and the actions the query supports are expressed with BusinessQueryActionType
 * constants, and the boolean query properties are keyed by BusinessQueryProperty. Most setters
 * declare MetadataException; the total setters declare only the unchecked
 * IllegalArgumentException.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.prompts.PromptValuesInterface;
import java.util.List;

/**
 * A query on a business model: its result items with their roles, filters, sorts, totals and steps.
 */
public interface BusinessQuery extends BusinessModel {

    void addResultItem(DataItem dataItem, Role role) throws MetadataException;

    void addResultItems(List dataItems, Role role) throws MetadataException;

    BusinessModel getBusinessModel();

    CascadeRuleSet getCascadeRuleSet() throws MetadataException;

    /**
     * The "effective" getters sit beside plain getters such as getFilters and getResultItems, and
     * the interface does not show how the two differ.
     */
    List getEffectiveDataSources() throws MetadataException;

    List getEffectiveFilters();

    List getEffectiveResultItems();

    List getEffectiveSortOrderPrecedence();

    EntityInterface getEntity();

    List getFilters();

    StructureOfData getInputStructure();

    BusinessQuery getParentQuery();

    PromptValuesInterface getPromptValues();

    boolean getQueryProperty(BusinessQueryProperty key);

    List getReasonsNotValid();

    Role getResultItemRole(DataItem dataItem) throws MetadataException;

    List getResultItems();

    /**
     * The Role overload may throw MetadataException; the plain getResultItems declares no
     * exception.
     */
    List getResultItems(Role withThisRole) throws MetadataException;

    List getSelectedItems();

    List getSortCriteria(Role businessSortRole);

    /**
     * The direction comes back as a BusinessQueryActionType, so callers compare it against the
     * SORT_ constants of that class.
     */
    BusinessQueryActionType getSortDirection(Role businessSortRole);

    List getSortOrderPrecedence();

    List getSteps(Role stepRole);

    /**
     * A total label is looked up by both the Role and the kind of total, so one role can carry a
     * label for each kind.
     */
    String getTotalLabel(Role businessTotalRole, String typeOfTotal);

    BusinessQueryTotalLocationType getTotalLocation();

    BusinessQueryTotalModeType getTotalMode();

    String getTotalType(Role businessTotalRole);

    /**
     * Adds the data item with its role at the given position in the result items, instead of
     * appending it as addResultItem does.
     */
    void insertResultItemsAt(DataItem dataItem, Role role, int index) throws MetadataException;

    boolean isActionSupported(BusinessQueryActionType actionType);

    boolean isAxisValuesCoalesced();

    void setAxisValuesCoalesced(boolean coalescedIndicator);

    boolean isValid();

    /**
     * Looks up the position of a result item by its data item ID and returns it as an int.
     */
    int getResultSetIndex(String dataItemID);

    void removeResultItem(DataItem dataItem) throws MetadataException;

    void removeResultItems(List dataItems) throws MetadataException;

    void setFilters(List inputFilters) throws MetadataException;

    void setQueryProperty(BusinessQueryProperty key, boolean value) throws MetadataException;

    void setResultItemRole(DataItem dataItem, Role role) throws MetadataException;

    void setSortCriteria(List criteria, Role businessSortRole) throws MetadataException;

    void setSortDirection(BusinessQueryActionType sortDirection, Role businessSortRole) throws MetadataException;

    void setSortOrderPrecedence(List inputPrecedence) throws MetadataException;

    void setSteps(List setOfSteps, Role stepRole) throws MetadataException;

    void setTotalLabel(String totalLabel, Role businessTotalRole, String typeOfTotal) throws IllegalArgumentException;

    void setTotalLocation(BusinessQueryTotalLocationType totalLocation) throws IllegalArgumentException;

    void setTotalMode(BusinessQueryTotalModeType totalMode) throws IllegalArgumentException;

    void setTotalType(String totalingType, Role businessTotalRole) throws MetadataException;
}
