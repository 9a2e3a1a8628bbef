package com.ralnoro.dataselectors.memberproperties;

import java.util.List;
import java.util.Map;

/**
 * The model of a member properties selector: the member properties shown for the
 * hierarchies and levels of an OLAP query.
 */
public interface MemberPropertiesSelectorInterface {

    /** Sets the level that the selector first shows opened. */
    public void setExpandedLevel(String expandedLevel);

    /**
     * Returns the level last set by setExpandedLevel.
     */
    public String getExpandedLevel();

    /**
     * @return the properties shown, as texts "dataItemID|propertyName"; those the user has
     * chosen, or else those of the query
     */
    public List getProperties();

    /** Sets the properties to show, as texts "dataItemID|propertyName". */
    public void setProperties(List properties);

    /**
     * Writes the chosen properties into the query.
     * @return the event information; an exception that occurred is under "EXCEPTION_OCCURRED"
     */
    public Map commit();
}
