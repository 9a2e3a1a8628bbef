/*
 * Time filter that counts periods from a date member, which it saves as timeDateMember after the
 * inherited count and direction.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * N periods back or forward from a date member.
 */
public class DataItemTimeNPeriodsFilter extends DataItemTimeFilter {

    /**
     * Kept as the plain string passed in or read back; nothing here parses or checks it as a date.
     */
    private String _dateMember;

    public DataItemTimeNPeriodsFilter() {}

    public DataItemTimeNPeriodsFilter(int nPeriods, String searchDirection, String dateMember) {
        super(nPeriods, searchDirection);
        _dateMember = dateMember;
    }

    protected String getDefinitionElementName() {
        return "DataItemTimeNPeriodsFilter";
    }

    public String getDateMember() {
        return _dateMember;
    }

    /**
     * Checks changeability before assigning and fires the definition-changed event only after the
     * new member is stored; the constructor does neither.
     */
    public void setDateMember(String dateMember) {
        changeableCheck();
        _dateMember = dateMember;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setAttr(thisElement, "timeDateMember", _dateMember);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // Uses the same attribute name as writeDefinition; renaming only one of them would leave
        // the member unread from saved definitions.
        _dateMember = attrsProvider.consumeAttr("timeDateMember");
    }
}
