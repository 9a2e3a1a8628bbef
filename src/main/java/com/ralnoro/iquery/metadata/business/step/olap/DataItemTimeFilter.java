/*
 * Shared state of the time filters: a period count and a search direction string, saved as the
 * attributes timeNPeriods and timeSearchDir. Each subclass adds its own member or level attributes
 * by calling super first in writeDefinition and consumeAttributes, so these two are always written
 * and read before the subclass's own. Both setters check changeability before assigning and fire a
 * definition-changed event after; the protected constructors assign directly.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base of a data item's time filters: a number of periods counted in a search direction
 * ("FORWARD" or "BACKWARD"), from a member or along a level.
 */
public abstract class DataItemTimeFilter extends BaseFilter {

    /**
     * Not validated: zero, a negative or any other int is stored and written as is, and a
     * definition without timeNPeriods reads back as 0.
     */
    private int _nPeriods;
    private String _searchDirection;

    protected DataItemTimeFilter() {}

    protected DataItemTimeFilter(int nPeriods, String searchDirection) {
        _nPeriods = nPeriods;
        _searchDirection = searchDirection;
    }

    public int getnPeriods() {
        return _nPeriods;
    }

    public void setnPeriods(int nPeriods) {
        changeableCheck();
        _nPeriods = nPeriods;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public String getSearchDirection() {
        return _searchDirection;
    }

    public void setSearchDirection(String direction) {
        changeableCheck();
        _searchDirection = direction;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setIntAttr(thisElement, "timeNPeriods", _nPeriods);
        setAttr(thisElement, "timeSearchDir", _searchDirection);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _nPeriods = attrsProvider.consumeIntAttr("timeNPeriods", 0);
        _searchDirection = attrsProvider.consumeAttr("timeSearchDir");
    }
}
