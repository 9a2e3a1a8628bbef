package com.ralnoro.dataselectors.filters.timebased.olap;

import java.util.List;

import javax.swing.tree.TreeModel;

/**
 * The source of the periods of an OLAP time dimension that an OLAP time-based filter adapter
 * offers: period types (time levels), their members as trees, and their labels.
 */
public interface OLAPTimeBasedFilterAdapterDataSourceInterface extends Cloneable {

    void setDataItem(Object dataItem);

    void releaseResources();

    String getCurrentFirstPeriod();

    String getCurrentLastPeriod();

    String getCurrentFirstPeriodLabel();

    String getCurrentLastPeriodLabel();

    void setPeriodType(String periodType);

    String getPeriodType();

    String getPeriodType(String uniqueDateMemberName);

    int getPeriodLevelType(String uniqueDateLevelName);

    List getPeriodTypes();

    List getPeriodTypeLabels();

    /**
     * These are separate trees for choosing the start and the end period of a range.
     */
    TreeModel getStartTreeModel();

    TreeModel getEndTreeModel();

    String getLabel(String uniqueMemberName);

    /**
     * This is redeclared public with no checked exception, so callers need not catch
     * CloneNotSupportedException.
     */
    Object clone();
}
