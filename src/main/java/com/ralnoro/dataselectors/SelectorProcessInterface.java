package com.ralnoro.dataselectors;

import java.util.Map;

/**
 * A selector model driven by requests from a client (a web page): the request's action,
 * its data and items are set, then process carries it out.
 */
public interface SelectorProcessInterface {

    /**
     * Set the action, data, position, role and items of one request before calling process, which
     * carries out that request.
     */
    public void setAction(String action);

    public String getAction();

    public void setData(String data);

    public String getData();

    public void setPositionToMoveTo(String position);

    public String getPositionToMoveTo();

    public void setRole(String role);

    public String getRole();

    /**
     * The items the client lists as selected; the unselected items are set separately.
     */
    public void setSelectedItems(String[] items);

    public String[] getSelectedItems();

    public void setUnselectedItems(String[] items);

    public String[] getUnselectedItems();

    /**
     * Carries out the request.
     * @return the event information of the request
     */
    public Map process();
}
