/*
 * Declares the contract of a selectable data item: its expression and types, aggregation, format,
 * sort, usage, supported actions, OLAP steps and levels, lookups, and localized labels and
 * descriptions. Because it also extends ExpressionInterface, an item can stand wherever an
 * expression is expected, while getExpression gives the expression it holds. Every set method, and
 * addStep, declares MetadataException, so callers that change an item must handle it.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.util.LocalizableString;
import java.util.List;
import java.util.Locale;

/**
 * A data item: a column, measure or calculation that a query can select, sort, filter and total.
 */
public interface DataItem extends BusinessItem, BusinessModelResource, ExpressionInterface {

    boolean containsUserTypedAggregation() throws MetadataException;

    Function getAggregationType();

    ExpressionInterface getExpression();

    int getExpressionType();

    int getExpressionTypeIgnoringFormattingForced();

    DataItemExtendedType getExtendedType();

    String getFormat();

    List getLeafDataItems();

    Lookup getLookupType();

    List getMemberProperties() throws MetadataException;

    String getResultSetID();

    List getSortCriteria();

    /**
     * Sort direction and usage are both typed as DataItemActionType. Its SORT_ and USAGE_
     * constants are grouped in ALL_SORT_TYPE_ACTIONS and ALL_USAGE_ACTIONS, but the parameter type
     * admits any action constant.
     */
    DataItemActionType getSortDirection();

    Level getStartingLevel() throws MetadataException;

    String getStartingLevelName() throws MetadataException;

    StructureOfDataItem getStructure();

    List getSupportedActionsList();

    List getSupportedAggregationTypesList();

    DataItemActionType getUsage();

    List getValidActions();

    boolean hasSteps();

    boolean isActionSupported(DataItemActionType actionType);

    boolean isCalculatedItem();

    boolean isFormattingForced();

    void setAggregationType(Function inputAggregationType) throws MetadataException;

    void setAggregationTypeSupported(Function aggregationType, boolean aggregationTypeSupported) throws MetadataException;

    void setExpression(ExpressionInterface inputExpr) throws MetadataException;

    void setFormat(String inputFormat) throws MetadataException;

    void setFormattingForced(boolean value) throws MetadataException;

    void setResultSetID(String id) throws MetadataException;

    void setSortCriteria(List criteria) throws MetadataException;

    void setSortDirection(DataItemActionType inputSortDirection) throws MetadataException;

    void setUsage(DataItemActionType inputUsage) throws MetadataException;

    void addStep(StepInterface step) throws MetadataException;

    String getDescription(Locale locale);

    LocalizableString getDescriptions();

    LocalizableString getLabels();

    StepInterface getStep(int stepNumber);

    List getSteps();

    List getSteps(boolean includeSubStepList);

    /**
     * Unlike addStep and setSteps, removeStep declares no checked exception.
     */
    void removeStep(int stepNumber);

    void setSteps(List steps) throws MetadataException;
}
