/*
 * Sits between calculated items and a business model or query.
 * BusinessModelCalculatedObjectFactory implements it and hands itself to each item adapter it
 * creates, and DataSourceTreeModel reads business objects through it. Items and business objects
 * are kept in step by two opposite copy methods: one fills an item from a business object, and the
 * other writes an item back into its object. The validate methods return only a boolean, so the
 * reason for a false result is read afterwards from the last-invalid message and exception.
 */
package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.expressions.visuals.DataSourceTreeInterface;
import com.ralnoro.expressions.visuals.FunctionTreeInterface;
import com.ralnoro.expressions.visuals.OperationListInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * Makes, reads, checks and stores calculated items for one business model: it turns the
 * model's calculated business objects into calculated items and back, and gives the
 * trees of data sources, functions and operations that an expression can use.
 */
public interface CalculatedObjectFactoryInterface {

    /**
     * Finds the icon of an image name for the trees of data sources.
     */
    public interface ImageIconFactoryInterface {

        /** @return the icon of the image name, or null */
        public Icon getImageIconByImageName(String imageName);
    }

    /** @return a calculated item over the business object (a new item for null) */
    public CalculatedItemInterface newCalculatedItemFromBusinessObject(Object businessObject);

    public boolean getLevelHasMembers();

    public String[] getMeasureNames();

    /**
     * Keys are measure labels and values are their names, as CalculatedItemV2Interface describes
     * the map it returns.
     */
    public Map getMeasureNameMap();

    public String[] getLevelNames(boolean includeHierarchyName);

    /**
     * Same label-to-name shape as getMeasureNameMap, but for levels; includeHierarchyName is
     * passed as in getLevelNames.
     */
    public Map getLevelNameMap(boolean includeHierarchyName);

    public String[] getMemberNames(String levelName);

    public DataSourceTreeInterface getPhysicalDataSourceTree();

    public DataSourceTreeInterface getBusinessDataSourceTree();

    public DataSourceTreeInterface getPromptDataSourceTree();

    public DataSourceTreeInterface getDataSourceTree();

    public FunctionTreeInterface getFunctionListTree();

    public OperationListInterface getOperationList();

    public List getDataItems(boolean includeBaseModels);

    public List getBusinessModelCalculatedItemObjects(boolean includeBaseModels);

    public void removeBusinessModelCalculatedItemObject(Object bmObject);

    /**
     * Creates or removes only the model-side object; the update methods below copy values between
     * such an object and a calculated item.
     */
    public Object newBusinessModelCalculatedItemObject();

    public Object newBusinessModelCalculatedItemObject( CalculatedItemInterface item);

    public CalculatedItemInterface newCalculatedItem( CalculatedItemInterface toBeCloned );

    public boolean updateCalculatedItemFromExprValues( CalculatedItemInterface item, String id, String label, String desc, int exprType, String text );

    /**
     * Fills the item from the business object, and updateBusinessModelObjectFromCalculatedItem
     * goes the other way; both report success as a boolean.
     */
    public boolean updateCalculatedItemFromBusinessModelObject( CalculatedItemInterface item, Object bmObject);

    public boolean updateBusinessModelObjectFromCalculatedItem( Object bmObject, CalculatedItemInterface item);

    public String[] getExpressionTypeNames();

    public int[] getExpressionTypeValues();

    public List getDataSources(boolean includeBaseModels);

    public String getBusinessObjectDisplayName(Object item);

    public String getBusinessObjectDescription(Object bmObject);

    public String getBusinessObjectTipText(Object bmObject);

    public String getBusinessObjectInsertName(Object bmObject);

    public boolean canBusinessModelObjectHaveChildren(Object bmObject);

    public List getBusinessModelObjectChildren(Object bmObject);

    public boolean canBusinessModelObjectHaveValues(Object bmObject);

    public List getBusinessModelObjectValues(Object bmObject);

    public String getBusinessModelObjectValuesToInsert(Object item);

    /**
     * Holds the reason for the last validation that returned false, so read it after calling a
     * validate method.
     */
    public String getLastInvalidCalculatedItemMessage();

    public boolean validateCalculatedItem(CalculatedItemInterface item);

    public boolean validateCalculatedItem( CalculatedItemInterface item, boolean validateText );

    public boolean validateItemCalculation(CalculatedItemInterface item);

    public boolean validateItemCalculation( CalculatedItemInterface item, boolean validateTextOnServer);

    public String getBusinessModelObjectImageName( Object value , boolean expanded );

    public Icon getImageIconFromIqVisualsBundle(String imageName);

    public String getExpressionUtilText(ExpressionInterface expression);

    public Exception getLastInvalidExpressionException();

    public List getDataItemsAndFolders(boolean includeBaseModels);

    public boolean canRemoveAllCalculatedItems();

    public int getMaxOutputObservations();

    /**
     * Same setter as on CalculatedItemInterface and CalculatedItemListInterface, which both expose
     * this getter and setter pair.
     */
    public void setMaxOutputObservations(int max);

}
