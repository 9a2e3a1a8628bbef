package com.ralnoro.util;

import java.util.List;

/**
 * A role of a table or chart (columns, rows, ...) and the items placed in it.
 */
public interface RoleInterface {

    String getRoleName();

    String getRoleLabel();

    void setRoleLabel(String label);

    String getRoleDetailedLabel();

    void setRoleDetailedLabel(String detailedLabel);

    String getRoleDescription();

    /**
     * These are the bounds on how many items the role holds. The interface enforces none of them;
     * each implementation decides how adding and removing respect them.
     */
    int getMinRoleItemCount();

    int getMaxRoleItemCount();

    String getRoleOpenedIcon();

    String getRoleClosedIcon();

    String getRoleDisabledIcon();

    List getDataItemReferenceList();

    List getAvailableRoleItems();

    List getRoleItems();

    void moveRoleItem(Object item, int offset);

    void addRoleItem(Object item);

    void addRoleItem(Object item, List availableRoleItems);

    /** Adds the items, and returns those that could not be added. */
    List addRoleItems(List items);

    void removeRoleItem(Object item);

    void removeAllRoleItems();
}
