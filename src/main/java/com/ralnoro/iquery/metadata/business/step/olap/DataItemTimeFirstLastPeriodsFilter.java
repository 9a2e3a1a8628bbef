/*
 * Time filter for the first or last periods of a named level, adding only the level name to the
 * inherited count and direction. The level name is stored under timeLevelName, the same attribute
 * the parallel-periods and range filters use, and is written and read after the inherited
 * attributes.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The first or last n periods of a time level.
 */
public class DataItemTimeFirstLastPeriodsFilter extends DataItemTimeFilter {

    private String _levelName;

    public DataItemTimeFirstLastPeriodsFilter() {}

    public DataItemTimeFirstLastPeriodsFilter(int nPeriods, String searchDirection, String levelName) {
        super(nPeriods, searchDirection);
        _levelName = levelName;
    }

    /**
     * Only this element name sets a saved first/last filter apart from a parallel-periods filter,
     * since both write the same attributes.
     */
    protected String getDefinitionElementName() {
        return "DataItemTimeFirstLastPeriodsFilter";
    }

    public String getLevelName() {
        return _levelName;
    }

    /**
     * Checked and announced like the inherited setters; the constructor sets the level without
     * either.
     */
    public void setLevelName(String levelName) {
        changeableCheck();
        _levelName = levelName;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setAttr(thisElement, "timeLevelName", _levelName);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _levelName = attrsProvider.consumeAttr("timeLevelName");
    }
}
