package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.expressions.visuals.DataSourceTreeInterface;
import com.ralnoro.expressions.visuals.FunctionTreeInterface;
import com.ralnoro.expressions.visuals.OperationListInterface;

/**
 * A calculated item as a calculated item selector edits it: its id, name, label and
 * description, its expression text and type, and its format. Changes reach the business
 * model on commitChanges.
 */
public interface CalculatedItemInterface {

    public String getId();

    public void setId(String id);

    public String getName();

    public void setName(String name);

    public String getLabel();

    public void setLabel(String label);

    public String getDescription();

    public void setDescription(String description);

    public String getExpression();

    public void setExpression(String expression);

    /**
     * The chosen type is one of getValidExpressionTypeValues.
     */
    public int getExpressionType();

    public void setExpressionType(int expressionType);

    public String getFormat();

    public void setFormat(String format);

    /** @return the business object behind the item, or null while it is new */
    public Object getBusinessModelObject();

    /** Writes the item into its business model. @return true on success */
    public boolean commitChanges();

    /** @return true if the item and (as set) its calculation are valid */
    public boolean validate();

    /** @return true if the item and, when asked, its calculation are valid */
    public boolean validate(boolean includeCalculation);

    /** @return true if the item's calculation is valid */
    public boolean validateCalculation();

    /**
     * The setting that validate() with no argument follows when deciding whether to check the
     * calculation.
     */
    public boolean isValidateCalculationEnabled();

    public void setValidateCalculationEnabled(boolean enable);

    /** @return the message of the last failed validation */
    public String getLastInvalidCalculatedItemMessage();

    public Exception getLastInvalidExpressionException();

    public String[] getValidExpressionTypeNames();

    public int[] getValidExpressionTypeValues();

    /**
     * The flag picks the mapping for a calculated data item; it must match the item's kind in both
     * conversions.
     */
    public int convertToCalcItemType(int expressionType, boolean isCalculatedDataItem);

    /**
     * The inverse of convertToCalcItemType, taking the same flag.
     */
    public int convertToExpressionType(int calculatedItemType, boolean isCalculatedDataItem);

    public boolean getLevelHasMembers();

    public String[] getMeasureNames();

    public String[] getLevelNames(boolean includeHierarchyName);

    /**
     * The members of the named level.
     */
    public String[] getMemberNames(String levelName);

    /**
     * Changes made through the setters stay in the item until commitChanges writes them.
     */
    public DataSourceTreeInterface getDataSourceTree();

    public FunctionTreeInterface getFunctionListTree();

    public OperationListInterface getOperationList();

    public int getMaxOutputObservations();

    public void setMaxOutputObservations(int max);
}
