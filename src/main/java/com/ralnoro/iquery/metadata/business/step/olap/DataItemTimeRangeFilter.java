/*
 * Time filter over a range from a start date member to an end date member of a level, kept as
 * three plain strings. It saves them as timeStartDate, timeEndDate and timeLevelName after the
 * inherited count and direction. The field is named _level but shares the timeLevelName attribute
 * with the other level-based filters. Only a no-arg constructor exists, so every value, the
 * inherited count and direction included, starts unset and comes from the setters or
 * consumeAttributes.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A range of time members, from a start date member to an end date member of a level.
 */
public class DataItemTimeRangeFilter extends DataItemTimeFilter {

    private String _startDateMember;
    private String _endDateMember;
    private String _level;

    public DataItemTimeRangeFilter() {}

    protected String getDefinitionElementName() {
        return "DataItemTimeRangeFilter";
    }

    public String getStartDateMember() {
        return _startDateMember;
    }

    /**
     * Each setter here checks changeability first and fires the definition-changed event after
     * storing. No check is made that the start comes before the end.
     */
    public void setStartDateMember(String member) {
        changeableCheck();
        _startDateMember = member;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public String getEndDateMember() {
        return _endDateMember;
    }

    public void setEndDateMember(String member) {
        changeableCheck();
        _endDateMember = member;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /** The name of the level of the range's members. */
    public String getLevel() {
        return _level;
    }

    public void setLevel(String level) {
        changeableCheck();
        _level = level;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setAttr(thisElement, "timeStartDate", _startDateMember);
        setAttr(thisElement, "timeEndDate", _endDateMember);
        setAttr(thisElement, "timeLevelName", _level);
    }

    /**
     * Reads back in the same order and under the same names that writeDefinition uses;
     * PromptedTimeRangeFilter inherits this unchanged.
     */
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _startDateMember = attrsProvider.consumeAttr("timeStartDate");
        _endDateMember = attrsProvider.consumeAttr("timeEndDate");
        _level = attrsProvider.consumeAttr("timeLevelName");
    }
}
