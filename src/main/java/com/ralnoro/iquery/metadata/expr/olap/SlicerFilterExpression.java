/*
 * Holds a list of member name expressions and keeps it consistent across every lifecycle step the
 * base filter defines: setting, listing and replacing references, checking usability, cloning,
 * writing and reading. The getter and the setter both copy, so outside code never holds the live
 * list. Reading turns a missing MemberNames entry into an empty list, so code below can call
 * methods on the list without a null check.
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A filter that slices an OLAP query on members of a data item (such as the current value of a
 * by-group), placed in the slicer of the generated query rather than on an axis.
 */
public class SlicerFilterExpression extends BaseFilterExpression {

    /** Event fired when the member names change. */
    public static final String EVENT_MEMBER_NAMES_CHANGED = "Member names changed";

    /**
     * Starts empty; a read without stored names also leaves an empty list rather than null.
     */
    private List _memberNames = new ArrayList();

    public SlicerFilterExpression() {
    }

    /** A copy of the member name expressions. */
    public List getMemberNames() {
        // A new ArrayList each call, so callers that add or remove entries do not change this
        // filter.
        return new ArrayList(_memberNames);
    }

    public void setMemberNames(List memberNames) {
        // The copy is made before listeners move, so they end up on the list object that is
        // actually stored.
        List copy = getDefensiveCopy(memberNames);
        moveListeningTo(_memberNames, copy);
        _memberNames = copy;
        fireChangeEvent(EVENT_MEMBER_NAMES_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // Every member name is added as an operand, so each one takes part in reference walks and
        // replacement.
        addOperands(intoList, _memberNames.toArray());
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        replaceInList(_memberNames, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // A null entry, for example one left behind by a replacement with null, makes the filter
        // unusable in a query.
        if (_memberNames.contains(null)) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        SlicerFilterExpression clone = (SlicerFilterExpression) super.clone();
        // Gives the clone the list from cloneOperands instead of the list reference copied by
        // super.clone.
        clone._memberNames = cloneOperands(_memberNames);
        return clone;
    }

    protected String getDefinitionElementName() {
        return "SlicerFilterExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObjects(_memberNames, thisElement, writingContext, "MemberNames");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        List names = riHolder.consumeObjects("MemberNames", ExpressionInterface.class);
        // A missing entry becomes an empty list; a present one is copied into a fresh ArrayList.
        _memberNames = (names == null) ? new ArrayList() : new ArrayList(names);
    }
}
