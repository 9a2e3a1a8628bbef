/*
 * Keeps a member filter type code, a list of member-name items and a negation flag on top of
 * BaseFilter's action type. Each setter checks changeability and then fires the definition event;
 * the names setter also copies the list and moves listening to it. The type and flag are written
 * as the filterMemberType and negate attributes, and the names as the MemberNames related-object
 * list; they are read back the same way.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A data item's filter on members: keeps (or, negated, removes) the members named.
 */
public class DataItemMemberFilter extends BaseFilter {

    /**
     * A plain int code with no range check here; a missing filterMemberType attribute reads back
     * as 0.
     */
    private int _memberFilterType;
    private List _memberNames = new ArrayList();
    private boolean _negated;

    public DataItemMemberFilter() {}

    protected String getDefinitionElementName() {
        return "DataItemMemberFilter";
    }

    public int getMemberFilterType() {
        return _memberFilterType;
    }

    public void setMemberFilterType(int type) {
        changeableCheck();
        _memberFilterType = type;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /** The member names (string expressions). */
    public List getMemberNames() {
        return new ArrayList(_memberNames);
    }

    public void setMemberNames(List names) {
        changeableCheck();
        // Unlike the other filters' list setters, this one checks no element types, so any objects
        // can be stored as names.
        names = getDefensiveCopy(names);
        moveListeningTo(_memberNames, names);
        _memberNames = names;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public boolean isNegated() {
        return _negated;
    }

    public void setIsNegated(boolean negated) {
        changeableCheck();
        _negated = negated;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Member names count as directly referenced items, which lets replaceDirectReferences swap
        // one in place.
        intoList.addAll(_memberNames);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(_memberNames, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setIntAttr(thisElement, "filterMemberType", _memberFilterType);
        setBooleanAttr(thisElement, "negate", _negated, false);
        writeRelatedObjects(_memberNames, thisElement, writingContext, "MemberNames");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _memberFilterType = attrsProvider.consumeIntAttr("filterMemberType", 0);
        _negated = attrsProvider.consumeBooleanAttr("negate", false);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // Passes null as the element class, where the other filters pass
        // ExpressionInterface.class.
        _memberNames = riHolder.consumeObjects("MemberNames", null);
    }

    public Object clone() throws CloneNotSupportedException {
        DataItemMemberFilter clone = (DataItemMemberFilter)super.clone();
        // cloneReferencedExpressionList clones only the elements that are expressions; any other
        // name objects are shared between the clone and this filter.
        clone._memberNames = cloneReferencedExpressionList(_memberNames);
        return clone;
    }
}
