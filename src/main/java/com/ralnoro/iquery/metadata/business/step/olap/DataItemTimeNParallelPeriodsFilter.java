/*
 * Time filter for parallel periods, holding a level name beside the inherited count and direction
 * and saving it as timeLevelName after the inherited attributes.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * N parallel periods: the same period in n earlier (or later) periods of a level.
 */
public class DataItemTimeNParallelPeriodsFilter extends DataItemTimeFilter {

    /**
     * This class has no setter for the field, so it changes only through the three-argument
     * constructor or when consumeAttributes reads a saved definition.
     */
    private String _levelName;

    public DataItemTimeNParallelPeriodsFilter() {}

    public DataItemTimeNParallelPeriodsFilter(int nPeriods, String searchDirection, String levelName) {
        super(nPeriods, searchDirection);
        _levelName = levelName;
    }

    /**
     * This filter and the first/last filter write the same three attributes, so this element name
     * is the only difference in their saved form.
     */
    protected String getDefinitionElementName() {
        return "DataItemTimeNParallelPeriodsFilter";
    }

    public String getLevelName() {
        return _levelName;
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
