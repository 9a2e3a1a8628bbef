package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.expressions.visuals.DataSourceTreeInterface;

import java.util.Locale;
import java.util.Map;

/**
 * A calculated item selector's model that also offers time based items.
 */
public interface CalculatedItemListV2Interface extends CalculatedItemListInterface {

    /**
     * Labels map to names as in the item's getMeasureNameMap.
     */
    public Map getMeasureNameMap();

    /**
     * includeHierarchyName has the same meaning as in getLevelNames.
     */
    public Map getLevelNameMap(boolean includeHierarchyName);

    /**
     * DataSourceTreeModel builds trees of this kind; its usePhysical flag chooses physical sources
     * or business items.
     */
    public DataSourceTreeInterface getPhysicalDataSourceTree();

    public DataSourceTreeInterface getBusinessDataSourceTree();

    public DataSourceTreeInterface getPromptDataSourceTree();

    /** @return true if a time dimension is in the result items */
    public boolean isTimeDimensionPresent();

    /** @return the time hierarchy, or null */
    public Object getTimeHierarchy();

    public void setLocale(Locale locale);

    public Locale getLocale();

    /** @return the longest name an item may have */
    public int getMaxLengthOfItemName();
}
